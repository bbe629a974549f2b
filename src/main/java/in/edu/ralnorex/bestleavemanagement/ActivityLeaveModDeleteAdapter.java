/*
 * Binds a list of leave records, each a JSONObject, to RecyclerView rows that show the leave id,
 * dates and reason, with view, modify and delete buttons on each row. View and modify each post
 * the leave id, the stored checkno and the stored mPin to the getLeave endpoint on an AsyncTask.
 * The reply then fills one of two dialog layouts. The constructor inflates each layout once and
 * every later dialog reuses it, so each must be detached from its old parent before it is shown
 * again. Modify also fills two officer spinners and passes the chosen codes to LeaveService;
 * delete asks for confirmation and then runs DeleteLeaveTask, which reads this adapter's activity
 * and DialogView fields directly.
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

public class ActivityLeaveModDeleteAdapter extends RecyclerView.Adapter<ActivityLeaveModDeleteAdapter.MyViewHolder> {
    /**
     * Backing list for getItemCount and onBindViewHolder; updateHistory replaces the whole list
     * rather than editing it in place.
     */
    private ArrayList<JSONObject> leaveArrarList;
    MyViewHolder holder = null;
    /**
     * Used for settings reads, toasts and ArrayAdapters here, and as the Context of the restart
     * intent in RestartActivityListener, which reads it through DeleteLeaveTask.
     */
    Context context ;
    /**
     * Owns every alert and progress window built here; DeleteLeaveTask and RestartActivityListener
     * read this field directly, so it must stay visible to the package.
     */
    Activity activity;
    /**
     * One modify layout shared by every modify dialog, so text, spinner adapters and listeners
     * from the last leave stay on it until the next fetch overwrites them.
     */
    View ModifyView;
    /**
     * One detail layout shared by every view dialog; deleteleave and DeleteLeaveTask detach it
     * too, so it is free for the next view dialog.
     */
    View DialogView;
    private Spinner spn_month;
    private Spinner spn_year;
    /**
     * Both dialog layouts are inflated here from the activity with a null root, so they start with
     * no parent and are kept for the adapter's whole life.
     */
    ActivityLeaveModDeleteAdapter(Context mContext,int resource, ArrayList<JSONObject> larrayList,Activity activty,Spinner mspn_month,Spinner mspn_year){
        leaveArrarList = larrayList;
        context = mContext;
        activity=activty;
        this.spn_month=mspn_month;
        this.spn_year=mspn_year;
        LayoutInflater inflater = LayoutInflater.from(activity);
        ModifyView=inflater.inflate(R.layout.activity_leave_application_mod_del_item_details_mod,null,false);
        DialogView=inflater.inflate(R.layout.activity_leave_application_mod_del_item_details,null,false);
    }

    @Override
    public ActivityLeaveModDeleteAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_leave_application_mod_del_item, parent, false);
        return new ActivityLeaveModDeleteAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ActivityLeaveModDeleteAdapter.MyViewHolder holder, int position) {
        // position is within 0 to getItemCount() minus 1 of the current leaveArrarList.
        JSONObject item = leaveArrarList.get(position);
        try {
            Utility utility=new Utility();
            // Read outside the inner try, so a missing leaveid jumps straight to the outer catch
            // before any listener is set; it is final so the three click listeners can capture
            // this row's id.
            final  String strleaveid=item.getString("leaveid");
            try {
                // Through the inner catch, a missing date, type or reason key stops only the text
                // filling: fields set before the failing key show new text, later ones keep the
                // text from the row's previous binding, and the listeners below are still set.
                holder.leaveid.setText("Leave Id : " + strleaveid);
                holder.fromdate.setText("From : "+item.getString("fromdate"));
                holder.todate.setText("To : "+item.getString("todate"));
                holder.appldate.setText("Appl Date : "+item.getString("datestamp"));
                // Joins type and reason with a dash, e.g. lvtypeid 3 and reason trip give "3 -
                // trip".
                holder.reason.setText(item.getString("lvtypeid")+" - " + item.getString("reason"));
            }
            catch(JSONException je){
                je.printStackTrace();
            }

            // set on item Views click listeners
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // fetchLeave only starts the task and parses nothing itself; the JSON is
                        // read later in the task's onPostExecute, which handles its own errors, so
                        // this catch exists only because of the declared exception.
                        fetchLeave(context, strleaveid, DialogView);
                    }
                    catch(JSONException je){
                        je.printStackTrace();
                    }
                }
            });

            holder.btn_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same pattern as the view button, but with the shared ModifyView.
                        modifyLeave(context, strleaveid, ModifyView);
                    }
                    catch(JSONException je){
                        je.printStackTrace();
                    }
                }
            });

            holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored checkno is read at click time, not at bind time, and
                    // DeleteLeaveTask sends it as both checkno and userid.
                    deleteleave(context, strleaveid, BestlmsSharedPreferences.readSharedSetting(context,"checkno",""));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return leaveArrarList.size();
    }

    /**
     * Looks up each row widget once per inflated row, so a recycled row only needs new text and
     * listeners in onBindViewHolder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView  leaveid,appldate,fromdate,todate,reason;
        Button    btn_view,btn_modify,btn_delete;


        public MyViewHolder(View view) {
            super(view);
            leaveid = (TextView) view.findViewById(R.id.leaveid);
            appldate = (TextView) view.findViewById(R.id.appldate);
            fromdate = (TextView) view.findViewById(R.id.fromdate);
            todate = (TextView) view.findViewById(R.id.todate);
            reason = (TextView) view.findViewById(R.id.reason);
            btn_view = (Button) view.findViewById(R.id.btn_view);
            btn_modify = (Button) view.findViewById(R.id.btn_modify);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);

        }
    }


    /**
     * Only creates and starts a getLeave task; the request runs on a background thread and the
     * dialog is built later in onPostExecute. Must be called on the UI thread, since
     * AsyncTask.execute and the ProgressDialog in onPreExecute need it.
     */
    private void  fetchLeave(final  Context ctx, final String pleaveid,final View DialogView) throws JSONException {
        String strcheckno=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");
        // strcheckno and puserid both read the stored checkno setting, so the request's checkno
        // and userid carry the same value, or an empty string if nothing was stored.
        final  String puserid=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");
        // A new task object is built on every click because an AsyncTask instance can be executed
        // only once.
        class getLeave extends AsyncTask<String,Void,String>{
            ProgressDialog loading;
            String strUrl=new Utility().getURLPath() + "/webresources/leave/getLeave";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress window cannot be cancelled by the user, so every branch of
                // onPostExecute dismisses it.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData rh = new RequestData();
                String strLocalcheckno=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");
                HashMap<String,String> data = new HashMap<String,String>();
                data.put("checkno",params[0]);
                data.put("leaveid",params[1]);
                data.put("userid",params[2]);
                // The stored mPin goes with every request; it is an empty string if the setting
                // was never written.
                data.put("mpin",BestlmsSharedPreferences.readSharedSetting(ctx,"mPin",""));
                if (rh.chkConnectivity(ctx))
                {
                    String result = rh.sendPostRequest(strUrl,data);
                    return result;
                }
                else
                {
                    String result =Utility.networkDataError;
                    return result;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Back on the UI thread. Error markers are matched with contains, so a reply
                // holding either marker anywhere is shown raw in an alert, and requestDataError is
                // tested first. Any other reply is parsed as a JSON object holding leave and
                // employee objects.
                if (result.contains(Utility.requestDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
                else  if (result.contains(Utility.networkDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
                else {
                    try {
                        // A reply that is not JSON, or that lacks leave or employee, throws into
                        // the outer catch, which shows the exception message instead of the
                        // dialog.
                        JSONObject jObj = new JSONObject(result);
                        JSONObject leaveJsonObj = jObj.getJSONObject("leave");
                        JSONObject empJsonObj = jObj.getJSONObject("employee");
                        // Detach the reused dialog view from any previous parent
                        if (DialogView.getParent() != null) {
                            ((ViewGroup) DialogView.getParent()).removeView(DialogView);
                        }
                        TextView checkno, name, appldate, leaveid, lvtypeid, fromdate, todate, inlieudate, halfdaymark, half, timefrom, timeto, leavetime, reason;
                        TextView lvsanc, lvrecommend, lvsanction, recommendby, sancby, recommenddate, sancdate, lvrecomreason, sancreason;
                        TextView lvdays, lvadj, slpladj, ndadj;
                        TextView lbl_inlieudate, lbl_half, lbl_timefrom, lbl_timeto, lbl_leavetime;

                        // setView needs a view with no parent, so the detach above must come
                        // first; without it a second tap would fail when the dialog tries to add a
                        // view that already has a parent.
                        final AlertDialog DialogViewBox=new AlertDialog.Builder(activity).create();
                        DialogViewBox.setView(DialogView);
                        Button btn_dialogclose = (Button) DialogView.findViewById(R.id.btn_close);
                        // The close listener is replaced on every fetch, so it always dismisses
                        // the newest dialog and not one from an earlier tap.
                        btn_dialogclose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogViewBox.dismiss();
                            }
                        });
                        checkno = (TextView) DialogView.findViewById(R.id.checkno);
                        name = (TextView) DialogView.findViewById(R.id.name);
                        appldate = (TextView) DialogView.findViewById(R.id.appldate);
                        leaveid = (TextView) DialogView.findViewById(R.id.leaveid);

                        lvtypeid = (TextView) DialogView.findViewById(R.id.lvtypeid);
                        fromdate = (TextView) DialogView.findViewById(R.id.fromdate);
                        todate = (TextView) DialogView.findViewById(R.id.todate);

                        inlieudate = (TextView) DialogView.findViewById(R.id.inlieudate);
                        halfdaymark = (TextView) DialogView.findViewById(R.id.halfdaymark);
                        half = (TextView) DialogView.findViewById(R.id.half);
                        timefrom = (TextView) DialogView.findViewById(R.id.timefrom);
                        timeto = (TextView) DialogView.findViewById(R.id.timeto);
                        leavetime = (TextView) DialogView.findViewById(R.id.leavetime);

                        reason = (TextView) DialogView.findViewById(R.id.reason);

                        lvsanc = (TextView) DialogView.findViewById(R.id.lvsanc);
                        lvrecommend = (TextView) DialogView.findViewById(R.id.lvrecommend);
                        lvsanction = (TextView) DialogView.findViewById(R.id.lvsanction);
                        recommendby = (TextView) DialogView.findViewById(R.id.recommendby);
                        sancby = (TextView) DialogView.findViewById(R.id.sancby);
                        recommenddate = (TextView) DialogView.findViewById(R.id.recommenddate);
                        sancdate = (TextView) DialogView.findViewById(R.id.sancdate);
                        lvrecomreason = (TextView) DialogView.findViewById(R.id.lvrecomreason);
                        sancreason = (TextView) DialogView.findViewById(R.id.sancreason);
                        lvdays = (TextView) DialogView.findViewById(R.id.lvdays);
                        lvadj = (TextView) DialogView.findViewById(R.id.lvadj);
                        slpladj = (TextView) DialogView.findViewById(R.id.slpladj);
                        ndadj = (TextView) DialogView.findViewById(R.id.ndadj);

                        lbl_inlieudate = (TextView) DialogView.findViewById(R.id.lbl_inlieudate);
                        lbl_half = (TextView) DialogView.findViewById(R.id.lbl_half);
                        lbl_timefrom = (TextView) DialogView.findViewById(R.id.lbl_timefrom);
                        lbl_timeto = (TextView) DialogView.findViewById(R.id.lbl_timeto);
                        lbl_leavetime = (TextView) DialogView.findViewById(R.id.lbl_leavetime);

                        Utility utility = new Utility();
                        try {
                            // getString throws JSONException for a missing key and ends this block
                            // early. The toast shows the error, fields already set keep their new
                            // values, the rest keep values from the previous leave, and the dialog
                            // below still opens.
                            checkno.setText(leaveJsonObj.getString("checkno"));
                            name.setText(empJsonObj.getString("name"));
                            leaveid.setText(leaveJsonObj.getString("leaveid"));
                            lvtypeid.setText(leaveJsonObj.getString("lvtypeid"));
                            appldate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("datestamp"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            fromdate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("fromdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            todate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("todate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            // Hidden first so a date shown for an earlier leave does not stay
                            // visible on the reused view. org.json's getString returns the text
                            // null for a JSON null, and that is what the check below matches.
                            lbl_inlieudate.setVisibility(View.GONE);
                            inlieudate.setVisibility(View.GONE);
                            if (leaveJsonObj.getString("inlieudate").equalsIgnoreCase("null"))
                                inlieudate.setText("");
                            else {
                                inlieudate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("inlieudate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                                lbl_inlieudate.setVisibility(View.VISIBLE);
                                inlieudate.setVisibility(View.VISIBLE);
                            }

                            halfdaymark.setText(leaveJsonObj.getString("halfdaymark"));
                            // Only F or S, trimmed and in any case, make the half row visible,
                            // e.g. " s " shows S-Second. Any other non-null value is written to
                            // the field but stays hidden.
                            lbl_half.setVisibility(View.GONE);
                            half.setVisibility(View.GONE);
                            if (leaveJsonObj.getString("half").equalsIgnoreCase("null"))
                                half.setText("");
                            else {
                                lbl_half.setVisibility(View.VISIBLE);
                                half.setVisibility(View.VISIBLE);

                                if (leaveJsonObj.getString("half").trim().equalsIgnoreCase("F"))
                                    half.setText("F-First");
                                else if (leaveJsonObj.getString("half").trim().equalsIgnoreCase("S"))
                                    half.setText("S-Second");
                                else {
                                    lbl_half.setVisibility(View.GONE);
                                    half.setVisibility(View.GONE);
                                    half.setText(leaveJsonObj.getString("half"));
                                }

                            }

                            // timefrom and timeto are filled here, but the leavetime block below
                            // decides whether they are shown and clears them when leavetime is
                            // null, so that block must come after these two.
                            if (leaveJsonObj.getString("timefrom").equalsIgnoreCase("null"))
                                timefrom.setText("");
                            else
                                timefrom.setText(leaveJsonObj.getString("timefrom"));

                            if (leaveJsonObj.getString("timeto").equalsIgnoreCase("null"))
                                timeto.setText("");
                            else
                                timeto.setText(leaveJsonObj.getString("timeto"));

                            // All time rows start hidden and are shown together only when
                            // leavetime is present; e.g. a null leavetime with timefrom 10:00
                            // shows no time rows and empties timefrom.
                            lbl_timefrom.setVisibility(View.GONE);
                            lbl_timeto.setVisibility(View.GONE);
                            lbl_leavetime.setVisibility(View.GONE);
                            timefrom.setVisibility(View.GONE);
                            timeto.setVisibility(View.GONE);
                            leavetime.setVisibility(View.GONE);

                            if (leaveJsonObj.getString("leavetime").equalsIgnoreCase("null")) {
                                leavetime.setText("");
                                timefrom.setText("");
                                timeto.setText("");
                            } else {
                                leavetime.setText(leaveJsonObj.getString("leavetime"));
                                lbl_timefrom.setVisibility(View.VISIBLE);
                                lbl_timeto.setVisibility(View.VISIBLE);
                                lbl_leavetime.setVisibility(View.VISIBLE);
                                timefrom.setVisibility(View.VISIBLE);
                                timeto.setVisibility(View.VISIBLE);
                                leavetime.setVisibility(View.VISIBLE);
                            }

                            if (leaveJsonObj.getString("lvsanc").equalsIgnoreCase("null"))
                                lvsanc.setText("");
                            else
                                lvsanc.setText(leaveJsonObj.getString("lvsanc"));

                            reason.setText(leaveJsonObj.getString("reason"));

                            if (leaveJsonObj.getString("lvrecommend").equalsIgnoreCase("null"))
                                lvrecommend.setText("");
                            else
                                lvrecommend.setText(leaveJsonObj.getString("lvrecommend"));

                            // A recommendby of 0 is treated like null and left blank; sancby below
                            // follows the same rule.
                            if (leaveJsonObj.getString("recommendby").equalsIgnoreCase("null") || leaveJsonObj.getString("recommendby").equalsIgnoreCase("0"))
                                recommendby.setText("");
                            else
                                recommendby.setText(leaveJsonObj.getString("recommendby"));

                            if (leaveJsonObj.getString("recommenddate").equalsIgnoreCase("null"))
                                recommenddate.setText("");
                            else
                                recommenddate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("recommenddate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            if (leaveJsonObj.getString("lvsanction").equalsIgnoreCase("null"))
                                lvsanction.setText("");
                            else
                                lvsanction.setText(leaveJsonObj.getString("lvsanction"));

                            if (leaveJsonObj.getString("sancby").equalsIgnoreCase("null") || leaveJsonObj.getString("sancby").equalsIgnoreCase("0"))
                                sancby.setText("");
                            else
                                sancby.setText(leaveJsonObj.getString("sancby"));

                            if (leaveJsonObj.getString("sancdate").equalsIgnoreCase("null"))
                                sancdate.setText("");
                            else
                                sancdate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("sancdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            if (leaveJsonObj.getString("lvrecomreason").equalsIgnoreCase("null"))
                                lvrecomreason.setText("");
                            else
                                lvrecomreason.setText(leaveJsonObj.getString("lvrecomreason"));

                            if (leaveJsonObj.getString("sancreason").equalsIgnoreCase("null"))
                                sancreason.setText("");
                            else
                                sancreason.setText(leaveJsonObj.getString("sancreason"));

                            if (leaveJsonObj.getString("lvdays").equalsIgnoreCase("null"))
                                lvdays.setText("");
                            else
                                lvdays.setText(leaveJsonObj.getString("lvdays"));

                            lvadj.setText(leaveJsonObj.getString("lvadj"));
                            slpladj.setText(leaveJsonObj.getString("slpladj"));
                            ndadj.setText(leaveJsonObj.getString("ndadj"));

                            // Dismissed only after every field is filled, so the progress window
                            // stays up for the whole fill.
                            loading.dismiss();
                        } catch (JSONException je) {
                            loading.dismiss();
                            Toast.makeText(context, je.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after the inner try both on success and after a caught
                        // JSONException, so a partly filled record still opens.
                        DialogViewBox.show();

                    } catch (Exception ex) {
                        // Reached for replies that cannot be parsed, for missing leave or employee
                        // objects, and for any runtime failure while wiring the dialog; in that
                        // case the detail dialog is not shown.
                        loading.dismiss();
                        ex.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(ex.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }});
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }

        // The array order must match the params indices used in doInBackground.
        new getLeave().execute(new String[]{strcheckno, pleaveid, puserid});
    }

    /**
     * Makes the same getLeave request as fetchLeave, but fills the modify layout. The two officer
     * spinners are the only editable parts, and submitting hands the leave to LeaveService.
     */
    private void modifyLeave(final Context ctx, final String pleaveid,final  View ModifyView) throws JSONException {
        String strcheckno=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");
        final  String puserid=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");

        class getLeave extends AsyncTask<String,Void,String>{
            ProgressDialog loading;
            String strUrl=new Utility().getURLPath() + "/webresources/leave/getLeave";
            /**
             * Set from the server reply, not from the arguments. Inside this class the field
             * pleaveid hides the method parameter of the same name, while the execute call at the
             * end still passes the parameter.
             */
            String pcheckno,pleaveid;
            /**
             * Officer codes sent on submit. They start as 0 and are overwritten with a code cut
             * from the selected spinner entry.
             */
            String pfrecofficer="0",pfsancofficer="0";
            EditText edittxt_recomreason;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData rh = new RequestData();
                String strLocalcheckno=BestlmsSharedPreferences.readSharedSetting(ctx,"checkno","");
                HashMap<String,String> data = new HashMap<String,String>();
                data.put("checkno",params[0]);
                data.put("leaveid",params[1]);
                data.put("userid",params[2]);
                data.put("mpin",BestlmsSharedPreferences.readSharedSetting(ctx,"mPin",""));
                if (rh.chkConnectivity(ctx))
                {
                    String result = rh.sendPostRequest(strUrl,data);
                    return result;
                }
                else
                {
                    String result =Utility.networkDataError;
                    return result;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Error handling matches fetchLeave: either marker shows the raw reply, and
                // anything else is parsed as JSON.
                if (result.contains(Utility.requestDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
                else  if (result.contains(Utility.networkDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(result);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.show();
                }
                else {
                    try {
                        // A reply without leave or employee throws to the outer catch, and the
                        // modify dialog is not shown.
                        JSONObject jObj = new JSONObject(result);
                        JSONObject leaveJsonObj = jObj.getJSONObject("leave");
                        JSONObject empJsonObj = jObj.getJSONObject("employee");
                        Utility utility = new Utility();
                        // Detach the reused modify view from any previous parent
                        if (ModifyView.getParent() != null) {
                            ((ViewGroup) ModifyView.getParent()).removeView(ModifyView);
                        }
                        TextView checkno, name, leaveid, lvtypeid, appldate, halfdaymark, half, fromdate, todate;
                        TextView inlieudate, timefrom, timeto, leavetime, lvdays, reason, recommendby, sancby;

                        checkno = (TextView) ModifyView.findViewById(R.id.checkno);
                        name = (TextView) ModifyView.findViewById(R.id.name);
                        leaveid = (TextView) ModifyView.findViewById(R.id.leaveid);
                        lvtypeid = (TextView) ModifyView.findViewById(R.id.lvtypeid);
                        appldate = (TextView) ModifyView.findViewById(R.id.appldate);

                        halfdaymark = (TextView) ModifyView.findViewById(R.id.halfdaymark);
                        half = (TextView) ModifyView.findViewById(R.id.half);
                        fromdate = (TextView) ModifyView.findViewById(R.id.fromdate);
                        todate = (TextView) ModifyView.findViewById(R.id.todate);
                        inlieudate = (TextView) ModifyView.findViewById(R.id.inlieudate);

                        timefrom = (TextView) ModifyView.findViewById(R.id.timefrom);
                        timeto = (TextView) ModifyView.findViewById(R.id.timeto);
                        leavetime = (TextView) ModifyView.findViewById(R.id.leavetime);
                        lvdays = (TextView) ModifyView.findViewById(R.id.lvdays);
                        reason = (TextView) ModifyView.findViewById(R.id.reason);
                        recommendby = (TextView) ModifyView.findViewById(R.id.recommendby);
                        sancby = (TextView) ModifyView.findViewById(R.id.sancby);

                        final TextView txt_forwardrecofficer=(TextView) ModifyView.findViewById(R.id.txtview_forwardrecofficer);
                        final TextView  txt_forwardsancofficer=(TextView) ModifyView.findViewById(R.id.txtview_forwardsancofficer);

                        final Spinner spn_forwardrecofficer = (Spinner) ModifyView.findViewById(R.id.spin_forwardrecofficer);
                        final Spinner spn_forwardsancofficer = (Spinner) ModifyView.findViewById(R.id.spin_forwardsancofficer);

                    /*  Fill Officer Spinner */

                        String  empPSID;
                        String  leaveofficer,recpsid,sancpsid;
                        Integer recofficer;
                        Integer sancofficer;
                        // The employee psid, the Leaveofficer text and the two default officers
                        // all come from stored settings; an unset setting reads as an empty
                        // string.
                        empPSID=BestlmsSharedPreferences.readSharedSetting(ctx,"psid","");
                        leaveofficer=BestlmsSharedPreferences.readSharedSetting(ctx,"Leaveofficer","");

                        recpsid = BestlmsSharedPreferences.readSharedSetting(ctx, "defaultrecofficer", "");
                        // An empty or blank default means no preset officer and maps to 0. A
                        // non-numeric value makes parseInt throw NumberFormatException; the outer
                        // catch then shows its message and the form does not open.
                        if (recpsid == null || recpsid.trim().equalsIgnoreCase("")) {
                            recofficer= 0;
                        } else {
                            recofficer = Integer.parseInt(recpsid);
                        }

                        sancpsid = BestlmsSharedPreferences.readSharedSetting(ctx, "defaultsancofficer", "");
                        if (sancpsid == null || sancpsid.trim().equalsIgnoreCase("")) {
                            sancofficer=0;
                        } else {
                            sancofficer = Integer.parseInt(sancpsid);
                        }

                        ArrayList<String> recList=new ArrayList<String>();
                        ArrayList<String> sancList=new ArrayList<String>();

                        // Both lists are built from the same stored Leaveofficer text and employee
                        // psid; they differ only in the default officer and the R or S flag
                        // passed.
                        recList=utility.fillDefaultOfficerList(leaveofficer, empPSID, recofficer,"R");
                        sancList=utility.fillDefaultOfficerList(leaveofficer, empPSID, sancofficer, "S");

                        int  recIndex=-1;
                        int  sancIndex=-1;
                        // The default officer's position in each list, or -1, which skips
                        // setSelection and leaves the spinner on its first entry.
                        recIndex= utility.getIndexFromOfficerList(recList, recofficer);
                        sancIndex=utility.getIndexFromOfficerList(sancList, sancofficer);

                        //Populate recommend spinner values
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, recList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        // Setting a new adapter on the reused spinner replaces the list left from
                        // the previous leave.
                        spn_forwardrecofficer.setAdapter(arrayAdapter);

                        if(recIndex!=-1) {
                            spn_forwardrecofficer.setSelection(recIndex);
                        }
                        // Android also calls onItemSelected for the initial selection once the
                        // spinner is laid out, so the field is normally filled without any tap.
                        spn_forwardrecofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) view).setTextColor(Color.rgb(0,0,0));
                                // Keeps the first six characters of the entry, trimmed, as the
                                // officer code; e.g. "12345  Name" gives "12345". Every entry must
                                // be at least six characters long, or substring throws.
                                pfrecofficer = parent.getItemAtPosition(position).toString();
                                pfrecofficer=pfrecofficer.substring(0,6).trim();
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        //Populate sanction spinner values
                        arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, sancList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        spn_forwardsancofficer.setAdapter(arrayAdapter);

                        if(sancIndex!=-1) {
                            spn_forwardsancofficer.setSelection(sancIndex);
                        }
                        // Same six-character rule as the recommend spinner, writing to
                        // pfsancofficer.
                        spn_forwardsancofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) view).setTextColor(Color.rgb(0,0,0));
                                pfsancofficer = parent.getItemAtPosition(position).toString();
                                pfsancofficer=pfsancofficer.substring(0,6).trim();
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        try {
                            // Submit sends these response values; if an earlier getString throws,
                            // they stay null and the form still opens.
                            pcheckno = leaveJsonObj.getString("checkno");
                            pleaveid = leaveJsonObj.getString("leaveid");

                            checkno.setText(leaveJsonObj.getString("checkno"));
                            name.setText(empJsonObj.getString("name"));
                            leaveid.setText(leaveJsonObj.getString("leaveid"));
                            lvtypeid.setText(leaveJsonObj.getString("lvtypeid"));
                            appldate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("datestamp"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            fromdate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("fromdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            todate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("todate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            // Unlike the view dialog, no row here is ever hidden; a null value
                            // just becomes empty text.
                            if (leaveJsonObj.getString("inlieudate").equalsIgnoreCase("null"))
                                inlieudate.setText("");
                            else
                                inlieudate.setText(utility.getDateByFormat(utility.getDateByFormat(leaveJsonObj.getString("inlieudate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            halfdaymark.setText(leaveJsonObj.getString("halfdaymark"));

                            if (leaveJsonObj.getString("half").equalsIgnoreCase("null"))
                                half.setText("");
                            else {
                                if (leaveJsonObj.getString("half").trim().equalsIgnoreCase("F"))
                                    half.setText("F-First");
                                else if (leaveJsonObj.getString("half").trim().equalsIgnoreCase("S"))
                                    half.setText("S-Second");
                                else
                                    half.setText(leaveJsonObj.getString("half"));
                            }

                            if (leaveJsonObj.getString("timefrom").equalsIgnoreCase("null"))
                                timefrom.setText("");
                            else
                                timefrom.setText(leaveJsonObj.getString("timefrom"));

                            if (leaveJsonObj.getString("timeto").equalsIgnoreCase("null"))
                                timeto.setText("");
                            else
                                timeto.setText(leaveJsonObj.getString("timeto"));

                            // Same rule as the view dialog: a null leavetime also clears timefrom
                            // and timeto.
                            if (leaveJsonObj.getString("leavetime").equalsIgnoreCase("null")) {
                                leavetime.setText("");
                                timefrom.setText("");
                                timeto.setText("");
                            } else
                                leavetime.setText(leaveJsonObj.getString("leavetime"));

                            if (leaveJsonObj.getString("lvdays").equalsIgnoreCase("null"))
                                lvdays.setText("");
                            else
                                lvdays.setText(leaveJsonObj.getString("lvdays"));

                            reason.setText(leaveJsonObj.getString("reason"));

                            if (leaveJsonObj.getString("recommendby").equalsIgnoreCase("null") || leaveJsonObj.getString("recommendby").equalsIgnoreCase("0"))
                                recommendby.setText("");
                            else
                                recommendby.setText(leaveJsonObj.getString("recommendby"));

                            if (leaveJsonObj.getString("sancby").equalsIgnoreCase("null") || leaveJsonObj.getString("sancby").equalsIgnoreCase("0"))
                                sancby.setText("");
                            else
                                sancby.setText(leaveJsonObj.getString("sancby"));

                            loading.dismiss();
                        } catch (JSONException je) {
                            loading.dismiss();
                            Toast.makeText(context, je.toString(), Toast.LENGTH_SHORT).show();
                        }

                        // Built after the fill and reached even after a caught JSONException, so
                        // the form can open with partial data.
                        final AlertDialog modifyLeave=new AlertDialog.Builder(activity).create();
                        modifyLeave.setView(ModifyView);
                        Button btn_submit = (Button) ModifyView.findViewById(R.id.btn_submit);
                        // Checks the recommend code first, then the sanction code, so only the
                        // first blank one is reported. When both are set, the dialog closes before
                        // LeaveService.modifyLeave receives the response ids, the two codes and
                        // the stored checkno as userid.
                        btn_submit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int err=0;
                                String errmsg="";
                                if (pfrecofficer.trim().equalsIgnoreCase("")){
                                    errmsg="Please recommend officer";
                                    err=err+1;
                                }
                                else if (pfsancofficer.trim().equalsIgnoreCase("")){
                                    errmsg="Please sanction officer";
                                    err=err+1;
                                }
                                if(err!=0){
                                    // ModifyView was inflated from the activity, so this alert
                                    // opens in that same activity.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ModifyView.getContext());
                                    builder.setMessage(errmsg);
                                    builder.setTitle("Alert");
                                    builder.setIcon(R.drawable.ic_report_red_24dp);
                                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }});
                                    AlertDialog alert = builder.create();
                                    alert.setCancelable(true);
                                    alert.show();
                                }
                                else {
                                    modifyLeave.dismiss();
                                    // Submit the modification through the leave service
                                    LeaveService objModifyLeave = new LeaveService();
                                    objModifyLeave.modifyLeave(pcheckno, pleaveid,pfrecofficer,pfsancofficer, puserid, ModifyView.getContext(),activity);
                                }
                            }
                        });
                        // Like the submit listener, the close listener is replaced on each fetch
                        // and dismisses only this dialog.
                        Button btn_dialogclose = (Button) ModifyView.findViewById(R.id.btn_close);
                        btn_dialogclose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                modifyLeave.dismiss();
                            }
                        });
                        modifyLeave.show();
                    } catch (Exception ex) {
                        // Also catches NumberFormatException from the stored officer defaults and
                        // failures from the Utility officer-list calls.
                        loading.dismiss();
                        ex.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(ex.getMessage());
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }});
                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.show();
                    }
                }
            }
        }
        // Starts the task with the method's own pleaveid, not the response field of the same name.
        new getLeave().execute(new String[]{strcheckno, pleaveid, puserid});

    }

    /**
     * Only asks for confirmation; the request itself runs in DeleteLeaveTask after YES. NO or a
     * cancel closes the alert and sends nothing.
     */
    private void deleteleave(final Context ctx,final String pleaveid,final String strcheckno){
        // Removes DialogView from any parent left by an earlier view dialog before a new dialog
        // opens.
        if (DialogView != null && DialogView.getParent() != null) {
            ((ViewGroup) DialogView.getParent()).removeView(DialogView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to delete this leave (id = " + pleaveid + ")?");
        builder.setTitle("Alert");
        builder.setIcon(R.drawable.ic_report_red_24dp);
        builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The argument order is checkno then leaveid; DeleteLeaveTask sends params[0] as
                // both checkno and userid.
                new DeleteLeaveTask(ActivityLeaveModDeleteAdapter.this,ctx)
                        .execute(new String[]{strcheckno,pleaveid});
            }
        });
        builder.setNegativeButton("NO",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * ArrayList.clone gives a shallow copy, so later adds or removes on the caller's list do not
     * reach the adapter, while the JSONObjects themselves are shared. notifyDataSetChanged then
     * rebinds every row. A null argument throws NullPointerException.
     */
    public void updateHistory(ArrayList<JSONObject> mleavelist)
    {
        leaveArrarList=null;
        leaveArrarList  = (ArrayList<JSONObject>) mleavelist.clone();
        notifyDataSetChanged();
    }
}
