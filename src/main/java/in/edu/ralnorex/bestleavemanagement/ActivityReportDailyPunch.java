/*
 * Lets the user pick a day and lists the punch times recorded for it. onCreate fills the date
 * field with today in dd-MM-yyyy and fetches at once, and both picking a date and pressing search
 * fetch again for the text in the field. fetchHistory converts that text to yyyy-MM-dd and starts
 * an AsyncTask that posts it, with the stored check number and mPin, to the punch list endpoint.
 * On the UI thread the task either shows an alert for an error result or parses the punchlist
 * array into punchArrayList and hands it to the adapter. Back, and any options menu item, return
 * to the Dashboard.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityReportDailyPunch extends AppCompatActivity {
    /**
     * Receives each picked date. The picker dialog is built once in onCreate from this calendar's
     * date at that time.
     */
    Calendar PunchCalendar = Calendar.getInstance();
    private Activity activity;
    ActivityReportDailyPunchAdapter punchListAdapter;
    ProgressBar progressbar = null;
    /**
     * Given to the adapter at construction and refilled by each successful fetch before being
     * copied into the adapter through updateHistory.
     */
    private ArrayList<JSONObject> punchArrayList = new ArrayList<JSONObject>();
    RecyclerView hist_list_view;
    Button btn_search;
    Button btn_back;
    EditText edittxt_pundate;
    DatePickerDialog punDatepickerdlg;
    Utility utls = new Utility();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_report_daily_punch);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Punch Details");
            }
            edittxt_pundate = findViewById(R.id.edittxt_pundate);
            btn_search = findViewById(R.id.btn_search);
            btn_back = findViewById(R.id.btn_back);

            progressbar = findViewById(R.id.progressbar);
            // Shown when a fetch starts and hidden again by onPostExecute, unless it returns
            // early.
            progressbar.setIndeterminate(true);

            DatePickerDialog.OnDateSetListener ldate = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    PunchCalendar.set(Calendar.YEAR, year);
                    PunchCalendar.set(Calendar.MONTH, monthOfYear);
                    PunchCalendar.set(Calendar.DATE, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

                    edittxt_pundate.setText(sdf.format(PunchCalendar.getTime()));
                    // Fetches at once on pick, reading the date back from the field just set, so
                    // this path and the search button both send the same dd-MM-yyyy text.
                    fetchHistory(getApplicationContext(), edittxt_pundate.getText().toString());
                }
            };

            punDatepickerdlg = new DatePickerDialog(ActivityReportDailyPunch.this, ldate, PunchCalendar.get(Calendar.YEAR), PunchCalendar.get(Calendar.MONTH), PunchCalendar.get(Calendar.DAY_OF_MONTH));
            edittxt_pundate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    punDatepickerdlg.show();
                }
            });


            hist_list_view = (RecyclerView) findViewById(R.id.hist_list_view);
            punchListAdapter = new ActivityReportDailyPunchAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, punchArrayList, ActivityReportDailyPunch.this, edittxt_pundate);


            LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
            hist_list_view.setLayoutManager(manager);

            hist_list_view.setItemAnimator(new DefaultItemAnimator());
            hist_list_view.setAdapter(punchListAdapter);

            btn_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchHistory(getApplicationContext(), edittxt_pundate.getText().toString());
                }
            });

            Calendar cal = Calendar.getInstance();

            // Defaults to today, so the screen loads the current day's punches without user input.
            edittxt_pundate.setText(utls.getDateByFormat(cal.getTime(),"dd-MM-yyyy"));
            fetchHistory(getApplicationContext(), edittxt_pundate.getText().toString());

            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }//End of onCreate


    /**
     * Starts an asynchronous load of punches for pundate, given as dd-MM-yyyy, and returns the
     * empty strserverurl at once. Results are applied later in onPostExecute, and each call starts
     * a new task.
     */
    String fetchHistory(final Context ctx, String pundate) {
        String strserverurl = "";
        final String checkno = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");


        class getHistory extends AsyncTask<String, Void, String> {

            /**
             * Endpoint built from Utility.getURLPath followed by the punch list path.
             */
            private String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfPunch";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {
                RequestData objJsonPost = new RequestData();
                final HashMap<String, String> postDataParams = new HashMap<String, String>();
                // params[0] is the check number and is sent as both checkno and userid. params[1]
                // is the date already converted to yyyy-MM-dd.
                postDataParams.put("checkno", params[0]);
                postDataParams.put("userid", params[0]);
                postDataParams.put("pundate", params[1]);
                postDataParams.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));
                // Without connectivity no request is made, and the networkDataError text is
                // returned for onPostExecute to match.
                if (objJsonPost.chkConnectivity(ctx)) {
                    return objJsonPost.sendPostRequest(strUrl, postDataParams);
                } else {
                    return Utility.networkDataError;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Skips all UI work while the activity is finishing or being recreated, since
                // dialogs cannot be shown on it then. The progress bar is left as it is.
                if (isFinishing() || isChangingConfigurations()) return;
                // Errors are matched with contains, so a result that only includes the marker text
                // is still treated as an error, and the whole result is shown as the message.
                if (result.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunch.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();

                } else if (result.contains(Utility.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunch.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    // The raw response is cached under punchlist before parsing, even if parsing
                    // then fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "punchlist", result);
                    // Cleared before parsing, so a response without rows ends with an empty list
                    // and the No Punch Record alert.
                    punchArrayList.clear();
                    try {


                        JSONObject dhist =new JSONObject(result);

                        // isNull is true both for a missing key and for a JSON null, so either
                        // case gives an empty list instead of an exception.
                        if(!dhist.isNull("punchlist")) {
                            JSONArray histarray = new JSONObject(result).getJSONArray("punchlist");

                            for (int i = 0; i < histarray.length(); i++) {
                                // Each element is re-parsed from its string form into a new
                                // JSONObject. An element that is not an object throws and ends in
                                // the catch below.
                                JSONObject jsonobj = new JSONObject(histarray.get(i).toString());
                                punchArrayList.add(jsonobj);

                            }
                        }
                        // Hands over a copy, and the adapter then redraws all its rows.
                        punchListAdapter.updateHistory(punchArrayList);
                        progressbar.setVisibility(View.GONE);

                        if (punchArrayList.size() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunch.this);
                            builder.setMessage("No Punch Record..");
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // User clicked OK button
                                    dialog.dismiss();

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.setCancelable(true);
                            alert.show();
                        }

                    } catch (Exception e) {
                        // If parsing fails before updateHistory, the adapter keeps its previous
                        // rows while punchArrayList may hold only part of the new set.
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDailyPunch.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
                                dialog.dismiss();

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }

                }

            }
        }
        getHistory objGetLeaveJsonData = new getHistory();
        try {
            // Reformats the field text from dd-MM-yyyy to yyyy-MM-dd for the request. If that
            // throws, the exception is caught and no request is started.
            objGetLeaveJsonData.execute(checkno, utls.getDateByFormat(utls.getDateByFormat(pundate, "dd-MM-yyyy"), "yyyy-MM-dd"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strserverurl;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item behaves like back.
        onBackPressed();

        return true;
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(ActivityReportDailyPunch.this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
