/*
 * Shows an employee's leaves for one month and year in a list. The current month loads at start,
 * and any month picked in the two spinners loads on Search. Each load runs fetchHistory, which
 * posts the employee id, month, year and stored mPin in the background. Back on the main thread it
 * either shows the returned error text in a dialog or parses the "leavelist" array into the shared
 * leaveArraylist for the list adapter. The back button, any menu item and the system back key all
 * reopen the dashboard and close this screen.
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

/** User Interface To Show Leave History. */
public class ActivityLeaveHistory extends AppCompatActivity {
  private Activity activity;

  Button btn_search;

  Button btn_back;

  ProgressBar progressbar = null;
  Spinner spn_month, spn_year;

  /**
   * Static, and reassigned by every constructor call. It maps the text of each spn_month item to
   * the month id that the search button sends as monthid.
   */
  public static HashMap<String, String> monthList = new HashMap<>();
  ArrayList<String> yearsList = new ArrayList<>();

  Utility utls = new Utility();

  public ActivityLeaveHistory() {
    // Runs at construction, before onCreate, so the month map and year list are ready when the
    // adapters are built.
    monthList = utls.getMonthidHashMap();
    yearsList = utls.getYearList();
  }

  RecyclerView hist_list_view;

  /**
   * The single list of leave records shared with the adapter. It is passed to the adapter's
   * constructor and then refilled in place by each fetch.
   */
  private ArrayList<JSONObject> leaveArraylist = new ArrayList<JSONObject>();

  ActivityLeaveHistoryAdapter lvListAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_leave_history);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("Leave History");
    }

    spn_month = findViewById(R.id.spn_month);
    spn_year = findViewById(R.id.spn_year);
    btn_search = findViewById(R.id.btn_search);
    btn_back = findViewById(R.id.btn_back);

    progressbar = findViewById(R.id.progressbar);
    progressbar.setIndeterminate(true);

    hist_list_view = findViewById(R.id.hist_list_view);
    lvListAdapter =
        new ActivityLeaveHistoryAdapter(
            getApplicationContext(),
            android.R.layout.simple_dropdown_item_1line,
            leaveArraylist,
            ActivityLeaveHistory.this,
            spn_month,
            spn_year);
    RecyclerView.LayoutManager lvLayoutManager =
        new LinearLayoutManager(getApplicationContext());
    hist_list_view.setLayoutManager(lvLayoutManager);
    hist_list_view.setItemAnimator(new DefaultItemAnimator());
    hist_list_view.setAdapter(lvListAdapter);

    // The first load reads month and year from Calendar because the spinners get their adapters
    // only further down. Calendar.MONTH is zero-based, so in March this sends month "3".
    fetchHistory(
        getApplicationContext(),
        Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1),
        Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));

    btn_search.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The selected month text is turned into its id through monthList, while the year text
            // is sent unchanged.
            fetchHistory(
                getApplicationContext(),
                monthList.get(spn_month.getSelectedItem().toString()),
                spn_year.getSelectedItem().toString());
          }
        });

    ArrayAdapter<CharSequence> monthsAdapter =
        ArrayAdapter.createFromResource(
            getApplicationContext(),
            R.array.months,
            android.R.layout.simple_spinner_item);
    monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
    spn_month.setAdapter(monthsAdapter);
    final Calendar cal = Calendar.getInstance();
    // The position is the zero-based Calendar month plus one, so in March (MONTH 2) item 3 is
    // selected.
    spn_month.setSelection(cal.get(Calendar.MONTH) + 1);

    ArrayAdapter yearsAdapter =
        new ArrayAdapter(
            getApplicationContext(),
            android.R.layout.simple_spinner_item,
            yearsList);
    spn_year.setAdapter(yearsAdapter);

    spn_year.setSelection(
        yearsList.indexOf(Integer.toString(cal.get(Calendar.YEAR))));

    btn_back.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

    // On item select change colour of Text
    spn_month.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(
              AdapterView<?> parent, View v, int position, long id) {
            ((TextView) v).setTextColor(Color.rgb(0, 0, 0));
          }

          public void onNothingSelected(AdapterView<?> parent) {
          }
        });

    spn_year.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(
              AdapterView<?> parent, View v, int position, long id) {
            ((TextView) v).setTextColor(Color.rgb(0, 0, 0));
          }

          public void onNothingSelected(AdapterView<?> parent) {
          }
        });
  }

  /**
   * Starts one background load and returns an empty string at once, so the results reach the
   * screen only through onPostExecute. The employee id is read from the "checkno" setting on the
   * calling thread before the task starts.
   */
  String fetchHistory(Context ctx, String MonthId, String YearId) {
    String userId = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

    // A local class, so it can reach ctx, the progress bar and the shared list. Each call builds a
    // fresh instance, since an AsyncTask can be executed only once.
    class getHistory extends AsyncTask<String, Void, String> {
      String strUrl = (new Utility()).getURLPath() + "/webresources/leave/getListOfLeave";

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressbar.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(String... params) {
        String employeeId = params[0];

        RequestData rd = new RequestData();
        HashMap<String, String> constantFields = new HashMap<>();
        constantFields.put("checkno", employeeId);
        constantFields.put("userid", employeeId);

        constantFields.put("monthid", params[1]);
        constantFields.put("yearid", params[2]);
        constantFields.put("mpin",
            BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

        String resp = "";
        // Without connectivity the request is skipped and the network error text becomes the
        // result, so onPostExecute handles it like a failed response.
        if (rd.chkConnectivity(ctx))
          resp = rd.sendPostRequest(strUrl, constantFields);
        else resp = Utility.networkDataError;

        return resp;
      }

      @Override
      protected void onPostExecute(String result) {
          // Skips all UI work while the activity is finishing or being recreated, so no dialog is
          // shown on a window that is going away.
          if (isFinishing() || isChangingConfigurations()) return;

        // Errors are recognised by substring and shown unchanged in the dialog. The request error
        // is tested before the network error, so a response containing both lands here.
        if (result.contains(Utility.requestDataError)) {
          progressbar.setVisibility(View.GONE);

          android.support.v7.app.AlertDialog.Builder alert =
              new android.support.v7.app.AlertDialog.Builder(ActivityLeaveHistory.this);
          alert.setMessage(result);
          alert.setTitle("Alert");
          alert.setIcon(R.drawable.ic_report_red_24dp);
          alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          android.support.v7.app.AlertDialog alert1 = alert.create();
          alert1.setCancelable(true);
          alert1.show();
          return;

        } else if (result.contains(Utility.networkDataError)) {
          progressbar.setVisibility(View.GONE);
          android.support.v7.app.AlertDialog.Builder alert =
              new android.support.v7.app.AlertDialog.Builder(ActivityLeaveHistory.this);
          alert.setMessage(result);
          alert.setTitle("Alert");
          alert.setIcon(R.drawable.ic_report_red_24dp);
          alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              dialog.dismiss();
            }
          });
          android.support.v7.app.AlertDialog alert1 = alert.create();
          alert1.setCancelable(true);
          alert1.show();
        } else {
          // The raw response is stored under "leavelist" before parsing, so it is saved even if
          // the JSON proves invalid. The list is then emptied so records from the previous month
          // do not remain.
          BestlmsSharedPreferences.saveSharedSetting(ctx, "leavelist", result);
          leaveArraylist.clear();

          try {
            // de-serialize the JSON string
            JSONObject responseObject = new JSONObject(result);
            // isNull is true both for a missing key and for a JSON null. Either case leaves the
            // list empty and leads to the no-record dialog below.
            if (!responseObject.isNull("leavelist")) {
              JSONObject dataObject = new JSONObject(result);
              JSONArray leaveItems = dataObject.getJSONArray("leavelist");
              for (int i = 0; i < leaveItems.length(); i++) {
                // Each array item is turned back into text and reparsed, so an item that is not an
                // object throws and ends in the catch block.
                JSONObject leaveObject = new JSONObject(leaveItems.get(i).toString());
                leaveArraylist.add(leaveObject);
              }
            }
            lvListAdapter.updateHistory(leaveArraylist);
            progressbar.setVisibility(View.GONE);

            // An empty result, from an empty array or an absent "leavelist", still reaches the
            // adapter and then shows "No Leave Record..".
            if (leaveArraylist.size() == 0) {
              android.support.v7.app.AlertDialog.Builder alert =
                  new android.support.v7.app.AlertDialog.Builder(ActivityLeaveHistory.this);
              alert.setMessage("No Leave Record..");
              alert.setTitle("Alert");
              alert.setIcon(R.drawable.ic_report_red_24dp);
              alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();
                }
              });
              android.support.v7.app.AlertDialog alert1 = alert.create();
              alert1.setCancelable(true);
              alert1.show();
            }
          } catch (Exception ex) {

            // Any JSON error hides the progress bar and shows the exception's message instead of
            // updating the adapter.
            progressbar.setVisibility(View.GONE);
            ex.printStackTrace();


            android.support.v7.app.AlertDialog.Builder alert =
                new android.support.v7.app.AlertDialog.Builder(ActivityLeaveHistory.this);
            alert.setMessage(ex.getMessage());
            alert.setTitle("Alert");
            alert.setIcon(R.drawable.ic_report_red_24dp);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
              }
            });
            android.support.v7.app.AlertDialog alert1 = alert.create();
            alert1.setCancelable(true);
            alert1.show();
          }
        }
      }
    }

    getHistory fetchHistoryAsync = new getHistory();
    fetchHistoryAsync.execute(userId, MonthId, YearId);
    return "";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.historymenu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, whatever its id, leads back to the dashboard.
    onBackPressed();
    return true;
  }

  /**
   * Replaces the default back behaviour without calling super. It opens Dashboard with
   * FLAG_ACTIVITY_CLEAR_TOP, so an existing Dashboard in the task comes forward with the
   * activities above it cleared, and then it finishes this screen.
   */
  @Override
  public void onBackPressed() {
    Toast.makeText(this, "Opening Dashboard...", Toast.LENGTH_SHORT).show();

    Intent intent = new Intent(ActivityLeaveHistory.this, Dashboard.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }
}
