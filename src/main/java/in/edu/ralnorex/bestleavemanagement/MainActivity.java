/*
 * Drives first-time sign-in: the user enters a check number and mPin, which are posted to the
 * authorizeUser endpoint, and a successful reply starts a chain of background requests that fill
 * shared preferences before the Dashboard opens. Each step's onPostExecute starts the next one:
 * the login reply, then the dashboard ledger data, then the employee details, then the
 * leave-officer list. Only the last step launches Dashboard and finishes this activity. The steps
 * share state only through BestlmsSharedPreferences keys such as checkno and mPin, so each key
 * must be saved before the step that reads it runs. If an mPin is already stored, the screen hands
 * off to MpinLogin at once.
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
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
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

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the post-login fetch chain; it is created in the constructor, so it exists before any
     * click can reach checkLogin.
     */
    fetchUserDetails fud;
    EditText txtUsername;
    EditText txtmpin;
    TextView txtview_version;
    Button login;
    private boolean isLogin;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true sends
     * the user to the home screen.
     */
    boolean doubleBackToExitPressedOnce;
    Intent dashboardIntent;

    SessionManager session;

    static String username=new String();

    View imageMessageView;

    private static String mPin = new String();
    /**
     * Static, so one flag is shared by every instance and outlives this activity.
     * fetchDashboardData sets it right after it starts the dashboard request, not when the reply
     * arrives.
     */
    public static boolean completed;
    public static String EXTRA_MESSAGE;


    /**
     * The fetch helper and the back-press flag are set up here rather than in onCreate, so they
     * exist as soon as the activity object is built.
     */
    public MainActivity() {
        super();
        this.isLogin = false;
        this.fud = new fetchUserDetails();
        this.doubleBackToExitPressedOnce = false;

    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtview_version = (TextView) findViewById(R.id.txtview_version);
        login = (Button)findViewById(R.id.loginbtn);
        txtUsername = (EditText) findViewById(R.id.bestuser);
        txtmpin = (EditText) findViewById(R.id.bestmpin);

        username = txtUsername.getText().toString();

        // The session is built from the application context; setmPin depends on it, so setmPin
        // must not run before onCreate.
        session = new SessionManager(getApplicationContext());

        // Inflate the image message layout
        imageMessageView = LayoutInflater.from(this).inflate(R.layout.activity_image_message, null, false);


        txtview_version.setText("BEST-LMS Version " +
                BuildConfig.VERSION_NAME);

        // A saved mPin means the user is already registered; go to the mPin login
        String temp = BestlmsSharedPreferences.readSharedSetting(getApplicationContext(), "mPin", "");
        // Any non-empty stored mPin counts as already registered. finish() does not end onCreate,
        // so the click listener below is still attached before the activity closes.
        if (!temp.equals("")) {
            final Intent intent = new Intent(this, MpinLogin.class);
            // CLEAR_TOP closes any activities above an existing MpinLogin in the task, and
            // NEW_TASK starts it in a task; together they leave MpinLogin on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            this.finish();
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Connectivity is checked before any request starts. With no active, connected
                // network, the user sees Utility.networkDataError in a dialog and nothing is sent.
                final ConnectivityManager conn = (ConnectivityManager)MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Both inputs are trimmed, so leading or trailing spaces never reach the
                    // server; empty values are still sent as they are.
                    final String username = MainActivity.this.txtUsername.getText().toString().trim();
                    final String mpin = MainActivity.this.txtmpin.getText().toString().trim();
                    MainActivity.this.checkLogin(username, mpin);
                }
                else {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(Utility.networkDataError);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On a second press inside the window, the home screen is launched with NEW_TASK instead
        // of finishing, so this activity stays in the back stack.
        if (this.doubleBackToExitPressedOnce) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            return;
        }
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        this.doubleBackToExitPressedOnce = true;
        // The Handler runs on the main thread and clears the flag after 2000 ms. For example,
        // presses at 0 ms and 1500 ms leave the app, while presses at 0 ms and 2500 ms just show
        // the toast twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.doubleBackToExitPressedOnce = false;
            }
        }, 2000L);
    }

    /**
     * Runs the authorizeUser request off the main thread with the check number, mPin and device
     * ANDROID_ID. It then handles the reply on the UI thread, either with an alert or by starting
     * the dashboard step.
     */
    private void checkLogin(final String userid, final String mpin) {

        // ANDROID_ID is read on the calling thread and passed as the third task parameter, where
        // it is sent as deviceid.
        final String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        class RegisterUser extends AsyncTask<String, Void, String>
        {

            ProgressDialog loading;
            RequestData ruc = new RequestData();
            /**
             * The endpoint is built from Utility's base path each time a task object is created.
             */
            private String REGISTER_URL = new Utility().getURLPath() + "/webresources/users/authorizeUser";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable, so a back press can dismiss the
                // spinner while the request keeps running.
                this.loading = ProgressDialog.show(MainActivity.this, "Please Wait", "Checking Login Details",true, true);
            }

            @Override
            protected String doInBackground(final String... params) {
                // The index order must match the array passed to execute below: 0 is checkno, 1 is
                // mpin, 2 is deviceid.
                final HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("mpin", params[1]);
                data.put("deviceid", params[2]);
                String result;
                // Connectivity is checked again on the background thread. If it fails, the network
                // error text is returned as the result, so onPostExecute routes it to the network
                // branch.
                if (this.ruc.chkConnectivity(MainActivity.this)) {
                    result = this.ruc.sendPostRequest(this.REGISTER_URL, data);
                }
                else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(final String s) {
                // The spinner message changes before parsing. The spinner is dismissed after the
                // branches below, including the JSONException handler.
                this.loading.setMessage("Fetching your Details");
                try {
                    // Request errors are checked first, then network errors; only text containing
                    // neither is parsed as JSON.
                    if (s.contains(Utility.requestDataError)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(s);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        android.support.v7.app.AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                    else if (s.contains(Utility.networkDataError)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(s);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        android.support.v7.app.AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                    else {
                        // success must be the string "1"; any other value shows the server's error
                        // field in an alert.
                        final JSONObject object = new JSONObject(s);
                        if (object.getString("success").equals("1")) {
                            // User fields are saved to preferences before the version check, so
                            // they are stored even when the app version does not match.
                            MainActivity.this.fud.fetchUserData(MainActivity.this.getApplicationContext(), object);
                            int version =Integer.parseInt(object.getString("version"));
                            // The server version is compared with this build's VERSION_CODE. Any
                            // difference, higher or lower, blocks login with an update prompt
                            // naming versionremark, and no mPin is saved.
                            if(version!=BuildConfig.VERSION_CODE)
                            {
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("Please update BEST-LMS App Version to "+object.getString("versionremark"));
                                builder.setTitle("Alert");
                                builder.setIcon(R.drawable.ic_report_red_24dp);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                android.support.v7.app.AlertDialog alert = builder.create();
                                alert.setCancelable(true);
                                alert.show();
                            }
                            else {
                                // bestmessage must parse as an integer and is stored back as its
                                // decimal string; for example, "07" is saved as "7".
                                int message=Integer.parseInt(object.getString("bestmessage"));

                                // mPin must be saved before fetchDashboardData, because it reads
                                // mPin from preferences for its request; checkno was already saved
                                // by fetchUserData above.
                                BestlmsSharedPreferences.saveSharedSetting(
                                        getApplicationContext(),"mPin",mpin);
                                BestlmsSharedPreferences.saveSharedSetting(
                                        getApplicationContext(),"bestmessage",String.valueOf(message));
                                this.loading.setMessage("Fetching Dashboard Details");
                                // Starts the next step of the chain, which shows its own progress
                                // dialog while this one is dismissed at the end of this method.
                                MainActivity.this.fud.fetchDashboardData(MainActivity.this);
                            }

                        }
                        else {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(object.getString("error"));
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            android.support.v7.app.AlertDialog alert = builder.create();
                            alert.setCancelable(true);
                            alert.show();
                        }
                    }
                }
                catch (JSONException ex) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(ex.getLocalizedMessage());
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
                this.loading.dismiss();
            }
        }
        // The parameter order fixes the keys used in doInBackground: userid goes as checkno, then
        // mpin, then androidId as deviceid.
        new RegisterUser().execute(new String[] { userid, mpin,androidId});

    }

    /**
     * Stores the pin through the SessionManager created in onCreate.
     */
    void setmPin(String mpin){
        session.createLoginSession(mpin);
    }

    static boolean checkmPin(String Mpin){
        if(Mpin.equals(mPin)){
            return true;
        }
        else {
            return false;
        }
    }

    public static void setCompleted(boolean temp){
        completed = temp;
    }

    public static boolean isCompleted(){
        return completed;
    }

    /**
     * An inner class, so its tasks can use MainActivity.this for dialogs, startActivity and
     * finish. Each fetch method starts one AsyncTask and returns the error field as it is at that
     * moment, not the outcome of the task it just started.
     */
    public class fetchUserDetails
    {
        /**
         * The last failure or message recorded, by fetchUserData directly or by a task through
         * seterror; it stays null until something sets it.
         */
        String error;

        fetchUserDetails() {
            super();
        }

        /**
         * Copies ten string fields of the login reply into preferences under the same key names.
         * The first missing key throws JSONException and stops the copying there, so earlier keys
         * stay saved and later ones are not written.
         */
        String fetchUserData(final Context ctx, final JSONObject object) {
            try {
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "error", object.getString("error"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "checkno", object.getString("checkno"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "rolegroupid", object.getString("rolegroupid"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "rolegroupname", object.getString("rolegroupname"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "cntrlockYyyymm", object.getString("cntrlockYyyymm"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "version", object.getString("version"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "versionremark", object.getString("versionremark"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "userfor", object.getString("userfor"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "success", object.getString("success"));
                BestlmsSharedPreferences.saveSharedSetting(
                        ctx, "message", object.getString("message"));
            }
            catch (JSONException ex) {
                this.error = ex.toString();
            }
            return this.error;
        }

        /**
         * Reads checkno from preferences, so fetchUserData must have run first. It posts the check
         * number with the current month, the current year and the stored mPin.
         */
        String fetchDashboardData(final Activity ctx) {
            final String username = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
            class getDashboardData extends AsyncTask<String, Void, String>
            {
                ProgressDialog loading;
                String strUrl = new Utility().getURLPath() + "/webresources/users/getDashboardData";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is not cancelable, so the user waits until the reply is handled.
                    this.loading = ProgressDialog.show(ctx, "Please Wait", "Fetching Dashboard Data",
                            false, false);
                }

                @Override
                protected String doInBackground(final String... strings) {
                    final RequestData ruc = new RequestData();
                    final HashMap<String, String> hashMap = new HashMap<String, String>();
                    // The array indices follow the execute call below: 0 userid, 1 month, 2 year,
                    // 3 mpin.
                    hashMap.put("userid", strings[0]);
                    hashMap.put("monthid", strings[1]);
                    hashMap.put("yearid", strings[2]);
                    hashMap.put("mpin",strings[3]);
                    return ruc.sendPostRequest(strUrl, hashMap);
                }

                @Override
                protected void onPostExecute(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // All three sections are fetched before anything is saved, so a reply
                        // missing any of them stores nothing from this step.
                        final JSONObject yearLeaveLedger = object.getJSONObject("openleaveledger");
                        final JSONObject currLeaveLedger = object.getJSONObject("currleaveledger");
                        final JSONArray leaveStatus = object.getJSONArray("leavestatus");

                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "curropendt", object.getString("curropendt"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "yearopendt", object.getString("yearopendt"));

                        // The year* keys hold the opening balances from openleaveledger and the
                        // curr* keys hold those from currleaveledger, for cl, pl and sl.
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "yearopencl", yearLeaveLedger.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "yearopenpl", yearLeaveLedger.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "yearopensl", yearLeaveLedger.getString("opensl"));

                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "curropencl", currLeaveLedger.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "curropenpl", currLeaveLedger.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "curropensl", currLeaveLedger.getString("opensl"));

                        // Reads leavestatus entries 0 through 12 inclusive, thirteen in all, and
                        // saves each as dataN and colorN (data0/color0 up to data12/color12). A
                        // shorter array throws partway through, after the earlier entries are
                        // saved.
                        int i = 0;
                        while (i <= 12) {
                            final JSONObject jsonObject = leaveStatus.getJSONObject(i);
                            final String data = jsonObject.getString("data");
                            final String color = jsonObject.getString("color");
                            BestlmsSharedPreferences.saveSharedSetting(
                                    ctx,"data" + Integer.toString(i), data);
                            BestlmsSharedPreferences.saveSharedSetting(
                                    ctx,"color" + Integer.toString(i), color);
                            ++i;
                        }

                        // The next step of the chain starts only after every value above has been
                        // saved.
                        MainActivity.this.fud.fetchPersonalData(MainActivity.this.getApplicationContext());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        fetchUserDetails.this.seterror(ex.getMessage());
                        Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // The non-cancelable dialog is dismissed after either outcome.
                    loading.dismiss();
                }
            }

            final getDashboardData dashboarddata = new getDashboardData();
            final Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1: in March it is 2, so "3" is sent. The
            // stored mPin is read here on the calling thread.
            dashboarddata.execute(new String[] { username, Integer.toString(calendar.get(Calendar.MONTH) + 1),
                    Integer.toString(calendar.get(Calendar.YEAR)),
                    BestlmsSharedPreferences.readSharedSetting(MainActivity.this.getApplicationContext(), "mPin", "")});
            // Marks the work as complete as soon as the request is started, before its reply
            // arrives.
            MainActivity.setCompleted(true);
            return this.error;
        }

        /**
         * The last step: it posts the stored checkno and mPin, saves the reply text unparsed under
         * Leaveofficer, then opens Dashboard and finishes this activity.
         */
        String fetchOfficers(final Context ctx) {

            class getOfficers extends AsyncTask<Void, Void, String>
            {
                ProgressDialog loading;
                String OFFICERS_URL = new Utility().getURLPath() + "/webresources/leave/getListOfLeaveofficer";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog uses the activity, not ctx, which callers here pass as the
                    // application context.
                    this.loading = ProgressDialog.show(MainActivity.this, "Please Wait", "Fetching BEST-LMS Data", true, true);
                }

                @Override
                protected String doInBackground(final Void... params) {
                    final RequestData ruc = new RequestData();
                    final HashMap<String, String> data = new HashMap<String, String>();
                    final String checkNo = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
                    //fetch Mpin from shared pref
                    final String mpin = BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", "");
                    data.put("userid", checkNo);
                    data.put("mpin", mpin);
                    return ruc.sendPostRequest(this.OFFICERS_URL, data);
                }

                @Override
                protected void onPostExecute(final String s) {
                    try {
                        // Any reply text, including an error message, is saved and Dashboard is
                        // opened; its content is not checked here.
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "Leaveofficer", s);
                        MainActivity.this.dashboardIntent = new Intent(MainActivity.this.getApplicationContext(), Dashboard.class);
                        MainActivity.this.startActivity(MainActivity.this.dashboardIntent);
                        MainActivity.this.finish();
                    }
                    catch (Exception ex) {
                        // A failure is only recorded; Dashboard is then not opened and no message
                        // is shown.
                        fetchUserDetails.this.seterror(ex.getMessage());
                    }
                    this.loading.dismiss();
                }
            }

            new getOfficers().execute(new Void[0]);
            return this.error;
        }

        /**
         * Lets the nested tasks record their failures, which a later fetch call returns.
         */
        void seterror(final String error) {
            this.error = error;
        }

        /**
         * Reads checkno and mPin on the calling thread before starting the task, so both must
         * already be saved. The same check number is sent under both checkno and userid.
         */
        String fetchPersonalData(final Context ctx) {
            final String username = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
            final String mpin = BestlmsSharedPreferences.readSharedSetting(
                    MainActivity.this.getApplicationContext(), "mPin", "");
            class getPersonalData extends AsyncTask<String, Void, String>
            {
                ProgressDialog loading;
                String strUrl = new Utility().getURLPath() + "/webresources/employee/getEmployeeDetails";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    this.loading = ProgressDialog.show(MainActivity.this, "Please Wait", "Fetching BEST-LMS Data", true, true);
                }

                @Override
                protected String doInBackground(final String... strings) {
                    final RequestData ruc = new RequestData();
                    final HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("checkno", strings[0]);
                    hashMap.put("userid", strings[0]);
                    hashMap.put("mpin", strings[1]);
                    return ruc.sendPostRequest(this.strUrl, hashMap);
                }

                @Override
                protected void onPostExecute(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // employee and leavedefaultofficer are read before any save, so a reply
                        // lacking either stores nothing from this step.
                        final JSONObject employee = object.getJSONObject("employee");
                        final JSONArray leaveDefaultOfficer = object.getJSONArray("leavedefaultofficer");
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "joindate", employee.getString("joindate"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "name", employee.getString("name"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "psid", employee.getString("psid"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "cycle", employee.getString("cycle"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "tmppsid", employee.getString("tmppsid"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "firstname", employee.getString("firstname"));
                        // The server's recofficer and sancofficer are stored under
                        // defaultrecofficer and defaultsancofficer, and the officer array is
                        // stored as its JSON text.
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "defaultrecofficer", employee.getString("recofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "defaultsancofficer", employee.getString("sancofficer"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "leavedefaultofficer", leaveDefaultOfficer.toString());

                        // Six data-entry lock values from the top level of the reply are stored
                        // under their own names; a missing one throws and leaves the later ones
                        // unsaved.
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockforuser", object.getString("dataentrylockforuser"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockonuser", object.getString("dataentrylockonuser"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockforrecsanc", object.getString("dataentrylockforrecsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockonrecsanc", object.getString("dataentrylockonrecsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockforpunsanc", object.getString("dataentrylockforpunsanc"));
                        BestlmsSharedPreferences.saveSharedSetting(
                                ctx, "dataentrylockonpunsanc", object.getString("dataentrylockonpunsanc"));
                        // The next step is passed the application context; its dialog uses the
                        // activity instead.
                        MainActivity.this.fud.fetchOfficers(MainActivity.this.getApplicationContext());
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        fetchUserDetails.this.seterror(ex.getMessage());
                        Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    loading.dismiss();
                }
            }

            new getPersonalData().execute(new String[] { username, mpin });
            return this.error;
        }
    }
}
