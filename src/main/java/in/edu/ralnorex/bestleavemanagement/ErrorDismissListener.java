/*
 * OK handler for the alert shown when the delete reply contains Utility.requestDataError; it only
 * closes that alert.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener {
    final DeleteLeaveTask task;

    ErrorDismissListener(DeleteLeaveTask deleteLeaveTask) {
        this.task = deleteLeaveTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
