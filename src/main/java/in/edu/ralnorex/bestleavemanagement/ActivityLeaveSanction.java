/*
 * Shows leave requests awaiting sanction for a chosen month and year, and lets the user narrow the
 * list by check number. onCreate wires the spinners, buttons and RecyclerView, then loads the
 * current month at once. fetchHistory posts the query from an AsyncTask, caches the raw response
 * in shared preferences under "leavelist", and parses it into leaveArraylist, the list handed to
 * the adapter. filter rebuilds that same list from the cache rather than the network, so it
 * depends on an earlier successful fetch. The back button, the back key and every menu item return
 * to the Dashboard.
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

public class ActivityLeaveSanction extends AppCompatActivity {
    /**
     * Static lookup from the month label shown in the spinner to the month id sent to the server;
     * the search button reads it. Each new instance reassigns it in the constructor.
     */
    public static HashMap<String, String> monthList = new HashMap<String, String>();
    private Activity activity;
    ProgressBar progressbar = null;
    Button btn_back,btn_search;
    RecyclerView hist_list_view;
    ActivityLeaveSanctionAdapter lvsancListAdapter;
    Spinner spn_month, spn_year;
    EditText searchbycheckno;
    ArrayList<String> yearsList = new ArrayList<String>();
    Utility utls = new Utility();

    /**
     * The one list object shared with the adapter; fetchHistory and filter clear and refill it in
     * place, then pass it to updateHistory.
     */
    private ArrayList<JSONObject> leaveArraylist = new ArrayList<JSONObject>();

    /**
     * Fills both lookup tables before onCreate runs, so they are ready when the spinners and
     * search button need them.
     */
    public ActivityLeaveSanction() {
        monthList = utls.getMonthidHashMap();
        yearsList = utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_sanction);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("Leave Sanction");
        }
        spn_month = (Spinner) findViewById(R.id.spn_month);
        spn_year = (Spinner) findViewById(R.id.spn_year);
        btn_search = (Button)findViewById(R.id.btn_search);
        btn_back = (Button)findViewById(R.id.btn_back);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);
        hist_list_view = (RecyclerView) findViewById(R.id.hist_list_view);
        // The adapter gets the shared list, this activity and both spinners.
        lvsancListAdapter = new ActivityLeaveSanctionAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, leaveArraylist,ActivityLeaveSanction.this, spn_month, spn_year);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(mLayoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(lvsancListAdapter);
        // The first load bypasses the spinners and monthList: Calendar.MONTH is zero-based, so in
        // March it gives 2 and "3" is sent with the current year.
        fetchHistory(getApplicationContext(),Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1), Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later searches turn the spinner label back into a month id through monthList;
                // the year label is sent as shown.
                fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());
            }
        });
        // Creating adapter for spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.months, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(adapter);
        Calendar c = Calendar.getInstance();
        // Picks position Calendar.MONTH + 1, so in March (MONTH 2) position 3 is selected.
        spn_month.setSelection(c.get(Calendar.MONTH) + 1);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(dataAdapter);
        // Selects the year entry whose text equals the current year.
        spn_year.setSelection(yearsList.indexOf(Integer.toString(c.get(Calendar.YEAR))));
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Both spinner listeners only recolour the selected item's text black; changing a
        // selection does not fetch anything until the search button is pressed.
        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView)view).setTextColor(Color.rgb(0, 0, 0));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView)view).setTextColor(Color.rgb(0, 0, 0));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        searchbycheckno = (EditText) findViewById(R.id.searchbycheckno);
        // Refilters after every edit to the check-number box, lower-casing the text with the
        // default locale before passing it on.
        searchbycheckno.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String txt = searchbycheckno.getText().toString().toLowerCase(Locale.getDefault());
                filter(getApplicationContext(), txt);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    /**
     * Background Async Task to get the list of leaves for sanction
     * */
    String fetchHistory(Context thisContext, String monthid, String yearid) {
        // Check number saved for the logged-in user, with an empty string when none is stored; it
        // is sent as the first task argument.
        String checkno = BestlmsSharedPreferences.readSharedSetting(thisContext, "checkno", "");
        // Local task class; it captures thisContext and the activity's views, and is run once per
        // call.
        class getHistory extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            /**
             * Endpoint built from the base path Utility provides.
             */
            String strUrl = (new Utility()).getURLPath()+"/webresources/leave/getListOfLeaveforSanction";
            @Override
            protected String doInBackground(String... arg) {

                RequestData rd = new RequestData();
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // Argument order follows the execute call at the end of fetchHistory: arg[0] is
                // the check number, sent as both checkno and userid, then month id and year id.
                postDataParams.put("checkno", arg[0]);
                postDataParams.put("userid", arg[0]);
                postDataParams.put("monthid", arg[1]);
                postDataParams.put("yearid", arg[2]);
                // The mPin stored in shared preferences goes with every request, with an empty
                // default.
                postDataParams.put("mpin", BestlmsSharedPreferences.readSharedSetting(thisContext, "mPin", ""));
                // Without connectivity no request is made; the network error marker is returned
                // instead, so onPostExecute takes its offline branch.
                if(rd.chkConnectivity(thisContext)) {
                    return rd.sendPostRequest(strUrl, postDataParams);
                }else{
                    return Utility.networkDataError;
                }
            }
            protected void onPostExecute(String result) {
                // Stops before touching views or showing dialogs once the activity is finishing or
                // being recreated.
                if (isFinishing() || isChangingConfigurations()) return;
                // Errors are detected by substring: any result containing the request error marker
                // is shown as-is in a dialog, and the list is not changed.
                if(result.contains(Utility.requestDataError)){
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder alertInternet = new AlertDialog.Builder(ActivityLeaveSanction.this);
                    alertInternet.setMessage(result);
                    alertInternet.setTitle("Alert");
                    alertInternet.setIcon(R.drawable.ic_report_red_24dp);
                    alertInternet.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertInternetDialog = alertInternet.create();
                    alertInternetDialog.setCancelable(true);
                    alertInternetDialog.show();
                }else if(result.contains(Utility.networkDataError)){
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder alertInternet = new AlertDialog.Builder(ActivityLeaveSanction.this);
                    alertInternet.setMessage(result);
                    alertInternet.setTitle("Alert");
                    alertInternet.setIcon(R.drawable.ic_report_red_24dp);
                    alertInternet.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertInternetDialog = alertInternet.create();
                    alertInternetDialog.setCancelable(true);
                    alertInternetDialog.show();
                }else{
                    // Caches the raw response before parsing so filter can rebuild the list
                    // offline; a response that later fails to parse is still cached.
                    BestlmsSharedPreferences.saveSharedSetting(thisContext, "leavelist", result);
                    try {
                        // Clearing first means a fresh search replaces, not appends to, the
                        // previous month's entries.
                        leaveArraylist.clear();
                        // A missing or null "leavelist" key leaves the list empty, which then
                        // shows the "No Leave Record.." dialog.
                        if (!new JSONObject(result).isNull("leavelist")) {
                            JSONArray data = new JSONObject(result).getJSONArray("leavelist");
                            for (int i = 0; i < data.length(); i++) {
                                // Each array element is re-parsed from its string form into a new
                                // JSONObject.
                                JSONObject jsobj = new JSONObject(data.get(i).toString());
                                leaveArraylist.add(jsobj);
                            }
                        }
                        // Adapter is refreshed before the progress bar is hidden and before the
                        // empty-result dialog appears.
                        lvsancListAdapter.updateHistory(leaveArraylist);
                        progressbar.setVisibility(View.GONE);
                        if(leaveArraylist.size() == 0) {
                            AlertDialog.Builder alertInternet = new AlertDialog.Builder(ActivityLeaveSanction.this);
                            alertInternet.setMessage("No Leave Record..");
                            alertInternet.setTitle("Alert");
                            alertInternet.setIcon(R.drawable.ic_report_red_24dp);
                            alertInternet.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertInternetDialog = alertInternet.create();
                            alertInternetDialog.setCancelable(true);
                            alertInternetDialog.show();
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or updating is reported by showing its
                        // message in an alert.
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder alertInternet = new AlertDialog.Builder(ActivityLeaveSanction.this);
                        alertInternet.setMessage(e.getMessage());
                        alertInternet.setTitle("Alert");
                        alertInternet.setIcon(R.drawable.ic_report_red_24dp);
                        alertInternet.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertInternetDialog = alertInternet.create();
                        alertInternetDialog.setCancelable(true);
                        alertInternetDialog.show();
                    }
                }
            }
        }
        // Runs the lookup off the main thread; the method itself returns at once with an empty
        // string, and results arrive through onPostExecute.
        new getHistory().execute(checkno,monthid,yearid);
        return "";
    }

    // Filter history by checkno
    public void filter(Context context, String charText) {
        try {
            // Lower-cases again so matching does not depend on the caller having done so.
            charText = charText.toLowerCase(Locale.getDefault());
            // First restores the full list from the cached response, which is what the user sees
            // when the box is emptied.
            leaveArraylist.clear();
            // With nothing cached the parse throws JSONException, which is caught after the list
            // was cleared and before the adapter is updated.
            String leaveresponse = BestlmsSharedPreferences.readSharedSetting(context, "leavelist", "");
            if (!new JSONObject(leaveresponse).isNull("leavelist")) {
                JSONArray data = new JSONObject(leaveresponse).getJSONArray("leavelist");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsobj = new JSONObject(data.get(i).toString());
                    leaveArraylist.add(jsobj);
                }
            }
            // Non-empty text rebuilds the list keeping only entries whose lower-cased checkno
            // contains it; typing "12" keeps both "A123" and "512".
            if (charText.length() != 0) {
                leaveArraylist.clear();
                if (!new JSONObject(leaveresponse).isNull("leavelist")) {
                    JSONArray data = new JSONObject(leaveresponse).getJSONArray("leavelist");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsobj = new JSONObject(data.get(i).toString());
                        // getString throws if an entry has no checkno, which ends filtering
                        // through the catch below.
                        String filterByCheckNo = jsobj.getString("checkno").toLowerCase(Locale.getDefault());
                        if (filterByCheckNo.contains(charText)) {
                            leaveArraylist.add(jsobj);
                        }
                    }
                }
            }
            // Both the full and the narrowed list reach the adapter through the same call.
            lvsancListAdapter.updateHistory(leaveArraylist);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates historymenu for the action bar.
        getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }

    // Any menu item returns to the dashboard
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, whatever its id, takes the same path as the back key.
        onBackPressed();
        return true;
    }

    /**
     * Does not call super; instead it opens the Dashboard with CLEAR_TOP and NEW_TASK and then
     * finishes this activity, showing a short toast first.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Opening Dashboard...",
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, in.edu.ralnorex.bestleavemanagement.Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
