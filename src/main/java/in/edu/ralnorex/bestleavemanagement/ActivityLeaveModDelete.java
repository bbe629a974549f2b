/*
 * Lists leave applications for a chosen month and year on the "Leave Modify/Delete" screen.
 * onCreate binds the views and builds the RecyclerView adapter over leaveArraylist. It loads the
 * current month at once, then fills the month and year spinners, and the Search button reloads
 * using the spinner choices. fetchHistory runs an AsyncTask that posts the stored check number,
 * month, year and mPin to the leave-list endpoint; back on the main thread it parses the reply,
 * refills leaveArraylist in place and asks the adapter to redraw. The Back button, any menu item
 * and the system back key all return to Dashboard.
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

public class ActivityLeaveModDelete extends AppCompatActivity {

    RecyclerView hist_list_view;
    ActivityLeaveModDeleteAdapter lvmoddelListAdapter;

    private Activity activity;

    Spinner spn_month, spn_year;
    Button btn_search, btn_back;

    /**
     * Made visible when each fetch starts and hidden on every outcome of onPostExecute: error,
     * empty list, loaded list or parse failure.
     */
    ProgressBar progressbar=null;
    /**
     * Maps the month labels shown in the spinner to the month ids sent to the server. It is static
     * and reassigned by every constructor call, so all instances share whichever map was built
     * last.
     */
    public static HashMap<String, String> monthList = new HashMap<String, String>();

    Utility utls;
    /**
     * Year strings shown in the year spinner; the current year's entry is found by string match
     * with indexOf.
     */
    ArrayList<String> yearsList = new ArrayList<String>();

    /**
     * Builds the lookup tables when the activity object is created, before onCreate, so they are
     * ready when onCreate attaches the spinner adapters.
     */
    public ActivityLeaveModDelete()
    {
        utls = new Utility();
        monthList=utls.getMonthidHashMap();
        yearsList = utls.getYearList();
    }

    /**
     * The one list object handed to the adapter in onCreate; each fetch clears and refills it
     * rather than replacing it.
     */
    private ArrayList<JSONObject> leaveArraylist = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_application_mod_del);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Leave Modify/Delete");
        }

        LeaveService dbservice = new LeaveService();

        spn_month = (Spinner) findViewById(R.id.spn_month);
        spn_year = (Spinner) findViewById(R.id.spn_year);
        btn_search = (Button) findViewById(R.id.btn_search);
        btn_back = (Button) findViewById(R.id.btn_back);

        progressbar = (ProgressBar)findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);

        hist_list_view = (RecyclerView) findViewById(R.id.hist_list_view);
        // The adapter also receives this activity and both spinners besides the list.
        lvmoddelListAdapter = new ActivityLeaveModDeleteAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, leaveArraylist, this, spn_month, spn_year);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(mLayoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());

        hist_list_view.setAdapter(lvmoddelListAdapter);

        // Calendar.MONTH is zero-based, so in March get() returns 2 and "3" is sent. This first
        // load passes numbers directly because the spinners have no adapters yet.
        fetchHistory(getApplicationContext(), Integer.toString(Calendar.getInstance().get(Calendar.MONTH)+1), Integer.toString((Calendar.getInstance().get(Calendar.YEAR))));

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the selected month label to its id through monthList; a label missing
                // from the map yields a null month id. The year label is sent as shown.
                fetchHistory(getApplicationContext(), monthList.get(spn_month.getSelectedItem().toString()), spn_year.getSelectedItem().toString());
            }
        });

        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.months, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(monthAdapter);
        Calendar calendar = Calendar.getInstance();
        spn_month.setSelection(calendar.get(Calendar.MONTH) + 1);

        ArrayAdapter yearAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(yearAdapter);
        spn_year.setSelection(yearsList.indexOf(Integer.toString(calendar.get(Calendar.YEAR))));

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // On every selection the chosen item's text is recoloured black; the cast holds because
        // simple_spinner_item inflates a TextView.
        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(Color.rgb(0, 0, 0));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(Color.rgb(0, 0, 0));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Starts the background request and returns an empty string at once; results reach the screen
     * only later through onPostExecute, which refills leaveArraylist and updates the adapter.
     * Overlapping calls each run their own task, and each one that finishes replaces the list.
     */
    String fetchHistory(final Context context, String monthid, String yearid) {
        // The check number is read once, on the calling thread, and passed to the task as its
        // first parameter.
        final String regNo = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        class getHistory extends AsyncTask<String, Void, String> {

            String strUrl=null;
            getHistory(){
                Utility utls= new Utility();
                // The endpoint path is appended to the base URL from Utility when each task is
                // constructed.
                this.strUrl= utls.getURLPath()+"/webresources/leave/getListOfLeave";
            }

            //this method will be called before execution
            //so that user can understand that he should wait
            //as network operation may take some time
            @Override
            protected void onPreExecute() {
                super.onPreExecute();


                progressbar.setVisibility(View.VISIBLE);
            }

            //this method will be called in background
            //so this method will do the network opeartion in background
            @Override
            protected String doInBackground(String... strings) {
                String response=null;
                RequestData request= new RequestData();
                HashMap<String, String> data = new HashMap<>();
                // Parameter order must match execute(regNo, monthid, yearid): index 0 is sent as
                // both checkno and userid, 1 as monthid, 2 as yearid.
                data.put("checkno", strings[0]);
                data.put("userid", strings[0]);
                data.put("monthid", strings[1]);
                data.put("yearid", strings[2]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(context, "mPin",""));

                // With no connectivity no request is made and the networkDataError text is
                // returned, so onPostExecute takes its network-error branch.
                if(request.chkConnectivity(context))
                    response = request.sendPostRequest(strUrl, data);
                else
                    response = Utility.networkDataError;

                return response;
            }

            //this method will be called after the operation
            //completes and we will get the response here
            @Override
            protected void onPostExecute(String s) {
                // Drops the result if the activity is finishing or being recreated, so no dialog
                // is attached to a window that is going away.
                if (isFinishing() || isChangingConfigurations()) return;
                // The two error markers are tested by substring before any JSON parsing; a reply
                // containing either is shown verbatim in an alert and the list is left as it was.
                if(s.contains(Utility.requestDataError))
                {
                    progressbar.setVisibility(View.GONE);

                    AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(ActivityLeaveModDelete.this);
                    dlgBuilder.setMessage(s);
                    dlgBuilder.setTitle("Alert");
                    dlgBuilder.setIcon(R.drawable.ic_report_red_24dp);
                    dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dlg= dlgBuilder.create();
                    dlg.setCancelable(true);
                    dlg.show();
                }
                else if(s.contains(Utility.networkDataError))
                {
                    progressbar.setVisibility(View.GONE);

                    AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(ActivityLeaveModDelete.this);
                    dlgBuilder.setMessage(s);
                    dlgBuilder.setTitle("Alert");
                    dlgBuilder.setIcon(R.drawable.ic_report_red_24dp);
                    dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dlg= dlgBuilder.create();
                    dlg.setCancelable(true);
                    dlg.show();
                }
                else {
                    // The raw reply is cached under the "leavelist" preference key; the
                    // recommendation screen uses the same key, and its filter method rebuilds its
                    // list from it.
                    BestlmsSharedPreferences.saveSharedSetting(context, "leavelist", s);

                    // Cleared before parsing so that a reply with no usable entries, or one that
                    // fails to parse, leaves the list empty.
                    leaveArraylist.clear();

                    try{
                        // isNull is true both when "leavelist" is absent and when it is JSON null;
                        // either way nothing is added and the "No Leave Record.." alert follows.
                        if(!(new JSONObject(s).isNull("leavelist"))) {
                            JSONArray leaveArray = new JSONObject(s).getJSONArray("leavelist");
                            for (int count = 0; count < leaveArray.length(); count++) {
                                // Each element is turned back into text and parsed again, so a
                                // non-object element throws and lands in the catch below.
                                JSONObject leave = new JSONObject(leaveArray.get(count).toString());
                                leaveArraylist.add(leave);
                            }
                        }
                        // The adapter is refreshed before the emptiness check, so an empty result
                        // also clears rows left from the previous search.
                        lvmoddelListAdapter.updateHistory(leaveArraylist);

                        progressbar.setVisibility(View.GONE);

                        if(leaveArraylist.size()==0)
                        {
                            AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(ActivityLeaveModDelete.this);
                            dlgBuilder.setMessage("No Leave Record..");
                            dlgBuilder.setTitle("Alert");
                            dlgBuilder.setIcon(R.drawable.ic_report_red_24dp);
                            dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dlg= dlgBuilder.create();
                            dlg.setCancelable(true);
                            dlg.show();
                        }
                    } catch (Exception jsonparserexp) {
                        progressbar.setVisibility(View.GONE);
                        jsonparserexp.printStackTrace();

                        AlertDialog.Builder dlgBuilder=new AlertDialog.Builder(ActivityLeaveModDelete.this);
                        dlgBuilder.setMessage(jsonparserexp.getMessage());
                        dlgBuilder.setTitle("Alert");
                        dlgBuilder.setIcon(R.drawable.ic_report_red_24dp);
                        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dlg= dlgBuilder.create();
                        dlg.setCancelable(true);
                        dlg.show();
                    }
                }
            }
        }

        getHistory gu = new getHistory();
        // The argument order here fixes the indices doInBackground reads.
        gu.execute(regNo, monthid, yearid);

        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }

    /**
     * Every menu item, whatever its id, behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Opens Dashboard instead of returning to the previous screen. CLEAR_TOP removes activities
     * above an existing Dashboard in the task, and finish() then closes this screen.
     */
    @Override
    public void onBackPressed() {

        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();

        Intent i = new Intent(ActivityLeaveModDelete.this, Dashboard.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

}
