/*
 * Binds punch card JSON records to rows that show date, day, shift code and attendance, colouring
 * the attendance cell by its code. Each row's view button opens a dialog with the full record.
 * That dialog is filled in onPostExecute of a task whose background step does nothing, so the
 * progress dialog only brackets the UI fill. One detail layout is inflated in the constructor and
 * reused for every dialog. updateHistory swaps in a copy of a new list and redraws all rows.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReportPunchCardAdapter extends RecyclerView.Adapter<ActivityReportPunchCardAdapter.MyViewHolder> {

    /**
     * Inflated once and shared by every detail dialog. It must be detached from its previous
     * dialog before it is attached to a new one.
     */
    View DialogView;
    MyViewHolder holder=null;
    private Context context;
    private Spinner spn_month,spn_year;
    private ArrayList<JSONObject> punchcardArrayList;
    private Activity activity;

    /**
     * Keeps a reference to the caller's list until the first updateHistory replaces it with a
     * copy.
     */
    ActivityReportPunchCardAdapter(Context context, int resource, ArrayList<JSONObject> list,
                                   Activity act, Spinner smonth, Spinner syear) {
        punchcardArrayList = list;
        this.context= context;
        this.activity=act;
        this.spn_month=smonth;
        this.spn_year=syear;
        DialogView = LayoutInflater.from(act).inflate(R.layout.activity_report_punch_card_item_details, null, false);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView attend,day,pundate,shiftcd;
        Button btn_view;

        public MyViewHolder(View view) {
            super(view);
            pundate = (TextView) view.findViewById(R.id.pundate);
            day = (TextView) view.findViewById(R.id.day);
            shiftcd = (TextView) view.findViewById(R.id.shiftcd);
            attend = (TextView) view.findViewById(R.id.attend);
            btn_view=(Button)view.findViewById(R.id.btn_view);
        }
    }

    @Override
    public ActivityReportPunchCardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_report_punch_card_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ActivityReportPunchCardAdapter.MyViewHolder holder, final int position) {

        // Rows map one-to-one to list positions, matching getItemCount.
        JSONObject jsonObject=punchcardArrayList.get(position);
        try {
            holder.pundate.setText(jsonObject.has("pundate")?jsonObject.getString("pundate"):"");
            holder.day.setText(jsonObject.has("day")?jsonObject.getString("day"):"");
            holder.shiftcd.setText(jsonObject.has("shiftcd")?jsonObject.getString("shiftcd"):"");
            // The text is always reset here, so a recycled row never keeps a "1/2 " prefix from an
            // earlier binding.
            holder.attend.setText(jsonObject.has("attend")?jsonObject.getString("attend").trim():"");

            // Every branch sets a background, because recycled holders would otherwise keep the
            // colour of an earlier row. Codes are trimmed and compared case-insensitively: P is
            // green, H light blue, A red, empty or WO white, any other code yellow, and a missing
            // attend is white.
            if(jsonObject.has("attend")) {
                if (jsonObject.getString("attend").trim().equalsIgnoreCase("P")) {

                    boolean bHalfLeave = false;
                    if(jsonObject.has("remark")){
                        // Half-day detection is a substring test on the remark. For example,
                        // attend "P" with remark "1/2 CL" displays "1/2 P".
                        bHalfLeave=jsonObject.getString("remark").contains("1/2 CL") ||
                                jsonObject.getString("remark").contains("1/2 PL") ||
                                jsonObject.getString("remark").contains("1/2 SL") ||
                                jsonObject.getString("remark").contains("1/2 SP") ||
                                jsonObject.getString("remark").contains("1/2 AL") ||
                                jsonObject.getString("remark").contains("1/2 SR") ||
                                jsonObject.getString("remark").contains("1/2 HP") ||
                                jsonObject.getString("remark").contains("1/2 WP");
                    }
                    if(bHalfLeave) {
                        // Uses the untrimmed attend value, unlike the text set above.
                        holder.attend.setText("1/2 " + jsonObject.getString("attend"));
                    }
                    holder.attend.setBackgroundColor(Color.GREEN);
                } else if (jsonObject.getString("attend").trim().equalsIgnoreCase("H")) {
                    holder.attend.setBackgroundColor(Color.rgb(135, 206, 250));
                } else if (jsonObject.getString("attend").trim().equalsIgnoreCase("A")) {
                    holder.attend.setBackgroundColor(Color.RED);
                } else if (jsonObject.getString("attend").trim().equalsIgnoreCase("") || jsonObject.getString("attend").trim().equalsIgnoreCase("WO")) {
                    holder.attend.setBackgroundColor(Color.WHITE);
                } else {
                    holder.attend.setBackgroundColor(Color.YELLOW);
                }
            }else{
                holder.attend.setBackgroundColor(Color.WHITE);
            }

            // The listener captures the position of this binding. The record is looked up in the
            // current list only when the button is clicked.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        fetchPunchcard(context,position, DialogView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return punchcardArrayList.size();
    }

    /**
     * Shows a progress dialog that the user cannot cancel, runs an empty background step, then
     * fills and shows the shared detail dialog for the record at position vno.
     */
    private void fetchPunchcard(final Context ctx, final int vno, final View DialogView) throws JSONException {
        final String chkno=BestlmsSharedPreferences.readSharedSetting(ctx, "checkno", "");
        class getLeave extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    JSONObject jsonObject=punchcardArrayList.get(vno);
                    // A View can have only one parent, so the shared layout is removed from the
                    // previous dialog's container before it is attached to this one. Otherwise
                    // attaching it again would throw.
                    if(DialogView.getParent() != null){
                        ((ViewGroup)DialogView.getParent()).removeView(DialogView);
                    }
                    final AlertDialog viewDialog = new AlertDialog.Builder(activity).create();
                    viewDialog.setView(DialogView);
                    // A new listener is set on each open, so the close button always dismisses the
                    // dialog created by this call.
                    DialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewDialog.dismiss();
                        }
                    });

                    TextView pundate=(TextView)DialogView.findViewById(R.id.pundate);
                    TextView day= (TextView) DialogView.findViewById(R.id.day);
                    TextView shiftcd = (TextView) DialogView.findViewById(R.id.shiftcd);
                    TextView attend = (TextView) DialogView.findViewById(R.id.attend);
                    TextView starttm = (TextView) DialogView.findViewById(R.id.starttm);
                    TextView lnchsttm = (TextView) DialogView.findViewById(R.id.lnchsttm);
                    TextView lnchentm = (TextView) DialogView.findViewById(R.id.lnchentm);
                    TextView endtm = (TextView) DialogView.findViewById(R.id.endtm);
                    TextView latetm = (TextView) DialogView.findViewById(R.id.latetm);
                    TextView remark = (TextView) DialogView.findViewById(R.id.remark);
                    Utility utls=new Utility();
                    try {
                        // A field missing from the record shows as an empty string rather than
                        // failing.
                        pundate.setText(jsonObject.has("pundate")?jsonObject.getString("pundate"):"");
                        day.setText(jsonObject.has("day")?jsonObject.getString("day"):"");
                        shiftcd.setText(jsonObject.has("shiftcd")?jsonObject.getString("shiftcd"):"");
                        attend.setText(jsonObject.has("attend")?jsonObject.getString("attend"):"");
                        starttm.setText(jsonObject.has("starttm")?jsonObject.getString("starttm"):"");
                        lnchsttm.setText(jsonObject.has("lnchsttm")?jsonObject.getString("lnchsttm"):"");
                        lnchentm.setText(jsonObject.has("lnchentm")?jsonObject.getString("lnchentm"):"");
                        endtm.setText(jsonObject.has("endtm")?jsonObject.getString("endtm"):"");
                        latetm.setText(jsonObject.has("latetm")?jsonObject.getString("latetm"):"");
                        remark.setText(jsonObject.has("remark")?jsonObject.getString("remark"):"");
                        loading.dismiss();
                    }catch(JSONException Ex){
                        loading.dismiss();
                        Toast.makeText(context, Ex.toString(), Toast.LENGTH_SHORT).show();
                    }
                    viewDialog.show();
                } catch (Exception e) {
                    // The progress dialog is dismissed on every path, including this outer
                    // failure, so the user is not left blocked by it.
                    loading.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String str="";
                return str;
            }
        }
        getLeave gl = new getLeave();
        gl.execute();
    }

    /**
     * Holds a shallow copy: the JSONObjects are shared, but later changes to the caller's list,
     * such as the activity's clear before parsing, do not reach the adapter until the next call.
     */
    public void updateHistory(ArrayList<JSONObject> list){
        punchcardArrayList=null;
        punchcardArrayList=(ArrayList<JSONObject>) list.clone();
        notifyDataSetChanged();
    }
}
