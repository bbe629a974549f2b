/*
 * OK handler for the delete result alert: starts a new ActivityLeaveModDelete using the adapter's
 * stored context, then finishes the current activity so the new instance takes its place.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.DialogInterface;
import android.content.Intent;

class RestartActivityListener implements DialogInterface.OnClickListener {
    final DeleteLeaveTask task;

    RestartActivityListener(DeleteLeaveTask deleteLeaveTask) {
        this.task = deleteLeaveTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(task.adapter.context, ActivityLeaveModDelete.class);
        task.adapter.activity.startActivity(intent);
        task.adapter.activity.finish();
    }
}
