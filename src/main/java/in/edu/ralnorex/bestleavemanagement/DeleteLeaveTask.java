/*
 * Deletes one leave on a background thread by posting checkno, leaveid, the same checkno again as
 * userid, and the stored mPin to the deleteLeave endpoint, then reports the outcome in an alert.
 * It reads the owning adapter's activity and DialogView fields directly. Each outcome attaches its
 * own OK listener: the three failure listeners only close the alert, while a reply that parses
 * uses RestartActivityListener, which replaces the screen with a fresh ActivityLeaveModDelete.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONObject;

class DeleteLeaveTask extends AsyncTask<String, Void, String> {
    final ActivityLeaveModDeleteAdapter adapter;
    final Context ctx;
    ProgressDialog loading;
    /**
     * Built when the task is created; like any AsyncTask, an instance can be executed only once.
     */
    String strUrl=new Utility().getURLPath() + "/webresources/leave/deleteLeave";

    DeleteLeaveTask(ActivityLeaveModDeleteAdapter activityLeaveModDeleteAdapter, Context ctx) {
        this.adapter = activityLeaveModDeleteAdapter;
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Frees the shared detail view from any earlier view dialog while the delete runs.
        if (adapter.DialogView.getParent() != null) {
            ((ViewGroup) adapter.DialogView.getParent()).removeView(adapter.DialogView);
        }
        loading = ProgressDialog.show(adapter.activity, "Please Wait", "Deleting leave");
    }

    @Override
    protected String doInBackground(String... params) {
        RequestData rh = new RequestData();
        HashMap<String,String> data = new HashMap<String,String>();
        data.put("checkno",params[0]);
        data.put("leaveid",params[1]);
        // userid repeats params[0], the caller's stored checkno.
        data.put("userid",params[0]);
        data.put("mpin",BestlmsSharedPreferences.readSharedSetting(adapter.activity,"mPin",""));
        // With no connection it sends nothing and returns Utility.networkDataError, which
        // onPostExecute matches second.
        if (rh.chkConnectivity(ctx)) {
            String result = rh.sendPostRequest(strUrl,data);
            return result;
        }
        else
        {
            String result =Utility.networkDataError;
            return result;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        String msgStr="";
        AlertDialog.Builder builder;
        if (result.contains(Utility.requestDataError))
        {
            loading.dismiss();
            builder = new AlertDialog.Builder(adapter.activity);
            builder.setMessage(result);
            builder.setTitle("Alert");
            builder.setIcon(R.drawable.ic_report_red_24dp);
            builder.setPositiveButton("OK",new ErrorDismissListener(this));
            AlertDialog alert = builder.create();
            alert.setCancelable(true);
            alert.show();
        }
        else  if (result.contains(Utility.networkDataError))
        {
            loading.dismiss();
            builder = new AlertDialog.Builder(adapter.activity);
            builder.setMessage(result);
            builder.setTitle("Alert");
            builder.setIcon(R.drawable.ic_report_red_24dp);
            builder.setPositiveButton("OK",new NetworkErrorDismissListener(this));
            AlertDialog alert = builder.create();
            alert.setCancelable(true);
            alert.show();
        }
        else {
            try {
                JSONObject jObj = new JSONObject(result);
                // A success of 0 shows the error text; any other integer shows the message text. A
                // missing key, or a success that getInt cannot read as an integer, throws to the
                // catch below.
                if(jObj.getInt("success")==0)
                    msgStr="Error : " + jObj.getString("error");
                else
                    msgStr="Success : " + jObj.getString("message");
            } catch (Exception ex) {
                // Only this alert is shown; the result dialog below is skipped.
                loading.dismiss();
                ex.printStackTrace();
                builder = new AlertDialog.Builder(adapter.activity);
                builder.setMessage(ex.getMessage());
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK",new ExceptionDismissListener(this));
                AlertDialog alert = builder.create();
                alert.setCancelable(true);
                alert.show();
                return;
            }

            // Reached only after the reply parses, whether it reports success or an error, so
            // pressing OK restarts the screen in both cases.
            builder = new AlertDialog.Builder(adapter.activity);
            builder.setMessage(msgStr);
            builder.setTitle("Alert");
            builder.setIcon(R.drawable.ic_report_red_24dp);
            builder.setPositiveButton("OK",new RestartActivityListener(this));
            final AlertDialog alert = builder.create();
            alert.setCancelable(true);
            // The progress window is dismissed just before the result alert appears, so the two
            // never show together.
            loading.dismiss();
            alert.show();
        }
    }
}
