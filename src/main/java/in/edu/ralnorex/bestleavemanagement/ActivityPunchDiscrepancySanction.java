/*
 * Shows punch discrepancy records awaiting sanction for a chosen month and year in a RecyclerView,
 * and narrows them with a check-number search box. onCreate wires the views, starts a fetch for
 * the current month and year, and binds Search to fetch again using the spinner selections.
 * fetchHistory posts the stored check number, month, year and mPin on an AsyncTask. On success it
 * saves the raw JSON response in shared preferences under punchdisclist, parses it into
 * punchArraylist and passes that list to the adapter. filter rebuilds the list from that saved
 * response, so it needs a fetch to have saved one first.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPunchDiscrepancySanction extends AppCompatActivity {
    /**
     * Keyed by the month spinner's item text and giving the month id posted to the server; being
     * static, it is shared by every instance and reassigned each time the constructor runs.
     */
    public static HashMap<String, String> monthList = new HashMap<>();

    Button btn_search, btn_back;
    Spinner spn_year, spn_month;
    ProgressBar progressbar = null;
    ArrayList<String> yearsList = new ArrayList<>();
    /**
     * Backing list shared with the adapter: fetchHistory and filter both clear and refill this
     * same instance, then hand it to updateHistory.
     */
    private ArrayList<JSONObject> punchArraylist;

    RecyclerView hist_list_view;
    ActivityPunchDiscrepancySanctionAdapter punsancListAdapter;

    EditText searchbycheckno;

    private Activity activity;

    Utility utls;

    /**
     * Runs before onCreate, so the month map and year list are ready when the spinners are built
     * there.
     */
    public ActivityPunchDiscrepancySanction() {
        punchArraylist = new ArrayList<>();
        utls = new Utility();
        monthList = utls.getMonthidHashMap();

        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_discrepancy_sanction);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("Punch Discrepancy Sanction");
        }

        spn_month = findViewById(R.id.spn_month);
        spn_year = findViewById(R.id.spn_year);
        btn_search = findViewById(R.id.btn_search);
        btn_back = findViewById(R.id.btn_back);
        progressbar = findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);

        hist_list_view = findViewById(R.id.hist_list_view);

        // The adapter gets the backing list, this activity and both spinners; later refreshes go
        // through its updateHistory method.
        punsancListAdapter = new ActivityPunchDiscrepancySanctionAdapter(this.getApplicationContext(), android.R.layout.simple_dropdown_item_1line, punchArraylist, this, spn_month, spn_year);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        hist_list_view.setLayoutManager(layoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(punsancListAdapter);

        // The first load sends the month as a plain number rather than a monthList lookup:
        // Calendar.MONTH is zero-based, so in March (2) it sends "3" with the current year.
        fetchHistory(getApplicationContext(), Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1), Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later searches translate the selected month text through monthList; an item with
                // no key there yields a null month id.
                fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());
            }
        });

        ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(this.getApplicationContext(), R.array.months, android.R.layout.simple_spinner_item);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(dataAdapter);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding one makes the index equal the month number, e.g.
        // March (2) selects index 3.
        spn_month.setSelection(c.get(Calendar.MONTH) + 1);

        ArrayAdapter dataAdapter2 = new ArrayAdapter(this.getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(dataAdapter2);

        int intYear = c.get(Calendar.YEAR);

        String strYear = Integer.toString(intYear);
        // indexOf gives -1 when the current year is not in yearsList.
        spn_year.setSelection(yearsList.indexOf(strYear));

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
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchbycheckno = findViewById(R.id.searchbycheckno);
        searchbycheckno.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercased with the default locale so the match in filter ignores case; every
                // edit reruns the filter against the saved response without a network call.
                String text = searchbycheckno.getText().toString().toLowerCase(Locale.getDefault());
                filter(getApplicationContext(), text);
            }
        });
    }

    /**
     * Starts an asynchronous request and returns an empty string at once; the list, progress bar
     * and dialogs change later in onPostExecute on the UI thread. The check number is read here on
     * the calling thread and passed in as the first task parameter.
     */
    String fetchHistory(final Context ctx, final String monthid, final String yearid) {
        String checkNo = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

        class getHistory extends AsyncTask<String, Void, String> {
            /**
             * Endpoint built from Utility's base path.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/punch/getPunchdiscrepancyListforSanction";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown before the request; every branch of onPostExecute hides it again, except
                // when the activity is finishing or being recreated.
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {
                RequestData rh = new RequestData();

                HashMap<String, String> data = new HashMap<String, String>();
                // The stored check number is sent as both checkno and userid; params follow the
                // order given to execute: check number, month id, year id.
                data.put("checkno", params[0]);
                data.put("userid", params[0]);
                data.put("monthid", params[1]);
                data.put("yearid", params[2]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                // Without connectivity no request is made and the network error marker is
                // returned, which onPostExecute then detects.
                if (rh.chkConnectivity(ctx)) {
                    String result = rh.sendPostRequest(strUrl, data);

                    return result;
                } else {
                    return Utility.networkDataError;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Skips all UI work when the activity is finishing or being recreated for a
                // configuration change, since its views and dialogs belong to an instance that is
                // going away.
                if (isFinishing() || isChangingConfigurations()) return;
                // Error markers are matched as substrings, so any response containing the request
                // error text is shown as-is in a dialog and never parsed.
                if (result.contains(Utility.requestDataError)) {
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityPunchDiscrepancySanction.this);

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
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityPunchDiscrepancySanction.this);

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
                    // Saved before parsing so filter can rebuild the full list without another
                    // request; it is saved even if parsing below then fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "punchdisclist", result);

                    punchArraylist.clear();

                    try {
                        JSONObject JO;
                        // A missing or null punchdisclist key leaves the list empty, which leads
                        // to the No Missing Record dialog.
                        if (!new JSONObject(result).isNull("punchdisclist")) {
                            JSONArray JA = new JSONObject(result).getJSONArray("punchdisclist");

                            for (int i = 0; i < JA.length(); i++) {

                                // Each element is re-parsed from its string form into its own
                                // JSONObject.
                                JO = new JSONObject(JA.get(i).toString());

                                punchArraylist.add(JO);
                            }
                        }

                        // Refreshed before the empty check, so an empty result also removes the
                        // rows of the previous search.
                        punsancListAdapter.updateHistory(punchArraylist);

                        progressbar.setVisibility(View.GONE);

                        if (punchArraylist.size() == 0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityPunchDiscrepancySanction.this);

                            alertDialogBuilder.setMessage("No Missing Record..");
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

                        // Any failure while parsing, such as a response that is not a JSON object,
                        // hides the progress bar and shows the exception message.
                        progressbar.setVisibility(View.GONE);

                        e.printStackTrace();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityPunchDiscrepancySanction.this);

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
        // These three values arrive as params[0], params[1] and params[2] in doInBackground.
        h.execute(checkNo, monthid, yearid);

        return "";
    }

    /**
     * Rebuilds punchArraylist from the last saved response and keeps only records whose checkno
     * contains the search text, ignoring case; an empty search restores every record. For example,
     * the text b12 keeps a record with checkno AB123, since ab123 contains b12.
     */
    public void filter(Context context, String charText) {

        try {
            charText = charText.toLowerCase(Locale.getDefault());
            // Cleared first so the list is rebuilt from the saved response, not from an earlier
            // filtered result.
            punchArraylist.clear();

            String oristring = BestlmsSharedPreferences.readSharedSetting(context, "punchdisclist", "");

            JSONObject object = null;
            if (!new JSONObject(oristring).isNull("punchdisclist")) {
                JSONArray a = new JSONObject(oristring).getJSONArray("punchdisclist");

                for (int i = 0; i < a.length(); i++) {
                    object = new JSONObject(a.get(i).toString());

                    punchArraylist.add(object);

                }
            }

            // Non-empty search text: keep only entries whose check number matches
            if (charText.length() != 0) {
                // Cleared again so the unfiltered records loaded above are replaced by the
                // matching ones only.
                punchArraylist.clear();
                if (!new JSONObject(oristring).isNull("punchdisclist")) {
                    JSONArray a = new JSONObject(oristring).getJSONArray("punchdisclist");
                    for (int i = 0; i < a.length(); i++) {
                        object = new JSONObject(a.get(i).toString());

                        // getString throws JSONException when a record has no checkno, which ends
                        // the filter in the catch below before the adapter is updated.
                        if (object.getString("checkno").toLowerCase(Locale.getDefault())
                                .contains(charText)) {
                            punchArraylist.add(object);
                        }
                    }
                }
            }

            // The same list instance is passed on every call.
            punsancListAdapter.updateHistory(punchArraylist);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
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
        // Rather than returning to the previous screen, opens Dashboard with CLEAR_TOP, which
        // removes the activities above an existing Dashboard in the task, then finishes this
        // activity.
        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent goBack = new Intent(this, Dashboard.class);
        goBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goBack);
        finish();
    }
}
