/*
 * Shows one row per scheduled day from a list of JSON records, with the date, weekday, shift code
 * and a colour-coded attendance label, and opens a detail dialog for a row when its view button is
 * pressed. onBindViewHolder fills each row and gives its button a listener that calls fetchDPECard
 * with the row position. fetchDPECard runs a short AsyncTask whose onPostExecute reads the record
 * at that position from the current list and fills the single detail view inflated in the
 * constructor. That detail view is shared by every dialog, so it is detached from its earlier
 * parent before each reuse. updateHistory swaps in a copy of a new list and redraws all rows.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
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

public class ActivityReportDPECardAdapter extends RecyclerView.Adapter<ActivityReportDPECardAdapter.MyViewHolder> {

    /**
     * Records bound to rows by index and replaced as a whole by updateHistory. A position captured
     * by a click listener is looked up in whichever list is current when the dialog is built.
     */
    private ArrayList<JSONObject> dpecardArrayList;
    private Context context;
    private Activity activity;
    private Spinner spn_month;
    private Spinner spn_year;
    MyViewHolder holder = null;
     /**
      * Detail layout used by every dialog this adapter opens; see the detach step in
      * onPostExecute.
      */
     View DialogView;


    ActivityReportDPECardAdapter(Context ctx, int layoutResourceId, ArrayList<JSONObject> pundatearr, Activity activity, Spinner spnmth, Spinner spnyr) {
        this.dpecardArrayList = pundatearr;
        this.context = ctx;
        this.activity = activity;
        this.spn_month = spnmth;
        this.spn_year = spnyr;
        // Inflated once, with no parent and not attached, so it can later be handed to an
        // AlertDialog as its content view.
        DialogView = LayoutInflater.from(activity).inflate(R.layout.activity_report_dpe_card_item_details, null, false);

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View vw = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_report_dpe_card_item, viewGroup, false);
        return new MyViewHolder(vw);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Copied into a final local so the anonymous click listener can capture it. The listener
        // passes this position, not the record, to fetchDPECard.
        final int pos = position;
        JSONObject dobj = dpecardArrayList.get(position);
        try {
            Utility utility=new Utility();
            // schdate arrives as yyyy-MM-dd and is shown here as dd-MM-yyyy through two
            // Utility.getDateByFormat calls. The detail dialog shows the same value unconverted.
            holder.pundate.setText(dobj.has("schdate") ? utility.getDateByFormat(utility.getDateByFormat(dobj.getString("schdate"),"yyyy-MM-dd"),"dd-MM-yyyy") : "");
            holder.day.setText(dobj.has("day") ? dobj.getString("day") : "");
            holder.shiftcd.setText(dobj.has("shiftcd") ? dobj.getString("shiftcd") : "");
            holder.attend.setText(dobj.has("atndstatus") ? dobj.getString("atndstatus").trim() : "");
            // Checked in order on the trimmed status: the text "null" (what getString returns for
            // a JSON null) and "A" are red, "P" is green, "H" is light blue, and empty or "W" is
            // shown as WO on white. Any other code is yellow and labelled with leavestatus. A
            // record with no status key is white with empty text.
            if (dobj.has("atndstatus")) {
                if (dobj.getString("atndstatus").trim().equalsIgnoreCase("null")) {
                    holder.attend.setBackgroundColor(Color.RED);
                } else if (dobj.getString("atndstatus").trim().equalsIgnoreCase("P")) {
                    // A half day of presence is marked by lvdays equal to the text "0.5". If
                    // lvdays is absent, getString throws and the outer catch ends the bind, so the
                    // view button gets no new listener for this row.
                    if (dobj.getString("lvdays").trim().equalsIgnoreCase("0.5")) {
                        holder.attend.setText("1/2 P");
                    }
                    holder.attend.setBackgroundColor(Color.GREEN);
                } else if (dobj.getString("atndstatus").trim().equalsIgnoreCase("H")) {
                    holder.attend.setBackgroundColor(Color.rgb(135,206,250));
                } else if (dobj.getString("atndstatus").trim().equalsIgnoreCase("A")) {
                    holder.attend.setBackgroundColor(Color.RED);
                } else if (dobj.getString("atndstatus").trim().equalsIgnoreCase("") || dobj.getString("atndstatus").trim().equalsIgnoreCase("W")) {
                    holder.attend.setText("WO");
                    holder.attend.setBackgroundColor(Color.WHITE);
                } else {
                    holder.attend.setBackgroundColor(Color.YELLOW);
                    // For any other code the label comes from leavestatus. If that key is missing,
                    // the yellow background is already set when getString throws into the outer
                    // catch.
                    holder.attend.setText(dobj.getString("leavestatus").trim());
                }
            } else {
                holder.attend.setBackgroundColor(Color.WHITE);
            }

            // Set on every bind, so a recycled holder opens the dialog for the position it now
            // shows.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        fetchDPECard(context, pos,DialogView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            // After an exception the row is only partly filled, and fields not yet reached keep
            // what the recycled holder showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return dpecardArrayList.size();
    }

    /**
     * Opens the detail dialog for the record at pos. onPreExecute shows a blocking progress
     * dialog, and doInBackground returns an empty string that onPostExecute does not read.
     * onPostExecute then builds and shows the dialog on the UI thread from dpecardArrayList as it
     * stands at that moment.
     */
    private void fetchDPECard(Context context, int pos, View DialogView) throws JSONException {
        final String checkno = BestlmsSharedPreferences.readSharedSetting(context, "checkno", "");


        class getLeave extends AsyncTask<String, Void, String> {

            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the user cannot close it. onPostExecute dismisses it on each
                // of its paths, including both catch blocks.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(final String result) {
                try {
                    JSONObject dpecard = dpecardArrayList.get(pos);

                    // A View can have only one parent. After the first opening, the shared
                    // DialogView is still attached to the earlier dialog's window, and adding it
                    // again would fail with an IllegalStateException.
                    if (DialogView.getParent() != null) {
                        ((ViewGroup) DialogView.getParent()).removeView(DialogView);
                    }
                    final AlertDialog viewDialog = new AlertDialog.Builder(activity).create();

                    viewDialog.setView(DialogView);
                    View btn_close = DialogView.findViewById(R.id.btn_close);
                    // A fresh listener on each opening ties the close button to the dialog just
                    // created rather than to an earlier one.
                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewDialog.dismiss();
                        }
                    });

                    TextView schdate = DialogView.findViewById(R.id.schdate);
                    TextView day = DialogView.findViewById(R.id.day);
                    TextView shiftcd = DialogView.findViewById(R.id.shiftcd);
                    TextView attend = DialogView.findViewById(R.id.attend);
                    TextView atndaction = DialogView.findViewById(R.id.atndaction);
                    TextView outdaction1 = DialogView.findViewById(R.id.outdaction1);
                    TextView outdaction2 = DialogView.findViewById(R.id.outdaction2);
                    TextView outdaction3 = DialogView.findViewById(R.id.outdaction3);

                    TextView punch1 = DialogView.findViewById(R.id.punch1);
                    TextView punch2 = DialogView.findViewById(R.id.punch2);
                    TextView punch3 = DialogView.findViewById(R.id.punch3);
                    TextView punch4 = DialogView.findViewById(R.id.punch4);
                    TextView punch5 = DialogView.findViewById(R.id.punch5);
                    TextView punch6 = DialogView.findViewById(R.id.punch6);
                    TextView punch7 = DialogView.findViewById(R.id.punch7);
                    TextView punch8 = DialogView.findViewById(R.id.punch8);

                    Utility utility=new Utility();

                    try {
                        // Shown exactly as received, unlike the list row's dd-MM-yyyy form.
                        schdate.setText(dpecard.has("schdate") ? dpecard.getString("schdate") : "");
                        day.setText(dpecard.has("day") ? dpecard.getString("day") : "");
                        shiftcd.setText(dpecard.has("shiftcd") ? dpecard.getString("shiftcd") : "");
                        attend.setText(dpecard.has("atndstatus") ? dpecard.getString("atndstatus").trim() : "");
                        // Same label rules as the list row, but without colours. A "null" or
                        // missing status keeps the text set just above.
                        if (dpecard.has("atndstatus") && !dpecard.getString("atndstatus").trim().equalsIgnoreCase("null")) {
                            if (dpecard.getString("atndstatus").trim().equalsIgnoreCase("P")) {
                                if (dpecard.getString("lvdays").trim().equalsIgnoreCase("0.5")) {
                                    attend.setText("1/2 P");
                                }
                            } else if (dpecard.getString("atndstatus").trim().equalsIgnoreCase("H") || dpecard.getString("atndstatus").trim().equalsIgnoreCase("A")) {
                                // holiday and absent keep the status text as it is
                            } else if (dpecard.getString("atndstatus").trim().equalsIgnoreCase("") || dpecard.getString("atndstatus").trim().equalsIgnoreCase("W")) {
                                attend.setText("WO");
                            } else {
                                attend.setText(dpecard.getString("leavestatus").trim());
                            }
                        }
                        atndaction.setText(dpecard.has("atndaction") ? dpecard.getString("atndaction") : "");
                        // Each outdoor action code is turned into display text by
                        // Utility.getOutdoordescription, and an absent key gives an empty field.
                        outdaction1.setText(dpecard.has("outdaction1") ? utility.getOutdoordescription(dpecard.getString("outdaction1")) : "");
                        outdaction2.setText(dpecard.has("outdaction2") ? utility.getOutdoordescription(dpecard.getString("outdaction2")) : "");
                        outdaction3.setText(dpecard.has("outdaction3") ? utility.getOutdoordescription(dpecard.getString("outdaction3")) : "");

                        // Eight punch slots are available, and a key not present in the record
                        // leaves its slot empty.
                        punch1.setText(dpecard.has("punch1") ? dpecard.getString("punch1") : "");
                        punch2.setText(dpecard.has("punch2") ? dpecard.getString("punch2") : "");
                        punch3.setText(dpecard.has("punch3") ? dpecard.getString("punch3") : "");
                        punch4.setText(dpecard.has("punch4") ? dpecard.getString("punch4") : "");
                        punch5.setText(dpecard.has("punch5") ? dpecard.getString("punch5") : "");
                        punch6.setText(dpecard.has("punch6") ? dpecard.getString("punch6") : "");
                        punch7.setText(dpecard.has("punch7") ? dpecard.getString("punch7") : "");
                        punch8.setText(dpecard.has("punch8") ? dpecard.getString("punch8") : "");


                        loading.dismiss();

                    } catch (JSONException e) {
                        loading.dismiss();
                        // On a JSON error the message is toasted and the fields already set stay.
                        // The dialog below is still shown.
                        Toast.makeText(ActivityReportDPECardAdapter.this.context, e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    // Reached after both the success path and the JSONException path of the inner
                    // try.
                    viewDialog.show();
                } catch (Exception e) {
                    loading.dismiss();
                    e.printStackTrace();
                }
            }//onpost


            @Override
            protected String doInBackground(String... params) {
                String uServerURL = "";
                return uServerURL;
            }
        }
        new getLeave().execute();
    }


    /**
     * Keeps a shallow copy of items, so later changes to the caller's list do not reach the
     * adapter until the next call. The JSONObject elements themselves are shared.
     */
    public void updateHistory(ArrayList<JSONObject> items) {
        dpecardArrayList = null;
        dpecardArrayList = (ArrayList<JSONObject>) items.clone();
        notifyDataSetChanged();
    }


    /**
     * Looks up the row's views once per inflated row, for reuse on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView pundate;
        TextView day;
        TextView shiftcd;
        TextView attend;
        Button btn_view;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            pundate = itemView.findViewById(R.id.pundate);
            day = itemView.findViewById(R.id.day);
            shiftcd = itemView.findViewById(R.id.shiftcd);
            attend = itemView.findViewById(R.id.attend);
            btn_view = itemView.findViewById(R.id.btn_view);

        }
    }


}
