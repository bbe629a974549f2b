/*
 * OK handler for the alert shown when no connection is found or the reply contains
 * Utility.networkDataError; it only closes that alert.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.DialogInterface;

class NetworkErrorDismissListener implements DialogInterface.OnClickListener {
    final DeleteLeaveTask task;

    NetworkErrorDismissListener(DeleteLeaveTask deleteLeaveTask) {
        this.task = deleteLeaveTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
