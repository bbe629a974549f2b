/*
 * Shows a RecyclerView list of leave applications, each a JSONObject, and lets an officer open
 * either a read-only detail dialog or a sanction dialog for one of them. Binding colours each row
 * from its sanction, recommendation and officer fields. The View button runs fetchLeave and the
 * Modify button runs sanctionLeave. Both start a local AsyncTask that posts the row's check number
 * and leave id, the signed-in user's check number and the stored mPin to the getLeave endpoint,
 * then fill a dialog from the "leave" and "employee" objects of the reply. The two dialog layouts
 * are inflated once in the constructor and reused by every row, so each opening first detaches the
 * view from its previous dialog and then overwrites, clears or hides its fields. The sanction
 * dialog gathers a decision, a remark and forward officers in task fields and hands them to
 * LeaveService.sanctionLeave, while updateHistory swaps in a new list and redraws.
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
 * Rows are bound from histarray by position. Beyond what onBindViewHolder writes into each
 * recycled holder, the only state the adapter keeps is the two shared dialog views and the context
 * references.
 */
public class ActivityLeaveSanctionAdapter extends RecyclerView.Adapter<ActivityLeaveSanctionAdapter.MyViewHolder>
{
    /**
     * Backing list read by onBindViewHolder and getItemCount. updateHistory replaces it as a
     * whole, so it has to be non-null whenever the RecyclerView asks for items.
     */
    private ArrayList<JSONObject> histarray = null;
    private ArrayList<JSONObject> searchlist = null;
    /**
     * Used for the Toasts shown when a reply lacks a key.
     */
    private Context context;
    /**
     * Used to build the ProgressDialog and AlertDialogs, which need an Activity window and theme
     * rather than a plain Context.
     */
    private Activity activity;
    private Spinner spn_month, spn_year;
    /**
     * Both views are inflated once and shared by all rows: DialogView backs the detail dialog and
     * SanctionView the sanction dialog. Opening another row reuses the same widgets and overwrites
     * whatever the previous leave left in them.
     */
    View DialogView,SanctionView;
    MyViewHolder holder=null;

    /**
     * Inflates both dialog layouts with the Activity's inflater, so their views carry the Activity
     * as context. That is why SanctionView.getContext() can build alert dialogs later. With a null
     * root, the root layout params only take effect once an AlertDialog hosts the view.
     */
    ActivityLeaveSanctionAdapter(Context context, int resource, ArrayList<JSONObject> hstlst, Activity act, Spinner spn_month, Spinner spn_year)
    {
        histarray = hstlst;
        this.context = context;
        this.activity = act;
        this.spn_month = spn_month;
        this.spn_year = spn_year;

        LayoutInflater inflater=LayoutInflater.from(act);
        DialogView=inflater.inflate(R.layout.activity_leave_sanction_item_details,null,false);

        SanctionView=inflater.inflate(R.layout.activity_leave_sanction_item_details_mod,null,false);
    }

    /**
     * Caches the row's six labels and two buttons so a bind does not search the view tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView checkno, leaveid, lvtypeid, appldate, fromdate, todate;
        Button btn_view, btn_modify;

        public MyViewHolder(View view)
        {
            super(view);
            checkno=view.findViewById(R.id.checkno);
            leaveid=view.findViewById(R.id.leaveid);
            lvtypeid=view.findViewById(R.id.lvtypeid);
            appldate=view.findViewById(R.id.appldate);
            fromdate=view.findViewById(R.id.fromdate);
            todate=view.findViewById(R.id.todate);
            btn_view=view.findViewById(R.id.btn_view);
            btn_modify=view.findViewById(R.id.btn_modify);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against parent with attachToRoot false gives the row the RecyclerView's layout
        // params while leaving attachment to the RecyclerView, which adds and removes rows itself.
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_leave_sanction_item,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        final int pos = position;
        // If a row lacks leaveid or checkno, getString throws. The outer catch then skips both the
        // text and the button wiring for that holder.
        JSONObject jsonvalue = histarray.get(pos);
        try
        {
            Utility myutil = new Utility();

            final String strleaveid = jsonvalue.getString("leaveid");
            final String strCheckno = jsonvalue.getString("checkno");

            try
            {
                // Row labels show the list JSON values exactly as received. Dates are not
                // reformatted here, unlike in the two dialogs.
                holder.checkno.setText(String.format("Check No : %s", strCheckno));
                holder.leaveid.setText(String.format("Leave Id : %s", strleaveid));
                holder.fromdate.setText(String.format("From : %s", jsonvalue.getString("fromdate")));
                holder.todate.setText(String.format("To : %s", jsonvalue.getString("todate")));
                holder.lvtypeid.setText((String.format("Leave : %s", jsonvalue.getString("lvtypeid"))));
                holder.appldate.setText((String.format("Appl Date : %s", jsonvalue.getString("datestamp"))));

                // These defaults apply when a key is absent: not sanctioned, not recommended,
                // officer "0". Two missing officer ids therefore compare equal below.
                String lvSanc = "N", recommend = "N", recommendby = "0", sanction = "N", sancby = "0";

                // On Android, org.json getString throws for a missing key and returns the text
                // "null" for a JSON null, so the has() check guards the lookup and a null sanction
                // simply fails the "Y" test.
                if(jsonvalue.has("lvsanc"))
                {
                    if(jsonvalue.getString("lvsanc") != null)
                    {
                        if(jsonvalue.getString("lvsanc").equalsIgnoreCase("Y"))
                        {
                            lvSanc = "Y";
                        }
                    }
                }

                // Colour legend: green means sanctioned. Otherwise the row is white unless one of
                // the two pending cases below applies.
                if (lvSanc.equalsIgnoreCase("Y"))
                {
                    holder.itemView.setBackgroundColor(Color.GREEN);
                }
                else
                {
                    // Only an exact Y or N, trimmed and in any case, changes the flag. Any other
                    // value keeps the default N.
                    if (jsonvalue.has("lvrecommend"))
                    {
                        if (jsonvalue.getString("lvrecommend").trim().equalsIgnoreCase("Y"))
                            recommend = "Y";
                        else if (jsonvalue.getString("lvrecommend").trim().equalsIgnoreCase("N"))
                            recommend = "N";
                    }

                    if (jsonvalue.has("recommendby"))
                    {
                        // A JSON null officer reads back as the text "null" and is normalised to
                        // "0", so it compares equal to a missing key.
                        if(jsonvalue.getString("recommendby").trim().equalsIgnoreCase("null"))
                        {
                            recommendby = "0";
                        }
                        else
                        {
                            recommendby = jsonvalue.getString("recommendby");
                        }
                    }

                    if(jsonvalue.has("lvsanction"))
                    {
                        // Same rule as the recommendation flag: only a trimmed Y or N in any case
                        // is taken.
                        if(jsonvalue.getString("lvsanction").trim().equalsIgnoreCase("Y"))
                            sanction = "Y";
                        else if(jsonvalue.getString("lvsanction").trim().equalsIgnoreCase("N"))
                            sanction = "N";
                    }

                    if(jsonvalue.has("sancby"))
                    {
                        if(jsonvalue.getString("sancby").trim().equalsIgnoreCase("null"))
                        {
                            sancby = "0";
                        }
                        else
                        {
                            sancby = jsonvalue.getString("sancby");
                        }

                    }

                    // White is set explicitly first because a recycled holder may still show
                    // green, yellow or grey from an earlier row.
                    holder.itemView.setBackgroundColor(Color.WHITE);
                    // When the recommending and sanctioning officers differ, the row turns yellow
                    // while the recommendation is still N. Example: recommendby "101", sancby
                    // "205", lvrecommend "N" gives yellow. With lvrecommend "Y" the row stays
                    // white.
                    if (!recommendby.equalsIgnoreCase(sancby))
                    {
                        if (recommend.equalsIgnoreCase("N"))
                        {
                            holder.itemView.setBackgroundColor(Color.YELLOW);
                        }
                    }
                    else
                    {
                        // When one officer holds both roles, including both "0", the row turns
                        // light grey while the sanction is still N. Example: recommendby "101",
                        // sancby "101", lvsanction "N" gives grey. With lvsanction "Y" it stays
                        // white.
                        if (sanction.equalsIgnoreCase("N"))
                        {
                            holder.itemView.setBackgroundColor(Color.LTGRAY);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Listeners are reassigned on every bind, so a recycled holder acts on its current
            // row. The captured strCheckno and strleaveid belong to that row.
            holder.btn_modify.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Only the two ids go to the sanction dialog. Everything else is fetched
                        // fresh from the server rather than taken from the list JSON.
                        sanctionLeave(context, strCheckno, strleaveid, SanctionView);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            holder.btn_view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Same ids, read-only dialog. Each click triggers a new network request.
                        fetchLeave(context, strCheckno, strleaveid, DialogView);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count follows histarray directly. Any change to the list contents must therefore be
        // followed by notifyDataSetChanged, as updateHistory does.
        return histarray.size();
    }

    /**
     * Fetches one leave record and shows it read-only in DialogView. The signed-in user's check
     * number is read on the calling UI thread and passed as the third execute argument. The
     * request and the display are done by the getLeave task declared below.
     */
    private void fetchLeave(final Context ctx, final String pcheckno, final String pleaveid, final View DialogView) throws JSONException
    {
        // Read from the "checkno" setting but sent as userid. If nothing is stored, the empty
        // default is posted as is.
        final String userid = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");

        // Declared locally so it can capture ctx and DialogView. Each click creates and runs a new
        // instance, as an AsyncTask instance can be executed only once.
        class getLeave extends AsyncTask<String, Void, String>
        {
            ProgressDialog loading;
            Utility ut = new Utility();
            /**
             * The endpoint is built from Utility's base path when the task object is constructed,
             * which happens on the UI thread.
             */
            String strUrl = ut.getURLPath() + "/webresources/leave/getLeave";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // A non-cancelable progress dialog. Every onPostExecute path dismisses it;
                // otherwise it would stay over the Activity.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }


            @Override
            protected String doInBackground(String... params)
            {
                // Runs off the UI thread. The parameter order comes from the execute call at the
                // end of fetchLeave: check number, leave id, user id.
                RequestData rd = new RequestData();


                //Create Hashmap object
                HashMap<String, String> hashMap = new HashMap<>();

                //Adding Parameters to HashMap
                hashMap.put("checkno", params[0]);
                hashMap.put("leaveid", params[1]);
                hashMap.put("userid", params[2]);
                // The stored mPin is read here, on the background thread, and sent with every
                // request.
                hashMap.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                String strResult = "";
                // When chkConnectivity reports no network, the request is skipped and the
                // networkDataError marker is returned for onPostExecute to recognise.
                boolean mynw = rd.chkConnectivity(ctx);
                if(mynw == true)
                {
                    strResult = rd.sendPostRequest(strUrl, hashMap);
                }
                else
                {
                    strResult = Utility.networkDataError;
                }

                return strResult;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Errors are detected by substring, so any reply that contains either marker text
                // is shown as an alert and never parsed.
                if(result.contains(Utility.requestDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(result);
                    bld.setTitle("Alert");
                    bld.setIcon(R.drawable.ic_report_red_24dp);
                    bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog altdia = bld.create();
                    altdia.setCancelable(true);
                    altdia.show();
                }
                else if(result.contains(Utility.networkDataError))
                {
                    // The offline case gets the same alert as a request error. The marker text
                    // itself is the message.
                    loading.dismiss();
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(result);
                    bld.setTitle("Alert");
                    bld.setIcon(R.drawable.ic_report_red_24dp);
                    bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog altdia = bld.create();
                    altdia.setCancelable(true);
                    altdia.show();
                }
                else
                {

                    try {
                        // The reply must be a JSON object holding "leave" and "employee" objects.
                        // A parse failure or a missing key jumps to the outer catch, which shows
                        // the exception message instead of the dialog.
                        JSONObject jsonobj = new JSONObject(result);

                        JSONObject jsonleave;
                        jsonleave = jsonobj.getJSONObject("leave");

                        JSONObject jsonemployee;
                        jsonemployee = jsonobj.getJSONObject("employee");

                        // A View can have only one parent. Because DialogView is reused, it is
                        // detached from the previous dialog's container before being given to the
                        // new one; adding a view that still has a parent throws
                        // IllegalStateException.
                        if(DialogView.getParent()!=null)
                        {
                            ((ViewGroup)DialogView.getParent()).removeView(DialogView);
                        }

                        // A new AlertDialog is built for each fetch. The close listener below is
                        // replaced each time, so it dismisses this dialog rather than an earlier
                        // one.
                        AlertDialog mydialog = new AlertDialog.Builder(activity).create();
                        mydialog.setView(DialogView);

                        View btnclosedialog = DialogView.findViewById(R.id.btn_close);

                        btnclosedialog.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                mydialog.dismiss();
                            }
                        });

                        // Lookups return the same widgets on every fetch because the layout
                        // instance is shared.
                        TextView tv_dia_checkno = (TextView)DialogView.findViewById(R.id.checkno);
                        TextView tv_dia_name = (TextView)DialogView.findViewById(R.id.name);
                        TextView tv_dia_appldate = (TextView)DialogView.findViewById(R.id.appldate);
                        TextView tv_dia_leaveid = (TextView)DialogView.findViewById(R.id.leaveid);
                        TextView tv_dia_lvtypeid = (TextView)DialogView.findViewById(R.id.lvtypeid);
                        TextView tv_dia_fromdate = (TextView)DialogView.findViewById(R.id.fromdate);
                        TextView tv_dia_todate = (TextView)DialogView.findViewById(R.id.todate);
                        TextView tv_dia_inlieudate = (TextView)DialogView.findViewById(R.id.inlieudate);
                        TextView tv_dia_halfdaymark = (TextView)DialogView.findViewById(R.id.halfdaymark);
                        TextView tv_dia_half = (TextView)DialogView.findViewById(R.id.half);
                        TextView tv_dia_timefrom = (TextView)DialogView.findViewById(R.id.timefrom);
                        TextView tv_dia_timeto = (TextView)DialogView.findViewById(R.id.timeto);
                        TextView tv_dia_leavetime = (TextView)DialogView.findViewById(R.id.leavetime);
                        TextView tv_dia_reason = (TextView)DialogView.findViewById(R.id.reason);
                        TextView tv_dia_lvsanc = (TextView)DialogView.findViewById(R.id.lvsanc);
                        TextView tv_dia_lvrecommend = (TextView)DialogView.findViewById(R.id.lvrecommend);
                        TextView tv_dia_lvsanction = (TextView)DialogView.findViewById(R.id.lvsanction);
                        TextView tv_dia_recommendby = (TextView)DialogView.findViewById(R.id.recommendby);
                        TextView tv_dia_sancby = (TextView)DialogView.findViewById(R.id.sancby);
                        TextView tv_dia_recommenddate = (TextView)DialogView.findViewById(R.id.recommenddate);
                        TextView tv_dia_sancdate = (TextView)DialogView.findViewById(R.id.sancdate);
                        TextView tv_dia_lvrecomreason = (TextView)DialogView.findViewById(R.id.lvrecomreason);
                        TextView tv_dia_sancreason = (TextView)DialogView.findViewById(R.id.sancreason);
                        TextView tv_dia_lvdays = (TextView)DialogView.findViewById(R.id.lvdays);
                        TextView tv_dia_lvadj = (TextView)DialogView.findViewById(R.id.lvadj);
                        TextView tv_dia_slpladj = (TextView)DialogView.findViewById(R.id.slpladj);
                        TextView tv_dia_ndadj = (TextView)DialogView.findViewById(R.id.ndadj);

                        // Label views are toggled together with their values so that absent
                        // optional fields disappear completely.
                        TextView tv_dia_lbl_inlieudate = (TextView)DialogView.findViewById(R.id.lbl_inlieudate);
                        TextView tv_dia_lbl_half = (TextView)DialogView.findViewById(R.id.lbl_half);
                        TextView tv_dia_lbl_timefrom = (TextView)DialogView.findViewById(R.id.lbl_timefrom);
                        TextView tv_dia_lbl_timeto = (TextView)DialogView.findViewById(R.id.lbl_timeto);
                        TextView tv_dia_lbl_leavetime = (TextView)DialogView.findViewById(R.id.lbl_leavetime);

                        Utility ut = new Utility();

                        try {
                            tv_dia_checkno.setText(jsonleave.getString("checkno"));
                            tv_dia_name.setText(jsonemployee.getString("name"));
                            tv_dia_leaveid.setText(jsonleave.getString("leaveid"));

                            tv_dia_lvtypeid.setText(jsonleave.getString("lvtypeid"));

                            // Each date goes through getDateByFormat twice. The inner call uses
                            // "yyyy-MM-dd", and the outer call with "dd-MM-yyyy" produces the text
                            // shown.
                            tv_dia_appldate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("datestamp"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            tv_dia_fromdate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("fromdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            tv_dia_todate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("todate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                            // Optional fields are hidden at the start of every fetch so a value
                            // shown for a previous leave cannot stay visible. They are shown again
                            // only when the reply has a non-null value.
                            tv_dia_lbl_inlieudate.setVisibility(View.GONE);
                            tv_dia_inlieudate.setVisibility(View.GONE);
                            if(jsonleave.getString("inlieudate").equalsIgnoreCase("null"))
                            {
                                tv_dia_inlieudate.setText("");
                            }
                            else
                            {
                                tv_dia_inlieudate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("inlieudate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                                tv_dia_lbl_inlieudate.setVisibility(View.VISIBLE);
                                tv_dia_inlieudate.setVisibility(View.VISIBLE);
                            }

                            // Shown raw, so a JSON null prints as "null".
                            tv_dia_halfdaymark.setText(jsonleave.getString("halfdaymark"));

                            tv_dia_lbl_half.setVisibility(View.GONE);
                            tv_dia_half.setVisibility(View.GONE);
                            // Half-day codes: F shows "F-First" and S shows "S-Second". Any other
                            // non-null value is written but kept hidden along with its label.
                            // Example: " s " trims to S and displays "S-Second".
                            if(jsonleave.getString("half").equalsIgnoreCase("null"))
                            {
                                tv_dia_half.setText("");
                            }
                            else
                            {
                                tv_dia_lbl_half.setVisibility(View.VISIBLE);
                                tv_dia_half.setVisibility(View.VISIBLE);

                                if(jsonleave.getString("half").trim().equalsIgnoreCase("F"))
                                {
                                    tv_dia_half.setText("F-First");
                                }
                                else if(jsonleave.getString("half").trim().equalsIgnoreCase("S"))
                                {
                                    tv_dia_half.setText("S-Second");
                                }
                                else
                                {
                                    tv_dia_lbl_half.setVisibility(View.GONE);
                                    tv_dia_half.setVisibility(View.GONE);
                                    tv_dia_half.setText(jsonleave.getString("half"));
                                }

                            }

                            // timefrom and timeto are filled here, but whether they are visible is
                            // decided below by leavetime alone.
                            if(jsonleave.getString("timefrom").equalsIgnoreCase("null"))
                            {
                                tv_dia_timefrom.setText("");
                            }
                            else
                            {
                                tv_dia_timefrom.setText(jsonleave.getString("timefrom"));
                            }

                            if(jsonleave.getString("timeto").equalsIgnoreCase("null"))
                            {
                                tv_dia_timeto.setText("");
                            }
                            else
                            {
                                tv_dia_timeto.setText(jsonleave.getString("timeto"));
                            }

                            tv_dia_lbl_timefrom.setVisibility(View.GONE);
                            tv_dia_lbl_timeto.setVisibility(View.GONE);
                            tv_dia_lbl_leavetime.setVisibility(View.GONE);
                            tv_dia_timefrom.setVisibility(View.GONE);
                            tv_dia_timeto.setVisibility(View.GONE);
                            tv_dia_leavetime.setVisibility(View.GONE);

                            // Only a non-null leavetime reveals the three time rows. When it is
                            // null, the two times are also cleared, so a leave that has times but
                            // no leavetime shows none of them.
                            if(jsonleave.getString("leavetime").equalsIgnoreCase("null"))
                            {
                                tv_dia_leavetime.setText("");
                                tv_dia_timefrom.setText("");
                                tv_dia_timeto.setText("");
                            }
                            else
                            {
                                tv_dia_leavetime.setText(jsonleave.getString("leavetime"));
                                tv_dia_lbl_timefrom.setVisibility(View.VISIBLE);
                                tv_dia_lbl_timeto.setVisibility(View.VISIBLE);
                                tv_dia_lbl_leavetime.setVisibility(View.VISIBLE);
                                tv_dia_timefrom.setVisibility(View.VISIBLE);
                                tv_dia_timeto.setVisibility(View.VISIBLE);
                                tv_dia_leavetime.setVisibility(View.VISIBLE);
                            }

                            // Status, officer and reason fields print blank for a JSON null
                            // instead of the word "null".
                            if(jsonleave.getString("lvsanc").equalsIgnoreCase("null"))
                            {
                                tv_dia_lvsanc.setText("");
                            }
                            else
                            {
                                tv_dia_lvsanc.setText(jsonleave.getString("lvsanc"));
                            }

                            tv_dia_reason.setText(jsonleave.getString("reason"));

                            if(jsonleave.getString("lvrecommend").equalsIgnoreCase("null"))
                            {
                                tv_dia_lvrecommend.setText("");
                            }
                            else
                            {
                                tv_dia_lvrecommend.setText(jsonleave.getString("lvrecommend"));
                            }

                            // An officer id of "0" counts as no officer, matching the "0" default
                            // used when colouring rows.
                            if(jsonleave.getString("recommendby").equalsIgnoreCase("null") || jsonleave.getString("recommendby").equalsIgnoreCase("0"))
                            {
                                tv_dia_recommendby.setText("");
                            }
                            else
                            {
                                tv_dia_recommendby.setText(jsonleave.getString("recommendby"));
                            }

                            if(jsonleave.getString("recommenddate").equalsIgnoreCase("null"))
                            {
                                tv_dia_recommenddate.setText("");
                            }
                            else
                            {

                                tv_dia_recommenddate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("recommenddate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            }

                            if(jsonleave.getString("lvsanction").equalsIgnoreCase("null"))
                            {
                                tv_dia_lvsanction.setText("");
                            }
                            else
                            {
                                tv_dia_lvsanction.setText(jsonleave.getString("lvsanction"));
                            }

                            if(jsonleave.getString("sancby").equalsIgnoreCase("null") || jsonleave.getString("sancby").equalsIgnoreCase("0") )
                            {
                                tv_dia_sancby.setText("");
                            }
                            else
                            {
                                tv_dia_sancby.setText(jsonleave.getString("sancby"));
                            }

                            if(jsonleave.getString("sancdate").equalsIgnoreCase("null"))
                            {
                                tv_dia_sancdate.setText("");
                            }
                            else
                            {
                                tv_dia_sancdate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("sancdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            }

                            if(jsonleave.getString("lvrecomreason").equalsIgnoreCase("null"))
                            {
                                tv_dia_lvrecomreason.setText("");
                            }
                            else
                            {
                                tv_dia_lvrecomreason.setText(jsonleave.getString("lvrecomreason"));
                            }

                            if(jsonleave.getString("sancreason").equalsIgnoreCase("null"))
                            {
                                tv_dia_sancreason.setText("");
                            }
                            else
                            {
                                tv_dia_sancreason.setText(jsonleave.getString("sancreason"));
                            }

                            if(jsonleave.getString("lvdays").equalsIgnoreCase("null"))
                            {
                                tv_dia_lvdays.setText("");
                            }
                            else
                            {
                                tv_dia_lvdays.setText(jsonleave.getString("lvdays"));
                            }

                            // These three are shown raw, so a JSON null prints as "null".
                            tv_dia_lvadj.setText(jsonleave.getString("lvadj"));
                            tv_dia_slpladj.setText(jsonleave.getString("slpladj"));
                            tv_dia_ndadj.setText(jsonleave.getString("ndadj"));
                            // On success the progress dialog is dismissed here. If a key is
                            // missing, the catch just below dismisses it. Either way this happens
                            // before the detail dialog appears.
                            loading.dismiss();
                        }
                        catch (JSONException e)
                        {
                            // A missing key stops filling midway and the Toast shows the exception
                            // text. Fields after that key keep whatever the shared view held from
                            // an earlier fetch.
                            loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        // Shown even after the inner catch; only the outer catch prevents it.
                        mydialog.show();
                    }
                    catch (Exception e)
                    {
                        // Reached on malformed JSON, a missing "leave" or "employee", or any other
                        // failure while building the dialog. The exception message becomes the
                        // alert text.
                        loading.dismiss();
                        e.printStackTrace();
                        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                        bld.setMessage(e.getMessage());
                        bld.setTitle("Alert");
                        bld.setIcon(R.drawable.ic_report_red_24dp);
                        bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        AlertDialog altdia = bld.create();
                        altdia.setCancelable(true);
                        altdia.show();
                    }
                }
            }
        }

        // Started from the UI thread, as AsyncTask requires. The three arguments arrive as
        // params[0] to params[2] in doInBackground.
        getLeave gl = new getLeave();
        gl.execute(pcheckno, pleaveid, userid);
    }

    /**
     * Fetches the same record from the same endpoint as fetchLeave, but shows it in SanctionView
     * with a decision spinner, a remark box and two forward-officer spinners. It then submits the
     * choice through LeaveService.sanctionLeave. All decision state lives in fields of the local
     * task so the spinner listeners and the submit button share it.
     */
    private void sanctionLeave(final Context ctx, final String pcheckno, final String pleaveid, final View SanctionView) throws JSONException
    {
        final String userid = BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");


        // A new task is constructed on every click, so its fields start from their defaults and no
        // choice from an earlier dialog carries over.
        class getLeave extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            /**
             * pcheckno and pleaveid shadow the method parameters. They are filled from the reply,
             * and those values are what the submit button sends.
             */
            String pcheckno, pleaveid, precofficer, psancofficer;

            Utility ut = new Utility();
            String strUrl = ut.getURLPath() + "/webresources/leave/getLeave";

            /**
             * Decision state written by listeners and read on submit. plvsanction is Y, N, F or
             * empty; pfrecofficer and pfsancofficer hold the chosen forward officer codes;
             * lvrecsancsameauthority becomes Y when one officer both recommends and sanctions.
             */
            String plvrecommend = "N", plvrecommendCheck = "N", plvsanction = "N", psancreason = "";
            String pfrecofficer = "0", pfsancofficer = "0", lvrecsancsameauthority = "N";
            /**
             * Kept as a field so the submit listener reads the remark as typed at click time.
             */
            EditText edittxt_sancreason;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Same non-cancelable progress dialog as the detail flow. Each onPostExecute path
                // dismisses it.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Leave Data", false, false);
            }


            @Override
            protected String doInBackground(String... params)
            {
                RequestData rd = new RequestData();


                //Create Hashmap object
                HashMap<String, String> hashMap = new HashMap<>();

                //Adding Parameters to HashMap
                hashMap.put("checkno", params[0]);
                hashMap.put("leaveid", params[1]);
                hashMap.put("userid", params[2]);
                // Request parameters match fetchLeave's: check number, leave id, user id from the
                // execute call, plus the stored mPin.
                hashMap.put("mpin", BestlmsSharedPreferences.readSharedSetting(ctx, "mPin", ""));

                String strResult = "";
                // With no network, the networkDataError marker is returned without posting.
                boolean mynw = rd.chkConnectivity(ctx);
                if(mynw == true)
                {
                    strResult = rd.sendPostRequest(strUrl, hashMap);
                }
                else
                {
                    strResult = Utility.networkDataError;
                }

                return strResult;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Error markers are matched by substring, exactly as in fetchLeave.
                if(result.contains(Utility.requestDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(result);
                    bld.setTitle("Alert");
                    bld.setIcon(R.drawable.ic_report_red_24dp);
                    bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog altdia = bld.create();
                    altdia.setCancelable(true);
                    altdia.show();
                }
                else if(result.contains(Utility.networkDataError))
                {
                    loading.dismiss();
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(result);
                    bld.setTitle("Alert");
                    bld.setIcon(R.drawable.ic_report_red_24dp);
                    bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog altdia = bld.create();
                    altdia.setCancelable(true);
                    altdia.show();
                }
                else
                {
                try {
                    // The reply needs "leave" and "employee" objects; otherwise the outer catch
                    // shows the exception message and no sanction dialog opens.
                    JSONObject jsonobj = new JSONObject(result);

                    JSONObject jsonleave;
                    jsonleave = jsonobj.getJSONObject("leave");

                    JSONObject jsonemployee;
                    jsonemployee = jsonobj.getJSONObject("employee");

                    Utility ut = new Utility();

                    // Detached from any earlier dialog's container because a view can have only
                    // one parent and SanctionView is shared by every row.
                    if (SanctionView.getParent() != null) {
                        ((ViewGroup) SanctionView.getParent()).removeView(SanctionView);
                    }

                    TextView tv_dia_checkno = (TextView) SanctionView.findViewById(R.id.checkno);
                    TextView tv_dia_name = (TextView) SanctionView.findViewById(R.id.name);
                    TextView tv_dia_leaveid = (TextView) SanctionView.findViewById(R.id.leaveid);
                    TextView tv_dia_lvtypeid = (TextView) SanctionView.findViewById(R.id.lvtypeid);
                    TextView tv_dia_appldate = (TextView) SanctionView.findViewById(R.id.appldate);
                    TextView tv_dia_halfdaymark = (TextView) SanctionView.findViewById(R.id.halfdaymark);
                    TextView tv_dia_half = (TextView) SanctionView.findViewById(R.id.half);
                    TextView tv_dia_fromdate = (TextView) SanctionView.findViewById(R.id.fromdate);
                    TextView tv_dia_todate = (TextView) SanctionView.findViewById(R.id.todate);
                    TextView tv_dia_inlieudate = (TextView) SanctionView.findViewById(R.id.inlieudate);
                    TextView tv_dia_timefrom = (TextView) SanctionView.findViewById(R.id.timefrom);
                    TextView tv_dia_timeto = (TextView) SanctionView.findViewById(R.id.timeto);
                    TextView tv_dia_leavetime = (TextView) SanctionView.findViewById(R.id.leavetime);
                    TextView tv_dia_lvdays = (TextView) SanctionView.findViewById(R.id.lvdays);
                    TextView tv_dia_reason = (TextView) SanctionView.findViewById(R.id.reason);
                    TextView tv_dia_lvrecommend = (TextView) SanctionView.findViewById(R.id.lvrecommend);
                    TextView tv_dia_recommendby = (TextView) SanctionView.findViewById(R.id.recommendby);
                    TextView tv_dia_recommenddate = (TextView) SanctionView.findViewById(R.id.recommenddate);
                    TextView tv_dia_lvrecomreason = (TextView) SanctionView.findViewById(R.id.lvrecomreason);
                    TextView tv_dia_sancby = (TextView) SanctionView.findViewById(R.id.sancby);

                    TextView tv_dia_lbl_inlieudate = (TextView) SanctionView.findViewById(R.id.lbl_inlieudate);
                    TextView tv_dia_lbl_half = (TextView) SanctionView.findViewById(R.id.lbl_half);
                    TextView tv_dia_lbl_timefrom = (TextView) SanctionView.findViewById(R.id.lbl_timefrom);
                    TextView tv_dia_lbl_timeto = (TextView) SanctionView.findViewById(R.id.lbl_timeto);
                    TextView tv_dia_lbl_leavetime = (TextView) SanctionView.findViewById(R.id.lbl_leavetime);

                    TextView tv_dia_forwardrecofficer = (TextView) SanctionView.findViewById(R.id.txtview_forwardrecofficer);
                    TextView tv_dia_forwardsancofficer = (TextView) SanctionView.findViewById(R.id.txtview_forwardsancofficer);

                    edittxt_sancreason = (EditText) SanctionView.findViewById(R.id.edittxt_sancreason);
                    // Cleared because SanctionView is shared; otherwise a remark typed for a
                    // previous leave would reappear.
                    edittxt_sancreason.setText("");

                    final Spinner spn_sanc = (Spinner) SanctionView.findViewById(R.id.spin_lvsanction);
                    final Spinner spn_recofficer = (Spinner) SanctionView.findViewById(R.id.spin_forwardrecofficer);
                    final Spinner spn_sancofficer = (Spinner) SanctionView.findViewById(R.id.spin_forwardsancofficer);

                    // The forward-officer controls start hidden and appear only while Forward is
                    // the chosen decision.
                    tv_dia_forwardrecofficer.setVisibility(View.GONE);
                    tv_dia_forwardsancofficer.setVisibility(View.GONE);
                    spn_recofficer.setVisibility(View.GONE);
                    spn_sancofficer.setVisibility(View.GONE);

                    //Fill recsanc spinner
                    ArrayAdapter<CharSequence> adapt = ArrayAdapter.createFromResource(ctx, R.array.spnrecsanc, android.R.layout.simple_spinner_item);
                    // The decision choices come from the spnrecsanc array. Once the Spinner is
                    // laid out it reports its initial item through the listener below, so
                    // plvsanction is set from the first entry without any user action.
                    adapt.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    spn_sanc.setAdapter(adapt);

                    AdapterView.OnItemSelectedListener sancselectionListener = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                        {
                            // Every selection first hides the forward controls and then reveals
                            // them only for Forward. Labels are matched exactly and
                            // case-sensitively, and any label other than Yes, No or Forward leaves
                            // an empty decision, which submit refuses.
                            String spn_sel_str = parent.getItemAtPosition(pos).toString();
                            ((TextView) view).setTextColor(Color.rgb(0, 0, 0));

                            tv_dia_forwardrecofficer.setVisibility(View.GONE);
                            tv_dia_forwardsancofficer.setVisibility(View.GONE);
                            spn_recofficer.setVisibility(View.GONE);
                            spn_sancofficer.setVisibility(View.GONE);

                            if (spn_sel_str.equals("Yes"))
                                plvsanction = "Y";
                            else if (spn_sel_str.equals("No"))
                                plvsanction = "N";
                            else if (spn_sel_str.equals("Forward"))
                            {
                                plvsanction = "F";
                                tv_dia_forwardrecofficer.setVisibility(View.VISIBLE);
                                tv_dia_forwardsancofficer.setVisibility(View.VISIBLE);
                                spn_recofficer.setVisibility(View.VISIBLE);
                                spn_sancofficer.setVisibility(View.VISIBLE);
                            }
                            else
                                plvsanction = "";


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    };
                    spn_sanc.setOnItemSelectedListener(sancselectionListener);

                    //setting officers for forwarding rec sanc
                    String psid = BestlmsSharedPreferences.readSharedSetting(ctx, "psid", "");
                    String tmppsid = BestlmsSharedPreferences.readSharedSetting(ctx, "tmppsid", "");
                    // Officer data comes from shared preferences. Leaveofficer and psid feed both
                    // officer lists below.
                    String Leaveofficer = BestlmsSharedPreferences.readSharedSetting(ctx, "Leaveofficer", "");

                    String ph_defaultrecofficer = BestlmsSharedPreferences.readSharedSetting(ctx, "defaultrecofficer", "");
                    Integer defaultrecofficer = 0;
                    // Defaults to 0 when the setting is absent or blank. A non-numeric value
                    // throws NumberFormatException; the outer catch turns that into an alert
                    // instead of the dialog.
                    if(ph_defaultrecofficer != null && !ph_defaultrecofficer.trim().equalsIgnoreCase(""))
                        defaultrecofficer = Integer.parseInt(ph_defaultrecofficer);

                    String ph_defaultsancofficer = BestlmsSharedPreferences.readSharedSetting(ctx, "defaultsancofficer", "");
                    Integer defaultsancofficer = 0;
                    if(ph_defaultsancofficer != null && !ph_defaultsancofficer.trim().equalsIgnoreCase(""))
                        defaultsancofficer = Integer.parseInt(ph_defaultsancofficer);

                    ArrayList<String> recleaveofficerlist = new ArrayList<>();
                    ArrayList<String> sancleaveofficerlist = new ArrayList<>();

                    // Both lists are built from the same officer data. They differ only in the
                    // default officer and in the "R" or "S" kind argument.
                    recleaveofficerlist = ut.fillOfficerList(Leaveofficer, psid, defaultrecofficer, "R");
                    sancleaveofficerlist = ut.fillOfficerList(Leaveofficer, psid, defaultsancofficer, "S");

                    // An index of -1 skips setSelection below, leaving that Spinner on its first
                    // entry.
                    Integer recidx = ut.getIndexFromOfficerList(recleaveofficerlist, defaultrecofficer);
                    Integer sancidx = ut.getIndexFromOfficerList(sancleaveofficerlist, defaultsancofficer);

                    //Creating adapter
                    ArrayAdapter aa = new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, recleaveofficerlist);
                    //Setting the ArrayAdapter & data to the Spinner
                    aa.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    // The officer spinners also report their initial item once laid out, so
                    // pfrecofficer and pfsancofficer get replaced by codes from the preselected
                    // entries even if the user never touches them.
                    spn_recofficer.setAdapter(aa);
                    if (recidx != -1)
                        spn_recofficer.setSelection(recidx);
                    spn_recofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                        {
                            pfrecofficer = parent.getItemAtPosition(pos).toString();
                            // The first six characters of the chosen entry, trimmed, become the
                            // forward recommending officer code sent on submit. Entries therefore
                            // need at least six characters, or substring throws. Example: "1234
                            // OFFICER" gives "1234".
                            pfrecofficer = pfrecofficer.substring(0, 6).trim();
                            ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });

                    //Creating adapter
                    ArrayAdapter bb = new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, sancleaveofficerlist);
                    //Setting the ArrayAdapter & data to the Spinner
                    bb.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    spn_sancofficer.setAdapter(bb);
                    if (sancidx != -1)
                        spn_sancofficer.setSelection(sancidx);
                    spn_sancofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            pfsancofficer = parent.getItemAtPosition(pos).toString();
                            // Same six-character rule for the forward sanctioning officer. For
                            // example, "56789 OFFICER" gives "56789".
                            pfsancofficer = pfsancofficer.substring(0, 6).trim();
                            ((TextView) view).setTextColor(Color.rgb(0, 0, 0));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0)
                        {

                        }
                    });

                    try
                    {
                        // Overwrites the task's pcheckno and pleaveid with the reply's values,
                        // which submit later sends.
                        pcheckno = jsonleave.getString("checkno");
                        pleaveid = jsonleave.getString("leaveid");

                        precofficer = jsonleave.getString("recommendby");
                        psancofficer = jsonleave.getString("sancby");

                        // recommendby and sancby are compared as text, ignoring case. Equal
                        // values, including two JSON nulls read as "null", mark the same
                        // authority. Example: "101" and "101" give Y; "101" and "205" keep the N
                        // default.
                        if (precofficer.equalsIgnoreCase(psancofficer))
                        {
                            lvrecsancsameauthority = "Y";
                            plvrecommendCheck = "N";
                        }
                        else
                            plvrecommendCheck = "Y";

                        tv_dia_checkno.setText(jsonleave.getString("checkno"));
                        tv_dia_name.setText(jsonemployee.getString("name"));
                        tv_dia_leaveid.setText(jsonleave.getString("leaveid"));
                        tv_dia_lvtypeid.setText(jsonleave.getString("lvtypeid"));

                        // Dates are converted the same way as in the detail dialog: the inner
                        // getDateByFormat call uses "yyyy-MM-dd" and the outer one "dd-MM-yyyy".
                        tv_dia_appldate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("datestamp"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                        tv_dia_fromdate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("fromdate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                        tv_dia_todate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("todate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                        // Optional rows are hidden first on each fetch and revealed only for
                        // non-null values, with the same half-day and leave-time rules as the
                        // read-only dialog.
                        tv_dia_lbl_inlieudate.setVisibility(View.GONE);
                        tv_dia_inlieudate.setVisibility(View.GONE);
                        if (jsonleave.getString("inlieudate").equalsIgnoreCase("null"))
                        {
                            tv_dia_inlieudate.setText("");
                        }
                        else
                        {
                            tv_dia_inlieudate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("inlieudate"), "yyyy-MM-dd"), "dd-MM-yyyy"));
                            tv_dia_lbl_inlieudate.setVisibility(View.VISIBLE);
                            tv_dia_inlieudate.setVisibility(View.VISIBLE);
                        }

                        tv_dia_halfdaymark.setText(jsonleave.getString("halfdaymark"));
                        tv_dia_lbl_half.setVisibility(View.GONE);
                        tv_dia_half.setVisibility(View.GONE);
                        if (jsonleave.getString("half").equalsIgnoreCase("null"))
                        {
                            tv_dia_half.setText("");
                        }
                        else
                        {
                            tv_dia_lbl_half.setVisibility(View.VISIBLE);
                            tv_dia_half.setVisibility(View.VISIBLE);

                            if (jsonleave.getString("half").trim().equalsIgnoreCase("F"))
                                tv_dia_half.setText("F-First");
                            else if (jsonleave.getString("half").trim().equalsIgnoreCase("S"))
                                tv_dia_half.setText("S-Second");
                            else
                            {
                                tv_dia_lbl_half.setVisibility(View.GONE);
                                tv_dia_half.setVisibility(View.GONE);
                                tv_dia_half.setText(jsonleave.getString("half"));
                            }
                        }

                        if (jsonleave.getString("timefrom").equalsIgnoreCase("null"))
                            tv_dia_timefrom.setText("");
                        else
                            tv_dia_timefrom.setText(jsonleave.getString("timefrom"));

                        if (jsonleave.getString("timeto").equalsIgnoreCase("null"))
                            tv_dia_timeto.setText("");
                        else
                            tv_dia_timeto.setText(jsonleave.getString("timeto"));

                        tv_dia_lbl_timefrom.setVisibility(View.GONE);
                        tv_dia_lbl_timeto.setVisibility(View.GONE);
                        tv_dia_lbl_leavetime.setVisibility(View.GONE);
                        tv_dia_timefrom.setVisibility(View.GONE);
                        tv_dia_timeto.setVisibility(View.GONE);
                        tv_dia_leavetime.setVisibility(View.GONE);

                        // Only a non-null leavetime makes the time rows visible. A null one also
                        // clears the two times.
                        if (jsonleave.getString("leavetime").equalsIgnoreCase("null"))
                        {
                            tv_dia_leavetime.setText("");
                            tv_dia_timefrom.setText("");
                            tv_dia_timeto.setText("");
                        }
                        else
                        {
                            tv_dia_leavetime.setText(jsonleave.getString("leavetime"));
                            tv_dia_lbl_timefrom.setVisibility(View.VISIBLE);
                            tv_dia_lbl_timeto.setVisibility(View.VISIBLE);
                            tv_dia_lbl_leavetime.setVisibility(View.VISIBLE);
                            tv_dia_timefrom.setVisibility(View.VISIBLE);
                            tv_dia_timeto.setVisibility(View.VISIBLE);
                            tv_dia_leavetime.setVisibility(View.VISIBLE);
                        }

                        if (jsonleave.getString("lvdays").equalsIgnoreCase("null"))
                            tv_dia_lvdays.setText("");
                        else
                            tv_dia_lvdays.setText(jsonleave.getString("lvdays"));

                        tv_dia_reason.setText(jsonleave.getString("reason"));

                        // Unlike the read-only dialog, a null recommendation shows "N" here, and
                        // plvrecommend records it as N.
                        if (jsonleave.getString("lvrecommend").equalsIgnoreCase("null"))
                        {
                            tv_dia_lvrecommend.setText("N");
                            plvrecommend = "N";
                        }
                        else
                        {
                            tv_dia_lvrecommend.setText(jsonleave.getString("lvrecommend"));
                            plvrecommend = jsonleave.getString("lvrecommend");
                        }


                        // A recommending or sanctioning officer of "0" or null shows blank.
                        if (jsonleave.getString("recommendby").equalsIgnoreCase("null") || jsonleave.getString("recommendby").equalsIgnoreCase("0"))
                            tv_dia_recommendby.setText("");
                        else
                            tv_dia_recommendby.setText(jsonleave.getString("recommendby"));

                        if (jsonleave.getString("recommenddate").equalsIgnoreCase("null"))
                            tv_dia_recommenddate.setText("");
                        else
                            tv_dia_recommenddate.setText(ut.getDateByFormat(ut.getDateByFormat(jsonleave.getString("recommenddate"), "yyyy-MM-dd"), "dd-MM-yyyy"));

                        if (jsonleave.getString("sancby").equalsIgnoreCase("null") || jsonleave.getString("sancby").equalsIgnoreCase("0"))
                            tv_dia_sancby.setText("");
                        else
                            tv_dia_sancby.setText(jsonleave.getString("sancby"));

                        // Dismissed here on success, or in the catch below when a key is missing
                        // partway.
                        loading.dismiss();

                    }
                    catch (JSONException e)
                    {
                        loading.dismiss();
                        // The Toast shows which key failed. The dialog still opens afterwards with
                        // whatever fields were filled.
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    // Built after the fields are filled, so even a partial fill is shown with both
                    // buttons wired to this dialog instance.
                    final AlertDialog mysancdialog = new AlertDialog.Builder(activity).create();
                    mysancdialog.setView(SanctionView);

                    View btn_dia_save = SanctionView.findViewById(R.id.btn_submit);
                    btn_dia_save.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The remark is read at click time, after the user has typed it.
                            psancreason = edittxt_sancreason.getText().toString();

                            boolean error = false;
                            String msg = "";
                            // Rules: an empty decision is refused, and N needs a non-blank remark.
                            // F needs both forward officer codes non-blank; if both are blank, the
                            // sanction-officer message wins because it is set last. Y passes with
                            // no remark. Example: decision N with remark "  " is refused with
                            // "Please enter remark".
                            if (plvsanction.equalsIgnoreCase(""))
                            {
                                error = true;
                                msg = "Please select Sanction [Yes/No]?";
                            } else if (plvsanction.equalsIgnoreCase("N"))
                            {
                                if (psancreason.trim().equalsIgnoreCase(""))
                                {
                                    error = true;
                                    msg = "Please enter remark";
                                }
                            } else if (plvsanction.equalsIgnoreCase("F"))
                            {
                                // Both codes start as "0", so these checks fail only when a
                                // selected entry's first six characters are blank.
                                if (pfrecofficer.trim().equalsIgnoreCase(""))
                                {
                                    error = true;
                                    msg = "Please recommend officer to forward leave";
                                }

                                if (pfsancofficer.trim().equalsIgnoreCase(""))
                                {
                                    error = true;
                                    msg = "Please sanction officer to forward leave";
                                }
                            }

                            if (error == true)
                            {
                                // Built from SanctionView's context, which is the Activity it was
                                // inflated with. The alert opens over the sanction dialog, which
                                // stays open for correction.
                                AlertDialog.Builder mysaveleavebld = new AlertDialog.Builder(SanctionView.getContext());
                                mysaveleavebld.setMessage(msg);
                                mysaveleavebld.setTitle("Alert");
                                mysaveleavebld.setIcon(R.drawable.ic_report_red_24dp);
                                mysaveleavebld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInt, int a) {
                                        dialogInt.dismiss();
                                    }
                                });

                                AlertDialog saveleavedlg = mysaveleavebld.create();
                                saveleavedlg.setCancelable(true);
                                saveleavedlg.show();
                            } else
                            {
                                // The sanction dialog closes before the call. LeaveService
                                // receives the reply's ids, the decision and remark, the existing
                                // sanctioning officer from the reply, both forward codes, the
                                // same-authority flag, the user id and the Activity.
                                mysancdialog.dismiss();

                                LeaveService lv = new LeaveService();
                                lv.sanctionLeave(pcheckno, pleaveid, plvsanction, psancreason, psancofficer, pfrecofficer, pfsancofficer, lvrecsancsameauthority, userid, SanctionView.getContext(), activity);

                            }
                        }
                    });

                    View btn_dia_close = SanctionView.findViewById(R.id.btn_close);
                    // The close button dismisses without submitting. Choices are lost because the
                    // next click builds a fresh task.
                    btn_dia_close.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            mysancdialog.dismiss();
                        }
                    });

                    // The sanction dialog is shown only if none of the preceding steps threw. An
                    // exception skips it and goes to the catch below.
                    mysancdialog.show();
                } catch (Exception e)
                    {
                        // Reached on malformed JSON, a missing top-level object or a bad
                        // default-officer setting. The progress dialog is dismissed and the
                        // exception message is shown.
                        loading.dismiss();
                        e.printStackTrace();
                        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                        bld.setMessage(e.getMessage());
                        bld.setTitle("Alert");
                        bld.setIcon(R.drawable.ic_report_red_24dp);
                        bld.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog altdia = bld.create();
                        altdia.setCancelable(true);
                        altdia.show();
                    }
                }
            }
        }

        getLeave gl = new getLeave();
        // Started on the UI thread. The three arguments become params[0] to params[2] in
        // doInBackground.
        gl.execute(pcheckno, pleaveid, userid);
    }

    /**
     * Replaces the backing list with a shallow copy of hylst, so later adds or removals on the
     * caller's list do not reach the adapter until the next call, while the JSONObjects themselves
     * stay shared. notifyDataSetChanged then rebinds every visible row.
     */
    public void updateHistory(ArrayList<JSONObject> hylst)
    {
        histarray = null;
        histarray = (ArrayList<JSONObject>) hylst.clone();
        notifyDataSetChanged();
    }
}
