/*
 * Sends leave applications, sanctions, recommendations and modifications to the leave web service,
 * and reports each outcome in a dialog. Each request method defines a local AsyncTask that shows a
 * progress dialog, then builds a form map in the background from its arguments plus the stored
 * mPin. It posts that map to an endpoint under Utility's URL path and parses the JSON reply on the
 * UI thread. Replies with success 1 show their message and others show their error; either text is
 * stored in the shared error field through seterror. chkCLCountAtLeaveEntry sends a check request
 * first and then chains into applyLeave on a fresh instance, either directly or after the user
 * confirms.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one mutable error field that every task started from the same instance writes, so the most
 * recently parsed reply wins.
 */
public class LeaveService {

    /**
     * Last message or error text taken from a parsed reply. It is null until a reply from this
     * instance has been parsed, and network, request-error and JSON-exception outcomes leave it
     * unchanged.
     */
    String error;

    void seterror(String s) {
        error = s;
    }

    String geterror() {
        return error;
    }

    /**
     * Starts the addLeave request and returns at once. The values passed to execute follow the
     * argument order, so params[0] is checkno and params[14] is userid. The returned value is
     * error as it stands when execute returns, because onPostExecute is posted to the UI thread
     * later. On a new instance that is null; on a reused instance it is the text from an earlier
     * reply.
     */
    String applyLeave(String checkno, String lvtypeid, String halfdaymark, String half, String fromdate, String todate, String inlieudate, String reasoncd,
                               String reason, String timefrom, String timeto, String leavetime, String recofficer, String sancofficer, String userid, Context ctx) {
        class AddLeave extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * Evaluated when the task object is constructed, on the calling thread, before execute
             * runs.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/leave/addLeave";
            HashMap<String, String> data;
            String response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Passing false for cancelable means the user cannot dismiss it; onPostExecute
                // dismisses it on every path.
                loading = ProgressDialog.show(ctx, "Please Wait", "Applying Leave", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData requestData = new RequestData();
                data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("lvtypeid", params[1]);
                data.put("halfdaymark", params[2]);
                data.put("half", params[3]);
                data.put("fromdate", params[4]);
                data.put("todate", params[5]);
                // inlieudate, timefrom, timeto and leavetime are put only when non-null, so the
                // server sees them as absent. All other fields are put even when null, which
                // HashMap allows.
                if (params[6] != null) {
                    data.put("inlieudate", params[6]);
                }
                data.put("reasoncd", params[7]);
                data.put("reason", params[8]);
                if (params[9] != null) {
                    data.put("timefrom", params[9]);
                }
                if (params[10] != null) {
                    data.put("timeto", params[10]);
                }
                if (params[11] != null) {
                    data.put("leavetime", params[11]);
                }
                data.put("recofficer", params[12]);
                data.put("sancofficer", params[13]);
                data.put("userid", params[14]);

                // Read on the background thread. Every request carries the stored mPin alongside
                // the leave fields, or the supplied default when none is stored.
                String pin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin",
                        "");
                data.put("mpin", pin);


                String result;
                // When chkConnectivity returns false, no request is made. The networkDataError
                // marker is returned instead, so onPostExecute takes its network branch.
                if (requestData.chkConnectivity(ctx)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // Markers are matched by substring, and requestDataError is tested first, so a
                    // result that contains both is shown verbatim. Any other result must be a JSON
                    // object with an integer success field.
                    if (result.contains(Utility.requestDataError)) {
                        response = result;
                    } else if (result.contains(Utility.networkDataError)) {
                        response = Utility.networkDataError;
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        // A reply of success 1 gives "1" and the Success branch, which reads
                        // message; a reply of success 0 gives "0" and the Error branch, which
                        // reads error. A missing key or non-JSON text throws JSONException.
                        String res = Integer.toString(jsonObj.getInt("success"));
                        if (res.equals("1")) {
                            seterror(jsonObj.getString("message"));
                            response = "Success : " + jsonObj.getString("message");
                        } else {
                            seterror(jsonObj.getString("error"));
                            response = "Error : " + jsonObj.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    // The exception text becomes the alert message as well as a toast, so the
                    // blocking alert still appears.
                    response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }

                loading.dismiss();
                // Runs on every outcome, including network and JSON failures, because it sits
                // after the try block.
                Dashboard.setDashboard();

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(response + "\nClick OK to Continue");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                // Not cancelable, so only OK closes it; the OK handler does nothing beyond the
                // dialog's own dismissal.
                dialog.setCancelable(false);
                dialog.show();
            }

        }
        new AddLeave().execute(checkno,lvtypeid,halfdaymark,half,fromdate,todate,inlieudate,reasoncd,reason,timefrom,timeto,leavetime,recofficer,sancofficer,userid);
        // Reflects a previous reply, not this request, for the reason given on applyLeave.
        return error;
    }

    /**
     * Posts a sanction decision for one leave id. params[0] through params[8] follow the execute
     * call, and every field is put even when null. activity is final because the OK listener uses
     * it after the task finishes. The return value is read before the reply arrives, as in
     * applyLeave.
     */
    String sanctionLeave(String checkno,String leaveid,String lvsanction,String sancreason,String sancofficer,String frecofficer,String fsancofficer,
                               String lvrecsancsameauthority, String userid, Context ctx, final Activity activity) {
        class ProceedforSanction extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * Built at task construction, like the applyLeave URL.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/leave/sanctionLeave";
            HashMap<String, String> data;
            String response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(ctx, "Please Wait", "Sanctioning Leave", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData requestData = new RequestData();
                data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("lvsanction", params[2]);
                data.put("sancreason", params[3]);
                data.put("sancofficer", params[4]);
                data.put("frecofficer", params[5]);
                data.put("fsancofficer", params[6]);
                data.put("lvrecsancsameauthority", params[7]);
                data.put("userid", params[8]);

                // The same stored mPin is attached as in applyLeave.
                String pin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin",
                        "");
                data.put("mpin", pin);


                String result;
                // When chkConnectivity returns false, no POST is sent and networkDataError is
                // returned instead.
                if (requestData.chkConnectivity(ctx)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // Reply handling matches applyLeave: raw request error, network marker, then
                    // JSON success or error.
                    if (result.contains(Utility.requestDataError)) {
                        response = result;
                    } else if (result.contains(Utility.networkDataError)) {
                        response = Utility.networkDataError;
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        String res = Integer.toString(jsonObj.getInt("success"));
                        if (res.equals("1")) {
                            seterror(jsonObj.getString("message"));
                            response = "Success : " + jsonObj.getString("message");
                        } else {
                            seterror(jsonObj.getString("error"));
                            response = "Error : " + jsonObj.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    // The exception text is shown as the alert message and as a toast.
                    response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }

                // No dashboard refresh here, unlike applyLeave.
                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(response + "\nClick OK to Continue");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens a new ActivityLeaveSanction and finishes the calling activity
                        // on every outcome, errors included, so the user always leaves the current
                        // screen through this path.
                        Intent intent = new Intent(ctx, ActivityLeaveSanction.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // Not cancelable, so the restart in the OK handler is the only way out of the
                // dialog.
                dialog.setCancelable(false);
                dialog.show();
            }

        }
        new ProceedforSanction().execute(checkno,leaveid,lvsanction,sancreason,sancofficer,frecofficer,fsancofficer,lvrecsancsameauthority,userid);
        return error;
    }

    /**
     * Posts a recommendation decision for one leave id. params[0] through params[8] follow the
     * execute call, and nulls are put as they are. activity is final for the OK listener's use.
     */
    String recommendLeave(String checkno,String leaveid,String lvrecommend,String lvrecomreason,String recofficer,String sancofficer,String frecofficer,
                               String fsancofficer, String userid, Context ctx, final Activity activity) {
        class ProceedforRecommend extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * Built at task construction.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/leave/recommendLeave";
            HashMap<String, String> data;
            String response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(ctx, "Please Wait", "Recommending Leave", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData requestData = new RequestData();
                data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("lvrecommend", params[2]);
                data.put("lvrecomreason", params[3]);
                data.put("recofficer", params[4]);
                data.put("sancofficer", params[5]);
                data.put("frecofficer", params[6]);
                data.put("fsancofficer", params[7]);
                data.put("userid", params[8]);
                // The stored mPin is added last, as in the other requests.
                String pin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin",
                        "");
                data.put("mpin", pin);

                String result;
                // When the check returns false, no request is made and networkDataError flows to
                // onPostExecute.
                if (requestData.chkConnectivity(ctx)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // Substring tests on the raw result come before any JSON parsing.
                    if (result.contains(Utility.requestDataError)) {
                        response = result;
                    } else if (result.contains(Utility.networkDataError)) {
                        response = Utility.networkDataError;
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        // success must be an integer; 1 selects message, any other value selects
                        // error.
                        String res = Integer.toString(jsonObj.getInt("success"));
                        if (res.equals("1")) {
                            seterror(jsonObj.getString("message"));
                            response = "Success : " + jsonObj.getString("message");
                        } else {
                            seterror(jsonObj.getString("error"));
                            response = "Error : " + jsonObj.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    // The exception text is shown as the alert message and as a toast.
                    response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }

                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(response + "\nClick OK to Continue");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK reopens ActivityLeaveRecommendation and finishes the caller, whatever
                        // the outcome.
                        Intent intent = new Intent(ctx, ActivityLeaveRecommendation.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // Not cancelable, so the user must press OK.
                dialog.setCancelable(false);
                dialog.show();
            }

        }
        new ProceedforRecommend().execute(checkno,leaveid,lvrecommend,lvrecomreason,recofficer,sancofficer,frecofficer,fsancofficer,userid);
        // Returns the field before this task's reply is parsed.
        return error;
    }

    /**
     * Sends only checkno, leaveid, the two officers and userid for an existing leave. params[0]
     * through params[4] follow the execute call. On OK it returns the user to
     * ActivityLeaveModDelete.
     */
    String modifyLeave(String checkno,String leaveid,String recofficer,String sancofficer,String userid, Context ctx, final Activity activity){
        class ProceedforModify extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * Built at task construction.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/leave/modifyLeave";
            HashMap<String, String> data;
            String response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(ctx, "Please Wait", "Applying Leave", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData requestData = new RequestData();
                data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("recofficer", params[2]);
                data.put("sancofficer", params[3]);
                data.put("userid", params[4]);

                String pin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin",
                        "");
                // The stored mPin is attached as in the other requests.
                data.put("mpin", pin);


                String result;
                // When chkConnectivity returns false, no request is made and networkDataError is
                // returned.
                if (requestData.chkConnectivity(ctx)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // Substring checks run first; only other text is parsed as JSON.
                    if (result.contains(Utility.requestDataError)) {
                        response = result;
                    } else if (result.contains(Utility.networkDataError)) {
                        response = Utility.networkDataError;
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        // success 1 selects the message text; any other integer selects the error
                        // text.
                        String res = Integer.toString(jsonObj.getInt("success"));
                        if (res.equals("1")) {
                            seterror(jsonObj.getString("message"));
                            response = "Success : " + jsonObj.getString("message");
                        } else {
                            seterror(jsonObj.getString("error"));
                            response = "Error : " + jsonObj.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    // The exception text is shown as the alert message and as a toast.
                    response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }

                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(response + "\nClick OK to Continue");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts ActivityLeaveModDelete and finishes the caller on every
                        // outcome.
                        Intent intent = new Intent(ctx, ActivityLeaveModDelete.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // Not cancelable, so the navigation only happens through OK.
                dialog.setCancelable(false);
                dialog.show();
            }

        }
        new ProceedforModify().execute(checkno,leaveid,recofficer,sancofficer,userid);
        // Returns the field before this task's reply is parsed.
        return error;
    }

    /**
     * Sends the same fields as applyLeave to the chkCLCountAtLeaveEntry endpoint and, depending on
     * the reply, chains into applyLeave. The arguments are final because the nested dialog
     * listeners pass them on after the task finishes. The returned error is read before the check
     * completes.
     */
    String chkCLCountAtLeaveEntry(final String checkno, final String lvtypeid, final String halfdaymark, final String half, final String fromdate, final String todate, final String inlieudate, final String reasoncd,
                                         final String reason, final String timefrom, final String timeto, final String leavetime, final String recofficer, final String sancofficer, final String userid, final Context ctx) {
        class ChkLeave extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * Built at task construction.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/leave/chkCLCountAtLeaveEntry";
            HashMap<String, String> data;
            String response;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(ctx, "Please Wait", "Checking CL Leave", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData requestData = new RequestData();
                data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("lvtypeid", params[1]);
                data.put("halfdaymark", params[2]);
                data.put("half", params[3]);
                data.put("fromdate", params[4]);
                data.put("todate", params[5]);
                // Optional fields are skipped when null, matching applyLeave, so both requests see
                // the same form.
                if (params[6] != null) {
                    data.put("inlieudate", params[6]);
                }
                data.put("reasoncd", params[7]);
                data.put("reason", params[8]);
                if (params[9] != null) {
                    data.put("timefrom", params[9]);
                }
                if (params[10] != null) {
                    data.put("timeto", params[10]);
                }
                if (params[11] != null) {
                    data.put("leavetime", params[11]);
                }
                data.put("recofficer", params[12]);
                data.put("sancofficer", params[13]);
                data.put("userid", params[14]);

                // The stored mPin is attached as in applyLeave.
                String pin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin",
                        "");
                data.put("mpin", pin);

                String result;
                // When chkConnectivity returns false, no request is made and the network branch
                // below shows the alert.
                if (requestData.chkConnectivity(ctx)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Dismissed first, so it is gone before a chained applyLeave shows its own
                // progress dialog.
                loading.dismiss();
                try {
                    // A request error or a network failure shows a plain alert whose OK only
                    // closes it; nothing is submitted.
                    if (result.contains(Utility.requestDataError)) {
                        response = result;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(response + "\nClick OK to Continue");
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    } else if (result.contains(Utility.networkDataError)) {
                        response = Utility.networkDataError;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(response + "\nClick OK to Continue");
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        JSONObject jsonObj = new JSONObject(result);
                        // A missing success key throws JSONException, which skips submission.
                        String res = Integer.toString(jsonObj.getInt("success"));
                        // success 1 means the check passed, and the leave is submitted at once.
                        // The submission runs on a new instance, so its reply text goes to that
                        // instance's error field, not this one's.
                        if (res.equals("1")) {
                            LeaveService leaveService = new LeaveService();
                            leaveService.applyLeave(checkno,lvtypeid,halfdaymark,half,fromdate,todate,inlieudate,reasoncd,reason,timefrom,timeto,leavetime,recofficer,sancofficer,userid,ctx);
                        } else {
                            // Any other success value shows the server's error as a question. YES
                            // submits the leave anyway through a new instance; NO closes the
                            // dialog without submitting.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(jsonObj.getString("error"));
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LeaveService leaveService = new LeaveService();
                                    leaveService.applyLeave(checkno,lvtypeid,halfdaymark,half,fromdate,todate,inlieudate,reasoncd,reason,timefrom,timeto,leavetime,recofficer,sancofficer,userid,ctx);
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                            AlertDialog dialog = builder.create();
                            // Cancelable, unlike the other alerts, so cancelling also submits
                            // nothing.
                            dialog.setCancelable(true);
                            dialog.show();
                            // Runs right after show returns, before the user answers, since the
                            // dialog does not block.
                            seterror(jsonObj.getString("error"));
                            response = "Error : " + jsonObj.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON only produces a toast: no alert and no
                    // submission.
                    response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

        }
        // Argument order must match the params indexes used in doInBackground, for example
        // inlieudate at index 6.
        new ChkLeave().execute(checkno,lvtypeid,halfdaymark,half,fromdate,todate,inlieudate,reasoncd,reason,timefrom,timeto,leavetime,recofficer,sancofficer,userid);
        // Returns before the check, and any chained submission, has finished.
        return error;
    }

}
