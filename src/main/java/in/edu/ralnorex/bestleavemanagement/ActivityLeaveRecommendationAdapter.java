/*
 * Shows a RecyclerView list of leave applications, one JSONObject per row, and opens two dialogs
 * from each row. Binding fills the row's check number, leave id, type and dates, and colours the
 * row green once the leave is recommended. The View button runs fetchLeave and the Modify button
 * runs recommendLeave. Both post the check number, leave id, stored user id and mPin to the
 * getLeave endpoint on a background task, then fill one of two detail layouts that are inflated
 * once and shared by every row. The recommend dialog collects a Yes, No or Forward decision, a
 * remark and forwarding officers, and passes them to LeaveService.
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
 * Rows are read straight from histarray by position, so the list must not change unless a notify
 * call follows. updateHistory is the path in this class that does both.
 */
public class ActivityLeaveRecommendationAdapter extends RecyclerView.Adapter<ActivityLeaveRecommendationAdapter.MyViewHolder>  {
    /**
     * Used for shared preference reads, spinner adapters and toasts. The separate activity field
     * is the one the progress and alert dialogs are built on.
     */
    private Context context;

    MyViewHolder holder=null;

    /**
     * Each element needs leaveid, checkno, fromdate, todate, lvtypeid and datestamp as strings.
     * lvrecommend is optional and only decides the row colour.
     */
    private ArrayList<JSONObject> histarray;
    /**
     * Inflated once and reused for every View dialog. Its text views and visibilities keep the
     * last leave's values until fetchLeave overwrites them, so each field that can be hidden is
     * reset on every fill.
     */
    View DialogView;
    /**
     * Inflated once and reused for every Modify dialog. Each time recommendLeave fills it, it gets
     * a new spinner adapter and new listeners, replacing the ones the previous dialog set.
     */
    View RecommendView;
    private Activity activity;
    private Spinner spn_month;
    private Spinner spn_year;

    /**
     * Looks up the eight child views once per inflated row, so that binding a recycled row does no
     * view lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView checkno;
        TextView leaveid;
        TextView lvtypeid;
        TextView appldate;
        TextView fromdate;
        TextView todate;
        Button btn_view;
        Button btn_modify;
        public MyViewHolder(View view) {
            super(view);
            checkno = (TextView) view.findViewById(R.id.checkno);
            leaveid = (TextView) view.findViewById(R.id.leaveid);
            lvtypeid = (TextView) view.findViewById(R.id.lvtypeid);
            appldate = (TextView) view.findViewById(R.id.appldate);
            fromdate = (TextView) view.findViewById(R.id.fromdate);
            todate = (TextView) view.findViewById(R.id.todate);
            btn_view = (Button) view.findViewById(R.id.btn_view);
            btn_modify = (Button) view.findViewById(R.id.btn_modify);
        }
    }
    /**
     * Keeps the list by reference, so later changes to the caller's list show through once the
     * adapter is notified. It also inflates the two shared dialog layouts up front.
     */
    ActivityLeaveRecommendationAdapter(Context context, int resource, ArrayList<JSONObject> histarray, Activity act, Spinner spn_month, Spinner spn_year) {
        this.histarray = histarray;
        this.context = context;
        this.activity = act;
        this.spn_month = spn_month;
        this.spn_year = spn_year;
        LayoutInflater inflater = LayoutInflater.from(act);
        // Inflated with no parent so the views stay unattached. They get a parent only when an
        // AlertDialog takes them as its view, which is why each later use detaches them first.
        DialogView = inflater.inflate(R.layout.activity_leave_recommendation_item_details, null, false);
        RecommendView = inflater.inflate(R.layout.activity_leave_recommendation_item_details_mod, null, false);
    }

    @Override
    public ActivityLeaveRecommendationAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so that the row's layout params are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_leave_recommendation_item, parent, false);

        return new ActivityLeaveRecommendationAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ActivityLeaveRecommendationAdapter.MyViewHolder holder, final int position) {
        // position always falls in 0 to getItemCount()-1, because RecyclerView only asks for
        // positions below the reported size.
        JSONObject jsonObject = histarray.get(position);
        try {
            Utility utility=new Utility();
            // These two values are final because the click listeners below capture them. getString
            // throws JSONException when a key is absent. These reads sit outside the inner try, so
            // a row missing leaveid or checkno goes to the outer catch, and no button listeners
            // are set on that pass.
            final String strleaveid = jsonObject.getString("leaveid");
            final String strCheckno = jsonObject.getString("checkno");
            try {
                holder.checkno.setText("Check No : " + strCheckno + "");
                holder.leaveid.setText("Leave Id : " + strleaveid + "");
                holder.fromdate.setText("From : " + jsonObject.getString("fromdate") + "");
                holder.todate.setText("To : " + jsonObject.getString("todate") + "");
                holder.lvtypeid.setText("Leave : " + jsonObject.getString("lvtypeid") + "");
                holder.appldate.setText("Appl Date : " + jsonObject.getString("datestamp") + "");
                // Matching is case-insensitive: "Y" or "y" gives green, while "N", any other text
                // or a missing key gives white. White is set explicitly in each branch because
                // holders are recycled and would otherwise keep green from an earlier row.
                if (jsonObject.has("lvrecommend")) {
                    if (jsonObject.getString("lvrecommend").equalsIgnoreCase("Y")) {
                        holder.itemView.setBackgroundColor(Color.GREEN);
                    } else {
                        holder.itemView.setBackgroundColor(Color.WHITE);
                    }
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);

                }

            } catch (JSONException e) {
                // A missing display key stops the remaining setText calls for this row, but
                // execution carries on and the button listeners below are still attached.
                e.printStackTrace();
            }

            // Listeners are replaced on every bind, so a recycled holder always opens the leave of
            // the row it now shows, through the strings captured above.
            holder.btn_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the shared RecommendView rather than a new view, so every Modify
                        // click reuses and refills the same layout.
                        recommendLeave(context,strCheckno,strleaveid,RecommendView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the shared DialogView, so every View click reuses the same
                        // read-only detail layout.
                        fetchLeave(context,strCheckno,strleaveid,DialogView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public int getItemCount() {
        // Reads the current list's size, so after updateHistory the count follows the new list.
        return histarray.size();
    }
    /**
     * Fetches one leave by check number and leave id, then shows its full detail in a read-only
     * dialog with a close button. The network call runs on an AsyncTask, and the dialog is built
     * in onPostExecute on the UI thread.
     */
    private void fetchLeave(Context context,String strCheckno,String strLeaveid,View DialogView) throws JSONException {
        // The requesting user's id is the value stored under "checkno" in shared preferences, or
        // empty when unset. It is separate from strCheckno, which identifies the row's applicant.
        String userid = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        // Declared locally and created once per click, because an AsyncTask instance can only be
        // executed once.
        class getLeave extends AsyncTask<String,Void,String> {

            ProgressDialog loading;
            Utility utility=new Utility();
            /**
             * The URL is built when the task object is created, by appending the getLeave path to
             * the base path that Utility returns.
             */
            String strUrl=utility.getURLPath()+"/webresources/leave/getLeave";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work. The final false makes the
                // progress dialog non-cancelable, so each branch of onPostExecute must dismiss it.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }



            @Override
            protected String doInBackground(String... params) {
                RequestData requestData = new RequestData();
                String strCheckno1 = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
                HashMap<String, String> data = new HashMap<>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("userid", params[2]);
                // The mPin setting is read from shared preferences and sent with every request, or
                // an empty string when it is unset.
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(context, "mPin", ""));
                String result = "";
                // When there is no connectivity, no request is made. The result becomes the
                // networkDataError text, which onPostExecute recognises.
                if (requestData.chkConnectivity(context)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Both error checks use contains rather than equals, so any response that includes
                // a marker is shown raw as the alert message. The request-error marker is tested
                // first.
                if(result.contains(Utility.requestDataError)){
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();

                }else if(result.contains(Utility.networkDataError)){
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();

                }else {
                    try {
                        // The body must be a JSON object holding "leave" and "employee" objects.
                        // If it is not, or either one is missing, the exception goes to the outer
                        // catch and its message is shown in an alert.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonObjectLeave = jsonObject.getJSONObject("leave");
                        JSONObject jsonObjectEmployee = jsonObject.getJSONObject("employee");
                        // A view can have only one parent, and DialogView may still belong to the
                        // dialog from an earlier click. It is detached before setView, because
                        // attaching a view that already has a parent throws.
                        if (DialogView.getParent() != null) {
                            ((ViewGroup) DialogView.getParent()).removeView(DialogView);
                        }
                        final AlertDialog viewDialog = new AlertDialog.Builder(activity).create();
                        viewDialog.setView(DialogView);
                        // The close listener is set again on each open, so it dismisses this
                        // dialog instance rather than an earlier one.
                        DialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewDialog.dismiss();
                            }

                        });


                        // Every lookup searches the shared DialogView, so these are the same
                        // TextView objects on every open, and they still hold the previous leave's
                        // text until set below.
                        TextView checkno = (TextView)DialogView.findViewById(R.id.checkno);
                        TextView name = (TextView)DialogView.findViewById(R.id.name);
                        TextView appldate = (TextView)DialogView.findViewById(R.id.appldate);

                        TextView leaveid = (TextView)DialogView.findViewById(R.id.leaveid);
                        TextView lvtypeid = (TextView)DialogView.findViewById(R.id.lvtypeid);
                        TextView fromdate = (TextView)DialogView.findViewById(R.id.fromdate);
                        TextView todate = (TextView)DialogView.findViewById(R.id.todate);

                        TextView inlieudate = (TextView)DialogView.findViewById(R.id.inlieudate);
                        TextView halfdaymark = (TextView)DialogView.findViewById(R.id.halfdaymark);
                        TextView half = (TextView)DialogView.findViewById(R.id.half);
                        TextView timefrom = (TextView)DialogView.findViewById(R.id.timefrom);
                        TextView timeto = (TextView)DialogView.findViewById(R.id.timeto);
                        TextView leavetime = (TextView)DialogView.findViewById(R.id.leavetime);
                        TextView reason = (TextView)DialogView.findViewById(R.id.reason);
                        TextView lvsanc = (TextView)DialogView.findViewById(R.id.lvsanc);

                        TextView lvrecommend = (TextView)DialogView.findViewById(R.id.lvrecommend);
                        TextView lvsanction = (TextView)DialogView.findViewById(R.id.lvsanction);
                        TextView recommendby = (TextView)DialogView.findViewById(R.id.recommendby);
                        TextView sancby = (TextView)DialogView.findViewById(R.id.sancby);
                        TextView recommenddate = (TextView)DialogView.findViewById(R.id.recommenddate);
                        TextView sancdate = (TextView)DialogView.findViewById(R.id.sancdate);
                        TextView lvrecomreason = (TextView)DialogView.findViewById(R.id.lvrecomreason);
                        TextView sancreason = (TextView)DialogView.findViewById(R.id.sancreason);
                        TextView lvdays = (TextView)DialogView.findViewById(R.id.lvdays);
                        TextView lvadj = (TextView)DialogView.findViewById(R.id.lvadj);
                        TextView slpladj = (TextView)DialogView.findViewById(R.id.slpladj);
                        TextView ndadj = (TextView)DialogView.findViewById(R.id.ndadj);

                        TextView lbl_inlieudate = (TextView)DialogView.findViewById(R.id.lbl_inlieudate);
                        TextView lbl_half = (TextView)DialogView.findViewById(R.id.lbl_half);
                        TextView lbl_timefrom = (TextView)DialogView.findViewById(R.id.lbl_timefrom);
                        TextView lbl_timeto = (TextView)DialogView.findViewById(R.id.lbl_timeto);
                        TextView lbl_leavetime = (TextView)DialogView.findViewById(R.id.lbl_leavetime);
                        Utility utility=new Utility();
                        try {
                            checkno.setText(jsonObjectLeave.getString("checkno"));
                            name.setText(jsonObjectEmployee.getString("name"));
                            leaveid.setText(jsonObjectLeave.getString("leaveid"));
                            lvtypeid.setText(jsonObjectLeave.getString("lvtypeid"));
                            // Each date goes through two calls. The inner call receives the raw
                            // string and "yyyy-MM-dd", and its result goes with "dd-MM-yyyy" to
                            // the outer call, whose result is displayed.
                            appldate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("datestamp"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                            fromdate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("fromdate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                            todate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("todate"),"yyyy-MM-dd"),"dd-MM-yyyy"));

                            // The row is hidden first and shown only when a date exists. This
                            // undoes any visibility left on the shared view by the previously
                            // opened leave.
                            lbl_inlieudate.setVisibility(View.GONE);
                            inlieudate.setVisibility(View.GONE);
                            // A JSON null is returned by getString as the text "null". This is why
                            // each optional field compares against that word instead of checking
                            // for a Java null.
                            if(jsonObjectLeave.getString("inlieudate").equalsIgnoreCase("null")) {
                                inlieudate.setText("");
                            }else{
                                inlieudate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("inlieudate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                                lbl_inlieudate.setVisibility(View.VISIBLE);
                                inlieudate.setVisibility(View.VISIBLE);
                            }

                            halfdaymark.setText(jsonObjectLeave.getString("halfdaymark"));
                            lbl_half.setVisibility(View.GONE);
                            half.setVisibility(View.GONE);
                            // Mapping, after trimming and ignoring case: "F" shows "F-First" and
                            // "S" shows "S-Second". Any other non-null value is set as text but
                            // its row stays hidden, and "null" leaves the row hidden and empty.
                            if(jsonObjectLeave.getString("half").equalsIgnoreCase("null")) {
                                half.setText("");
                            }else{
                                lbl_half.setVisibility(View.VISIBLE);
                                half.setVisibility(View.VISIBLE);
                                if(jsonObjectLeave.getString("half").trim().equalsIgnoreCase("F")) {
                                    half.setText("F-First");
                                }else if(jsonObjectLeave.getString("half").trim().equalsIgnoreCase("S")) {
                                    half.setText("S-Second");
                                }else{
                                    lbl_half.setVisibility(View.GONE);
                                    half.setVisibility(View.GONE);
                                    half.setText(jsonObjectLeave.getString("half"));
                                }
                            }

                            // The time texts are set here, but they may be blanked below. Whether
                            // the time rows show depends only on leavetime.
                            if(jsonObjectLeave.getString("timefrom").equalsIgnoreCase("null")) {
                                timefrom.setText("");
                            }else{
                                timefrom.setText(jsonObjectLeave.getString("timefrom"));
                            }
                            if(jsonObjectLeave.getString("timeto").equalsIgnoreCase("null")) {
                                timeto.setText("");
                            }else{
                                timeto.setText(jsonObjectLeave.getString("timeto"));
                            }

                            // All six time views are hidden first. For example, if leavetime is
                            // "null" while timefrom has a value, all six stay hidden and timefrom
                            // is cleared as well.
                            lbl_timefrom.setVisibility(View.GONE);
                            lbl_timeto.setVisibility(View.GONE);
                            lbl_leavetime.setVisibility(View.GONE);
                            timefrom.setVisibility(View.GONE);
                            timeto.setVisibility(View.GONE);
                            leavetime.setVisibility(View.GONE);
                            if(jsonObjectLeave.getString("leavetime").equalsIgnoreCase("null")) {
                                leavetime.setText("");
                                timefrom.setText("");
                                timeto.setText("");
                            }else{
                                leavetime.setText(jsonObjectLeave.getString("leavetime"));
                                lbl_timefrom.setVisibility(View.VISIBLE);
                                lbl_timeto.setVisibility(View.VISIBLE);
                                lbl_leavetime.setVisibility(View.VISIBLE);
                                timefrom.setVisibility(View.VISIBLE);
                                timeto.setVisibility(View.VISIBLE);
                                leavetime.setVisibility(View.VISIBLE);

                            }
                            if(jsonObjectLeave.getString("lvsanc").equalsIgnoreCase("null")) {
                                lvsanc.setText("");
                            }else{
                                lvsanc.setText(jsonObjectLeave.getString("lvsanc"));
                            }
                            reason.setText(jsonObjectLeave.getString("reason"));
                            if(jsonObjectLeave.getString("lvrecommend").equalsIgnoreCase("null")) {
                                lvrecommend.setText("");
                            }else{
                                lvrecommend.setText(jsonObjectLeave.getString("lvrecommend"));
                            }
                            // Both "null" and "0" mean no officer, so either leaves the
                            // recommended-by field empty.
                            if(jsonObjectLeave.getString("recommendby").equalsIgnoreCase("null") || jsonObjectLeave.getString("recommendby").equalsIgnoreCase("0")) {
                                recommendby.setText("");
                            }else{
                                recommendby.setText(jsonObjectLeave.getString("recommendby"));
                            }
                            if(jsonObjectLeave.getString("recommenddate").equalsIgnoreCase("null")) {
                                recommenddate.setText("");
                            }else{
                                recommenddate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("recommenddate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                            }
                            if(jsonObjectLeave.getString("lvsanction").equalsIgnoreCase("null")) {
                                lvsanction.setText("");
                            }else{
                                lvsanction.setText(jsonObjectLeave.getString("lvsanction"));
                            }
                            // As with recommendby, both "null" and "0" mean no sanctioning officer
                            // and leave the field empty.
                            if(jsonObjectLeave.getString("sancby").equalsIgnoreCase("null") || jsonObjectLeave.getString("sancby").equalsIgnoreCase("0")) {
                                sancby.setText("");
                            }else{
                                sancby.setText(jsonObjectLeave.getString("sancby"));
                            }
                            if(jsonObjectLeave.getString("sancdate").equalsIgnoreCase("null")) {
                                sancdate.setText("");
                            }else{
                                sancdate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("sancdate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                            }
                            if(jsonObjectLeave.getString("lvrecomreason").equalsIgnoreCase("null")) {
                                lvrecomreason.setText("");
                            }else{
                                lvrecomreason.setText(jsonObjectLeave.getString("lvrecomreason"));
                            }
                            if(jsonObjectLeave.getString("sancreason").equalsIgnoreCase("null")) {
                                sancreason.setText("");
                            }else{
                                sancreason.setText(jsonObjectLeave.getString("sancreason"));
                            }
                            if(jsonObjectLeave.getString("lvdays").equalsIgnoreCase("null")) {
                                lvdays.setText("");
                            }else{
                                lvdays.setText(jsonObjectLeave.getString("lvdays"));
                            }
                            // These three fields have no "null" check, so a JSON null shows up as
                            // the word "null".
                            lvadj.setText(jsonObjectLeave.getString("lvadj"));
                            slpladj.setText(jsonObjectLeave.getString("slpladj"));
                            ndadj.setText(jsonObjectLeave.getString("ndadj"));
                            // The progress dialog is dismissed on both the normal and the
                            // JSONException path before the detail dialog appears.
                            loading.dismiss();
                        }catch (JSONException e) {
                            loading.dismiss();
                            // After this toast, the detail dialog below still opens. It shows the
                            // fields filled before the failing key, and the rest keep the previous
                            // leave's values.
                            Toast.makeText(ActivityLeaveRecommendationAdapter.this.context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        viewDialog.show();

                    }catch (Exception e){
                        // Reached when the body is not JSON, when "leave" or "employee" is
                        // missing, or when a lookup above throws. The progress dialog is closed
                        // and the exception message is shown in an alert instead of the detail
                        // dialog.
                        loading.dismiss();
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        dialog.show();

                    }

                }
            }
        }
        getLeave ge = new getLeave();
        // The argument order must match the params indexes read in doInBackground: check number,
        // leave id, user id.
        ge.execute(strCheckno,strLeaveid,userid);
    }

    /**
     * Loads the same leave as fetchLeave, then opens an editable dialog to record a decision. The
     * applicant's details are shown, and the user picks Yes, No or Forward, types a remark, and
     * for Forward picks a recommending and a sanctioning officer. On submit, the choices are
     * validated and handed to LeaveService.
     */
    private void recommendLeave(Context context,String strCheckno,String strLeaveid,View RecommendView) throws JSONException {
        String userid = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
        // This request goes to the same getLeave endpoint as the one in fetchLeave. The decision
        // state lives in fields of this task instance, so the spinner listeners and the submit
        // listener created in onPostExecute read and write the same values.
        class getLeave extends AsyncTask<String,Void,String> {
            ProgressDialog loading;

            Utility utility = new Utility();
            String strUrl = utility.getURLPath() + "/webresources/leave/getLeave";
            /**
             * Holds "Y", "N", "F" or an empty string, following the decision spinner. The empty
             * string marks an unrecognised selection, which submit rejects.
             */
            private String plvrecommend = "N";
            /**
             * Set from the leave's recommendby and sancby values, and passed to LeaveService
             * unchanged alongside the decision.
             */
            String precofficer;
            String psancofficer;
            EditText edittxt_recomreason;
            String precomreason = "";
            String pcheckno;
            String pleaveid;
            /**
             * The forward officer ids stay "0" until their spinners report a selection. The
             * initial "0" is not blank, so it passes the Forward check in submit.
             */
            String pfrecofficer = "0";
            String pfsancofficer = "0";
            String lvrecsancsameauthority = "N";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }


            @Override
            protected String doInBackground(String... params) {
                // Builds the same four request fields as fetchLeave's task, in the same params
                // order.
                RequestData requestData = new RequestData();
                String strCheckno1 = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");

                HashMap<String, String> data = new HashMap<>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("userid", params[2]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(context, "mPin", ""));
                String result = "";
                if (requestData.chkConnectivity(context)) {
                    result = requestData.sendPostRequest(strUrl, data);
                } else {
                    result = Utility.networkDataError;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The request-error and network-error branches here behave exactly like
                // fetchLeave's: they close the progress dialog and show the raw result in an
                // alert.
                if (result.contains(Utility.requestDataError)) {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();

                } else if (result.contains(Utility.networkDataError)) {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();

                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonObjectLeave = jsonObject.getJSONObject("leave");
                        JSONObject jsonObjectEmployee = jsonObject.getJSONObject("employee");
                        Utility utility = new Utility();
                        // RecommendView may still be attached to the dialog from an earlier Modify
                        // click, and a view cannot be given to a second dialog while it has a
                        // parent.
                        if (RecommendView.getParent() != null) {
                            ((ViewGroup) RecommendView.getParent()).removeView(RecommendView);
                        }

                        TextView checkno = (TextView) RecommendView.findViewById(R.id.checkno);
                        TextView name = (TextView) RecommendView.findViewById(R.id.name);
                        TextView leaveid = (TextView) RecommendView.findViewById(R.id.leaveid);
                        TextView lvtypeid = (TextView) RecommendView.findViewById(R.id.lvtypeid);
                        TextView appldate = (TextView) RecommendView.findViewById(R.id.appldate);
                        TextView halfdaymark = (TextView) RecommendView.findViewById(R.id.halfdaymark);
                        TextView half = (TextView) RecommendView.findViewById(R.id.half);
                        TextView fromdate = (TextView) RecommendView.findViewById(R.id.fromdate);
                        TextView todate = (TextView) RecommendView.findViewById(R.id.todate);
                        TextView inlieudate = (TextView) RecommendView.findViewById(R.id.inlieudate);
                        TextView timefrom = (TextView) RecommendView.findViewById(R.id.timefrom);
                        TextView timeto = (TextView) RecommendView.findViewById(R.id.timeto);
                        TextView leavetime = (TextView) RecommendView.findViewById(R.id.leavetime);
                        TextView lvdays = (TextView) RecommendView.findViewById(R.id.lvdays);
                        TextView reason = (TextView) RecommendView.findViewById(R.id.reason);
                        TextView recommendby = (TextView) RecommendView.findViewById(R.id.recommendby);
                        TextView sancby = (TextView) RecommendView.findViewById(R.id.sancby);
                        TextView lbl_inlieudate = (TextView) RecommendView.findViewById(R.id.lbl_inlieudate);
                        TextView lbl_half = (TextView) RecommendView.findViewById(R.id.lbl_half);
                        TextView lbl_timefrom = (TextView) RecommendView.findViewById(R.id.lbl_timefrom);
                        TextView lbl_timeto = (TextView) RecommendView.findViewById(R.id.lbl_timeto);
                        TextView lbl_leavetime = (TextView) RecommendView.findViewById(R.id.lbl_leavetime);
                        TextView txtview_forwardrecofficer = (TextView) RecommendView.findViewById(R.id.txtview_forwardrecofficer);
                        TextView txtview_forwardsancofficer = (TextView) RecommendView.findViewById(R.id.txtview_forwardsancofficer);

                        edittxt_recomreason = (EditText) RecommendView.findViewById(R.id.edittxt_recomreason);
                        edittxt_recomreason.setText("");
                        Spinner spnrecsanc = (Spinner) RecommendView.findViewById(R.id.spin_lvrecommend);
                        Spinner spnforwardrecofficer = (Spinner) RecommendView.findViewById(R.id.spin_forwardrecofficer);
                        Spinner spnforwardsancofficer = (Spinner) RecommendView.findViewById(R.id.spin_forwardsancofficer);
                        // The four forwarding controls start hidden on every open, and only a
                        // Forward selection shows them.
                        txtview_forwardrecofficer.setVisibility(View.GONE);
                        txtview_forwardsancofficer.setVisibility(View.GONE);
                        spnforwardrecofficer.setVisibility(View.GONE);
                        spnforwardsancofficer.setVisibility(View.GONE);
                        // The choices come from the spnrecsanc array resource. Setting an adapter
                        // makes the Spinner report its initial selection once it is laid out, so
                        // plvrecommend soon follows the first entry rather than keeping its "N"
                        // default.
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.spnrecsanc, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        spnrecsanc.setAdapter(adapter);
                        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                                // "Yes" maps to "Y" and "No" maps to "N". "Forward" maps to "F"
                                // and shows the forwarding controls. Any other label maps to an
                                // empty string, which submit rejects with a prompt.
                                String selectedmodify = parent.getItemAtPosition(position).toString();
                                // All forwarding controls are hidden before the choice is checked,
                                // so moving away from Forward hides them again.
                                txtview_forwardrecofficer.setVisibility(View.GONE);
                                txtview_forwardsancofficer.setVisibility(View.GONE);
                                spnforwardrecofficer.setVisibility(View.GONE);
                                spnforwardsancofficer.setVisibility(View.GONE);
                                if (selectedmodify.equals("Yes")) {
                                    plvrecommend = "Y";
                                } else if (selectedmodify.equals("No")) {
                                    plvrecommend = "N";
                                } else if (selectedmodify.equals("Forward")) {
                                    plvrecommend = "F";
                                    txtview_forwardrecofficer.setVisibility(View.VISIBLE);
                                    txtview_forwardsancofficer.setVisibility(View.VISIBLE);
                                    spnforwardrecofficer.setVisibility(View.VISIBLE);
                                    spnforwardsancofficer.setVisibility(View.VISIBLE);
                                } else {
                                    plvrecommend = "";
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        };
                        spnrecsanc.setOnItemSelectedListener(listener);
                        // recommend and sanction list.
                        String strpsid = BestlmsSharedPreferences.readSharedSetting(context, "psid", "");
                        String strtmppsid = BestlmsSharedPreferences.readSharedSetting(context, "tmppsid", "");
                        String arrayofficerlist = BestlmsSharedPreferences.readSharedSetting(context, "Leaveofficer", "");
                        String mdefaultrecofficer = "";
                        String mdefaultsancofficer = "";
                        // A missing or blank setting leaves the default officer at 0. Text that is
                        // not a number makes parseInt throw NumberFormatException, which the outer
                        // catch reports in an alert, and the dialog is not shown.
                        Integer defaultrecofficer = 0;
                        mdefaultrecofficer = BestlmsSharedPreferences.readSharedSetting(context, "defaultrecofficer", "");
                        if (mdefaultrecofficer != null && !mdefaultrecofficer.trim().equalsIgnoreCase("")) {
                            defaultrecofficer = Integer.parseInt(mdefaultrecofficer);
                        }
                        Integer defaultsancofficer = 0;
                        mdefaultsancofficer = BestlmsSharedPreferences.readSharedSetting(context, "defaultsancofficer", "");
                        if (mdefaultsancofficer != null && !mdefaultsancofficer.trim().equalsIgnoreCase("")) {
                            defaultsancofficer = Integer.parseInt(mdefaultsancofficer);
                        }
                        ArrayList<String> list = new ArrayList<String>();
                        ArrayList<String> listsanc = new ArrayList<String>();
                        // Both lists are built from the same stored officer list and psid. "R" and
                        // "S" tell Utility to build the recommending list and the sanctioning
                        // list, each with its own default.
                        list = utility.fillDefaultOfficerList(arrayofficerlist, strpsid, defaultrecofficer, "R");
                        listsanc = utility.fillDefaultOfficerList(arrayofficerlist, strpsid, defaultsancofficer, "S");
                        // A result of -1 skips setSelection, so the spinner stays on its first
                        // entry.
                        int defsel = utility.getIndexFromOfficerList(list, defaultrecofficer);
                        int defselsanc = utility.getIndexFromOfficerList(listsanc, defaultsancofficer);
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        spnforwardrecofficer.setAdapter(spinnerArrayAdapter);
                        if (defsel != -1) spnforwardrecofficer.setSelection(defsel);
                        spnforwardrecofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                                pfrecofficer = parent.getItemAtPosition(position).toString();
                                // Each list entry is expected to start with a six-character
                                // officer code. The first six characters, trimmed, become the id:
                                // for example, "  123 Officer" gives "123".
                                pfrecofficer = pfrecofficer.substring(0, 6).trim();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listsanc);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        spnforwardsancofficer.setAdapter(spinnerArrayAdapter);
                        if (defselsanc != -1) spnforwardsancofficer.setSelection(defselsanc);
                        spnforwardsancofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                                pfsancofficer = parent.getItemAtPosition(position).toString();
                                // Uses the same six-character rule as the recommending officer,
                                // storing the sanctioning officer id sent on a Forward decision.
                                pfsancofficer = pfsancofficer.substring(0, 6).trim();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        // The four submit values are captured before anything is displayed. If a
                        // key is missing, the fields not yet read keep their initial null, and the
                        // dialog still opens after the toast below.
                        try {
                            pcheckno = jsonObjectLeave.getString("checkno");
                            pleaveid = jsonObjectLeave.getString("leaveid");
                            precofficer = jsonObjectLeave.getString("recommendby");
                            psancofficer = jsonObjectLeave.getString("sancby");
                            checkno.setText(jsonObjectLeave.getString("checkno"));
                            name.setText(jsonObjectEmployee.getString("name"));
                            leaveid.setText(jsonObjectLeave.getString("leaveid"));
                            lvtypeid.setText(jsonObjectLeave.getString("lvtypeid"));
                            // Dates are converted with the same two chained getDateByFormat calls
                            // used in fetchLeave.
                            appldate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("datestamp"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            fromdate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("fromdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            todate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("todate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            // Visibility is reset for every open here too, because this shared
                            // view keeps the state left by the previous leave.
                            lbl_inlieudate.setVisibility(View.GONE);
                            inlieudate.setVisibility(View.GONE);
                            if (jsonObjectLeave.getString("inlieudate").equalsIgnoreCase("null")) {
                                inlieudate.setText("");
                            } else {
                                inlieudate.setText(utility.getDateByFormat(utility.getDateByFormat(jsonObjectLeave.getString("inlieudate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                                lbl_inlieudate.setVisibility(View.VISIBLE);
                                inlieudate.setVisibility(View.VISIBLE);
                            }

                            halfdaymark.setText(jsonObjectLeave.getString("halfdaymark"));
                            lbl_half.setVisibility(View.GONE);
                            half.setVisibility(View.GONE);
                            if (jsonObjectLeave.getString("half").equalsIgnoreCase("null")) {
                                half.setText("");
                            } else {
                                lbl_half.setVisibility(View.VISIBLE);
                                half.setVisibility(View.VISIBLE);
                                if (jsonObjectLeave.getString("half").trim().equalsIgnoreCase("F")) {
                                    half.setText("F-First");
                                } else if (jsonObjectLeave.getString("half").trim().equalsIgnoreCase("S")) {
                                    half.setText("S-Second");
                                } else {
                                    lbl_half.setVisibility(View.GONE);
                                    half.setVisibility(View.GONE);
                                    half.setText(jsonObjectLeave.getString("half"));
                                }
                            }

                            if (jsonObjectLeave.getString("timefrom").equalsIgnoreCase("null")) {
                                timefrom.setText("");
                            } else {
                                timefrom.setText(jsonObjectLeave.getString("timefrom"));
                            }
                            if (jsonObjectLeave.getString("timeto").equalsIgnoreCase("null")) {
                                timeto.setText("");
                            } else {
                                timeto.setText(jsonObjectLeave.getString("timeto"));
                            }

                            lbl_timefrom.setVisibility(View.GONE);
                            lbl_timeto.setVisibility(View.GONE);
                            lbl_leavetime.setVisibility(View.GONE);
                            timefrom.setVisibility(View.GONE);
                            timeto.setVisibility(View.GONE);
                            leavetime.setVisibility(View.GONE);
                            if (jsonObjectLeave.getString("leavetime").equalsIgnoreCase("null")) {
                                leavetime.setText("");
                                timefrom.setText("");
                                timeto.setText("");
                            } else {
                                leavetime.setText(jsonObjectLeave.getString("leavetime"));
                                lbl_timefrom.setVisibility(View.VISIBLE);
                                lbl_timeto.setVisibility(View.VISIBLE);
                                lbl_leavetime.setVisibility(View.VISIBLE);
                                timefrom.setVisibility(View.VISIBLE);
                                timeto.setVisibility(View.VISIBLE);
                                leavetime.setVisibility(View.VISIBLE);

                            }

                            if (jsonObjectLeave.getString("lvdays").equalsIgnoreCase("null")) {
                                lvdays.setText("");
                            } else {
                                lvdays.setText(jsonObjectLeave.getString("lvdays"));
                            }

                            reason.setText(jsonObjectLeave.getString("reason"));
                            // Both "null" and "0" mean no officer for display only. precofficer
                            // and psancofficer above keep the raw text, for example "0", for
                            // submission.
                            if (jsonObjectLeave.getString("recommendby").equalsIgnoreCase("null") || jsonObjectLeave.getString("recommendby").equalsIgnoreCase("0")) {
                                recommendby.setText("");
                            } else {
                                recommendby.setText(jsonObjectLeave.getString("recommendby"));
                            }
                            if (jsonObjectLeave.getString("sancby").equalsIgnoreCase("null") || jsonObjectLeave.getString("sancby").equalsIgnoreCase("0")) {
                                sancby.setText("");
                            } else {
                                sancby.setText(jsonObjectLeave.getString("sancby"));
                            }
                            // On both the normal and the JSONException path, the progress dialog
                            // is closed before the recommend dialog is created and shown below.
                            loading.dismiss();
                        } catch (JSONException e) {
                            loading.dismiss();
                            Toast.makeText(ActivityLeaveRecommendationAdapter.this.context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // The dialog is created after the view is filled. The submit and close
                        // listeners are set again on each open so they point at this dialog and
                        // this task's fields.
                        final AlertDialog recommendDialog = new AlertDialog.Builder(activity).create();
                        recommendDialog.setView(RecommendView);

                        RecommendView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The remark is read at submit time. The edit text belongs to the
                                // shared view and is cleared each time the dialog opens.
                                precomreason = edittxt_recomreason.getText().toString();
                                // Validation: an empty decision needs a selection, "N" needs a
                                // non-blank remark, and "F" needs both forward ids non-blank. "Y"
                                // passes even with an empty remark.
                                String msg = "";
                                Boolean valid = true;
                                if (plvrecommend.equalsIgnoreCase("")) {
                                    msg = "Please select Recommend [Yes/No]?";
                                    valid = false;
                                } else if (plvrecommend.equalsIgnoreCase("N")) {
                                    if (precomreason.trim().equalsIgnoreCase("")) {
                                        msg = "Please enter remark";
                                        valid = false;
                                    }
                                } else if (plvrecommend.equalsIgnoreCase("F")) {
                                    if (pfrecofficer.trim().equalsIgnoreCase("")) {
                                        msg = "Please recommend officer to forward leave";
                                        valid = false;
                                    }
                                    // Both forward ids are checked one after the other, so when
                                    // both are blank the sanction message overwrites the recommend
                                    // message.
                                    if (pfsancofficer.trim().equalsIgnoreCase("")) {
                                        msg = "Please sanction officer to forward leave";
                                        valid = false;
                                    }
                                }
                                // When validation fails, the alert opens on top of the recommend
                                // dialog, which stays open with its inputs so the user can correct
                                // them.
                                if (!valid) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RecommendView.getContext());
                                    builder.setMessage(msg);
                                    builder.setTitle("Alert");
                                    builder.setIcon(R.drawable.ic_report_red_24dp);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(true);
                                    dialog.show();
                                } else {
                                    // The dialog is closed first, then every collected value is
                                    // passed to LeaveService together with the requesting user id.
                                    // That call receives the activity, so it can show its own
                                    // results.
                                    recommendDialog.dismiss();
                                    LeaveService leaveService = new LeaveService();
                                    leaveService.recommendLeave(pcheckno, pleaveid, plvrecommend, precomreason, precofficer, psancofficer,pfrecofficer,pfsancofficer,userid, RecommendView.getContext(), activity);
                                }
                            }
                        });
                        RecommendView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                recommendDialog.dismiss();
                            }
                        });
                        recommendDialog.show();
                    }catch (Exception e){
                        // Covers a non-JSON body, a missing "leave" or "employee" object, a bad
                        // default officer setting, and lookup failures. The progress dialog is
                        // closed and the exception message is shown.
                        loading.dismiss();
                        e.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(e.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        dialog.show();

                    }
                }

            }
        }
        getLeave ge = new getLeave();
        // The argument order matches the params indexes in doInBackground: applicant check number,
        // leave id, user id.
        ge.execute(strCheckno,strLeaveid,userid);
    }
    /**
     * Replaces every row at once. The new list is copied with ArrayList.clone, a shallow copy, so
     * later adds or removes on the caller's list do not reach the adapter, while the JSONObjects
     * themselves are still shared.
     */
    public void updateHistory(ArrayList<JSONObject> newList) {
        histarray = null;
        histarray = (ArrayList<JSONObject>) newList.clone();
        // Redraws all rows, since the list is replaced whole and no per-item change is known.
        notifyDataSetChanged();
    }

}
