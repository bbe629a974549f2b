/*
 * Handles MPIN sign-in for the stored check number, then fills shared preferences with the user's
 * leave data through a chain of background requests. A login click checks connectivity and calls
 * checkLogin, whose AsyncTask posts the check number, MPIN and device id. On a success reply with
 * a matching version code, it stores the user fields and the MPIN and starts fetchDashboardData.
 * From there each fetch in fetchUserDetails starts the next from its onPostExecute: dashboard,
 * then personal data, then officers, which opens Dashboard and finishes this activity. The steps
 * share the one fud instance, its error field and the "checkno" and "mPin" preference keys, which
 * later steps read instead of taking them as arguments.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MpinLogin extends AppCompatActivity{
    boolean doubleBackToExitPressedOnce = false;
    private EditText temp;
    private Button login;
    TextView txtUsername;
    TextView txtview_version;
    boolean t = false;
    /**
     * Single helper shared by every step of the fetch chain, so they all read and write the same
     * error field. It is created when the activity is built because the inner class needs an
     * enclosing MpinLogin instance.
     */
    MpinLogin.fetchUserDetails fud = new MpinLogin.fetchUserDetails();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin_login);
        temp = findViewById(R.id.tempmPin);
        login = findViewById(R.id.loginbtn);
        txtview_version = findViewById(R.id.txtview_version);
        txtUsername = findViewById(R.id.bestuser);
        txtview_version.setText("BEST-LMS Version " + BuildConfig.VERSION_NAME);
        // The check number comes from shared preferences, where fetchUserData saved it on an
        // earlier successful login; if nothing is stored yet, the default "" is shown after the
        // two leading spaces.
        String txt_username = BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "checkno", "");
        txtUsername.setText("  "+ txt_username);

        temp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Reaching exactly 4 characters only makes the button focusable and does not
                // submit the login. Returning false leaves the key event unconsumed, so the
                // EditText still handles the typed key normally.
                if(temp.getText().length() == 4) {

                    login.setFocusable(true);
                }
                return false;
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // getActiveNetworkInfo returns null when no network is active, which is why
                    // the null check comes before isConnected.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // These device values are only printed to the console. checkLogin reads
                        // ANDROID_ID again on its own and sends that copy.
                        String manufacturer = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        int version = Build.VERSION.SDK_INT;
                        String versionRelease = Build.VERSION.RELEASE;
                        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                        System.out.println("manufacturer :" + manufacturer + " \n model : " + model + " \n version : " + version + " \n versionRelease : " + versionRelease + " \n android_id : " + android_id);
                        String mpin = temp.getText().toString();
                        // The check number sent is the stored one, not anything typed on this
                        // screen, so only the MPIN comes from user input.
                        String checkno = BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "checkno", "");
                        checkLogin(checkno, mpin);
                    }else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                        alert.setMessage(Utility.networkDataError);
                        alert.setTitle("Alert");
                        alert.setIcon(R.drawable.ic_report_red_24dp);
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }catch(Exception e){Toast.makeText(getApplicationContext(),e.getLocalizedMessage(), Toast.LENGTH_LONG).show();}
            }
        });

    }
    /**
     * Starts the authorizeUser request on a background task and handles the reply on the UI
     * thread. The mpin argument is captured by the local class and saved to preferences only after
     * the server accepts the login and the version check passes.
     */
    private void checkLogin(String checkno, String mpin) {
        String deviceid  = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        System.out.println("deviceid : " + deviceid);
        class RegisterUser extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            JSONObject jsonObject;
            RequestData ruc = new RequestData();
            /**
             * The endpoint is the Utility base path with "/webresources/users/authorizeUser"
             * appended, built once for each task instance.
             */
            private String REGISTER_URL = new Utility().getURLPath() + "/webresources/users/authorizeUser";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable. Cancelling it with back only closes
                // the dialog; the request still runs and onPostExecute still handles the reply.
                loading = ProgressDialog.show(MpinLogin.this, "Please Wait", "Checking Login Details", true, true);
            }
            @Override
            protected String doInBackground(String... param) {
                // param[0..2] must follow the order checkno, mpin, deviceid that execute passes at
                // the end of checkLogin.
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", param[0]);
                data.put("mpin", param[1]);
                data.put("deviceid", param[2]);
                String result ="";
                // Connectivity is checked again in the background. If it fails, the
                // networkDataError text becomes the result so that the matching branch in
                // onPostExecute shows it as an alert.
                if (ruc.chkConnectivity(MpinLogin.this)) {
                    result = ruc.sendPostRequest(REGISTER_URL, data);
                }else{
                    result = Utility.networkDataError;
                }
                return result;
            }
            @Override
            protected void onPostExecute(String s) {
                // The message changes before the reply is inspected, so it also shows briefly on
                // error paths until the dismiss at the end of this method.
                loading.setMessage("Fetching your Details");
                try {
                    // A reply counts as an error if it contains either marker text anywhere, and
                    // the requestDataError check runs first. Only replies without either marker
                    // are parsed as JSON.
                    if (s.contains(Utility.requestDataError)){
                        AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                        alert.setMessage(s);
                        alert.setTitle("Alert");
                        alert.setIcon(R.drawable.ic_report_red_24dp);
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }else if (s.contains(Utility.networkDataError)){
                        AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                        alert.setMessage(s);
                        alert.setTitle("Alert");
                        alert.setIcon(R.drawable.ic_report_red_24dp);
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }else {
                        // A body that is not valid JSON throws here, and the JSONException handler
                        // below shows its message.
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getString("success").equals("1")) {
                            // User fields, including "checkno" and "version", are stored before
                            // the version check. They therefore stay saved even when the update
                            // alert then stops the login. Any JSONException inside fetchUserData
                            // is absorbed there, and its return value is ignored.
                            fud.fetchUserData(getApplicationContext(), jsonObject);
                            int version = Integer.parseInt(jsonObject.getString("version"));
                            // the server must report the version code this build expects
                            if (version!=BuildConfig.VERSION_CODE){
                                AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                                alert.setMessage("Please update BEST-LMS App Version to "+ jsonObject.getString("versionremark"));
                                alert.setTitle("Alert");
                                alert.setIcon(R.drawable.ic_report_red_24dp);
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = alert.create();
                                dialog.setCancelable(true);
                                dialog.show();
                            }else {
                                // The value must parse as an int and is stored in its normalized
                                // form; for example "07" parses to 7 and is saved as "7".
                                int mod_three_days = Integer.parseInt(jsonObject.getString("bestmessage"));
                                // mPin must be saved before fetchDashboardData runs, because that
                                // step and every later one read the MPIN from preferences rather
                                // than from a parameter.
                                BestlmsSharedPreferences.saveSharedSetting(getApplicationContext(), "mPin",mpin);
                                BestlmsSharedPreferences.saveSharedSetting(getApplicationContext(), "bestmessage",String.valueOf(mod_three_days));
                                loading.setMessage("Fetching Dashboard Details");
                                // fetchDashboardData shows its own non-cancelable dialog when it
                                // starts its task, and this dialog is dismissed right after, at
                                // the end of onPostExecute.
                                fud.fetchDashboardData(MpinLogin.this);
                            }
                        }else{
                            // Any "success" value other than the string "1" is treated as a
                            // rejection, and the server's "error" text is shown.
                            AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                            alert.setMessage(jsonObject.getString("error"));
                            alert.setTitle("Alert");
                            alert.setIcon(R.drawable.ic_report_red_24dp);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = alert.create();
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MpinLogin.this);
                    alert.setMessage(e.getMessage());
                    alert.setTitle("Alert");
                    alert.setIcon(R.drawable.ic_report_red_24dp);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }
                loading.dismiss();
            }
        }
        RegisterUser ru = new RegisterUser();
        // Argument order must match the param indexes read in doInBackground: check number, MPIN,
        // device id.
        ru.execute(checkno, mpin, deviceid);
    }
    @Override
    public void onBackPressed() {
        // The first press only shows a toast and sets the flag, which is cleared again 2000 ms
        // later, so only a second press within that time launches the home screen.
        if (doubleBackToExitPressedOnce)
        {
            // The app is not finished here; the HOME launcher intent only moves it to the
            // background.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }else {
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            doubleBackToExitPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
    /**
     * Holds the fetch steps that run after login and the error text they record through seterror.
     * Each step only starts its AsyncTask and returns at once, so its return value is the error
     * field as it stood at that moment.
     */
    public class fetchUserDetails{
        /**
         * Starts as null and is overwritten only by a caught failure; it is never cleared, so a
         * later success still returns the earlier message.
         */
        String error;
        /**
         * Copies ten fields from the login reply into preferences in order. If one key is missing,
         * getString throws, the keys written before it stay saved, and the rest are skipped.
         */
        String fetchUserData(Context context,JSONObject jsonObject){
            try{
                BestlmsSharedPreferences.saveSharedSetting(context, "error",jsonObject.getString("error"));
                BestlmsSharedPreferences.saveSharedSetting(context, "checkno",jsonObject.getString("checkno"));
                BestlmsSharedPreferences.saveSharedSetting(context, "rolegroupid",jsonObject.getString("rolegroupid"));
                BestlmsSharedPreferences.saveSharedSetting(context, "rolegroupname",jsonObject.getString("rolegroupname"));
                BestlmsSharedPreferences.saveSharedSetting(context, "cntrlockYyyymm",jsonObject.getString("cntrlockYyyymm"));
                BestlmsSharedPreferences.saveSharedSetting(context, "userfor",jsonObject.getString("userfor"));
                BestlmsSharedPreferences.saveSharedSetting(context, "version",jsonObject.getString("version"));
                BestlmsSharedPreferences.saveSharedSetting(context, "versionremark",jsonObject.getString("versionremark"));
                BestlmsSharedPreferences.saveSharedSetting(context, "success",jsonObject.getString("success"));
                BestlmsSharedPreferences.saveSharedSetting(context, "message",jsonObject.getString("message"));
            }catch (JSONException e) {
                error = e.toString();
            }
            return error;
        }
        /**
         * Requests the current month's leave data for the stored user and MPIN. On a successful
         * reply it stores the ledger values and 13 status entries, then starts fetchPersonalData.
         */
        String fetchDashboardData(Activity activity){
            String  userid = BestlmsSharedPreferences.readSharedSetting(activity, "checkno", "");                 // User id
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so in January get returns 0 and monthid becomes "1".
            String monthid = Integer.toString(calendar.get(Calendar.MONTH) + 1);                 // 1 ~ 12 Months requested
            String yearid =  Integer.toString(calendar.get(Calendar.YEAR));                      // 20xx Year Requested

            class getDashboardData extends AsyncTask<String, Void, String> {
                ProgressDialog loading;
                private String DASHBOARD_URL = new Utility().getURLPath() + "/webresources/users/getDashboardData";
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress dialog belongs to the activity passed in and cannot be
                    // cancelled by the user.
                    loading = ProgressDialog.show(activity, "Please Wait", "Fetching Dashboard Data", false, false);
                }
                @Override
                protected String doInBackground(String... params) {
                    RequestData ruc = new RequestData();
                    HashMap<String, String> data = new HashMap<>();
                    // params[0..3] follow the order of the execute call below: user id, month,
                    // year, MPIN.
                    data.put("userid", params[0]);
                    data.put("monthid", params[1]);
                    data.put("yearid", params[2]);
                    data.put("mpin", params[3]);
                    String result = ruc.sendPostRequest(DASHBOARD_URL, data);
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    try{
                        JSONObject jsonObject = new JSONObject(s);
                        // All three parts are fetched before any write, so a missing one throws
                        // before anything is stored.
                        JSONObject openLeave = jsonObject.getJSONObject("openleaveledger");
                        JSONObject currLeave = jsonObject.getJSONObject("currleaveledger");
                        JSONArray jsonArray = jsonObject.getJSONArray("leavestatus");

                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropendt", jsonObject.getString("curropendt"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopendt", jsonObject.getString("yearopendt"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopencl", openLeave.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopenpl", openLeave.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopensl", openLeave.getString("opensl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropencl", currLeave.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropenpl", currLeave.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropensl", currLeave.getString("opensl"));
                        // Indexes 0 to 12 inclusive, so leavestatus needs at least 13 entries. If
                        // it has fewer, getJSONObject throws, the catch shows and records the
                        // message, and entries already written stay saved as data0/color0 and the
                        // following keys.
                        for(int i = 0; i <= 12; i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            String data = json_data.getString("data");
                            String color = json_data.getString("color");
                            BestlmsSharedPreferences.saveSharedSetting(activity, "data"+ Integer.toString(i), data);
                            BestlmsSharedPreferences.saveSharedSetting(activity, "color"+ Integer.toString(i), color);
                        }
                        // The next step starts only after every write above succeeds.
                        fud.fetchPersonalData(getApplicationContext());
                    }catch(Exception e) {
                        e.printStackTrace();
                        seterror(e.getMessage());
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loading.dismiss();
                }
            }
            getDashboardData ur = new getDashboardData();
            // The MPIN is read from preferences when the task starts, so it must already be saved
            // by checkLogin.
            ur.execute(userid, monthid, yearid,BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "mPin", ""));
            // setCompleted runs as soon as the task is started, before the request has returned or
            // any data has been stored.
            MainActivity.setCompleted(true);
            return error;
        }

        /**
         * Last step of the chain. It posts the stored user id and MPIN to the leave-officer list
         * endpoint, stores the reply, then opens Dashboard and finishes this activity.
         */
        String fetchOfficers(Context ctx){
            class getOfficers extends AsyncTask<Void, Void, String> {
                ProgressDialog loading;
                private String OFFICERS_URL = new Utility().getURLPath()+ "/webresources/leave/getListOfLeaveofficer";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is always built on MpinLogin.this, whatever context ctx is.
                    loading = ProgressDialog.show(MpinLogin.this, "Please Wait", "Fetching BEST-LMS Data", false, false);
                }
                @Override
                protected String doInBackground(Void... params) {
                    RequestData ruc = new RequestData();
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Both values are read on the background thread from preferences written by
                    // earlier steps.
                    String checkno = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
                    String mpin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", "");
                    data.put("userid", checkno);
                    data.put("mpin", mpin);
                    String result = ruc.sendPostRequest(OFFICERS_URL, data);
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    try{
                        // The raw reply is stored without parsing, so an error text from the
                        // request would be saved under "Leaveofficer" the same way.
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "Leaveofficer", s);
                        Intent intent = new Intent(getApplicationContext(),Dashboard.class);
                        // Because finish follows startActivity, this login screen is removed from
                        // the back stack and back from Dashboard does not return to it.
                        startActivity(intent);
                        finish();
                    }catch(Exception e) {
                        // Only the error field is set here; no toast or alert is shown for this
                        // step.
                        seterror(e.getMessage());
                    }
                    loading.dismiss();
                }
            }
            getOfficers ur = new getOfficers();
            ur.execute();
            return  error;
        }
        /**
         * Lets the local AsyncTask classes record a message in the shared error field.
         */
        void seterror(String s){
            error = s;
        }
        /**
         * Posts the stored user id and MPIN to the employee-details endpoint. On a successful
         * reply it stores the employee fields, the default-officer list and six lock values, then
         * starts fetchOfficers.
         */
        String fetchPersonalData(Context ctx){
            String  userid = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");                 // User id
            String mPin = BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "mPin", "");
            class getPersonalData extends AsyncTask<String, Void, String> {
                ProgressDialog loading;
                private String DASHBOARD_URL = new Utility().getURLPath()+ "/webresources/employee/getEmployeeDetails";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    loading = ProgressDialog.show(MpinLogin.this, "Please Wait", "Fetching BEST-LMS Data", false, false);
                }
                @Override
                protected String doInBackground(String... params) {
                    RequestData ruc = new RequestData();
                    HashMap<String, String> data = new HashMap<String, String>();
                    // The same check number is sent under both "checkno" and "userid".
                    data.put("checkno", params[0]);data.put("userid", params[0]);
                    data.put("mpin", params[1]);
                    String result = ruc.sendPostRequest(DASHBOARD_URL, data);
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    try{
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject Employee = jsonObject.getJSONObject("employee");
                        // The officer array is stored as JSON text through toString, so readers
                        // must parse it again.
                        JSONArray Recofficer = jsonObject.getJSONArray("leavedefaultofficer");


                        BestlmsSharedPreferences.saveSharedSetting(ctx, "joindate",Employee.getString("joindate"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "name",Employee.getString("name"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "psid",Employee.getString("psid"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "cycle",Employee.getString("cycle"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "tmppsid",Employee.getString("tmppsid"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "firstname",Employee.getString("firstname"));
                        // The reply fields recofficer and sancofficer are saved under the
                        // different key names defaultrecofficer and defaultsancofficer.
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "defaultrecofficer",Employee.getString("recofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "defaultsancofficer",Employee.getString("sancofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "leavedefaultofficer",Recofficer.toString());
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockforuser",jsonObject.getString("dataentrylockforuser"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockonuser",jsonObject.getString("dataentrylockonuser"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockforrecsanc",jsonObject.getString("dataentrylockforrecsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockonrecsanc",jsonObject.getString("dataentrylockonrecsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockforpunsanc",jsonObject.getString("dataentrylockforpunsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockonpunsanc",jsonObject.getString("dataentrylockonpunsanc"));
                        fud.fetchOfficers(getApplicationContext());
                    }catch(JSONException e) {
                        seterror(e.getMessage());
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loading.dismiss();
                }
            }
            getPersonalData ur = new getPersonalData();
            ur.execute(userid, mPin);

            return error;
        }
        /**
         * Stores dashboard, employee and lock values from a single getBESTLMSData response. Unlike
         * fetchPersonalData, it writes no "cycle" and no punsanc lock keys; the personal-data chain
         * that it starts writes them and opens Dashboard.
         */
        String fetchBESTLMSData(Activity activity){
            String  userid = BestlmsSharedPreferences.readSharedSetting(activity, "checkno", "");                 // User id
            Calendar calendar = Calendar.getInstance();
            String monthid = Integer.toString(calendar.get(Calendar.MONTH) + 1);                 // 1 ~ 12 Months requested
            String yearid =  Integer.toString(calendar.get(Calendar.YEAR));                      // 20xx Year Requested

            class getDashboardData extends AsyncTask<String, Void, String> {
                ProgressDialog loading;
                /**
                 * Requests getBESTLMSData with the same four parameters, in the same order, as the
                 * getDashboardData request.
                 */
                private String DASHBOARD_URL = new Utility().getURLPath()+ "/webresources/users/getBESTLMSData";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is built on the activity argument and cannot be cancelled by the
                    // user.
                    loading = ProgressDialog.show(activity, "Please Wait", "Fetching BEST-LMS Data", false, false);
                }
                @Override
                protected String doInBackground(String... params) {
                    RequestData ruc = new RequestData();
                    HashMap<String, String> data = new HashMap<>();
                    data.put("userid", params[0]);
                    data.put("monthid", params[1]);
                    data.put("yearid", params[2]);
                    data.put("mpin", params[3]);
                    String result = ruc.sendPostRequest(DASHBOARD_URL, data);
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    try{
                        // The application context is used for these writes and for the
                        // personal-data chain.
                        Context ctx = getApplicationContext();
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject openLeave = jsonObject.getJSONObject("openleaveledger");
                        JSONObject currLeave = jsonObject.getJSONObject("currleaveledger");
                        JSONArray jsonArray = jsonObject.getJSONArray("leavestatus");

                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropendt", jsonObject.getString("curropendt"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopendt", jsonObject.getString("yearopendt"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopencl", openLeave.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopenpl", openLeave.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopensl", openLeave.getString("opensl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropencl", currLeave.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropenpl", currLeave.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropensl", currLeave.getString("opensl"));
                        // As in fetchDashboardData, leavestatus needs at least 13 entries, stored
                        // as data0..data12 and color0..color12.
                        for(int i = 0; i <= 12; i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            String data = json_data.getString("data");
                            String color = json_data.getString("color");
                            BestlmsSharedPreferences.saveSharedSetting(activity, "data"+ Integer.toString(i), data);
                            BestlmsSharedPreferences.saveSharedSetting(activity, "color"+ Integer.toString(i), color);
                        }
                        // This starts the separate personal-data chain, which itself ends in
                        // fetchOfficers and opens Dashboard. The employee keys it saves are also
                        // written below from this response, so whichever write happens last wins.
                        fud.fetchPersonalData(ctx);
                        // These parts are read after the personal-data chain has started, so if
                        // they are missing the catch reports the error while that chain keeps
                        // running.
                        JSONObject Employee = jsonObject.getJSONObject("employee");
                        JSONArray Recofficer = jsonObject.getJSONArray("leavedefaultofficer");

                        // These writes finish before the chain's first onPostExecute can run,
                        // since both run on the main thread. When the chain succeeds, its values
                        // therefore overwrite these.
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "joindate",Employee.getString("joindate"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "name",Employee.getString("name"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "psid",Employee.getString("psid"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "tmppsid",Employee.getString("tmppsid"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "firstname",Employee.getString("firstname"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "defaultrecofficer",Employee.getString("recofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "defaultsancofficer",Employee.getString("sancofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "leavedefaultofficer",Recofficer.toString());
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockforuser",jsonObject.getString("dataentrylockforuser"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockonuser",jsonObject.getString("dataentrylockonuser"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockforrecsanc",jsonObject.getString("dataentrylockforrecsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "dataentrylockonrecsanc",jsonObject.getString("dataentrylockonrecsanc"));
                        // The whole reply is saved as "Leaveofficer". fetchOfficers replaces it
                        // with the officer list if the chain gets that far.
                        BestlmsSharedPreferences.saveSharedSetting(ctx, "Leaveofficer", s);
                    }catch(Exception e) {
                        e.printStackTrace();
                        seterror(e.getMessage());
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loading.dismiss();
                }
            }
            getDashboardData ur = new getDashboardData();
            ur.execute(userid, monthid, yearid,BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "mPin", ""));
            // As in fetchDashboardData, setCompleted and the returned error reflect only that the
            // task was started, not its result.
            MainActivity.setCompleted(true);
            return error;
        }
    }
}
