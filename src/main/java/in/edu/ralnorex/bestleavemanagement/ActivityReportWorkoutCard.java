/*
 * Shows the workout card for a chosen payslip month: punch card rows plus payment and recovery
 * adjustments. A lookup call with the selected month and year returns one or two attendance
 * periods as YYYYMM strings. For each period, a punch card fetch and an adjustment ledger fetch
 * fill three shared lists bound to RecyclerView adapters. The first period's fetches clear the
 * lists and the second period's fetches append to them. Changing either spinner empties the lists,
 * and the back button, the back key and every menu item return to the Dashboard.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all screen state in instance fields. The local AsyncTask classes inside the fetch methods
 * read and write these fields from onPostExecute, which runs on the main thread.
 */
public class ActivityReportWorkoutCard extends AppCompatActivity {

    private Activity activity;
    Spinner spn_month, spn_year;
    Button btn_back, btn_search;
    ProgressBar progressbar = null;
    /**
     * Static, so all instances share it, and the constructor reassigns it on each creation. Keys
     * are the month spinner labels and values are month numbers as strings, parsed with
     * Integer.parseInt before use. Every label in R.array.months must be a key, because the lookup
     * result is dereferenced without a null check.
     */
    public static HashMap<String, String> monthList = new HashMap<String, String>();

    /**
     * Year strings for the year spinner. onCreate finds the current year by exact string match
     * against Integer.toString, so entries must be plain decimal year strings.
     */
    ArrayList<String> yearsList = new ArrayList<String>();
    LinearLayout linearlayout_adjrec1, linearlayout_adjrec2, linearlayout_adjpay1, linearlayout_adjpay2;
    TextView txtview_punchcardmmyyyy, txtview_msgworkoutcard, txtview_payslipmmyyyy, txtview_adjrecmsg, txtview_adjpaymsg;

    /**
     * Owned by the activity and handed to the punch adapter once, in onCreate. Later code clears
     * and refills this same list in place and passes it to updateHistory; it never builds a new
     * list.
     */
    private ArrayList<JSONObject> punchcardArrayList = new ArrayList<JSONObject>();
    /**
     * Payment rows from the ledger's paymentdata array. Like the recovery list below, it is
     * cleared on a spinner change or by a clearing ledger fetch, and appended to otherwise.
     */
    private ArrayList<JSONObject> adjledgerpayArrayList = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> adjledgerrecArrayList = new ArrayList<JSONObject>();

    ActivityReportWorkoutCardPunchAdapter punchcardListAdapter;
    ActivityReportWorkoutCardAdjustmentAdapter workoutcardadjustmentpayListAdapter;
    ActivityReportWorkoutCardAdjustmentAdapter workoutcardadjustmentrecListAdapter;
    RecyclerView hist_list_view, adjpay_list_view, adjrec_list_view;
    /**
     * Processing flag from the latest ledger reply. It is reset to 0 whenever a ledger reply
     * reaches the parsing branch, then set from cardprtprocess when that key is present. Only 1
     * selects the processed message.
     */
    private int cardprtprocess = 0;
    Utility utls = new Utility();
    /**
     * Stays false until the first ledger reply is handled. After that, spinner changes also reset
     * both month header texts; selection callbacks that fire before any data arrives leave the
     * payslip header set by onCreate.
     */
    boolean flgClear = false;

    /**
     * Field initializers run before this body, so utls already exists here. The body runs each
     * time the system creates the activity and refreshes the shared static month map.
     */
    public ActivityReportWorkoutCard() {
        monthList = utls.getMonthidHashMap();
        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_workout_card);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("TK Workout Card");
        }

        spn_month = (Spinner) findViewById(R.id.spn_month);
        spn_year = (Spinner) findViewById(R.id.spn_year);
        btn_search = (Button) findViewById(R.id.btn_search);
        btn_back = (Button) findViewById(R.id.btn_back);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);
        txtview_punchcardmmyyyy = (TextView) findViewById(R.id.txtview_punchcardmmyyyy);
        txtview_msgworkoutcard = (TextView) findViewById(R.id.txtview_msgworkoutcard);

        txtview_payslipmmyyyy = (TextView) findViewById(R.id.txtview_payslipmmyyyy);
        txtview_adjrecmsg = (TextView) findViewById(R.id.txtview_adjrecmsg);
        txtview_adjpaymsg = (TextView) findViewById(R.id.txtview_adjpaymsg);
        linearlayout_adjrec1 = (LinearLayout) findViewById(R.id.linearlayout_adjrec1);
        linearlayout_adjrec2 = (LinearLayout) findViewById(R.id.linearlayout_adjrec2);
        linearlayout_adjpay1 = (LinearLayout) findViewById(R.id.linearlayout_adjpay1);
        linearlayout_adjpay2 = (LinearLayout) findViewById(R.id.linearlayout_adjpay2);

        adjpay_list_view = (RecyclerView) findViewById(R.id.adjpay_list_view);
        // Each adapter receives the list it renders, this activity and both spinners. The list
        // reference passed here is the same one that every later fetch mutates.
        workoutcardadjustmentpayListAdapter = new ActivityReportWorkoutCardAdjustmentAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, adjledgerpayArrayList, this, spn_month, spn_year);
        RecyclerView.LayoutManager mLayoutManagervac = new LinearLayoutManager(getApplicationContext());
        adjpay_list_view.setLayoutManager(mLayoutManagervac);
        adjpay_list_view.setItemAnimator(new DefaultItemAnimator());
        adjpay_list_view.setAdapter(workoutcardadjustmentpayListAdapter);

        adjrec_list_view = (RecyclerView) findViewById(R.id.adjrec_list_view);
        workoutcardadjustmentrecListAdapter = new ActivityReportWorkoutCardAdjustmentAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, adjledgerrecArrayList, this, spn_month, spn_year);
        RecyclerView.LayoutManager mLayoutManagervad = new LinearLayoutManager(getApplicationContext());
        adjrec_list_view.setLayoutManager(mLayoutManagervad);
        adjrec_list_view.setItemAnimator(new DefaultItemAnimator());
        adjrec_list_view.setAdapter(workoutcardadjustmentrecListAdapter);

        hist_list_view = (RecyclerView) findViewById(R.id.hist_list_view);
        punchcardListAdapter = new ActivityReportWorkoutCardPunchAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, punchcardArrayList, this, spn_month, spn_year);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(mLayoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(punchcardListAdapter);
        ArrayAdapter<CharSequence> monthArrayAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.months,android.R.layout.simple_spinner_item);
        monthArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(monthArrayAdapter);

        Calendar c = Calendar.getInstance();
        int mMonth = c.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based and position 0 holds --Select--, so adding 1 lines the
        // spinner up with the current month. For example, MONTH 2 (March) selects position 3, the
        // third label after --Select--.
        spn_month.setSelection(mMonth + 1);

        ArrayAdapter yearArrayAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(yearArrayAdapter);
        int mYear = c.get(Calendar.YEAR);

        // Matches by string because yearsList stores years as strings, not integers.
        spn_year.setSelection(yearsList.indexOf(Integer.toString(mYear)));

        // monthList maps the first label, --Select--, to "". The fetch runs only when both the
        // mapped month and the year are non-empty.
        String spmMth = monthList.get(spn_month.getSelectedItem().toString());
        String spmYear = spn_year.getSelectedItem().toString();
        // Clears both stored periods before any fetch, so values from an earlier visit are not
        // read as this one's. They are rewritten only when the lookup call succeeds.
        BestlmsSharedPreferences.saveSharedSetting(getApplicationContext(), "punchcardyyyymm", "");
        BestlmsSharedPreferences.saveSharedSetting(getApplicationContext(), "addpunchcardyyyymm", "");

        if (!spmMth.equalsIgnoreCase("") && !spmYear.equalsIgnoreCase("")) {
            // Parsing normalizes the month before it is sent: a mapped value such as "03" goes out
            // as "3".
            int m = Integer.parseInt(spmMth);
            int y = Integer.parseInt(spmYear);
            // %02d pads the month, so month 3 shows as "Payslip Month - 03 - " followed by the
            // year.
            txtview_payslipmmyyyy.setText("Payslip Month - " + String.format("%02d", m).concat(" - ").concat(String.valueOf(y)));
            System.out.println("-----------------Init----------------");
            System.out.println("spmMth : " + m);
            System.out.println("spmYear : " + y);
            // Starts the two-stage load for the default selection. The call returns at once, and
            // all results reach the screen through the task callbacks.
            FetchYyyymmDetailsforWorkoutCard(getApplicationContext(), String.valueOf(m), String.valueOf(y));
        }

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("-------------------btn_search-------------------");
                // Same guard as the initial load. With --Select-- chosen, nothing is fetched, and
                // the lists stay as the selection listener left them.
                String spmMth = monthList.get(spn_month.getSelectedItem().toString());
                String spmYear = spn_year.getSelectedItem().toString();

                if (!spmMth.equalsIgnoreCase("") && !spmYear.equalsIgnoreCase("")) {
                    int m = Integer.parseInt(spmMth);
                    int y = Integer.parseInt(spmYear);

                    txtview_payslipmmyyyy.setText("Payslip Month - " + String.format("%02d", m).concat(" - ").concat(String.valueOf(y)));

                    System.out.println("spmMth : " + m + " spmYear : " + y);

                    FetchYyyymmDetailsforWorkoutCard(getApplicationContext(), String.valueOf(m), String.valueOf(y));
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed below, so this button also opens the
                // Dashboard.
                onBackPressed();
            }
        });

        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //the color of the selected item will be black
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                // Clearing the shared lists and pushing them to the adapters keeps the previous
                // period's rows off screen. Selection alone starts no fetch; new rows appear only
                // after a search.
                punchcardArrayList.clear();
                punchcardListAdapter.updateHistory(punchcardArrayList);
                adjledgerpayArrayList.clear();
                adjledgerrecArrayList.clear();
                workoutcardadjustmentpayListAdapter.updateHistory(adjledgerpayArrayList);
                workoutcardadjustmentrecListAdapter.updateHistory(adjledgerrecArrayList);
                txtview_msgworkoutcard.setText("");

                // Before any ledger reply, flgClear is false, so the initial selection callbacks
                // leave the header text set in onCreate.
                if (flgClear == true) {
                    txtview_payslipmmyyyy.setText("Payslip Month - ");
                    txtview_punchcardmmyyyy.setText("Attendance Month - ");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                // Mirrors the month listener, so a year change discards the same lists, message
                // and headers.
                punchcardArrayList.clear();
                punchcardListAdapter.updateHistory(punchcardArrayList);
                adjledgerpayArrayList.clear();
                adjledgerrecArrayList.clear();
                workoutcardadjustmentpayListAdapter.updateHistory(adjledgerpayArrayList);
                workoutcardadjustmentrecListAdapter.updateHistory(adjledgerrecArrayList);
                txtview_msgworkoutcard.setText("");
                if (flgClear == true) {
                    txtview_payslipmmyyyy.setText("Payslip Month - ");
                    txtview_punchcardmmyyyy.setText("Attendance Month - ");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * First stage of a load. It asks the server which attendance period or periods belong to the
     * given payslip month and year, then starts the punch card and ledger fetches for each period.
     * Returns "" immediately; the outcome shows up only through the task's callbacks.
     */
    String FetchYyyymmDetailsforWorkoutCard(final Context ctx, final String mth, final String year) {

        // Read on the calling thread and passed to execute as data[0], ahead of month and year.
        String checkno = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
        class GetPunchcard extends AsyncTask<String, Void, String> {

            /**
             * Built when the task is created, from the base path that Utility supplies.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/punch/getYyyymmDetailsforWorkoutCard";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... data) {
                RequestData rh = new RequestData();
                HashMap<String, String> values = new HashMap<String, String>();
                // The same stored value is sent under both checkno and userid. data[1] and data[2]
                // are month and year, in the order given to execute.
                values.put("checkno", data[0]);
                values.put("userid", data[0]);
                values.put("monthid", data[1]);
                values.put("yearid", data[2]);
                // The stored mPin is read inside doInBackground, on the worker thread, and sent
                // with the request.
                values.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                // Without connectivity, no request is made. The task returns
                // Utility.networkDataError, which onPostExecute detects by substring and shows as
                // an alert.
                if(!rh.chkConnectivity(ctx)){
                    String result = Utility.networkDataError;
                    return  result;
                } else {
                    String res = rh.sendPostRequest(strUrl, values);
                    return res;
                }
            }

            @Override
            protected void onPostExecute(String data) {
                // Skips all UI work if the activity is finishing or being recreated, so no dialog
                // is built for a window that is going away. In that case the progress bar is left
                // as it is.
                if (isFinishing() || isChangingConfigurations()) return;
                System.out.println("-----------FetchYyyymmDetailsforWorkoutCard--------------------");
                // Error replies are recognized by containing a known marker string, and the whole
                // reply becomes the dialog message. Any other reply is parsed as JSON.
                if (data.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else if (data.contains(Utility.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {

                    // Before parsing, the stored period is set to "s" and the extra period to "".
                    // Both are replaced only on success, so a failed parse or a status other than
                    // 1 leaves these values behind.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "punchcardyyyymm", "s");
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "addpunchcardyyyymm", "");
                    punchcardArrayList.clear();
                    try {
                        JSONObject json = new JSONObject(data);
                        // getInt throws if success is missing or not numeric. That lands in the
                        // catch below, which shows the exception message.
                        String successStatus = Integer.toString((json.getInt("success")));
                        if (successStatus.equals("1")) {
                            BestlmsSharedPreferences.saveSharedSetting(ctx, "punchcardyyyymm", json.getString("punchcardyyyymm"));
                            BestlmsSharedPreferences.saveSharedSetting(ctx, "addpunchcardyyyymm", json.getString("addpunchcardyyyymm"));

                            // Reading back what was just saved means the substrings below work on
                            // exactly the stored values.
                            String punchcardyyyymm = BestlmsSharedPreferences.readSharedSetting(ctx, "punchcardyyyymm", "");
                            String addpunchcardyyyymm = BestlmsSharedPreferences.readSharedSetting(ctx, "addpunchcardyyyymm", "");
                            System.out.println("punchcardyyyymm    : " + punchcardyyyymm);
                            System.out.println("addpunchcardyyyymm : " + addpunchcardyyyymm);

                            // Expects YYYYMM: characters 0-3 are the year and characters 4-5 the
                            // month, which keeps its leading zero, so a value ending in 03 gives
                            // month "03". A value shorter than six characters throws
                            // StringIndexOutOfBoundsException, caught below.
                            String spmYear = punchcardyyyymm.substring(0, 4);
                            String spmMth = punchcardyyyymm.substring(4, 6);
                            System.out.println("spmMth  : " + spmMth);
                            System.out.println("spmYear : " + spmYear);
                            String mmyyyy = "Attendance Month - " + spmMth + "-" + spmYear;
                            // The first period's fetches pass true, so they clear the shared
                            // lists. AsyncTask.execute runs tasks one at a time in submission
                            // order, so these two finish before the appending fetches started
                            // below.
                            FetchPunchcardData(getApplicationContext(), String.valueOf(spmMth), String.valueOf(spmYear), true);
                            FetchAdjledgerData(getApplicationContext(), String.valueOf(spmMth), String.valueOf(spmYear), true);

                            // A second period is fetched only when it differs from the first. Its
                            // fetches pass false, so their rows are appended, and the header lists
                            // both periods, as in "Attendance Month - MM-YYYY,MM-YYYY".
                            if (!punchcardyyyymm.equalsIgnoreCase(addpunchcardyyyymm)) {
                                spmMth = addpunchcardyyyymm.substring(4, 6);
                                spmYear = addpunchcardyyyymm.substring(0, 4);
                                System.out.println("add spmMth  : " + spmMth);
                                System.out.println("add spmYear : " + spmYear);
                                mmyyyy = mmyyyy + "," + spmMth + "-" + spmYear;
                                FetchPunchcardData(getApplicationContext(), String.valueOf(spmMth), String.valueOf(spmYear), false);
                                FetchAdjledgerData(getApplicationContext(), String.valueOf(spmMth), String.valueOf(spmYear), false);

                            }
                            txtview_punchcardmmyyyy.setText(mmyyyy);
                        } else {
                            // A status other than 1 shows the server's error field. If that field
                            // is missing, getString throws and the catch shows the exception
                            // message instead.
                            progressbar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityReportWorkoutCard.this);
                            builder.setMessage(json.getString("error"));
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.setCancelable(true);
                            alert.show();
                        }
                    } catch (Exception e) {
                        // Also catches malformed JSON and period strings too short for the
                        // substrings. The exception message becomes the dialog text.
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ActivityReportWorkoutCard.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        // execute supplies data[0], data[1] and data[2] in the order doInBackground reads them.
        GetPunchcard GetPunchcard = new GetPunchcard();
        GetPunchcard.execute(checkno, mth, year);
        return "";
    }

    /**
     * Fetches punch card rows for one period and adds them to the shared punch list. clearArray
     * decides whether earlier rows are dropped first: true for the primary period, and false for
     * the extra one so both periods show together.
     */
    String FetchPunchcardData(final Context ctx, final String mth, final String year, boolean clearArray) {

        String checkno = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
        class GetPunchcard extends AsyncTask<String, Void, String> {

            String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfPunchCard";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... data) {
                RequestData rh = new RequestData();
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("checkno", data[0]);
                values.put("userid", data[0]);
                values.put("monthid", data[1]);
                values.put("yearid", data[2]);
                values.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                if(!rh.chkConnectivity(ctx)){
                    String result = Utility.networkDataError;
                    return  result;
                } else {
                    String res = rh.sendPostRequest(strUrl, values);
                    return res;
                }
            }

            @Override
            protected void onPostExecute(String data) {
                // Same lifecycle guard and marker-based error dialogs as the lookup task.
                if (isFinishing() || isChangingConfigurations()) return;

                if (data.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else if (data.contains(Utility.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    // The raw reply is stored under punchcardlist before parsing, even if parsing
                    // then fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "punchcardlist", data);
                    // Clears only when asked, so an appending call keeps the earlier period's
                    // rows. The inner class can read clearArray because the parameter is
                    // effectively final.
                    if (clearArray)
                        punchcardArrayList.clear();


                    try {
                        JSONObject jobj = new JSONObject(data);

                        // isNull is true for a missing key or a JSON null. Either case adds no
                        // rows, but the adapter is still refreshed and the empty alert can still
                        // appear.
                        if (!jobj.isNull("punchcardlist")) {
                            JSONArray emparray = new JSONObject(data).getJSONArray("punchcardlist");
                            if (emparray.length() != 0) {
                                for (int i = 0; i <= emparray.length() - 1; i++) {
                                    // Each element is re-parsed from its string form into a new
                                    // JSONObject. An element that is not an object throws and is
                                    // reported by the catch.
                                    JSONObject json_data = new JSONObject(emparray.get(i).toString());
                                    punchcardArrayList.add(json_data);
                                }
                            }
                        }
                        punchcardListAdapter.updateHistory(punchcardArrayList);
                        progressbar.setVisibility(View.GONE);
                        // Counts the whole shared list, so rows appended earlier for another
                        // period count too. The alert shows only when the list is empty after this
                        // reply.
                        if (punchcardArrayList.size() == 0) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityReportWorkoutCard.this);
                            builder.setMessage("No Punch Card Record..");
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.setCancelable(true);
                            alert.show();
                        }
                    } catch (Exception e) {
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ActivityReportWorkoutCard.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        GetPunchcard GetPunchcard = new GetPunchcard();
        GetPunchcard.execute(checkno, mth, year);
        return "";
    }

    /**
     * Fetches the adjustment ledger for one period and splits it into payment and recovery lists.
     * It also updates the processed message and shows or hides each adjustment section. clearArray
     * works as in FetchPunchcardData, but on both lists.
     */
    String FetchAdjledgerData(final Context ctx, final String mth, final String year, boolean clearArray) {

        String checkno = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
        class GetAdjledger extends AsyncTask<String, Void, String> {

            String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfAdjledger";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... data) {
                RequestData rh = new RequestData();
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("checkno", data[0]);
                values.put("userid", data[0]);
                values.put("monthid", data[1]);
                values.put("yearid", data[2]);
                values.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                if(!rh.chkConnectivity(ctx)){
                    String result = Utility.networkDataError;
                    return  result;
                } else {
                    String res = rh.sendPostRequest(strUrl, values);
                    return res;
                }
            }

            @Override
            protected void onPostExecute(String data) {
                if (isFinishing() || isChangingConfigurations()) return;

                if (data.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else if (data.contains(Utility.networkDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivityReportWorkoutCard.this);
                    builder.setMessage(data);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    // The raw reply is kept under adjledgerlist before parsing, even if parsing
                    // then fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "adjledgerlist", data);
                    if (clearArray) {
                        adjledgerpayArrayList.clear();
                        adjledgerrecArrayList.clear();
                    }
                    // Reset before parsing, so a reply without cardprtprocess leaves 0 behind.
                    // flgClear is set so that later spinner changes reset the month headers.
                    cardprtprocess = 0;
                    flgClear = true;
                    try {
                        JSONObject jobj = new JSONObject(data);
                        // paymentdata rows go to the payment list and recoverydata rows, below, to
                        // the recovery list. A missing or null array adds nothing.
                        if (!jobj.isNull("paymentdata")) {
                            JSONArray emparray = new JSONObject(data).getJSONArray("paymentdata");

                            if (emparray.length() != 0) {
                                for (int i = 0; i <= emparray.length() - 1; i++) {
                                    JSONObject json_data = new JSONObject(emparray.get(i).toString());
                                    adjledgerpayArrayList.add(json_data);
                                }
                            }
                        }

                        if (!jobj.isNull("recoverydata")) {
                            JSONArray emparray = new JSONObject(data).getJSONArray("recoverydata");

                            if (emparray.length() != 0) {
                                for (int i = 0; i <= emparray.length() - 1; i++) {
                                    JSONObject json_data = new JSONObject(emparray.get(i).toString());
                                    adjledgerrecArrayList.add(json_data);
                                }
                            }
                        }

                        // The message changes only when the key is present. getString returns
                        // numeric values as text too, and parseInt throws for non-integers, which
                        // the catch below reports. With two periods, the later reply's value
                        // decides the message.
                        if (jobj.has("cardprtprocess")) {
                            cardprtprocess = Integer.parseInt(jobj.getString("cardprtprocess"));
                            if (cardprtprocess == 1)
                                txtview_msgworkoutcard.setText("Workout Card Processed!!!!");
                            else
                                txtview_msgworkoutcard.setText("Workout Card Not Processed!!!!");
                        }
                        // Section texts and the second layout of each section follow the list
                        // sizes. Those sizes include rows appended by an earlier call for another
                        // period.
                        if (adjledgerpayArrayList.size() == 0) {
                            txtview_adjpaymsg.setText("No Extra Payment");
                            linearlayout_adjpay2.setVisibility(View.GONE);
                        } else {
                            txtview_adjpaymsg.setText("Payment");
                            linearlayout_adjpay2.setVisibility(View.VISIBLE);
                        }
                        if (adjledgerrecArrayList.size() == 0) {
                            txtview_adjrecmsg.setText("No Recovery");
                            linearlayout_adjrec2.setVisibility(View.GONE);
                        } else {
                            txtview_adjrecmsg.setText("Recovery");
                            linearlayout_adjrec2.setVisibility(View.VISIBLE);
                        }
                        // Adapters are refreshed after the section headers are set. This reply
                        // then hides the shared progress bar when it is done.
                        workoutcardadjustmentpayListAdapter.updateHistory(adjledgerpayArrayList);
                        workoutcardadjustmentrecListAdapter.updateHistory(adjledgerrecArrayList);
                        progressbar.setVisibility(View.GONE);

                    } catch (Exception e) {
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ActivityReportWorkoutCard.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        GetAdjledger GetAdjledger = new GetAdjledger();
        GetAdjledger.execute(checkno, mth, year);
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.historymenu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item leads back to the dashboard.
        onBackPressed();
        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Replaces the default back action: shows a toast, opens the Dashboard and finishes this
     * activity. FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing Dashboard in the task
     * instead of stacking a new screen on top. finish keeps this screen from staying behind.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(ActivityReportWorkoutCard.this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent i = new Intent(ActivityReportWorkoutCard.this, Dashboard.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

}
