/*
 * Shows one user's punch records for a chosen month and year. On create, the month and year
 * spinners default to the current date, and fetchHistory posts the stored check number, month id,
 * year and mPin to the punch service on a background task. The Search button repeats that call
 * with the current spinner values. The reply's allpunchlist array is parsed into
 * dailypunchArrayList and handed to ActivityReportDailyPunchMonthlyAdapter, which keeps its own
 * copy, so the list here can be cleared without touching the rows on screen until updateHistory is
 * called again. Changing either spinner empties the list, and the back key, the Back button and
 * any menu item all return to Dashboard.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityReportDailyPunchMonthly extends AppCompatActivity {
    Spinner spn_month, spn_year;
    Button btn_search, btn_back;
    ProgressBar progressbar = null;

    /**
     * Maps the month label shown in the spinner to the month id sent to the server. It is static,
     * so each new instance's constructor replaces the shared map.
     */
    public static HashMap<String, String> monthList = new HashMap<String, String>();
    ArrayList<String> yearsList = new ArrayList<String>();
    Utility utls;


    RecyclerView hist_list_view;
    ActivityReportDailyPunchMonthlyAdapter allpunchlistAdapter;


    /**
     * Holds the rows parsed from the latest reply, one JSONObject per element of allpunchlist. The
     * adapter never reads this list directly after updateHistory, because it works on a clone.
     */
    private ArrayList<JSONObject> dailypunchArrayList = new ArrayList<>();
    private Activity activity;

    /**
     * Fills the lookup data before onCreate runs, so the spinner setup there can use yearsList and
     * monthList.
     */
    public ActivityReportDailyPunchMonthly() {
        utls = new Utility();
        monthList = utls.getMonthidHashMap();
        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_daily_punch_monthly);
        ActionBar mactionBar = getSupportActionBar();
        if (mactionBar != null)
            mactionBar.setTitle("Punch Details(Monthly)");

        spn_month = (Spinner) findViewById(R.id.spn_month);
        spn_year = (Spinner) findViewById(R.id.spn_year);
        btn_search = (Button) findViewById(R.id.btn_search);
        btn_back = (Button) findViewById(R.id.btn_back);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);

        hist_list_view = findViewById(R.id.hist_list_view);

        // The activity itself is passed so the adapter can inflate and show its detail dialog on
        // an activity window.
        allpunchlistAdapter = new ActivityReportDailyPunchMonthlyAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, dailypunchArrayList, this, spn_month, spn_year);
        LinearLayoutManager layoutmanager = new LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(layoutmanager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(allpunchlistAdapter);
        //populate month dropdown
        ArrayAdapter<CharSequence> adapter_month = ArrayAdapter.createFromResource(getApplicationContext(), R.array.months,
                android.R.layout.simple_spinner_item);
        adapter_month.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(adapter_month);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so in March (2) this selects position 3 of the months
        // array. The label at that position is then looked up in monthList when fetching.
        spn_month.setSelection(calendar.get(Calendar.MONTH) + 1);
        //populate spinner year
        ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(yearadapter);
        // Matches by the decimal string form of the current year, so the entries of yearsList must
        // be plain year strings for a match.
        spn_year.setSelection(yearsList.indexOf(Integer.toString(calendar.get(Calendar.YEAR))));

        //**********Populate existing punch card from server************
        fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //update punch card history view
                fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityReportDailyPunchMonthly.this.onBackPressed();
            }
        });
        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast relies on android.R.layout.simple_spinner_item being a single TextView.
                // Clearing here means rows from an earlier period are never left under a new month
                // or year; the list stays empty until Search is pressed.
                if (view != null) {
                    ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                    // Clear Adapter
                    dailypunchArrayList.clear();
                    //insert and notify Recyclerview
                    allpunchlistAdapter.updateHistory(dailypunchArrayList);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (view != null) {
                    ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                    // Clear Adapter
                    dailypunchArrayList.clear();
                    //insert and notify Recyclerview
                    allpunchlistAdapter.updateHistory(dailypunchArrayList);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * Starts the request and returns at once; results arrive later in onPostExecute on the UI
     * thread. Each call starts a new task, and every task that finishes clears and refills the
     * shared list with its own reply.
     */
    String fetchHistory(final Context context, String month, String year) {
        final String userid = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        class getHistory extends AsyncTask<String, Void, String> {
            String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfAllPunch";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {
                RequestData ruc = new RequestData();
                HashMap<String, String> hashMap = new HashMap<>();
                // params arrive in execute order: check number, month id, year.
                hashMap.put("checkno", params[0]);
                hashMap.put("userid", params[0]);
                hashMap.put("monthid", params[1]);
                hashMap.put("yearid", params[2]);
                hashMap.put("mpin", BestlmsSharedPreferences.readSharedSetting(context, "mPin", ""));
                // Without connectivity, no request is sent and the networkDataError text is
                // returned instead, so onPostExecute shows it in the network alert.
                if (ruc.chkConnectivity(context)) {
                    String result = ruc.sendPostRequest(strUrl, hashMap);
                    return result;
                } else
                    return utls.networkDataError;
            }

            @Override
            protected void onPostExecute(String result) {
                // Skips all UI work when the activity is going away, so no dialog is built for a
                // window that is being torn down.
                if (isFinishing() || isChangingConfigurations()) return;
                //****************Handle Request Data Error***************************************************************
                if (result.contains(utls.requestDataError)) {
                    // The reply is matched by substring, and the request-error marker is tested
                    // before the network marker. The whole reply text becomes the alert message,
                    // and the list and adapter are left as they were.
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunchMonthly.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface logindialog, int id) {
                            logindialog.dismiss();
                        }
                    });
                    AlertDialog loginalert = builder.create();
                    loginalert.setCancelable(true);
                    loginalert.show();
                } else if (result.contains(utls.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunchMonthly.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface logindialog, int id) {
                            logindialog.dismiss();
                        }
                    });
                    AlertDialog loginalert = builder.create();
                    loginalert.setCancelable(true);
                    loginalert.show();

                } else //****************PROCESS JSON DATA***************************************************************
                {
                    // The raw reply is cached under allpunchlist before parsing, so it is stored
                    // even if parsing then fails.
                    BestlmsSharedPreferences.saveSharedSetting(context, "allpunchlist", result);
                    // Cleared first so that a reply without the key ends with zero rows and
                    // triggers the no-records alert below.
                    dailypunchArrayList.clear();
                    org.json.JSONObject json = null;
                    try {
                        json = new org.json.JSONObject(result);
                        // isNull is true both for a missing key and for a JSON null; either case
                        // adds no rows.
                        if (!json.isNull("allpunchlist")) {
                            JSONArray jsonarray = json.getJSONArray("allpunchlist");
                            for (int i = 0; i < jsonarray.length(); i++) {
                                // Each element is re-parsed from its string form into a new
                                // object. An element that is not a JSON object throws and lands in
                                // the catch below.
                                org.json.JSONObject jsonrow = new org.json.JSONObject(jsonarray.get(i).toString());
                                //Populate JsonArrayList
                                dailypunchArrayList.add(jsonrow);
                            }
                        }
                        //Update View Holder of Punch card allpunchlistAdapter
                        allpunchlistAdapter.updateHistory(dailypunchArrayList);
                        progressbar.setVisibility(View.GONE);
                        // Shown only after the adapter has already been given the empty list, so
                        // the screen is blank behind the alert.
                        if (dailypunchArrayList.size() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunchMonthly.this);
                            builder.setMessage("No Punch Card Record..");
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface logindialog, int id) {
                                    logindialog.dismiss();
                                }
                            });
                            AlertDialog loginalert = builder.create();
                            loginalert.setCancelable(true);
                            loginalert.show();
                        }
                    } catch (Exception e) {
                        // The list was already cleared, but the adapter still holds its earlier
                        // copy, so the previous rows stay on screen while the exception message is
                        // shown.
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunchMonthly.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface logindialog, int id) {
                                logindialog.dismiss();
                            }
                        });
                        AlertDialog loginalert = builder.create();
                        loginalert.setCancelable(true);
                        loginalert.show();
                    }
                }
            }
        }
        //The check number is sent as both checkno and userid
        getHistory gH = new getHistory();
        gH.execute(userid, month, year);
        // Always empty; callers get no result from the request through this value.
        return "";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including those inflated from historymenu, takes the same route back to
        // Dashboard.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent i = new Intent(this, Dashboard.class);
        // CLEAR_TOP removes activities above an existing Dashboard in its task rather than
        // stacking another copy. finish() then closes this screen either way.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
