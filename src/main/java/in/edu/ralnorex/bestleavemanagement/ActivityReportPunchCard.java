/*
 * Shows the signed-in user's punch card records for one month. Month and year spinners choose the
 * period. A background task posts the stored check number, the month id, the year and the stored
 * mPin to a punch web service, and the returned "punchcardlist" array fills the list that the
 * RecyclerView adapter displays. Changing either spinner empties the shown list until a search
 * runs again. The back button, every menu item and the system back key all open Dashboard and
 * finish this screen, and request or parse failures appear as alert dialogs.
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

public class ActivityReportPunchCard extends AppCompatActivity {

    /**
     * Maps each month label from the month spinner to the month id sent to the server. It is
     * reassigned by every constructor call, and a label with no entry makes the lookup return
     * null.
     */
    public static HashMap<String,String> monthList=new HashMap<String, String>();

    Button btn_search,btn_back;
    RecyclerView hist_list_view;
    Spinner spn_month,spn_year;
    /**
     * Year strings for the year spinner, taken from Utility. The default year is found by matching
     * the string form of the calendar year against this list.
     */
    ArrayList<String> yearsList = new ArrayList<String>();
    ProgressBar progressbar=null;
    private Activity activity;

    ActivityReportPunchCardAdapter punchcardListAdapter;
    /**
     * Working buffer for the records of the current response. The adapter starts with this same
     * list, but after updateHistory it holds its own copy, so clearing this list alone does not
     * change what is on screen.
     */
    private ArrayList<JSONObject> punchcardArrayList=new ArrayList<JSONObject>();

    Utility utls;
    /**
     * Runs before onCreate, so the month map and year list are ready when the spinners are filled.
     */
    public ActivityReportPunchCard() {
        utls=new Utility();
        monthList=utls.getMonthidHashMap();
        yearsList=utls.getYearList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_punch_card);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("Punch Card");
        }
        spn_month=(Spinner)findViewById(R.id.spn_month);
        spn_year=(Spinner)findViewById(R.id.spn_year);
        btn_search=(Button)findViewById(R.id.btn_search);
        btn_back=(Button)findViewById(R.id.btn_back);
        progressbar=(ProgressBar)findViewById(R.id.progressbar);
        progressbar.setIndeterminate(true);
        hist_list_view = (RecyclerView)findViewById(R.id.hist_list_view);

        // The adapter gets this activity so it can host its detail and progress dialogs.
        punchcardListAdapter = new ActivityReportPunchCardAdapter(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, punchcardArrayList,this,spn_month,spn_year);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        hist_list_view.setLayoutManager(mLayoutManager);
        hist_list_view.setItemAnimator(new DefaultItemAnimator());
        hist_list_view.setAdapter(punchcardListAdapter);

        ArrayAdapter adapter = ArrayAdapter.createFromResource(getApplicationContext(),
                R.array.months,android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spn_month.setAdapter(adapter);

        // Defaults to the previous month. Year and month both come from the shifted calendar, so
        // in January the preceding December and its year are chosen.
        Calendar cal=Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        // Calendar months are 0-based, so the +1 selects position MONTH+1 in R.array.months. In
        // March the shifted month is February (1), which gives position 2.
        spn_month.setSelection(cal.get(Calendar.MONTH)+1);

        ArrayAdapter<String> yadapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, yearsList);
        spn_year.setAdapter(yadapter);
        spn_year.setSelection(yearsList.indexOf(Integer.toString(cal.get(Calendar.YEAR))));

        // Loads the default period as soon as the screen opens, using the same lookup as the
        // search button.
        fetchHistory(getApplicationContext(),monthList.get(spn_month.getSelectedItem().toString()),spn_year.getSelectedItem().toString());
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchHistory(getApplicationContext(),monthList.get(spn_month.getSelectedItem().toString()),spn_year.getSelectedItem().toString());
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        spn_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(Color.rgb(0, 0, 0));
                // Clears and pushes an empty list so records of the previous period never stay
                // visible under a new selection. The user must press search to reload.
                punchcardArrayList.clear();
                punchcardListAdapter.updateHistory(punchcardArrayList);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        spn_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ((TextView) selectedItemView).setTextColor(Color.rgb(0, 0, 0));
                punchcardArrayList.clear();
                punchcardListAdapter.updateHistory(punchcardArrayList);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
    }

    /**
     * Starts the request and returns at once. The returned string is always empty, and the records
     * arrive later in onPostExecute on the main thread.
     */
    String fetchHistory(final Context ctx, final String monthid, final String yearid){
        String strRet="";
        // Read on the calling thread and passed as the first execute argument, so it becomes
        // strPara[0] in the background step.
        final String chkno=BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

        class getHistory extends AsyncTask<String, Void, String> {

            private String strUrl=new Utility().getURLPath()+"/webresources/punch/getListOfPunchCard";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... strPara) {
                RequestData rUrl = new RequestData();

                HashMap<String, String> data = new HashMap<String,String>();
                // The same check number is sent as both checkno and userid.
                data.put("checkno",strPara[0]);
                data.put("userid", strPara[0]);
                data.put("monthid", strPara[1]);
                data.put("yearid", strPara[2]);
                data.put("mpin",BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));
                String result="";
                // With no connectivity the request is skipped and the network error marker is
                // returned instead, so onPostExecute reports it like any other failure.
                boolean bchkCon = rUrl.chkConnectivity(ctx);
                if(bchkCon){
                    result = rUrl.sendPostRequest(strUrl,data);
                }else{
                    result=Utility.networkDataError;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Skips all UI work once the activity is finishing or being recreated, so no
                // dialog is built on a window that is going away.
                if (isFinishing() || isChangingConfigurations()) return;
                // Any response that contains the request error marker, or else the network error
                // marker, is shown verbatim in an alert. Every other response is treated as data.
                if(result.contains(Utility.requestDataError)){
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder=new AlertDialog.Builder(ActivityReportPunchCard.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog=builder.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }else if(result.contains(Utility.networkDataError)){
                    progressbar.setVisibility(View.GONE);
                    AlertDialog.Builder builder=new AlertDialog.Builder(ActivityReportPunchCard.this);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog=builder.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }else{
                    // Stores the raw response under "punchcardlist" before parsing, so it is saved
                    // even if parsing fails.
                    BestlmsSharedPreferences.saveSharedSetting(ctx, "punchcardlist", result);
                    // Cleared first so the list holds only this response's records.
                    punchcardArrayList.clear();

                    JSONArray jsonArray=null;
                    try {
                        // A missing or null "punchcardlist" key leaves the list empty, which leads
                        // to the "No Punch Card Record" alert below.
                        if(!new JSONObject(result).isNull("punchcardlist")){
                            jsonArray=new JSONObject(result).getJSONArray("punchcardlist");

                            for (int i=0;i<jsonArray.length();i++){
                                // Each element is re-parsed from its string form, so an element
                                // that is not a JSON object throws and lands in the catch block.
                                JSONObject jobj=new JSONObject(jsonArray.get(i).toString());
                                punchcardArrayList.add(jobj);
                            }
                        }

                        // The adapter copies this list and redraws, and only then is the progress
                        // bar hidden.
                        punchcardListAdapter.updateHistory(punchcardArrayList);
                        progressbar.setVisibility(View.GONE);

                        if(punchcardArrayList.size()==0) {
                            AlertDialog.Builder builder=new AlertDialog.Builder(ActivityReportPunchCard.this);
                            builder.setMessage("No Punch Card Record..");
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog=builder.create();
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    } catch (Exception e) {
                        progressbar.setVisibility(View.GONE);
                        e.printStackTrace();
                        AlertDialog.Builder builder=new AlertDialog.Builder(ActivityReportPunchCard.this);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog=builder.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }
            }
        }

        getHistory gh = new getHistory();
        gh.execute(chkno,monthid,yearid);

        return strRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.historymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item leads back to the dashboard.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(ActivityReportPunchCard.this, Dashboard.class);
        // CLEAR_TOP brings an existing Dashboard forward and closes the activities above it.
        // finish() then also removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
