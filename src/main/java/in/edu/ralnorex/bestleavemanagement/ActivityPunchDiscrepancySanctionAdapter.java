/*
 * Backs a RecyclerView list of punch discrepancy records held as JSONObjects. Each row shows a
 * check number, a record id and four punch values, and turns green when its dpesanc flag is Y.
 * Each row has two buttons. View runs fetchPunchdiscrepancy and modify runs
 * sanctionPunchdiscrepancy; both post the row's check number, record id, a stored user id and a
 * stored mpin to the same getPunchdiscrepancy endpoint on a background AsyncTask. The view path
 * fills a read-only detail layout in an AlertDialog, while the modify path fills a second layout,
 * collects a sanction choice, remark and forwarding officer, validates them and hands them to
 * PunchService. Both detail layouts are inflated once and reused by every dialog, so each use
 * detaches the view from its last parent and rebinds its buttons.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps no per-row state of its own: every row's text, colour and button targets come
 * from histarray at bind time, and all dialogs share the two view trees created in the
 * constructor.
 */
public class ActivityPunchDiscrepancySanctionAdapter
        extends RecyclerView.Adapter<ActivityPunchDiscrepancySanctionAdapter.MyViewHolder>
{
    /**
     * Rows shown by the list, in display order; its size is the item count and updateHistory
     * replaces it as a whole.
     */
    private ArrayList<JSONObject> histarray = null;
    private ArrayList<JSONObject> searchlist = null;

    /**
     * Used for shared preferences, toasts and spinner adapters, both in row listeners and inside
     * the background tasks.
     */
    private Context context = null;
    /**
     * Hosts every dialog shown here and supplies the inflater for the two shared detail layouts.
     */
    private Activity activity=null;
    MyViewHolder holder =null;

    private Spinner spn_year = null;
    private Spinner spn_month = null;
    /**
     * Read-only detail layout, inflated once and reused by every view dialog.
     */
    View DialogView=null;
    /**
     * Sanction layout, inflated once and reused by every modify dialog; the spinners, remark box
     * and submit button inside it keep their state between dialogs unless reset.
     */
    View SanctionView=null;

    /**
     * Keeps a reference to histList rather than a copy, so changes the caller makes to that list
     * show after the next notify. The two detail layouts are inflated with no parent so that each
     * can later become the content of an AlertDialog. Inflating them here rather than per click
     * means one instance of each exists for the adapter's lifetime.
     */
    ActivityPunchDiscrepancySanctionAdapter(Context con, int rsrcId
            , ArrayList<JSONObject> histList, Activity activity,
                                            Spinner spinner_month,Spinner spinner_year
    ) {
        histarray = histList;
        context = con;
        this.activity=activity;
        this.spn_month = spinner_month;
        this.spn_year = spinner_year;
        LayoutInflater inflater = LayoutInflater.from(activity);
        DialogView = inflater.inflate(R.layout.activity_punch_discrepancy_sanction_item_details, null, false);
        SanctionView= inflater.inflate(R.layout.activity_punch_discrepancy_sanction_item_details_mod, null, false);
    }

    /**
     * Inflates one row with attachToRoot false, because RecyclerView adds the row to parent itself
     * and would fail if it were already attached.
     */
    @Override
    public ActivityPunchDiscrepancySanctionAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_punch_discrepancy_sanction_item,parent,false);
        return (new ActivityPunchDiscrepancySanctionAdapter.MyViewHolder(view));
    }

    /**
     * Caches the row's six text views and two buttons so that binding does not repeat findViewById
     * for every row that scrolls in.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView checkno;
        TextView punchdiscripancyid;
        TextView mpunch1;
        TextView mpunch2;
        TextView mpunch3;
        TextView mpunch4;
        Button btn_view;
        Button btn_modify;

        public MyViewHolder(View v) {
            super(v);
            checkno=(TextView)v.findViewById(R.id.checkno);
            punchdiscripancyid=(TextView)v.findViewById(R.id.punchdiscripancyid);
            mpunch1=(TextView)v.findViewById(R.id.mpunch1);
            mpunch2=(TextView)v.findViewById(R.id.mpunch2);
            mpunch3=(TextView)v.findViewById(R.id.mpunch3);
            mpunch4=(TextView)v.findViewById(R.id.mpunch4);
            btn_view=(Button)v.findViewById(R.id.btn_view);
            btn_modify=(Button)v.findViewById(R.id.btn_modify);
        }
    }

    /**
     * Runs for every row that comes into view, including recycled holders, so every visible
     * property is set on each bind. checkno and punchdiscripancyid are read before the inner try;
     * if either key is missing, the outer catch only logs the error and the button listeners below
     * are not set. A missing punch key only stops the text filling through the inner catch, and
     * the buttons are still wired.
     */
    @Override
    public void onBindViewHolder (ActivityPunchDiscrepancySanctionAdapter.MyViewHolder holder, final int position) {
        JSONObject jobj = histarray.get(position);
        // Starts as N so that a row without a dpesanc key, or with any value other than Y, gets
        // the white background.
        String pdpesanc = "N";
        try {

            Utility utility=new Utility();

            // Final so that the click listeners below can capture this row's values; new listeners
            // are made on each bind, so a recycled holder's buttons act on the row it now shows.
            final String strpunchdiscripancyid = jobj.getString("punchdiscripancyid");
            final String strCheckno = jobj.getString("checkno");

            try {
                holder.checkno.setText("Check No : " + strCheckno);


                holder.punchdiscripancyid.setText("Id : "+strpunchdiscripancyid);
                holder.mpunch1.setText("Punch - 1 : "+jobj.getString("mpunch1"));
                holder.mpunch2.setText("Punch - 2 : "+jobj.getString("mpunch2"));
                holder.mpunch3.setText("Punch - 3 : "+jobj.getString("mpunch3"));
                holder.mpunch4.setText("Punch - 4 : "+jobj.getString("mpunch4"));




                // has is checked first because getString throws JSONException on a missing key.
                // The match ignores case: y or Y make the row green, while N, F or an empty value
                // leave it white.
                if (jobj.has("dpesanc") && jobj.getString("dpesanc")!= null) {
                    if(jobj.getString("dpesanc").equalsIgnoreCase("Y")){
                        pdpesanc = "Y";
                    }
                }
                // White is set explicitly because a recycled holder keeps the background of the
                // row it last showed; without the else branch a green row could pass its colour on
                // to a later unsanctioned one.
                if(pdpesanc.equalsIgnoreCase("Y")){
                    holder.itemView.setBackgroundColor(Color.GREEN);
                }else{
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Modify opens the sanction dialog, built in the shared SanctionView.
            holder.btn_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        sanctionPunchdiscrepancy(context, strCheckno,strpunchdiscripancyid,
                                SanctionView);

                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }
            });

            // View opens the read-only detail dialog, built in the shared DialogView.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        fetchPunchdiscrepancy(context, strCheckno,strpunchdiscripancyid,DialogView);

                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // One row per element of histarray, so an empty list shows no rows.
        return histarray.size();
    }

    /**
     * Runs a one-shot AsyncTask. onPreExecute shows a progress dialog on the UI thread,
     * doInBackground posts the request on a worker thread, and onPostExecute, back on the UI
     * thread, either shows an error alert or fills dialog_item and shows it in a new AlertDialog.
     */
    private void fetchPunchdiscrepancy(Context context, String checkno, String punchdiscripancyid, final View dialog_item)
            throws JSONException {
        // The check number saved in shared preferences under the key checkno is sent as the userid
        // field, apart from the row's own checkno argument.
        String userid=BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        // A fresh instance is made per click because an AsyncTask can only be executed once.
        class Getpunchdiscrepancy extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            String strUrl = "";
            Utility utility = new Utility();

            /**
             * The endpoint is the base path from Utility.getURLPath followed by the punch resource
             * path.
             */
            Getpunchdiscrepancy() {
                this.strUrl = utility.getURLPath()
                        + "/webresources/punch/getPunchdiscrepancy";
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Shown as not cancelable, so the user cannot close it; every branch of
                // onPostExecute dismisses it itself, including the error and exception branches.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Discrepancy Data", false, false);
            }

            /**
             * params must arrive in the order given to execute: checkno, punchdiscripancyid,
             * userid. The mpin is read from preferences on the worker thread and sent with them.
             */
            protected String doInBackground(String... params)
            {
                RequestData requestData = new RequestData();

                String strMpin = BestlmsSharedPreferences.readSharedSetting(context, "mPin", "");

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", params[0].toString());
                data.put("punchdiscripancyid", params[1].toString());
                data.put("userid", params[2].toString());
                data.put("mpin", strMpin);


                // Without connectivity the request is skipped and the networkDataError text is
                // returned as the result, which onPostExecute then recognises.
                boolean chkNet = requestData.chkConnectivity(context);

                if (chkNet) {
                    String result = requestData.sendPostRequest(this.strUrl, data);
                    return result;
                } else {
                    return Utility.networkDataError;
                }
            }

            /**
             * The result is matched by substring: text containing requestDataError is checked
             * first, then networkDataError, and anything else is treated as JSON. Both error
             * branches show the raw result text in an alert.
             */
            protected void onPostExecute(String result) {
                if (result.contains(Utility.requestDataError)) {
                    this.loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else if (result.contains(Utility.networkDataError)) {
                    this.loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    try {
                        // The response must hold a punchdiscrepancy object and an employee object;
                        // if parsing fails or either is missing, the outer catch dismisses the
                        // progress dialog and shows the exception message instead.
                        JSONObject jobj = new JSONObject(result);

                        JSONObject jobjPunchdiscrepancy = jobj.getJSONObject("punchdiscrepancy");
                        JSONObject jobjemployee= jobj.getJSONObject("employee");

                        // the shared view may still be attached to a previous dialog
                        if (dialog_item.getParent() != null) {
                            ((ViewGroup)dialog_item.getParent()).removeView(dialog_item);

                        }

                        // A new AlertDialog is made for each fetch, but its content is the shared
                        // view, so its close button is rebound here to dismiss this dialog rather
                        // than an earlier one.
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setView(dialog_item);


                        dialog_item.findViewById(R.id.btn_close).setOnClickListener (new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        // Looked up inside dialog_item, not in the row, so these ids resolve
                        // against the detail layout.
                        TextView checkno = (TextView)dialog_item.findViewById(R.id.checkno);
                        TextView name = (TextView)dialog_item.findViewById(R.id.name);
                        TextView appldate = (TextView)dialog_item.findViewById(R.id.appldate);
                        TextView punchdiscripancyid = (TextView)dialog_item.findViewById(R.id.punchdiscripancyid);
                        TextView schdate = (TextView)dialog_item.findViewById(R.id.schdate);
                        TextView mpunch1 = (TextView)dialog_item.findViewById(R.id.mpunch1);
                        TextView mpunch2 = (TextView)dialog_item.findViewById(R.id.mpunch2);
                        TextView mpunch3 = (TextView)dialog_item.findViewById(R.id.mpunch3);
                        TextView mpunch4 = (TextView)dialog_item.findViewById(R.id.mpunch4);
                        TextView mpunch5 = (TextView)dialog_item.findViewById(R.id.mpunch5);
                        TextView mpunch6 = (TextView)dialog_item.findViewById(R.id.mpunch6);
                        TextView mpunch7 = (TextView)dialog_item.findViewById(R.id.mpunch7);
                        TextView mpunch8 = (TextView)dialog_item.findViewById(R.id.mpunch8);
                        TextView createuserid = (TextView)dialog_item.findViewById(R.id.createuserid);
                        TextView remark = (TextView)dialog_item.findViewById(R.id.remark);
                        TextView dpesanc = (TextView)dialog_item.findViewById(R.id.dpesanc);
                        TextView sancofficer = (TextView)dialog_item.findViewById(R.id.sancofficer);
                        TextView sancdate = (TextView)dialog_item.findViewById(R.id.sancdtstamp);
                        TextView sancremark = (TextView)dialog_item.findViewById(R.id.sancremark);


                        Utility utility=new Utility();

                        // Only JSONException is caught here. A missing key shows a Toast, and the
                        // fields after it keep the previous record's text because the view is
                        // shared, but the dialog is still shown. Any other exception thrown in
                        // this block goes to the outer catch, and then no detail dialog opens.
                        try {


                            checkno .setText( jobjPunchdiscrepancy .getString("checkno"));
                            name .setText( jobjemployee .getString("name"));
                            punchdiscripancyid  .setText( jobjPunchdiscrepancy .getString("punchdiscripancyid"));
                            // datestamp and schdate are converted for display from year-month-day
                            // text to day-month-year through Utility.getDateByFormat; unlike the
                            // later fields, they are not checked for the text null first.
                            java.util.Date strapplDate=utility.getDateByFormat(jobjPunchdiscrepancy.getString("datestamp"),"yyyy-MM-dd");
                            appldate.setText(utility.getDateByFormat(strapplDate,"dd-MM-yyyy"));

                            java.util.Date strschDate=utility.getDateByFormat(jobjPunchdiscrepancy.getString("schdate"),"yyyy-MM-dd");
                            schdate .setText( utility.getDateByFormat(strschDate,"dd-MM-yyyy"));
                            // getString returns a JSON null as the text null, so each such punch
                            // is blanked. The comparison ignores case, so a stored string NULL is
                            // blanked too. Each field is set on every fetch, which matters because
                            // the reused view would otherwise keep the last record's values.
                            if(jobjPunchdiscrepancy.getString("strmpunch1").equalsIgnoreCase("null")) {
                                mpunch1.setText("");
                            }else {
                                mpunch1  .setText( jobjPunchdiscrepancy .getString("strmpunch1"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch2").equalsIgnoreCase("null")) {
                                mpunch2.setText("");
                            }else {
                                mpunch2  .setText( jobjPunchdiscrepancy .getString("strmpunch2"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch3").equalsIgnoreCase("null")) {
                                mpunch3.setText("");
                            }else {
                                mpunch3  .setText( jobjPunchdiscrepancy .getString("strmpunch3"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch4").equalsIgnoreCase("null")) {
                                mpunch4.setText("");
                            }else {
                                mpunch4  .setText( jobjPunchdiscrepancy .getString("strmpunch4"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch5").equalsIgnoreCase("null")) {
                                mpunch5.setText("");
                            }else {
                                mpunch5  .setText( jobjPunchdiscrepancy .getString("strmpunch5"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch6").equalsIgnoreCase("null")) {
                                mpunch6.setText("");
                            }else {
                                mpunch6  .setText( jobjPunchdiscrepancy .getString("strmpunch6"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch7").equalsIgnoreCase("null")) {
                                mpunch7.setText("");
                            }else {
                                mpunch7  .setText( jobjPunchdiscrepancy .getString("strmpunch7"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch8").equalsIgnoreCase("null")) {
                                mpunch8.setText("");
                            }else {
                                mpunch8  .setText( jobjPunchdiscrepancy .getString("strmpunch8"));
                            }

                            // createuserid is shown as returned, without the null check the
                            // neighbouring fields get.
                            createuserid.setText(jobjPunchdiscrepancy.getString("createuserid"));
                           if(jobjPunchdiscrepancy.getString("remark").equalsIgnoreCase("null")) {
                                remark.setText("");
                            }else {
                                remark.setText(jobjPunchdiscrepancy.getString("remark"));
                            }

                            // The flag is shown as raw text here, for example Y or N, with no
                            // colouring as in the list rows.
                            if(jobjPunchdiscrepancy.getString("dpesanc").equalsIgnoreCase("null")) {
                                dpesanc.setText("");
                            }else {
                               dpesanc.setText(jobjPunchdiscrepancy.getString("dpesanc"));
                            }

                            if(jobjPunchdiscrepancy.getString("sancofficer").equalsIgnoreCase("null")) {
                                sancofficer.setText("");
                            }else {
                                sancofficer.setText(jobjPunchdiscrepancy.getString("sancofficer"));
                            }

                            // The sanction date is parsed only when a value is present, so the
                            // date formatter never receives the text null.
                            if(jobjPunchdiscrepancy.getString("sancdtstamp").equalsIgnoreCase("null")){
                                sancdate.setText("");
                            }else {
                                java.util.Date strapplsancDate = utility.getDateByFormat(jobjPunchdiscrepancy
                                        .getString("sancdtstamp"), "yyyy-MM-dd");

                                sancdate.setText(utility.getDateByFormat(strapplsancDate, "dd-MM-yyyy"));
                            }

                           if( (jobjPunchdiscrepancy.getString("sancremark").equalsIgnoreCase("null"))) {
                                sancremark.setText("");
                            }else {
                                sancremark.setText(jobjPunchdiscrepancy.getString("sancremark"));
                            }

                            // Dismissed only after every field is filled, so the progress dialog
                            // covers the whole fill.
                            this.loading.dismiss();


                        } catch (JSONException e) {
                            this.loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }


                        // Reached even after the inner catch, so a partly filled record can still
                        // be shown.
                        alertDialog.show();
                    } catch (Exception ex) {
                        // Catches parse failures, missing top-level objects and non-JSON
                        // exceptions from filling, and shows the exception message in its own
                        // alert.
                        this.loading.dismiss();
                        ex.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(ex.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog1.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        // execute's argument order must match the params indexes that doInBackground reads.
        Getpunchdiscrepancy getpunchdiscrepancy = new Getpunchdiscrepancy();
        getpunchdiscrepancy.execute(checkno, punchdiscripancyid,userid);
    }

    /**
     * Fetches the record from the same getPunchdiscrepancy endpoint as the view path with the same
     * parameters, then fills the sanction layout, sets up the choice and officer spinners, and
     * wires a submit button that validates the input before calling PunchService. The values that
     * submit sends are kept as fields of the task object, because the spinner and button listeners
     * outlive onPostExecute and read them at click time.
     */
    private void sanctionPunchdiscrepancy(Context context, String checkno, String punchdiscripancyid, final View dialog_item)
            throws JSONException {
        // As in the view path, the check number stored in preferences is sent as userid, and the
        // same value is later passed to PunchService.
        String userid=BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        // A separate local class from the one in fetchPunchdiscrepancy; the shared name does not
        // clash because each is scoped to its own method.
        class Getpunchdiscrepancy extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            String strUrl = "";
            String pcheckno;
            String ppunchdiscripancyid;
            /**
             * Sanction choice set by the spin_sanction listener: Y, N, F, or empty for any other
             * label. It starts as N until the spinner reports a selection.
             */
            String pdpesanc = "N";
            /**
             * Filled from the remark box only when submit is pressed.
             */
            String psancremark = "";
            /**
             * Sanction officer from the fetched record, passed to PunchService as read, including
             * the text null.
             */
            String psancofficer;
            /**
             * Forwarding officer id picked from spin_forwardsancofficer; it stays 0 until that
             * spinner reports a selection.
             */
            String pfsancofficer = "0";
            Utility utility = new Utility();
            Getpunchdiscrepancy() {
                this.strUrl = utility.getURLPath()
                        + "/webresources/punch/getPunchdiscrepancy";
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Same non-cancelable progress dialog as the view path, so every onPostExecute
                // branch must dismiss it.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Discrepancy Data", false, false);
            }

            /**
             * Same request as the view path: checkno, punchdiscripancyid and userid from params,
             * in that order, plus the stored mpin.
             */
            protected String doInBackground(String... params)
            {
                RequestData requestData = new RequestData();

                String strMpin = BestlmsSharedPreferences.readSharedSetting(context, "mPin", "");

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", params[0].toString());
                data.put("punchdiscripancyid", params[1].toString());
                data.put("userid", params[2].toString());
                data.put("mpin", strMpin);


                // With no connectivity, the networkDataError text stands in as the result and is
                // caught by the second branch of onPostExecute.
                boolean chkNet = requestData.chkConnectivity(context);

                if (chkNet) {
                    String result = requestData.sendPostRequest(this.strUrl, data);
                    return result;
                } else {
                    return Utility.networkDataError;
                }
            }

            /**
             * Same substring checks as the view path: requestDataError first, then
             * networkDataError; anything else is parsed as JSON.
             */
            protected void onPostExecute(String result) {
                if (result.contains(Utility.requestDataError)) {
                    this.loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else if (result.contains(Utility.networkDataError)) {
                    this.loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                } else {
                    try {
                        // The response must hold punchdiscrepancy and employee objects; otherwise
                        // the outer catch shows the exception and no sanction dialog opens.
                        JSONObject jobj = new JSONObject(result);

                        JSONObject jobjPunchdiscrepancy = jobj.getJSONObject("punchdiscrepancy");
                        JSONObject jobjemployee= jobj.getJSONObject("employee");

                        // Its content is set to SanctionView further down; the row's modify button
                        // passes that same view in as dialog_item, so detaching dialog_item frees
                        // it for this dialog.
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        Utility utility=new Utility();

                        // the shared view may still be attached to a previous dialog
                        if (dialog_item.getParent() != null) {
                            ((ViewGroup)dialog_item.getParent()).removeView(dialog_item);
                        }


                        TextView checkno = (TextView)dialog_item.findViewById(R.id.checkno);
                        TextView name = (TextView)dialog_item.findViewById(R.id.name);
                        TextView appldate = (TextView)dialog_item.findViewById(R.id.appldate);
                        TextView punchdiscripancyid = (TextView)dialog_item.findViewById(R.id.punchdiscripancyid);
                        TextView schdate = (TextView)dialog_item.findViewById(R.id.schdate);
                        TextView mpunch1 = (TextView)dialog_item.findViewById(R.id.mpunch1);
                        TextView mpunch2 = (TextView)dialog_item.findViewById(R.id.mpunch2);
                        TextView mpunch3 = (TextView)dialog_item.findViewById(R.id.mpunch3);
                        TextView mpunch4 = (TextView)dialog_item.findViewById(R.id.mpunch4);
                        TextView mpunch5 = (TextView)dialog_item.findViewById(R.id.mpunch5);
                        TextView mpunch6 = (TextView)dialog_item.findViewById(R.id.mpunch6);
                        TextView mpunch7 = (TextView)dialog_item.findViewById(R.id.mpunch7);
                        TextView mpunch8 = (TextView)dialog_item.findViewById(R.id.mpunch8);
                        TextView createuserid = (TextView)dialog_item.findViewById(R.id.createuserid);
                        TextView remark = (TextView)dialog_item.findViewById(R.id.remark);
                        TextView sancofficer = (TextView)dialog_item.findViewById(R.id.sancofficer);

                        TextView txtview_forwardsancofficer= (TextView)dialog_item.findViewById(R.id.txtview_forwardsancofficer);
                        EditText edittxt_sancremark= (EditText)dialog_item.findViewById(R.id.edittxt_sancremark);
                        // Cleared because the shared view keeps whatever was typed for the
                        // previous record.
                        edittxt_sancremark.setText("");
                        Spinner spin_sanction = (Spinner) dialog_item.findViewById(R.id.spin_sanction);
                        Spinner spin_forwardsancofficer= (Spinner)dialog_item.findViewById(R.id.spin_forwardsancofficer);

                        // The forwarding widgets start hidden and become visible only while
                        // Forward is selected.
                        txtview_forwardsancofficer.setVisibility(View.GONE);
                        spin_forwardsancofficer.setVisibility(View.GONE);

                        // Choice labels come from the spnrecsanc array resource; the listener
                        // below reacts only to the exact, case-sensitive labels Yes, No and
                        // Forward.
                        ArrayAdapter<CharSequence> updatesanctionadapter = ArrayAdapter.createFromResource(context,
                                R.array.spnrecsanc,
                                android.R.layout.simple_spinner_item);
                        updatesanctionadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                        spin_sanction.setAdapter(updatesanctionadapter);

                        // Each selection first hides the forwarding widgets, so moving away from
                        // Forward hides them again. Any label other than the three known ones sets
                        // pdpesanc to empty, which submit rejects with the select prompt.
                        spin_sanction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // The label text itself drives the choice, so renaming an entry in
                                // the array resource changes which branch runs.
                                String spinnervalue = spin_sanction.getItemAtPosition(position).toString();

                                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                                txtview_forwardsancofficer.setVisibility(View.GONE);
                                spin_forwardsancofficer.setVisibility(View.GONE);

                                    if (spinnervalue.equals("Yes")) {
                                        pdpesanc = "Y";

                                    } else if (spinnervalue.equals("No")) {
                                        pdpesanc = "N";

                                    } else if (spinnervalue.equals("Forward")) {
                                        // forwarding needs an officer to be chosen
                                        pdpesanc = "F";
                                        txtview_forwardsancofficer.setVisibility(View.VISIBLE);
                                        spin_forwardsancofficer.setVisibility(View.VISIBLE);

                                    } else {
                                        pdpesanc = "";
                                    }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // The officer list is built from three stored settings. A blank
                        // defaultsancofficer becomes 0, while a non-numeric value makes parseInt
                        // throw, which the outer catch turns into an alert with no sanction
                        // dialog.
                        String spsid=BestlmsSharedPreferences.readSharedSetting(context, "psid", "");
                        String spleaveofficer = BestlmsSharedPreferences.readSharedSetting(context, "Leaveofficer", "");
                        String spdefaultsancofficer= BestlmsSharedPreferences.readSharedSetting(context, "defaultsancofficer", "");
                        Integer pdefaultsancofficer=0;
                        if(spdefaultsancofficer!=null &&!spdefaultsancofficer.trim().equalsIgnoreCase(""))
                            pdefaultsancofficer= Integer.parseInt(spdefaultsancofficer);
                        else
                            pdefaultsancofficer=0;

                        // Built with the default officer and the S flag, and then searched for
                        // that officer so the forwarding spinner can start on them.
                        ArrayList<String> alUserNameData = utility.fillOfficerList(spleaveofficer,spsid, pdefaultsancofficer, "S");

                        int defaultno = utility.getIndexFromOfficerList(alUserNameData,pdefaultsancofficer);

                        // A new adapter is set on each fetch, replacing the previous record's
                        // officer list in the shared spinner.
                        ArrayAdapter presentadapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, alUserNameData);
                        presentadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        spin_forwardsancofficer.setAdapter(presentadapter);
                        // An index of -1 means no match, and the spinner keeps its own initial
                        // selection.
                        if(defaultno!=-1)
                            spin_forwardsancofficer.setSelection(defaultno);

                        spin_forwardsancofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // the officer id is taken from the first six characters of the entry
                                pfsancofficer = spin_forwardsancofficer.getItemAtPosition(position).toString();
                                // substring needs at least six characters; a shorter entry would
                                // make it throw inside the listener. For an entry such as ABC12
                                // Smith, the first six characters are ABC12 followed by a space,
                                // and trim gives ABC12.
                                pfsancofficer = pfsancofficer.substring(0,6).trim();

                                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });


                        try {


                            checkno .setText( jobjPunchdiscrepancy .getString("checkno"));
                            // pcheckno and ppunchdiscripancyid come from the response, not from
                            // the row, and are what submit sends; if a key is missing, the field
                            // keeps its earlier value, null on a new task.
                            pcheckno=jobjPunchdiscrepancy .getString("checkno");
                            name .setText( jobjemployee .getString("name"));
                            punchdiscripancyid  .setText( jobjPunchdiscrepancy .getString("punchdiscripancyid"));
                            ppunchdiscripancyid=jobjPunchdiscrepancy .getString("punchdiscripancyid");
                            // Read before the null check below, so submit passes on the raw text,
                            // including null.
                            psancofficer=jobjPunchdiscrepancy .getString("sancofficer");
                            java.util.Date strapplDate=utility.getDateByFormat(jobjPunchdiscrepancy.getString("datestamp"),"yyyy-MM-dd");
                            appldate.setText(utility.getDateByFormat(strapplDate,"dd-MM-yyyy"));

                            java.util.Date strschDate=utility.getDateByFormat(jobjPunchdiscrepancy.getString("schdate"),"yyyy-MM-dd");
                            schdate .setText( utility.getDateByFormat(strschDate,"dd-MM-yyyy"));
                            if(jobjPunchdiscrepancy.getString("strmpunch1").equalsIgnoreCase("null")) {
                                mpunch1.setText("");
                            }else {
                                mpunch1  .setText( jobjPunchdiscrepancy .getString("strmpunch1"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch2").equalsIgnoreCase("null")) {
                                mpunch2.setText("");
                            }else {
                                mpunch2  .setText( jobjPunchdiscrepancy .getString("strmpunch2"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch3").equalsIgnoreCase("null")) {
                                mpunch3.setText("");
                            }else {
                                mpunch3  .setText( jobjPunchdiscrepancy .getString("strmpunch3"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch4").equalsIgnoreCase("null")) {
                                mpunch4.setText("");
                            }else {
                                mpunch4  .setText( jobjPunchdiscrepancy .getString("strmpunch4"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch5").equalsIgnoreCase("null")) {
                                mpunch5.setText("");
                            }else {
                                mpunch5  .setText( jobjPunchdiscrepancy .getString("strmpunch5"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch6").equalsIgnoreCase("null")) {
                                mpunch6.setText("");
                            }else {
                                mpunch6  .setText( jobjPunchdiscrepancy .getString("strmpunch6"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch7").equalsIgnoreCase("null")) {
                                mpunch7.setText("");
                            }else {
                                mpunch7  .setText( jobjPunchdiscrepancy .getString("strmpunch7"));
                            }
                            if(jobjPunchdiscrepancy.getString("strmpunch8").equalsIgnoreCase("null")) {
                                mpunch8.setText("");
                            }else {
                                mpunch8  .setText( jobjPunchdiscrepancy .getString("strmpunch8"));
                            }

                            // Only the record details shown in the view dialog are filled; the
                            // sanction date and remark fields are left out here, and the remark is
                            // entered instead.
                            createuserid.setText(jobjPunchdiscrepancy.getString("createuserid"));
                           if(jobjPunchdiscrepancy.getString("remark").equalsIgnoreCase("null")) {
                                remark.setText("");
                            }else {
                                remark.setText(jobjPunchdiscrepancy.getString("remark"));
                            }

                            if(jobjPunchdiscrepancy.getString("sancofficer").equalsIgnoreCase("null")) {
                                sancofficer.setText("");
                            }else {
                                sancofficer.setText(jobjPunchdiscrepancy.getString("sancofficer"));
                            }



                            // Dismissed only once every field is filled; the catch below dismisses
                            // it when a key is missing.
                            this.loading.dismiss();


                        } catch (JSONException e) {
                            // As in the view path, a missing key shows a Toast and the dialog
                            // still opens, with any later fields and stored values left unfilled.
                            this.loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }


                        // The content is SanctionView itself, so the listeners set on its buttons
                        // below replace those of any earlier dialog.
                        alertDialog.setView(SanctionView);
                        // validate the selection and submit the sanction
                        SanctionView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener is replaced on each fetch, so it reads this task's
                                // fields and dismisses this dialog. With no choice it shows the
                                // select prompt; N needs a non-blank remark; F needs a non-blank
                                // officer id; Y passes with no further check.
                                psancremark=  edittxt_sancremark.getText().toString();
                                String msg = "";
                                boolean b = false;
                                // For example, pdpesanc N with a remark of only spaces trims to
                                // empty, sets b and shows the remark prompt. With F and the
                                // default officer 0, the check passes because 0 is not blank.
                                if(!pdpesanc.equalsIgnoreCase("")){
                                    if(pdpesanc.equalsIgnoreCase("N")) {
                                        if (psancremark.trim().equalsIgnoreCase("")) {
                                            msg = "Please enter remark";
                                            b = true;
                                        }
                                    }else if(pdpesanc.equalsIgnoreCase("F")){
                                        if(pfsancofficer.trim().equalsIgnoreCase("")){
                                            msg = "Please sanction officer to forward leave";
                                            b = true;
                                        }
                                    }
                                }else{
                                    msg = "Please select Sanction [Yes/No]?";
                                    b = true;
                                }

                                // On a failed check only an alert is shown on top of the sanction
                                // dialog, which stays open so the input can be corrected.
                                if(b)
                                {
                                    // SanctionView was inflated through the activity's inflater,
                                    // so its context can host this alert.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SanctionView.getContext());
                                    builder.setMessage(
                                            msg);
                                    builder.setTitle("Alert");
                                    builder.setIcon(R.drawable.ic_report_red_24dp);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            }
                                    );
                                    AlertDialog alert = builder.create();
                                    alert.setCancelable(true);
                                    alert.show();

                                }else{
                                    // On success the dialog closes, and every collected value, the
                                    // stored userid and the activity go to PunchService.
                                    alertDialog.dismiss();
                                    PunchService punchService = new PunchService();
                                    punchService.sanctionPunchdiscrepancy(pcheckno,ppunchdiscripancyid,pdpesanc,psancremark,psancofficer,pfsancofficer,userid,
                                            SanctionView.getContext(), activity);
                                }
                            }

                        });

                        // Rebound on each fetch so that close dismisses the current dialog;
                        // closing does not send anything.
                        SanctionView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    } catch (Exception ex) {
                        // Also reached for a bad defaultsancofficer or any other non-JSON error
                        // during setup, in which case the sanction dialog never opens.
                        this.loading.dismiss();
                        ex.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(ex.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog1.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        // Arguments go in the order that doInBackground reads them: checkno, punchdiscripancyid,
        // userid.
        Getpunchdiscrepancy getpunchdiscrepancy = new Getpunchdiscrepancy();
        getpunchdiscrepancy.execute(checkno, punchdiscripancyid,userid);
    }

    /**
     * ArrayList.clone makes a shallow copy: later adds or removals on newlist do not reach the
     * adapter, but the JSONObjects are shared. notifyDataSetChanged then rebinds every visible
     * row, so each one is recoloured and its buttons rewired.
     */
    public void updateHistory(ArrayList<JSONObject> newlist){

        histarray=null;
        histarray=(ArrayList<JSONObject>) newlist.clone();
        notifyDataSetChanged();
    }


}
