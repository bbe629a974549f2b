/*
 * Shows a user's leave ledger records for one year, fetched from a web service and listed in a
 * RecyclerView. onCreate builds the year spinner and the list, then fetches the current year at
 * once; Search fetches whatever year the spinner holds. fetchHistory posts the request on a
 * background task and, back on the UI thread, either shows an error dialog or parses the JSON into
 * leaveledgerArrayList and passes it to the adapter. Picking a different year empties the list and
 * the accrual message until Search runs again. The Back button, the system back key and every menu
 * item reopen the Dashboard.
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

public class ActivityReportLeaveRecord extends AppCompatActivity {

    private Activity activity;
    public static HashMap<String, String> monthList = new HashMap<String, String>();

    Button btn_search, btn_back;
    ProgressBar progressbar = null;
    RecyclerView hist_list_view;
    TextView txtview_msgleaveacrual;

    ArrayList<String> yearsList = new ArrayList<>();

    Spinner spn_year;

    /**
     * Filled and cleared in place by the fetch task and by the spinner listener, then handed to
     * the adapter through updateHistory so it redraws.
     */
    private ArrayList<JSONObject> leaveledgerArrayList = new ArrayList<JSONObject>();
    ActivityReportLeaveRecordAdapter lvrecordListAdapter;

    Utility utls = new Utility();

    /**
     * Runs before onCreate, so yearsList is ready when the spinner adapter is built; its entries
     * must be year strings for the indexOf lookup below.
     */
    public ActivityReportLeaveRecord() {
        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rpt_leave_record);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Leave Record");
        }


        spn_year = findViewById(R.id.spn_year);

        btn_search = findViewById(R.id.btn_search);
        btn_back = findViewById(R.id.btn_back);
        progressbar = findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);

        txtview_msgleaveacrual = findViewById(R.id.txtview_msgleaveacrual);

        hist_list_view = findViewById(R.id.hist_list_view);

        lvrecordListAdapter = new ActivityReportLeaveRecordAdapter(
                getApplicationContext(), android.R.layout.simple_dropdown_item_1line,
                leaveledgerArrayList, ActivityReportLeaveRecord.this, spn_year);

        RecyclerView.LayoutManager layoutmanager = new
                LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(layoutmanager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(lvrecordListAdapter);

        // The first load uses the current year straight from Calendar, because the spinner has no
        // adapter or selection yet at this point.
        fetchHistory(getApplicationContext(), Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));

        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner's item text is sent as the year id, so the list entries must match
                // what the service expects.
                fetchHistory(getApplicationContext(), spn_year.getSelectedItem().toString());
            }
        });

        //Fill Year Spinner This Year Selected
        Calendar calendar = Calendar.getInstance();
        String str_currentyear = Integer.toString(calendar.get(Calendar.YEAR));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(adapter);

        // Picks the list entry equal to the current year, for example "2031" if the calendar
        // reports 2031.
        spn_year.setSelection(yearsList.indexOf(str_currentyear));

        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //==============================================================================================
        // Set the Spinner Selected Item Color
        //==============================================================================================
        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0)); // Set the color of text
                // Emptying the list keeps rows from the old year off the screen while the new
                // year's rows have not been fetched.
                leaveledgerArrayList.clear();
                lvrecordListAdapter.updateHistory(leaveledgerArrayList);
                txtview_msgleaveacrual.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }//onCreate

    /**
     * Reads checkno from shared preferences and starts the request. The empty string is returned
     * at once, and the results arrive later in onPostExecute.
     */
    String fetchHistory(Context context, String yearid) {
        //=================================================================================================
        // Class & method to FETCH YEARLY LEAVE HISTORY
        //=================================================================================================
        String checkno = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");

        // A local class, so it can use context and this activity's views, list and adapter
        // directly.
        class getHistory
                extends AsyncTask<String, Void, String> {

            String strUrl = new Utility().getURLPath() + "/webresources/leave/getListOfLeaveledger";

            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {

                // params[0] is the checkno and params[1] the year, in the order given to execute
                // below; the mPin is read from shared preferences for each request.
                RequestData rd = new RequestData();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("userid", params[0]);
                data.put("yearid", params[1]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(context, "mPin", ""));

                // When there is no connection the request is skipped, and Utility.networkDataError
                // becomes the result, so onPostExecute takes its network dialog branch.
                boolean networkIsAvailable = rd.chkConnectivity(context);
                String result = "";

                if (networkIsAvailable) {
                    result = rd.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // If the activity is finishing or being recreated, its views and dialogs are
                // skipped, since a dialog on a closing window can fail to show.
                if (isFinishing() || isChangingConfigurations()) return;

                // Errors are found by a substring check on the body, so an error marker anywhere
                // in the response sends it to a dialog that shows the raw text.
                if (result.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportLeaveRecord.this);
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

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportLeaveRecord.this);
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
                    // The raw response is stored in preferences before parsing, so it is kept even
                    // when parsing below throws.
                    BestlmsSharedPreferences.saveSharedSetting(context, "leaveledgerlist", result);
                    // Cleared first, so the list holds only the rows of this response.
                    leaveledgerArrayList.clear();

                    try {
                        JSONObject json = new JSONObject(result);

                        // A missing or null key leaves the list empty, which ends in the "No Leave
                        // Record.." dialog.
                        if (!json.isNull("leaveledgerlist")) {
                            JSONArray jsonarray = json.getJSONArray("leaveledgerlist");
                            int listCount = jsonarray.length();

                            for (int i = 0; i < listCount; i++) {
                                // get item object from a particular index of JSON array
                                JSONObject leaveledgerJSON = new JSONObject(jsonarray.get(i).toString());
                                leaveledgerArrayList.add(leaveledgerJSON);
                            }

                        }

                        if (json.has("leaveacrualupto")) {
                            String str_leaveacrual = json.getString("leaveacrualupto");

                            // The label is added only when the value is not blank; a blank value
                            // is shown as it is.
                            if (!str_leaveacrual.trim().equalsIgnoreCase("")) {
                                str_leaveacrual = "Leave Acrual Given Upto - " + str_leaveacrual;
                            }

                            txtview_msgleaveacrual.setText(str_leaveacrual);

                        } else {
                            txtview_msgleaveacrual.setText("");
                        }

                        // Reached only when the whole response parsed; on an exception the adapter
                        // is not refreshed here.
                        lvrecordListAdapter.updateHistory(leaveledgerArrayList);
                        progressbar.setVisibility(View.GONE);

                        // An empty result still counts as success, so the user gets a notice
                        // instead of a silent empty list.
                        if (leaveledgerArrayList.size() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportLeaveRecord.this);
                            builder.setMessage("No Leave Record..");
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
                        }

                    } catch (Exception ex) {
                        // Any JSON or other failure while parsing hides the progress bar and shows
                        // the exception message in a dialog.
                        progressbar.setVisibility(View.GONE);
                        ex.printStackTrace();

                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportLeaveRecord.this);
                        builder.setMessage(ex.getMessage());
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
                    }
                }
            }
        }

        getHistory geths = new getHistory();
        // The arguments become params[0] and params[1]; a new task starts on every call, so
        // repeated searches each post their own request.
        geths.execute(checkno, yearid);

        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }

    /**
     * Every item, including the home arrow, is treated as back navigation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        onBackPressed();
        return true; // return true if handled
    }

    /**
     * Instead of going back through the stack, this starts Dashboard with CLEAR_TOP, which removes
     * any activities above an existing Dashboard in the task, and then finishes this screen.
     */
    public void onBackPressed() {
        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent backPressIntent = new Intent(ActivityReportLeaveRecord.this, Dashboard.class);
        backPressIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        backPressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(backPressIntent);
        finish();
    }

}
