/*
 * Lists daily punch-card records, each a JSONObject, in a RecyclerView with the attendance code
 * colour-coded, and opens a detail dialog for one day on request. onBindViewHolder fills four
 * summary fields, picks the attendance label and background, and wires the row's button to
 * fetchPunchcard. fetchPunchcard runs an AsyncTask whose background step returns an empty string,
 * so the dialog is filled on the UI thread from the in-memory list. One detail view, inflated in
 * the constructor, is shared by every dialog, and updateHistory swaps in a new list and rebinds
 * all rows.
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

public class ActivityReportWorkoutCardPunchAdapter extends RecyclerView.Adapter<ActivityReportWorkoutCardPunchAdapter.MyViewHolder> {
    private ArrayList<JSONObject> punchcardArrayList;
    private Context context;
    private Activity activity;
    private Spinner spn_month,spn_year;
    /**
     * Single detail layout reused across dialogs; each open overwrites all ten fields, with
     * missing keys becoming empty text.
     */
    View DialogView;
    MyViewHolder holder=null;


    ActivityReportWorkoutCardPunchAdapter(Context context, int resource, ArrayList<JSONObject> punchcardArrayList, Activity activity,
                                           Spinner spn_month, Spinner spn_year) {
        this.punchcardArrayList=punchcardArrayList;
        this.context=context;
        this.activity=activity;
        this.spn_month=spn_month;
        this.spn_year=spn_year;
        // Inflated detached; after the first dialog it has a parent that must be removed before
        // the next setView.
        DialogView = LayoutInflater.from(activity).inflate(R.layout.activity_report_punch_card_item_details, null, false);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_report_punch_card_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int pos) {
        // pos is supplied by RecyclerView and lies within getItemCount, i.e. within the current
        // list.
        JSONObject punchcard = punchcardArrayList.get(pos);

        try {

            // Each summary field falls back to empty text when its key is absent.
            holder.pundate.setText(punchcard.has("pundate")?punchcard.getString("pundate"):"");

            holder.day.setText(punchcard.has("day")?punchcard.getString("day"):"");

            holder.shiftcd.setText(punchcard.has("shiftcd")?punchcard.getString("shiftcd"):"");

            // The shown code is trimmed, and each test below trims again before comparing.
            holder.attend.setText(punchcard.has("attend")?punchcard.getString("attend").trim():"");

            // Every branch sets a background because RecyclerView recycles row views; without the
            // white cases a reused row would keep the previous day's colour. Codes compare
            // case-insensitively: "P" is green, "H" light blue, "A" red, an empty code or "WO"
            // white, and any other code, e.g. "L", yellow.
            if (punchcard.has("attend")) {

                if (punchcard.getString("attend").trim().equalsIgnoreCase("P")) {

                    boolean istrue = false;
                    // A half day is detected by any of eight "1/2 XX" substrings anywhere in
                    // remark; e.g. attend "P" with remark "1/2 CL approved" shows "1/2 P" on
                    // green, while remark "CL" leaves plain "P".
                    if (punchcard.has("remark"))
                        if(punchcard.getString("remark").contains("1/2 CL")||punchcard.getString("remark").contains("1/2 PL")||
                                punchcard.getString("remark").contains("1/2 SL")||punchcard.getString("remark").contains("1/2 SP")||
                                punchcard.getString("remark").contains("1/2 AL")||punchcard.getString("remark").contains("1/2 SR")||
                                punchcard.getString("remark").contains("1/2 HP")||punchcard.getString("remark").contains("1/2 WP"))
                            istrue = true;

                    if (istrue)
                        holder.attend.setText("1/2 " + punchcard.getString("attend"));

                    holder.attend.setBackgroundColor(Color.GREEN);

                } else if (punchcard.getString("attend").trim().equalsIgnoreCase("H"))
                    holder.attend.setBackgroundColor(Color.rgb(135, 206, 250));
                else if (punchcard.getString("attend").trim().equalsIgnoreCase("A"))
                    holder.attend.setBackgroundColor(Color.RED);
                else if (punchcard.getString("attend").trim().equalsIgnoreCase("")||punchcard.getString("attend").trim().equalsIgnoreCase("WO"))
                    holder.attend.setBackgroundColor(Color.WHITE);
                else
                    holder.attend.setBackgroundColor(Color.YELLOW);
            }
            else {
                // A record with no attend key at all is coloured like an empty code.
                holder.attend.setBackgroundColor(Color.WHITE);
            }

            // The listener captures this bind's pos; a rebind after updateHistory replaces it with
            // the row's new position.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        fetchPunchcard(context,pos,DialogView);
                    } catch (JSONException e) {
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
        return punchcardArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView pundate, day, shiftcd, attend;
        Button btn_view;

        public MyViewHolder(View view) {
            super(view);

            pundate = (TextView) view.findViewById(R.id.pundate);
            day = (TextView) view.findViewById(R.id.day);
            shiftcd = (TextView) view.findViewById(R.id.shiftcd);
            attend = (TextView) view.findViewById(R.id.attend);
            btn_view = (Button) view.findViewById(R.id.btn_view);


        }
    }

    /**
     * Shows a non-cancelable progress dialog, then on completion fills the shared DialogView from
     * punchcardArrayList.get(pos) and shows it in a new AlertDialog; the context argument only
     * feeds the error toast.
     */
    private void fetchPunchcard(final Context context, final int pos, final View DialogView) throws JSONException {
        class getLeave extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(String result) {
                try {

                    // The record is read at completion time, so a list swapped in by updateHistory
                    // meanwhile is what gets shown.
                    JSONObject punchcard = punchcardArrayList.get(pos);
                    // A View can have only one parent; without detaching it from the previous
                    // dialog's container, a second open would fail with IllegalStateException when
                    // the new dialog adds it.
                    if (DialogView.getParent() != null)
                        ((ViewGroup) DialogView.getParent()).removeView(DialogView);
                    AlertDialog b = new AlertDialog.Builder(activity).create();
                    b.setView(DialogView);

                    // The close listener is set again on each open so it dismisses this dialog
                    // rather than an earlier one.
                    DialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            b.dismiss();
                        }
                    });
                    TextView pundate = (TextView) DialogView.findViewById(R.id.pundate);
                    TextView day = (TextView) DialogView.findViewById(R.id.day);
                    TextView shiftcd = (TextView) DialogView.findViewById(R.id.shiftcd);
                    TextView attend = (TextView) DialogView.findViewById(R.id.attend);
                    TextView starttm = (TextView) DialogView.findViewById(R.id.starttm);
                    TextView lnchsttm = (TextView) DialogView.findViewById(R.id.lnchsttm);
                    TextView lnchentm = (TextView) DialogView.findViewById(R.id.lnchentm);
                    TextView endtm = (TextView) DialogView.findViewById(R.id.endtm);
                    TextView latetm = (TextView) DialogView.findViewById(R.id.latetm);
                    TextView remark = (TextView) DialogView.findViewById(R.id.remark);

                    Utility u = new Utility();
                    try {

                        pundate.setText(punchcard.has("pundate")?punchcard.getString("pundate"):"");
                        day.setText(punchcard.has("day")?punchcard.getString("day"):"");
                        shiftcd.setText(punchcard.has("shiftcd")?punchcard.getString("shiftcd"):"");
                        // Unlike the row, the dialog shows attend raw, with no trim and no "1/2 "
                        // prefix, so a half day shows only through remark.
                        attend.setText(punchcard.has("attend")?punchcard.getString("attend"):"");
                        starttm.setText(punchcard.has("starttm")?punchcard.getString("starttm"):"");
                        lnchsttm.setText(punchcard.has("lnchsttm")?punchcard.getString("lnchsttm"):"");
                        lnchentm.setText(punchcard.has("lnchentm")?punchcard.getString("lnchentm"):"");
                        endtm.setText(punchcard.has("endtm")?punchcard.getString("endtm"):"");
                        latetm.setText(punchcard.has("latetm")?punchcard.getString("latetm"):"");
                        remark.setText(punchcard.has("remark")?punchcard.getString("remark"):"");


                        // The progress dialog is dismissed here, in the JSONException handler and
                        // in the outer catch, so each exception path also closes it.
                        loading.dismiss();

                    } catch (JSONException j) {
                        loading.dismiss();
                        Toast.makeText(context, j.toString(), Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is shown even after a JSONException, with whatever fields were
                    // set before the failure.
                    b.show();
                } catch (Exception e) {
                    loading.dismiss();
                    e.printStackTrace();
                }

            }


            @Override
            protected String doInBackground(String... params) {
                // No work runs off the UI thread; onPostExecute ignores this empty result.
                return "";
            }
        }
        getLeave gl = new getLeave();
        gl.execute();

    }

    public void updateHistory(ArrayList<JSONObject> updatedlist) {
        punchcardArrayList = null;
        // clone makes a shallow copy: later changes to the caller's list do not affect the rows,
        // but the JSONObjects are shared.
        punchcardArrayList = (ArrayList<JSONObject>) updatedlist.clone();
        notifyDataSetChanged();
    }
}
