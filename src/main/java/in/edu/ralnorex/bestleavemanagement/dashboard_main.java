/*
 * Shows an employee's leave dashboard: a greeting, a notice built from stored lock settings,
 * opening dates and leave balances, leave-status counts and colored status rows, plus month and
 * year spinners. onCreateView binds every view and fills it from the shared preferences cache, so
 * the screen shows whatever the last refresh stored. refresh() posts the user id with the current
 * month and year to the getDashboardData endpoint, saves the reply in that cache and redraws from
 * it. The Search button runs the member getDashboardData task for the chosen month and year, which
 * writes straight to the views and does not touch the cache. Both tasks write to the view fields,
 * so onCreateView must bind them before either result arrives.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class dashboard_main extends Fragment {
    /**
     * Maps English month names to their numbers as strings, "January" to "1" through "December" to
     * "12". Search looks up the month spinner's label here to get the monthid it sends, so the
     * keys must match the spinner labels exactly.
     */
    HashMap<String,String> monthid = new HashMap<String,String>();
    final ArrayList<String> months = new ArrayList<String>();
    /**
     * Year labels for the year spinner. onCreateView replaces this list with
     * Utility.getYearList(), and the refresh result handler looks up the current year's position
     * in it.
     */
    ArrayList<String> years = new ArrayList<String>();


    Calendar Cal = Calendar.getInstance();




    Spinner monthss;
    Spinner yearss;
    Button search;
    TextView Hellotext;
    TextView lockmessage;
    TextView curropendt;
    TextView yearopendt;
    TextView curropencl;
    TextView curropenpl;
    TextView curropensl;
    TextView yearopencl;
    TextView yearopenpl;
    TextView yearopensl;

    /**
     * Five leave-status counts, filled from leavestatus entries 0 to 4, which are cached as data0
     * to data4.
     */
    TextView Lapplied;
    TextView Lrecommend;
    TextView Lnrecommend;
    TextView Lsanction;
    TextView Lnsanction;

    /**
     * Eight further counts, filled in declaration order from leavestatus entries 5 to 12, which
     * are cached as data5 to data12.
     */
    TextView tlffr;
    TextView lfafr;
    TextView lfpfr;
    TextView lfpfro;
    TextView tlffs;
    TextView lfafs;
    TextView lfpfs;
    TextView lfpfso;

    /**
     * Rows behind the five status counts. Their backgrounds come from leavestatus colors 0 to 4,
     * which are cached as color0 to color4.
     */
    LinearLayout l0;
    LinearLayout l1;
    LinearLayout l2;
    LinearLayout l3;
    LinearLayout l4;
    Button apply;
    /**
     * Sections shown or hidden according to the stored userfor and cycle settings.
     */
    LinearLayout layoutrecsanc;
    LinearLayout layoutlvformstatus;
    LinearLayout layoutapplyleave;

    Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the title only when the host activity has a framework action bar, because
        // getActionBar returns null when it has none.
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setTitle("Dashboard");
        }
        String checkno = BestlmsSharedPreferences.readSharedSetting(getContext(), "checkno","Nahi mila");
        //---extracts the context of the current view passed
        context = inflater.getContext();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard_main, container,false);

        /////// Initialization ///////////////////////////////////////////////////////////////////////////////

        Utility mutility = new Utility();
        // The year list must be set before the year adapter is built below, because that adapter
        // is created over this list object.
        years = mutility.getYearList();
        monthss = view.findViewById(R.id.monthspn);
        yearss = view.findViewById(R.id.yearspn);
        Hellotext = view.findViewById(R.id.Hello);
        lockmessage = view.findViewById(R.id.lockmessage);
        String name = BestlmsSharedPreferences.readSharedSetting(getContext(), "name","");
        String checknos = BestlmsSharedPreferences.readSharedSetting(getContext(),"checkno","");

        // Fixed Marathi text interleaved with six stored settings: the dataentrylockfor and
        // dataentrylockon values for user, recsanc and punsanc. A setting that has not been stored
        // appears as an empty string.
        String lmsg = "सूचना - वाहतूक बाह्य कर्मचारी वगळून "+ BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockforuser","")+ " रजेचा " +
                "अर्ज भरण्याची तारीख "+BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockonuser","")+", तसेच "+
                BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockforrecsanc","")+" ची रजा शिफारस व मंजुरी" +
                " करण्याची तारीख "+BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockonrecsanc","")+", तसेच "+
                BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockforpunsanc","")+" ची समय नोंदणीतील विसंगती/तफावत मंजूर करण्याची" +
                " तारीख "+BestlmsSharedPreferences.readSharedSetting(getContext(),"dataentrylockonpunsanc","") + " मध्यरात्री 12 वा. पर्यंत आहे";
        // The greeting joins the cached checkno and name, and either part is blank when it has not
        // been stored.
        Hellotext.setText("Welcome... "+checknos+" - "+name);
        lockmessage.setText(lmsg);
        // A label that is not one of these keys gives a null monthid when Search is pressed.
        monthid.put("January","1");
        monthid.put("February","2");
        monthid.put("March","3");
        monthid.put("April","4");
        monthid.put("May","5");
        monthid.put("June","6");
        monthid.put("July","7");
        monthid.put("August","8");
        monthid.put("September","9");
        monthid.put("October","10");
        monthid.put("November","11");
        monthid.put("December","12");
        for(int i = 1;i<=12;i++) {
            months.add(monthid.get(i));
        }


        // The spinner labels come from the months array resource, not from the months list field.
        ArrayAdapter<CharSequence> monthadapter = ArrayAdapter.createFromResource(getContext(), R.array.months, android.R.layout.simple_spinner_item);

        monthadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        monthss.setAdapter(monthadapter);
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);



        // Calendar.MONTH is zero-based and the selected position adds one, so in March (MONTH 2)
        // position 3 is selected.
        monthss.setSelection(month+1);
        // Changing the selection does nothing on its own; the month is read only when Search is
        // pressed.
        monthss.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The adapter is built over the list from Utility, so its positions line up with
        // years.indexOf below.
        ArrayAdapter<String> yearadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,years);

        yearss.setAdapter(yearadapter);
        int cyear = calendar.get(Calendar.YEAR);
        // The current year is matched as its decimal string, and indexOf returns -1 when the list
        // from Utility does not contain it.
        int yearpos = years.indexOf(Integer.toString(cyear));

        yearss.setSelection(yearpos);
        // As with the month spinner, the chosen year takes effect only when Search reads it.
        yearss.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedyear = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        curropendt = view.findViewById(R.id.curropendt);
        yearopendt = view.findViewById(R.id.yearopendt);
        curropencl = view.findViewById(R.id.curropencl);
        curropenpl = view.findViewById(R.id.curropenpl);
        curropensl = view.findViewById(R.id.curropensl);
        yearopencl = view.findViewById(R.id.yearopencl);
        yearopenpl = view.findViewById(R.id.yearopenpl);
        yearopensl = view.findViewById(R.id.yearopensl);

        // Opening dates and balances are shown from the cache that refresh() writes, and they stay
        // empty until a refresh has stored them.
        curropendt.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "curropendt",""));
        yearopendt.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopendt",""));
        curropencl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropencl",""));
        curropenpl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropenpl",""));
        curropensl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropensl",""));
        yearopencl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopencl",""));
        yearopenpl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopenpl",""));
        yearopensl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopensl",""));


        search = view.findViewById(R.id.getleaves);
        // Reads both spinners at the moment of the click and starts the member getDashboardData
        // task with the month number first and the year second, the order its doInBackground reads
        // them in.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedmonth = monthss.getSelectedItem().toString();
                String monthId = monthid.get(selectedmonth);
                String selectedyear = yearss.getSelectedItem().toString();
                getDashboardData obj = new getDashboardData();
                obj.execute(monthId,selectedyear);
            }
        });

        Lapplied = view.findViewById(R.id.Lapplied);
        Lrecommend = view.findViewById(R.id.Lrecommend);
        Lnrecommend = view.findViewById(R.id.Lnrecommend);
        Lsanction = view.findViewById(R.id.Lsanction);
        Lnsanction = view.findViewById(R.id.Lnsanction);
        // Status counts show "N" when the cache holds no value for them.
        Lapplied.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data0","N"));
        Lrecommend.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data1","N"));
        Lnrecommend.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data2","N"));
        Lsanction.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data3","N"));
        Lnsanction.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data4","N"));
		
		l0 = view.findViewById(R.id.layout0);
        l1 = view.findViewById(R.id.layout1);
        l2 = view.findViewById(R.id.layout2);
        l3 = view.findViewById(R.id.layout3);
        l4 = view.findViewById(R.id.layout4);
        // Backgrounds fall back to #ff7fe5 until a refresh has saved the server's colors. A stored
        // value must be text that Color.parseColor accepts.
        l0.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color0","#ff7fe5")));
        l1.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color1","#ff7fe5")));
        l2.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color2","#ff7fe5")));
        l3.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color3","#ff7fe5")));
        l4.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color4","#ff7fe5")));

        apply = view.findViewById(R.id.DBApply);
        // The Apply button passes this fragment's context to Dashboard.OpenDrawer.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dashboard.OpenDrawer(getContext());
            }
        });

        layoutrecsanc = view.findViewById(R.id.layoutrecsanc);
        layoutlvformstatus = view.findViewById(R.id.layoutlvformstatus);
        layoutapplyleave = view.findViewById(R.id.layoutapplyleave);
        String userfor = BestlmsSharedPreferences.readSharedSetting(getContext(),"userfor","");
        String cycle = BestlmsSharedPreferences.readSharedSetting(getContext(),"cycle","");
        // userfor "U", in any letter case, hides the recommend/sanction section. Any other value,
        // including the empty default, shows it.
        if (userfor.equalsIgnoreCase("U")){
            layoutrecsanc.setVisibility(view.GONE);
        }else{
            layoutrecsanc.setVisibility(view.VISIBLE);
        }
        // cycle "3" hides both layoutlvformstatus and layoutapplyleave. Any other value, including
        // the empty default, shows both.
        if (cycle.equalsIgnoreCase("3")){
            layoutlvformstatus.setVisibility(view.GONE);
            layoutapplyleave.setVisibility(view.GONE);
        }else{
            layoutlvformstatus.setVisibility(view.VISIBLE);
            layoutapplyleave.setVisibility(view.VISIBLE);
        }

        tlffr = view.findViewById(R.id.tlffr);
        lfafr = view.findViewById(R.id.lfafr);
        lfpfr = view.findViewById(R.id.lfpfr);
        lfpfro = view.findViewById(R.id.lfpfro);
        tlffs = view.findViewById(R.id.tlffs);
        lfafs = view.findViewById(R.id.lfafs);
        lfpfs = view.findViewById(R.id.lfpfs);
        lfpfso = view.findViewById(R.id.lfpfso);

        // These eight counts default to "0", unlike the five status counts, which default to "N".
        tlffr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data5","0"));
        lfafr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data6","0"));
        lfpfr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data7","0"));
        lfpfro.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data8","0"));
        tlffs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data9","0"));
        lfafs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data10","0"));
        lfpfs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data11","0"));
        lfpfso.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data12","0"));

        // A "refresh" argument with any value starts a fetch. The call comes after every view
        // field is bound, because the task's result handler writes to those fields.
        if (getArguments()!= null){
            if(getArguments().containsKey("refresh")){
                refresh();
            }
        }
        // Without this call onCreateOptionsMenu below would not run, and the refresh action would
        // not appear.
        setHasOptionsMenu(true);
        return view;
    }
    // Fetches the current month's dashboard, caches it in the shared preferences and shows it
    public void refresh() {
        // The activity is captured once, so the task's progress dialog and its preference writes
        // use the activity that was present when refresh() was called.
        final Activity activity = getActivity();
        // A local task class separate from the member getDashboardData. It takes three parameters
        // instead of two and caches what it receives. Its name is visible only inside refresh(),
        // so the Search button's new getDashboardData() always creates the member class.
        class getDashboardData extends AsyncTask<String,Void,String> {

            ProgressDialog loading;
            String strUrl = new Utility().getURLPath() + "/webresources/users/getDashboardData";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable, indeterminate dialog that onPostExecute dismisses at its end,
                // whichever branch ran.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Dashboard Data", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData mrequest = new RequestData();
                String checkno = BestlmsSharedPreferences.readSharedSetting(activity, "checkno", "");

                //send a hashmap the post data

                HashMap<String, String> data = new HashMap<>();

                // The params are in the order user id, month number, year, matching the execute
                // call at the end of refresh().
                data.put("userid", params[0]);
                data.put("monthid", params[1]);
                data.put("yearid", params[2]);
                // The stored mPin goes with every request and is empty when it has not been saved.
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(getContext(), "mPin", ""));

                // Without connectivity no request is made and the networkDataError text is
                // returned, which onPostExecute turns into an alert.
                String result = Utility.networkDataError;
                boolean network = mrequest.chkConnectivity(getContext());
                if (network) {
                    result = mrequest.sendPostRequest(strUrl, data);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                // requestDataError is tested first, so a reply that contains both markers falls
                // into this branch. In either error branch the raw reply becomes the alert
                // message.
                if (s.contains(Utility.requestDataError)) {
                    android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                    dlgAlert.setMessage(s);
                    dlgAlert.setTitle("Alert");
                    dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                    dlgAlert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = dlgAlert.create();
                    alert.setCancelable(true);
                    alert.show();

                } else if (s.contains(Utility.networkDataError)) {
                    android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                    dlgAlert.setMessage(s);
                    dlgAlert.setTitle("Alert");
                    dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                    dlgAlert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = dlgAlert.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    // Any failure in here jumps to the catch, for example a missing key, fewer
                    // than 13 leavestatus entries or a color Color.parseColor rejects. Writes
                    // happen in sequence, so the cache and views may already be partly updated
                    // when it fails.
                    try {
                        JSONObject mainJsonObject = new JSONObject(s);
                        JSONObject openleaveledger = mainJsonObject.getJSONObject("openleaveledger");
                        JSONObject currleaveledger = mainJsonObject.getJSONObject("currleaveledger");
                        JSONArray leavestatus = mainJsonObject.getJSONArray("leavestatus");

                        // Values are cached before they are shown, so the next onCreateView
                        // displays this result without another fetch.
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropendt", mainJsonObject.getString("curropendt"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopendt", mainJsonObject.getString("yearopendt"));
                        // openleaveledger fills the year-opening fields and currleaveledger fills
                        // the current-opening fields, each with opencl, openpl and opensl.
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopencl", openleaveledger.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopenpl", openleaveledger.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "yearopensl", openleaveledger.getString("opensl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropencl", currleaveledger.getString("opencl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropenpl", currleaveledger.getString("openpl"));
                        BestlmsSharedPreferences.saveSharedSetting(activity, "curropensl", currleaveledger.getString("opensl"));

                        // Exactly indices 0 to 12 are read, so leavestatus needs at least 13
                        // entries. Each entry's data and color are stored under data<n> and
                        // color<n>, so entry 7 goes to data7 and color7.
                        for(int no = 0;no<=12;no++) {
                            JSONObject jsonStatusload = leavestatus.getJSONObject(no);
                            String data = jsonStatusload.getString("data");
                            String no_color = jsonStatusload.getString("color");
                            BestlmsSharedPreferences.saveSharedSetting(activity, "data" + Integer.toString(no), data);
                            BestlmsSharedPreferences.saveSharedSetting(activity, "color" + Integer.toString(no), no_color);
                        }


						// The views are redrawn by reading back the values just saved, with the
						// same keys and defaults onCreateView uses.
						curropendt.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "curropendt",""));
                        yearopendt.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopendt",""));
                        curropencl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropencl",""));
                        curropenpl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropenpl",""));
                        curropensl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"curropensl",""));
                        yearopencl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopencl",""));
                        yearopenpl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopenpl",""));
                        yearopensl.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"yearopensl",""));

                        Lapplied.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data0","N"));
                        Lrecommend.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data1","N"));
                        Lnrecommend.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data2","N"));
                        Lsanction.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data3","N"));
                        Lnsanction.setText(BestlmsSharedPreferences.readSharedSetting(getContext(), "data4","N"));

                        l0.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color0","#ff7fe5")));
                        l1.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color1","#ff7fe5")));
                        l2.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color2","#ff7fe5")));
                        l3.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color3","#ff7fe5")));
                        l4.setBackgroundColor(Color.parseColor(BestlmsSharedPreferences.readSharedSetting(getContext(), "color4","#ff7fe5")));


                        tlffr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data5","0"));
                        lfafr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data6","0"));
                        lfpfr.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data7","0"));
                        lfpfro.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data8","0"));
                        tlffs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data9","0"));
                        lfafs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data10","0"));
                        lfpfs.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data11","0"));
                        lfpfso.setText(BestlmsSharedPreferences.readSharedSetting(getContext(),"data12","0"));

                        // Resets the spinners to the current month and year with the same plus-one
                        // month position as onCreateView. For example, a MONTH of 11 selects
                        // position 12.
                        Calendar calendarAppLeave = Calendar.getInstance();
                        int monthAppLeave = calendarAppLeave.get(Calendar.MONTH);
                        monthss.setSelection(monthAppLeave + 1);

                        int cyear = calendarAppLeave.get(Calendar.YEAR);
                        int yearpos = years.indexOf(Integer.toString(cyear));
                        yearss.setSelection(yearpos);


                    } catch (Exception e) {
                        // Prints the stack trace and shows the exception message in a dismissible
                        // alert.
                        e.printStackTrace();
                        android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                        dlgAlert.setMessage(e.getMessage());
                        dlgAlert.setTitle("Alert");
                        dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                        dlgAlert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        android.support.v7.app.AlertDialog alert = dlgAlert.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
                // Runs after every branch, because each alert is shown without returning early.
                loading.dismiss();
            }
        }
        //create an object of the inner class
        getDashboardData mgrnres = new getDashboardData();

        // The stored checkno becomes the user id, the first parameter the local task reads.
        String checkno = BestlmsSharedPreferences.readSharedSetting(activity,"checkno","");
        // The month is sent as Calendar.MONTH plus one, so MONTH 0 becomes "1", the same numbering
        // as the monthid values.
        Calendar calendar = Calendar.getInstance();

        //execute the above with the array of strings
        mgrnres.execute(checkno,Integer.toString(calendar.get(Calendar.MONTH)+1),Integer.toString(calendar.get(Calendar.YEAR)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items from R.menu.dashboard_main. The framework calls this method only because
        // setHasOptionsMenu(true) was called in onCreateView.
        inflater.inflate(R.menu.dashboard_main,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_refresh is handled here. Any other item returns false, so it is left for
        // other handlers.
        int id = item.getItemId();
        switch (id){
            case R.id.action_refresh:
                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog = ProgressDialog.show(getContext(), "Getting Refreshed", "Keep Calm", false, false);
                // refresh() only starts the task and returns at once, so this dialog closes almost
                // immediately and the task's own dialog covers the fetch.
                refresh();
                progressDialog.dismiss();
                return true;
        }
        return false;
    }

    /**
     * The task behind the Search button. It sends the stored checkno with the chosen month and
     * year and writes the reply straight to the views without caching it, so reopening the
     * fragment shows the last refresh() result instead.
     */
    class getDashboardData extends AsyncTask<String,Void,String> {

        ProgressDialog loading;
        String strUrl = new Utility().getURLPath() + "/webresources/users/getDashboardData";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog on whatever getActivity() returns when the task starts.
            loading = ProgressDialog.show(getActivity(), "Please Wait", "Fetching Dashboard Data", false, false);
        }

        @Override
        protected String doInBackground(String... params) {

            RequestData mrequest = new RequestData();
            String checkno = BestlmsSharedPreferences.readSharedSetting(getContext(),"checkno","");

            //send a hashmap the post data

            HashMap <String,String> data = new HashMap<>();

            // Here the user id is read from preferences, and params hold only the month number and
            // year, matching the Search button's execute call.
            data.put("userid", checkno);
            data.put("monthid", params[0]);
            data.put("yearid",params[1]);
            data.put("mpin",BestlmsSharedPreferences.readSharedSetting(getContext(), "mPin",""));

            // Starts as networkDataError, so a device without a connection returns that text and
            // gets the network alert.
            String result = Utility.networkDataError;
            boolean network = mrequest.chkConnectivity(getContext());
            if(network){
                result = mrequest.sendPostRequest(strUrl,data);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // The same error checks, in the same order, as in refresh(): requestDataError before
            // networkDataError, each showing the raw reply.
            if(s.contains(Utility.requestDataError)){
                android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                dlgAlert.setMessage(s);
                dlgAlert.setTitle("Alert");
                dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                android.support.v7.app.AlertDialog alert = dlgAlert.create();
                alert.setCancelable(true);
                alert.show();

            } else if(s.contains(Utility.networkDataError)){
                android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                dlgAlert.setMessage(s);
                dlgAlert.setTitle("Alert");
                dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                android.support.v7.app.AlertDialog alert = dlgAlert.create();
                alert.setCancelable(true);
                alert.show();
            } else {
                try {
                    JSONObject mainJsonObject = new JSONObject(s);
                    JSONObject openleaveledger = mainJsonObject.getJSONObject("openleaveledger");
                    JSONObject currleaveledger = mainJsonObject.getJSONObject("currleaveledger");
                    JSONArray  leavestatus = mainJsonObject.getJSONArray("leavestatus");

                    // Fields are set directly from the JSON, and nothing is saved to the shared
                    // preferences.
                    curropendt.setText(mainJsonObject.getString("curropendt"));
                    yearopendt.setText(mainJsonObject.getString("yearopendt"));
                    curropencl.setText(currleaveledger.getString("opencl"));
                    curropenpl.setText(currleaveledger.getString("openpl"));
                    curropensl.setText(currleaveledger.getString("opensl"));
                    yearopencl.setText(openleaveledger.getString("opencl"));
                    yearopenpl.setText(openleaveledger.getString("openpl"));
                    yearopensl.setText(openleaveledger.getString("opensl"));

                    // Collects the 13 status data values in order. The colors are not read here,
                    // so the row backgrounds keep the colors from the cache.
                    ArrayList<String> datas = new ArrayList<String>();
                    for(int no = 0;no<=12;no++) {
                        JSONObject jsonStatusload = leavestatus.getJSONObject(no);
                        String data = jsonStatusload.getString("data");
                        datas.add(data);
                    }

                    // The index-to-view mapping matches the data0 to data12 keys that onCreateView
                    // and refresh() use.
                    Lapplied.setText(datas.get(0));
                    Lrecommend.setText(datas.get(1));
                    Lnrecommend.setText(datas.get(2));
                    Lsanction.setText(datas.get(3));
                    Lnsanction.setText(datas.get(4));

                    tlffr.setText(datas.get(5));
                    lfafr.setText(datas.get(6));
                    lfpfr.setText(datas.get(7));
                    lfpfro.setText(datas.get(8));
                    tlffs.setText(datas.get(9));
                    lfafs.setText(datas.get(10));
                    lfpfs.setText(datas.get(11));
                    lfpfso.setText(datas.get(12));

                }catch (Exception e){
                    // The message is passed to LeaveService.seterror before the alert shows the
                    // localized message. A missing key or a leavestatus array shorter than 13
                    // entries ends up here, possibly after some views were already updated.
                    new LeaveService().seterror(e.getMessage());

                    android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(getContext());
                    dlgAlert.setMessage(e.getLocalizedMessage());
                    dlgAlert.setTitle("Alert");
                    dlgAlert.setIcon(R.drawable.ic_report_red_24dp);
                    dlgAlert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = dlgAlert.create();
                    alert.setCancelable(true);
                    alert.show();
                }
            }
            // Dismissed after whichever branch ran, including the error alerts.
            loading.dismiss();
        }
    }
}
