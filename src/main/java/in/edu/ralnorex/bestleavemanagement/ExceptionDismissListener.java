/*
 * OK handler for the alert shown when the delete reply cannot be read as the expected JSON; it
 * only closes that alert.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.DialogInterface;

class ExceptionDismissListener implements DialogInterface.OnClickListener {
    final DeleteLeaveTask task;

    ExceptionDismissListener(DeleteLeaveTask deleteLeaveTask) {
        this.task = deleteLeaveTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
