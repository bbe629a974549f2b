/*
 * Shows Daily Present Entry card records for the stored check number and a chosen month and year,
 * defaulting to the previous month, along with whether the card is confirmed. onCreate wires the
 * views, sets both spinners, fetches for their initial selection and binds Search to fetch again.
 * fetchHistory posts check number, month, year and mPin on an AsyncTask; on success it saves the
 * raw response under jDPEdata in shared preferences, fills dpecardArrayList, sets the confirmation
 * message from dpefinalconfirm and refreshes the adapter. Changing either spinner clears the rows
 * and message until the next search.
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
import android.view.MenuInflater;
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

public class ActivityReportDPECard extends AppCompatActivity {
    /**
     * Keyed by the month spinner's item text and giving the month id posted to the server; static,
     * so shared by all instances and reassigned by each constructor call.
     */
    public static HashMap<String, String> monthList = new HashMap<>();

    Button btn_search, btn_back;
    Spinner spn_year, spn_month;
    ProgressBar progressbar = null;
    ArrayList<String> yearsList = new ArrayList<>();
    /**
     * Backing list shared with the adapter; fetchHistory and the spinner listeners clear and
     * refill this same instance.
     */
    private ArrayList<JSONObject> dpecardArrayList;

    RecyclerView hist_list_view;
    ActivityReportDPECardAdapter dpecardListAdapter;
    TextView txtview_msgdpecard;

    /**
     * Reset to false on each parsed response and set only from a non-null dpefinalconfirm field,
     * so an absent flag shows the not-confirmed message.
     */
    private boolean dpefinalconfirm = false;
    private Activity activity;

    Utility utls;

    /**
     * Runs before onCreate, so the month map and year list exist when the spinners are built.
     */
    public ActivityReportDPECard() {
        dpecardArrayList = new ArrayList<>();
        utls = new Utility();
        monthList = utls.getMonthidHashMap();

        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_dpe_card);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("Daily Present Entry Card");
        }

        spn_month = findViewById(R.id.spn_month);
        spn_year = findViewById(R.id.spn_year);
        btn_search = findViewById(R.id.btn_search);
        btn_back = findViewById(R.id.btn_back);
        progressbar = findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);

        // Holds the confirmation message; cleared whenever either spinner changes.
        txtview_msgdpecard = findViewById(R.id.txtview_msgdpecard);
        hist_list_view = findViewById(R.id.hist_list_view);

        dpecardListAdapter = new ActivityReportDPECardAdapter(this.getApplicationContext(), android.R.layout.simple_dropdown_item_1line, dpecardArrayList, this, spn_month, spn_year);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        hist_list_view.setLayoutManager(layoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(dpecardListAdapter);

        ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(this.getApplicationContext(), R.array.months, android.R.layout.simple_spinner_item);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(dataAdapter);

        // Default to the previous month
        Calendar c = Calendar.getInstance();
        // Subtracting a month also moves the year back in January, so the month index becomes 12
        // and the year one less; both spinners below read this shifted calendar.
        c.add(Calendar.MONTH, -1);
        // Calendar.MONTH is zero-based, so adding one makes the index the month number, e.g.
        // February (1) selects index 2.
        spn_month.setSelection(c.get(Calendar.MONTH) + 1);

        ArrayAdapter dataAdapter2 = new ArrayAdapter(this.getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(dataAdapter2);

        int intYear = c.get(Calendar.YEAR);

        String strYear = Integer.toString(intYear);
        // Uses the year of the shifted calendar; indexOf gives -1 when that year is not in
        // yearsList.
        spn_year.setSelection(yearsList.indexOf(strYear));

        // The first fetch reads the selections set just above and translates the month text
        // through monthList, so it must follow those setSelection calls.
        fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));

                // Clearing on any selection change keeps the rows and message from describing a
                // month or year other than the selected one; new data shows only after Search.
                dpecardArrayList.clear();
                dpecardListAdapter.updateHistory(dpecardArrayList);

                txtview_msgdpecard.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));

                dpecardArrayList.clear();
                dpecardListAdapter.updateHistory(dpecardArrayList);

                // Same reset as for the month spinner, so a changed year also hides the old
                // confirmation text.
                txtview_msgdpecard.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Starts an asynchronous request and returns an empty string at once; results reach the list,
     * message and dialogs later in onPostExecute on the UI thread.
     */
    String fetchHistory(final Context ctx, final String monthid, final String yearid) {
        String checkNo = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

        class getHistory extends AsyncTask<String, Void, String> {
            /**
             * Endpoint built from Utility's base path.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfDPEData";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown before the request; each branch of onPostExecute hides it, unless the
                // activity is finishing or being recreated.
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {
                RequestData rh = new RequestData();

                HashMap<String, String> data = new HashMap<String, String>();
                // The stored check number goes out as both checkno and userid; params follow the
                // execute order: check number, month id, year id.
                data.put("checkno", params[0]);
                data.put("userid", params[0]);
                data.put("monthid", params[1]);
                data.put("yearid", params[2]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                // Without connectivity no request is sent and the network error marker is returned
                // for onPostExecute to report.
                if (rh.chkConnectivity(ctx)) {
                    String result = rh.sendPostRequest(strUrl, data);

                    return result;
                } else {
                    return Utility.networkDataError;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Skips all UI work when the activity is finishing or being recreated, since its
                // views and dialogs belong to an instance that is going away.
                if (isFinishing() || isChangingConfigurations()) return;
                // Error markers are matched as substrings, so a response containing the request
                // error text is shown in a dialog and never parsed.
                if (result.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityReportDPECard.this);

                    alertDialogBuilder.setMessage(result);
                    alertDialogBuilder.setTitle("Alert");
                    alertDialogBuilder.setIcon(R.drawable.ic_report_red_24dp);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else if (result.contains(Utility.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityReportDPECard.this);

                    alertDialogBuilder.setMessage(result);
                    alertDialogBuilder.setTitle("Alert");
                    alertDialogBuilder.setIcon(R.drawable.ic_report_red_24dp);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else {
                    // Stores the raw response under jDPEdata before parsing, even if parsing later
                    // fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "jDPEdata", result);

                    dpecardArrayList.clear();
                    // Reset so a previous search's confirmation cannot carry over to this result.
                    dpefinalconfirm = false;

                    try {
                        JSONObject JO;
                        // A missing or null jDPEdata key leaves the list empty and leads to the No
                        // DPE Card Record dialog.
                        if (!new JSONObject(result).isNull("jDPEdata")) {
                            JSONArray JA = new JSONObject(result).getJSONArray("jDPEdata");

                            for (int i = 0; i < JA.length(); i++) {

                                // Each element is re-parsed from its string form into its own
                                // JSONObject.
                                JO = new JSONObject(JA.get(i).toString());

                                dpecardArrayList.add(JO);
                            }
                        }

                        // The isNull check skips getBoolean when the flag is absent or null, where
                        // it would throw.
                        if (!new JSONObject(result).isNull("dpefinalconfirm")) {
                            dpefinalconfirm = new JSONObject(result).getBoolean("dpefinalconfirm");
                        }

                        // The message is set even when no records came back.
                        if (dpefinalconfirm) {
                            txtview_msgdpecard.setText("DPE Card Confirmed!!!");
                        } else {
                            txtview_msgdpecard.setText("DPE Card Not Confirmed By Est. Section!!!");
                        }

                        // Refreshed before the empty check, so an empty result also removes the
                        // previous rows.
                        dpecardListAdapter.updateHistory(dpecardArrayList);

                        progressbar.setVisibility(View.GONE);

                        // Shown after the message and list are already updated, so the
                        // not-confirmed text can appear alongside this dialog.
                        if (dpecardArrayList.size() == 0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityReportDPECard.this);

                            alertDialogBuilder.setMessage("No DPE Card Record..");
                            alertDialogBuilder.setTitle("Alert");
                            alertDialogBuilder.setIcon(R.drawable.ic_report_red_24dp);

                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        }

                    } catch (Exception e) {

                        // Any parse failure hides the progress bar and shows the exception
                        // message; the list stays cleared if it failed before the adapter refresh.
                        progressbar.setVisibility(View.GONE);

                        e.printStackTrace();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityReportDPECard.this);

                        alertDialogBuilder.setMessage(e.getMessage());
                        alertDialogBuilder.setTitle("Alert");
                        alertDialogBuilder.setIcon(R.drawable.ic_report_red_24dp);

                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show alert
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    }
                }
            }
        }

        getHistory h = new getHistory();
        // These values arrive as params[0], params[1] and params[2] in doInBackground.
        h.execute(checkNo, monthid, yearid);

        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.historymenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, whatever its id, returns to the Dashboard.
        onBackPressed();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Opens Dashboard with CLEAR_TOP, which removes activities above an existing Dashboard in
        // the task, then finishes this activity instead of returning to the previous screen.
        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent goBack = new Intent(this, Dashboard.class);
        goBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goBack);
        finish();
    }
}
