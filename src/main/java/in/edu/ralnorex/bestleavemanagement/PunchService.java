/*
 * Sends a sanction decision for a punch discrepancy to the server in the background, then reports
 * the outcome in a dialog. Confirming the dialog restarts ActivityPunchDiscrepancySanction and
 * finishes the calling activity. The request carries the caller's arguments plus the stored mPin.
 * The reply becomes one of: the request-error text, the network-error text, a Success or Error
 * line built from the JSON, or the exception text. The error field keeps the server's message from
 * the last parsed reply, which geterror returns.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class PunchService
{
    String error;

    void seterror(final String error) {
        this.error = error;
    }

    String geterror() {
        return this.error;
    }

    /**
     * Returns the error field as it is when the task starts, which holds whatever an earlier call
     * left, not this request's result. ctx is used for both the progress dialog and the alert.
     */
    String sanctionPunchdiscrepancy(String checkNo, final String punchDiscripancyId, final String dpeSanc, final String sancRemark, final String sancOfficer, final String fSancOfficer, final String userId, final Context ctx,
                                           final Activity activity) {
        class ProceedforSanction extends AsyncTask<String, Void, String>
        {
            String response;
            ProgressDialog loading;
            String strUrl = new Utility().getURLPath() + "/webresources/punch/sanctionPunchdiscrepancy";

            HashMap<String, String> data;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the user cannot leave until the reply is handled.
                this.loading = ProgressDialog.show(ctx, "Please Wait", "Applying Leave",false, false);
            }

            @Override
            protected String doInBackground(final String... params) {
                final RequestData ruc = new RequestData();
                this.data = new HashMap<String, String>();
                // The indices follow the array passed to execute at the end of this method, from
                // checkNo at 0 to userId at 6.
                this.data.put("checkno", params[0]);
                this.data.put("punchdiscripancyid", params[1]);
                this.data.put("dpesanc", params[2]);
                this.data.put("sancremark", params[3]);
                this.data.put("sancofficer", params[4]);
                this.data.put("fsancofficer", params[5]);
                this.data.put("userid", params[6]);
                // The mPin comes from preferences on the background thread, not from the caller.
                final String mPin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", "");
                this.data.put("mpin", mPin);

                String result;
                if (ruc.chkConnectivity(ctx)) {
                    result = ruc.sendPostRequest(this.strUrl, this.data);
                }
                else {
                    result = Utility.networkDataError;
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String result) {
                try {
                    // Request errors are checked before network errors; only text containing
                    // neither is parsed as JSON.
                    if (result.contains(Utility.requestDataError)) {
                        this.response = result;
                    }
                    else {
                        if (result.contains(Utility.networkDataError)) {
                            this.response = Utility.networkDataError;
                        }
                        else {
                            final JSONObject object = new JSONObject(result);
                            // success is read as an int, so a non-numeric value throws into the
                            // catch below. A value of 1 means success; any other number reads the
                            // error field.
                            if (Integer.toString(object.getInt("success")).equals("1")) {
                                // Both branches store the server text through seterror, the
                                // success message as well as the error.
                                PunchService.this.seterror(object.getString("message"));
                                this.response = "Success : " + object.getString("message");
                            }
                            else {
                                PunchService.this.seterror(object.getString("error"));
                                this.response = "Error : " + object.getString("error");
                            }
                        }
                    }
                }
                catch (Exception e) {
                    this.response = e.toString();
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                }
                loading.dismiss();

                // The alert is shown for every outcome, including exceptions, and cannot be
                // cancelled, so OK is the only way on.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
                builder.setMessage(this.response+"\nClick OK to Continue");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reopening the sanction screen and finishing the caller presents the list
                        // again once the decision is made.
                        final Intent intent = new Intent(ctx, ActivityPunchDiscrepancySanction.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            }
        }
        new ProceedforSanction().execute(new String[] { checkNo, punchDiscripancyId, dpeSanc, sancRemark, sancOfficer, fSancOfficer,userId });
        return this.error;
    }
}
