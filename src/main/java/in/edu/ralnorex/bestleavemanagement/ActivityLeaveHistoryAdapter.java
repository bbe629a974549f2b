/*
 * Shows a list of leave records in a RecyclerView, one row per JSONObject, and colours a row green
 * when its lvsanc value is Y. Each row's view button calls fetchLeave. That method starts a
 * background POST that asks a web service for the full leave record and its employee. When the
 * reply arrives on the UI thread, the method fills one shared details layout and shows it in an
 * AlertDialog. Shared state is the row list, which updateHistory swaps, the context and activity
 * used for preferences and dialogs, and DialogView. DialogView is inflated once and reused by
 * every dialog, so it keeps its old text and visibility and must be detached from its last dialog
 * first.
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
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLeaveHistoryAdapter extends RecyclerView.Adapter<ActivityLeaveHistoryAdapter.MyViewHolder> {
    /**
     * Row i shows histarray.get(i). Each object needs the keys leaveid, fromdate, todate, lvtypeid
     * and reason, or binding stops at the first missing key.
     */
    private ArrayList<JSONObject> histarray;
    private Context context;
    private Activity activity;
    /**
     * The details layout is inflated once in the constructor and reused for every leave shown.
     * Each fetch must overwrite every field and reset every optional section's visibility, or
     * values from the previous leave remain on screen.
     */
    View DialogView;
    private Spinner spn_year;
    private Spinner spn_month;
    MyViewHolder holder = null;

    /**
     * Swaps in a shallow clone of the caller's list, so later adds or removes on that list don't
     * reach the adapter, while the JSONObjects themselves stay shared. notifyDataSetChanged then
     * rebinds every row. A null argument throws a NullPointerException at clone().
     */
    public void updateHistory(ArrayList<JSONObject> newHistArray) {
        histarray=null;
        histarray = (ArrayList)newHistArray.clone();
        notifyDataSetChanged();

    }

    /**
     * Looks up the row's five views once per holder, so recycled rows rebind without searching the
     * layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView leaveid, fromdate, todate, reason;
        Button btn_view;

        public MyViewHolder(View view) {
            super(view);
            leaveid = (TextView) view.findViewById(R.id.leaveid);
            fromdate = (TextView) view.findViewById(R.id.fromdate);
            todate = (TextView) view.findViewById(R.id.todate);
            reason = (TextView) view.findViewById(R.id.reason);
            btn_view = (Button) view.findViewById(R.id.btn_view);

        }
    }

    /**
     * Unlike updateHistory, keeps the caller's list by reference. The details view is inflated
     * with no root and attachToParent false, so it has no parent until the first dialog takes it
     * through setView.
     */
    ActivityLeaveHistoryAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> histarray, Activity activity,Spinner spn_month,Spinner spn_year) {
        this.histarray = histarray;
        this.context=context;
        this.activity = activity;
        this.spn_month=spn_month;
        this.spn_year=spn_year;
        DialogView = LayoutInflater.from(activity).inflate(R.layout.activity_leave_history_item_details, null, false);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching keeps the parent's layout params, and
        // RecyclerView does the attaching itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_leave_history_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // RecyclerView only passes positions from 0 to getItemCount()-1, so get() stays in range
        // while the list isn't changed without a notify.
        final JSONObject jsonObject = histarray.get(position);
        try {
            Utility utility=new  Utility();

            final String strleaveid = jsonObject.getString("leaveid");
            holder.leaveid.setText(String.format("Leave id : %s", strleaveid));
            // Dates go String to Date with the pattern yyyy-MM-dd, then Date to String with
            // dd-MM-yyyy. For example, 2019-03-07 is shown as From :07-03-2019.
            holder.fromdate.setText(String.format("From :%s", utility.getDateByFormat(utility.getDateByFormat(jsonObject.getString("fromdate"),"yyyy-MM-dd"),"dd-MM-yyyy")));
            holder.todate.setText(String.format("To : %s", utility.getDateByFormat(utility.getDateByFormat(jsonObject.getString("todate"),"yyyy-MM-dd"),"dd-MM-yyyy")));
            // The row's reason line joins the leave type and the reason, e.g. "CL - fever".
            holder.reason.setText(String.format("%s - %s", jsonObject.getString("lvtypeid"), jsonObject.getString("reason")));
            // Green only when lvsanc is present and, after trim, equals Y ignoring case, e.g. " y
            // " counts. Every other case sets white explicitly, because a recycled row view would
            // otherwise keep the green from an earlier binding.
            if(jsonObject.has("lvsanc")) {
                if(jsonObject.getString("lvsanc")!=null) {
                    if (jsonObject.getString("lvsanc").trim().equalsIgnoreCase("Y")) {
                        System.out.println("HERE");
                        holder.itemView.setBackgroundColor(Color.GREEN);
                    } else {
                        holder.itemView.setBackgroundColor(Color.WHITE);
                    }
                }else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                }
            }else{
                holder.itemView.setBackgroundColor(Color.WHITE);
            }



            // The check number is read at bind time and captured by the listener below. fetchLeave
            // reads the same preference again for the userid field.
            final String strCheckno=BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");
            // The listener is replaced on every bind, so a recycled row fetches the leave id of
            // the item it now shows, not its earlier one.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   try {
                            // Every row passes the same shared DialogView, so only one details
                            // layout exists for the whole adapter.
                            fetchLeave(context,strCheckno,strleaveid,DialogView);


                    } catch (JSONException e) {
                           e.printStackTrace();
                       }

                }
            });


        } catch (Exception e) {
            // Any exception here is only logged. Fields set before the failing key keep their new
            // text, and the ones after it keep whatever the recycled view showed last.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the current list. Changing the list size without updateHistory skips
        // the notify, and binding can then ask for a position that is out of range.
        return histarray.size();
    }

    /**
     * Defines and starts a one-shot AsyncTask. The three execute arguments arrive in
     * doInBackground as params[0] check number, params[1] leave id and params[2] user id, so their
     * order must match on both sides.
     */
    private void fetchLeave(final Context ctx, final String checkNo, final String leaveId, final View DialogView) throws JSONException {

        // Reads the same checkno preference as onBindViewHolder, so the checkno and userid form
        // fields carry the same stored value.
        final String userId=BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

        class getLeave extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            /**
             * The endpoint is built from the base path that Utility returns, with
             * /webresources/leave/getLeave added to it.
             */
            String strUrl = (new Utility()).getURLPath() + "/webresources/leave/getLeave";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the request. The final false makes the progress
                // dialog non-cancelable, so each outcome handled in onPostExecute must dismiss it
                // itself.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs on a worker thread and posts a form with four fields, checkno, leaveid,
                // userid and the stored mPin.
                RequestData rh = new RequestData();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("checkno", params[0]);
                data.put("leaveid", params[1]);
                data.put("userid", params[2]);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));
                // With no connectivity, the task returns the networkDataError text instead of a
                // reply, so onPostExecute tells the outcomes apart only by string content.
                if (rh.chkConnectivity(ctx))
                    return rh.sendPostRequest(strUrl, data);
                else
                    return Utility.networkDataError;

            }

            @Override
            protected void onPostExecute(String s) {
                // Errors are found by substring, with requestDataError checked before
                // networkDataError. In both cases the whole text is shown verbatim in a cancelable
                // alert. Any other text is treated as the JSON reply.
                if (s.contains(Utility.requestDataError)) {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(s);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else if (s.contains(Utility.networkDataError)) {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(s);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else {
                    TextView lbl_inlieudate,lbl_half,lbl_timefrom,lbl_timeto,lbl_leave_time,lv_checkno,lv_name,lv_leaveid,lv_lvtypeid,lv_appldate, lv_fromdate, lv_todate, lv_inlieudate, lv_halfdaymark, lv_half, lv_timefrom, lv_timeto, lv_leavetime, lv_reason, lv_lvsanc, lv_lvrecommend, lv_lvsanction, lv_recommendby, lv_sancby, lv_recommenddate, lv_sancdate, lv_lvrecomreason, lv_sancreason, lv_lvdays, lv_lvadj, lv_slpladj, lv_ndadj;
                    final AlertDialog leaveDialog;
                    try{
                        // A successful reply must be a JSON object holding both a leave object and
                        // an employee object. If either is missing, the catch below shows the
                        // alert.
                        JSONObject json = new JSONObject(s);
                        final JSONObject leave = json.getJSONObject("leave");
                        JSONObject employee = json.getJSONObject("employee");

                        // The details view is reused, so detach it from any earlier dialog first
                        if (DialogView.getParent() != null) {
                            // A View can have only one parent, and the dialog would throw when
                            // attaching DialogView if an earlier dialog still held it.
                            ViewGroup parent = (ViewGroup) DialogView.getParent();
                            parent.removeView(DialogView);
                        }
                        AlertDialog.Builder leaveDetailBuilder = new AlertDialog.Builder(activity);

                        // The close button belongs to the shared view, so its listener is rebound
                        // on every fetch to dismiss this dialog and not the one before it.
                        leaveDialog = leaveDetailBuilder.create();
                        leaveDialog.setView(DialogView);
                        View btn_close = DialogView.findViewById(R.id.btn_close);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                leaveDialog.dismiss();
                            }
                        });
                        // These lookups are repeated on every fetch, because the views belong to
                        // the shared DialogView and aren't cached anywhere else.
                        lv_checkno = (TextView) DialogView.findViewById(R.id.checkno);
                        lv_name = (TextView) DialogView.findViewById(R.id.name);
                        lv_appldate = (TextView) DialogView.findViewById(R.id.appldate);
                        lv_leaveid = (TextView) DialogView.findViewById(R.id.leaveid);
                        lv_lvtypeid = (TextView) DialogView.findViewById(R.id.lvtypeid);
                        lv_fromdate = (TextView) DialogView.findViewById(R.id.fromdate);
                        lv_todate = (TextView) DialogView.findViewById(R.id.todate);
                        lv_inlieudate = (TextView) DialogView.findViewById(R.id.inlieudate);
                        lv_halfdaymark = (TextView) DialogView.findViewById(R.id.halfdaymark);
                        lv_half = (TextView) DialogView.findViewById(R.id.half);
                        lv_timefrom = (TextView) DialogView.findViewById(R.id.timefrom);
                        lv_timeto = (TextView) DialogView.findViewById(R.id.timeto);
                        lv_leavetime = (TextView) DialogView.findViewById(R.id.leavetime);
                        lv_reason = (TextView) DialogView.findViewById(R.id.reason);
                        lv_lvsanc = (TextView) DialogView.findViewById(R.id.lvsanc);
                        lv_lvrecommend = (TextView) DialogView.findViewById(R.id.lvrecommend);
                        lv_lvsanction = (TextView) DialogView.findViewById(R.id.lvsanction);
                        lv_recommendby = (TextView) DialogView.findViewById(R.id.recommendby);
                        lv_sancby = (TextView) DialogView.findViewById(R.id.sancby);
                        lv_recommenddate = (TextView) DialogView.findViewById(R.id.recommenddate);
                        lv_sancdate = (TextView) DialogView.findViewById(R.id.sancdate);
                        lv_lvrecomreason = (TextView) DialogView.findViewById(R.id.lvrecomreason);
                        lv_sancreason = (TextView) DialogView.findViewById(R.id.sancreason);
                        lv_lvdays = (TextView) DialogView.findViewById(R.id.lvdays);
                        lv_lvadj = (TextView) DialogView.findViewById(R.id.lvadj);
                        lv_slpladj = (TextView) DialogView.findViewById(R.id.slpladj);
                        lv_ndadj = (TextView) DialogView.findViewById(R.id.ndadj);


                        lbl_inlieudate = (TextView) DialogView.findViewById(R.id.lbl_inlieudate);
                        lbl_half = (TextView) DialogView.findViewById(R.id.lbl_half);
                        lbl_timefrom = (TextView) DialogView.findViewById(R.id.lbl_timefrom);
                        lbl_timeto = (TextView) DialogView.findViewById(R.id.lbl_timeto);
                        lbl_leave_time = (TextView) DialogView.findViewById(R.id.lbl_leavetime);

                        Utility utility=new  Utility();

                        lv_checkno.setText(leave.getString("checkno"));
                        lv_name.setText(employee.getString("name"));
                        lv_leaveid.setText(leave.getString("leaveid"));
                        lv_lvtypeid.setText(leave.getString("lvtypeid"));
                        // getDateByFormat works both ways here: a String and a pattern give a
                        // Date, and a Date and a pattern give a String.
                        java.util.Date strDate=utility.getDateByFormat(leave.getString("datestamp"),"yyyy-MM-dd");
                        lv_appldate.setText(utility.getDateByFormat(strDate,"dd-MM-yyyy"));
                        lv_fromdate.setText(utility.getDateByFormat(utility.getDateByFormat(leave.getString("fromdate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                        lv_todate.setText(utility.getDateByFormat(utility.getDateByFormat(leave.getString("todate"),"yyyy-MM-dd"),"dd-MM-yyyy"));

                        // The label and value are hidden first and shown only when a real date
                        // exists, because the shared view may still show the last leave's date.
                        lbl_inlieudate.setVisibility(View.GONE);
                        lv_inlieudate.setVisibility(View.GONE);

                        // A missing value is detected as the text null, compared ignoring case.
                        if(leave.getString("inlieudate").equalsIgnoreCase("null")) {
                            lv_inlieudate.setText("");
                        }else{
                            lv_inlieudate.setText(utility.getDateByFormat(utility.getDateByFormat(leave.getString("inlieudate"),"yyyy-MM-dd"),"dd-MM-yyyy"));
                            lbl_inlieudate.setVisibility(View.VISIBLE);
                            lv_inlieudate.setVisibility(View.VISIBLE);
                        }
                        lv_halfdaymark.setText(leave.getString("halfdaymark"));


                        lbl_half.setVisibility(View.GONE);
                        lv_half.setVisibility(View.GONE);

                        // F becomes F-First and S becomes S-Second, and both are shown. Any other
                        // non-null value, e.g. X, is still written into the field, but the label
                        // and value stay hidden.
                        if(leave.getString("half").equalsIgnoreCase("null")){
                            lv_half.setText("");
                        }else{
                            lbl_half.setVisibility(View.VISIBLE);
                            lv_half.setVisibility(View.VISIBLE);
                            //F-First S-Second
                            if (leave.getString("half").trim().equalsIgnoreCase("F")){
                                lv_half.setText("F-First");
                            }else if (leave.getString("half").trim().equalsIgnoreCase("S")){
                                lv_half.setText("S-Second");
                            }else{
                                lbl_half.setVisibility(View.GONE);
                                lv_half.setVisibility(View.GONE);
                                lv_half.setText(leave.getString("half"));
                            }
                        }


                        // timefrom and timeto only set text here. Whether they show is decided
                        // below by leavetime alone.
                        if(leave.getString("timefrom").equalsIgnoreCase("null")){
                            lv_timefrom.setText("");
                        }else{
                            lv_timefrom.setText(leave.getString("timefrom"));
                        }

                        if(leave.getString("timeto").equalsIgnoreCase("null")){
                            lv_timeto.setText("");
                        }else{
                            lv_timeto.setText(leave.getString("timeto"));
                        }

                        lbl_timefrom.setVisibility(View.GONE);
                        lbl_timeto.setVisibility(View.GONE);
                        lbl_leave_time.setVisibility(View.GONE);
                        lv_timefrom.setVisibility(View.GONE);
                        lv_timeto.setVisibility(View.GONE);
                        lv_leavetime.setVisibility(View.GONE);

                        // When leavetime is null, all three time values are cleared and hidden
                        // even if timefrom had a value. For example, timefrom 10:00 with leavetime
                        // null shows nothing.
                        if(leave.getString("leavetime").equalsIgnoreCase("null")){
                            lv_leavetime.setText("");
                            lv_timefrom.setText("");
                            lv_timeto.setText("");
                        }else{
                            lv_leavetime.setText(leave.getString("leavetime"));
                            lbl_timefrom.setVisibility(View.VISIBLE);
                            lbl_timeto.setVisibility(View.VISIBLE);
                            lbl_leave_time.setVisibility(View.VISIBLE);
                            lv_timefrom.setVisibility(View.VISIBLE);
                            lv_timeto.setVisibility(View.VISIBLE);
                            lv_leavetime.setVisibility(View.VISIBLE);
                        }


                        if(leave.getString("lvsanc").equalsIgnoreCase("null")){
                            lv_lvsanc.setText("");
                        }else{
                            lv_lvsanc.setText(leave.getString("lvsanc"));
                        }



                        lv_reason.setText(leave.getString("reason"));

                        if(leave.getString("lvrecommend").equalsIgnoreCase("null")) {
                            lv_lvrecommend.setText("");
                        }else{
                            lv_lvrecommend.setText(leave.getString("lvrecommend"));
                        }

                        // A recommender id of 0 is treated like null and shown blank. The same
                        // rule applies to sancby below.
                        if(leave.getString("recommendby").equalsIgnoreCase("null") || leave.getString("recommendby").equalsIgnoreCase("0") ) {
                            lv_recommendby.setText("");
                        }else{
                            lv_recommendby.setText(leave.getString("recommendby"));
                        }

                        if(leave.getString("recommenddate").equalsIgnoreCase("null")) {
                            lv_recommenddate.setText("");
                        }else{
                            // strDate is reused for this conversion. Recommend and sanction dates
                            // get the same yyyy-MM-dd to dd-MM-yyyy change as the other dates.
                            strDate=utility.getDateByFormat(leave.getString("recommenddate"),"yyyy-MM-dd");
                            lv_recommenddate.setText(utility.getDateByFormat(strDate,"dd-MM-yyyy"));
                        }

                        if(leave.getString("lvsanction").equalsIgnoreCase("null")) {
                            lv_lvsanction.setText("");
                        }else{
                            lv_lvsanction.setText(leave.getString("lvsanction"));
                        }

                        if(leave.getString("sancby").equalsIgnoreCase("null") || leave.getString("sancby").equalsIgnoreCase("0")) {
                            lv_sancby.setText("");
                        }else{
                            lv_sancby.setText(leave.getString("sancby"));
                        }

                        if(leave.getString("sancdate").equalsIgnoreCase("null")) {
                            lv_sancdate.setText("");
                        }else{
                            strDate=utility.getDateByFormat(leave.getString("sancdate"),"yyyy-MM-dd");
                            lv_sancdate.setText(utility.getDateByFormat(strDate,"dd-MM-yyyy"));
                        }

                        if(leave.getString("lvrecomreason").equalsIgnoreCase("null")) {
                            lv_lvrecomreason.setText("");
                        }else{
                            lv_lvrecomreason.setText(leave.getString("lvrecomreason"));
                        }

                        if(leave.getString("sancreason").equalsIgnoreCase("null")) {
                            lv_sancreason.setText("");
                        }else{
                            lv_sancreason.setText(leave.getString("sancreason"));
                        }

                        if(leave.getString("lvdays").equalsIgnoreCase("null")) {
                            lv_lvdays.setText("");
                        }else{
                            lv_lvdays.setText(leave.getString("lvdays"));

                        }



                        // These three adjustment values have no null check, so a value that reads
                        // as null is shown as the text null.
                        lv_lvadj.setText(leave.getString("lvadj"));
                        lv_slpladj.setText(leave.getString("slpladj"));
                        lv_ndadj.setText(leave.getString("ndadj"));



                        // The progress dialog is dismissed and the details shown only after every
                        // field above was filled without an exception.
                        loading.dismiss();
                        leaveDialog.show();
                    } catch (Exception e) {
                        // Any failure in the success path, such as bad JSON, a missing key or an
                        // unparsable date, shows its message in an alert. The nested catch repeats
                        // the same alert with the second exception if building the first one
                        // throws.
                        try {
                            loading.dismiss();
                            e.printStackTrace();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(e.getMessage());
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        } catch (Exception e1) {

                            loading.dismiss();
                            e1.printStackTrace();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(e1.getMessage());
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        }
                    }



                }
            }

        }
        // The task is created as a new local instance on every tap, because an AsyncTask instance
        // can be executed only once. execute must run on the UI thread, which holds here because
        // it is reached from a click listener.
        getLeave getLeave = new getLeave();
        getLeave.execute(checkNo,leaveId,userId);
    }
}
