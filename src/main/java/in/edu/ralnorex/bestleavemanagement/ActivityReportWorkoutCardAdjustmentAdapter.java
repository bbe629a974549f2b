/*
 * Shows a list of adjustment ledger entries, each a JSONObject, in a RecyclerView and opens a
 * detail dialog for one entry on request. onCreateViewHolder inflates a row and MyViewHolder
 * caches its views, then onBindViewHolder fills four summary fields and wires the row's button to
 * FetchAdjledgerRecord. That method runs an AsyncTask whose background step returns an empty
 * string, so the dialog is filled on the UI thread from the same in-memory list. One detail view,
 * inflated once in the constructor, is shared by every dialog, and updateHistory swaps in a new
 * list and rebinds all rows.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ActivityReportWorkoutCardAdjustmentAdapter extends RecyclerView.Adapter<ActivityReportWorkoutCardAdjustmentAdapter.MyViewHolder> {
    /**
     * Backing rows, read by key with any missing key shown as empty text; replaced as a whole by
     * updateHistory.
     */
    private ArrayList<JSONObject> adjledgerArrayList;
    private Context context;
    private Activity activity;
    private Spinner spn_month,spn_year;
    /**
     * Detail layout inflated once and reused for every dialog, so it keeps the last entry's text
     * until the next open overwrites each field.
     */
    View DialogView;
    MyViewHolder holder=null;


    ActivityReportWorkoutCardAdjustmentAdapter(Context context, int resource, ArrayList<JSONObject> adjledgerArrayList, Activity activity,
                                               Spinner spn_month, Spinner spn_year) {
        this.adjledgerArrayList=adjledgerArrayList;
        this.context=context;
        this.activity=activity;
        this.spn_month=spn_month;
        this.spn_year=spn_year;
        // A null root with attachToRoot false leaves the view detached at first, but after the
        // first dialog it has a parent that onPostExecute must remove before reuse.
        DialogView = LayoutInflater.from(activity).inflate(R.layout.activity_report_workout_card_adjustment_item_details, null, false);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_report_workout_card_adjustment_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int pos) {
        // pos is supplied by RecyclerView and lies within getItemCount, i.e. within the current
        // list.
        JSONObject adjledger = adjledgerArrayList.get(pos);

        try {

            // Each field falls back to an empty string when its key is absent; getString turns
            // numbers into text, e.g. an adjmonth of 3 shows as "3".
            holder.adjcode.setText(adjledger.has("adjcode")?adjledger.getString("adjcode"):"");

            holder.adjmonth.setText(adjledger.has("adjmonth")?adjledger.getString("adjmonth"):"");

            holder.adjyear.setText(adjledger.has("adjyear")?adjledger.getString("adjyear"):"");

            // Only the amount is trimmed in the row; the dialog shows it untrimmed.
            holder.adjamount.setText(adjledger.has("adjamount")?adjledger.getString("adjamount").trim():"");

            // The listener captures this bind's pos; a rebind after updateHistory replaces it, so
            // a click reads the entry at the position this row was last bound to.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FetchAdjledgerRecord(context,pos,DialogView);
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
        return adjledgerArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView adjcode, adjmonth, adjyear, adjamount;
        Button btn_view;

        public MyViewHolder(View view) {
            super(view);

            adjcode = (TextView) view.findViewById(R.id.adjcode);
            adjmonth = (TextView) view.findViewById(R.id.adjmonth);
            adjyear = (TextView) view.findViewById(R.id.adjyear);
            adjamount = (TextView) view.findViewById(R.id.adjamount);
            btn_view = (Button) view.findViewById(R.id.btn_view);


        }
    }

    /**
     * Shows a non-cancelable progress dialog, then on completion fills DialogView from
     * adjledgerArrayList.get(pos) and shows it in a new AlertDialog; the context argument only
     * feeds the error toast.
     */
    private void FetchAdjledgerRecord(final Context context, final int pos, final View DialogView) throws JSONException {
        class GetAdjledger extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(String result) {
                try {

                    // The entry is read at completion time, so a list swapped in by updateHistory
                    // meanwhile is what gets shown.
                    JSONObject adj = adjledgerArrayList.get(pos);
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
                    TextView adjcode = (TextView) DialogView.findViewById(R.id.adjcode);
                    TextView adjmonth = (TextView) DialogView.findViewById(R.id.adjmonth);
                    TextView adjyear = (TextView) DialogView.findViewById(R.id.adjyear);
                    TextView adjdays = (TextView) DialogView.findViewById(R.id.adjdays);
                    TextView adjhours = (TextView) DialogView.findViewById(R.id.adjhours);
                    TextView adjminutes = (TextView) DialogView.findViewById(R.id.adjminutes);
                    TextView adjamount = (TextView) DialogView.findViewById(R.id.adjamount);
                    TextView adjremark = (TextView) DialogView.findViewById(R.id.adjremark);


                    Utility u = new Utility();
                    try {
                        System.out.println(adj);
                        // Builds "code (description)" when a description exists, e.g. adjcode "A1"
                        // with description "Bonus" becomes "A1 (Bonus)"; without one it stays
                        // "A1".
                        String acode= adj.has("adjcode")?adj.getString("adjcode"):"";
                        if (adj.has("description"))
                        {
                            acode=acode.concat(" (").concat(adj.getString("description")).concat(")");
                        }
                        System.out.println(acode);
                        adjcode.setText(acode);
                        adjmonth.setText(adj.has("adjmonth")?adj.getString("adjmonth"):"");
                        adjyear.setText(adj.has("adjyear")?adj.getString("adjyear"):"");
                        adjdays.setText(adj.has("adjdays")?adj.getString("adjdays"):"");
                        adjminutes.setText(adj.has("adjminutes")?adj.getString("adjminutes"):"");
                        adjhours.setText(adj.has("adjhours")?adj.getString("adjhours"):"");
                        adjamount.setText(adj.has("adjamount")?adj.getString("adjamount"):"");
                        // A JSON null read through getString comes back as the text "null", so
                        // that value is shown as empty text as well.
                        adjremark.setText(adj.has("adjremark")&&!adj.getString("adjremark").equalsIgnoreCase("null")?adj.getString("adjremark"):"");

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
        GetAdjledger gl = new GetAdjledger();
        gl.execute();

    }

    public void updateHistory(ArrayList<JSONObject> updatedlist) {
        adjledgerArrayList = null;
        // clone makes a shallow copy: later changes to the caller's list do not affect the rows,
        // but the JSONObjects themselves are shared.
        adjledgerArrayList = (ArrayList<JSONObject>) updatedlist.clone();
        notifyDataSetChanged();
    }
}
