/*
 * Lists a year's leave ledger rows in a RecyclerView, showing four opening balances per row, and
 * opens a detail dialog when a row's button is pressed. The adapter holds an ordered list of
 * JSONObject rows; binding fills each visible row, and the button calls fetchLeaveLedger, which
 * runs an AsyncTask whose background step does nothing, so all dialog work happens in
 * onPostExecute on the UI thread. Positions below 12 fill a monthly detail view from their own
 * row. Other positions fill a closing summary read from fixed rows 0 and 12 to 17. Both dialog
 * views are inflated once and shared by every dialog this adapter opens, and updateHistory swaps
 * in a copied list and rebinds.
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

public class ActivityReportLeaveRecordAdapter extends RecyclerView.Adapter<ActivityReportLeaveRecordAdapter.MyViewHolder> {

    MyViewHolder holder = null;
    /**
     * Inflated once in the constructor and reused for every dialog, so each opening must first
     * detach the view from the dialog that last held it.
     */
    View DialogView, DialogViewClosing;
    private Activity activity;
    private Context context;
    private Spinner spn_year;
    /**
     * Row order is significant: positions 0 to 11 are monthly rows, and the closing summary reads
     * rows 0 and 12 to 17 by index.
     */
    private ArrayList<JSONObject> leaveledgerArrayList;

    /**
     * Builds both dialog views up front with the activity's inflater, so clicks only fill and show
     * them. Rows come from the given list, which is kept as passed until updateHistory replaces
     * it.
     */
    ActivityReportLeaveRecordAdapter(Context _context, int resource, ArrayList<JSONObject> _leaveledgerArrayList, Activity _activity, Spinner _spn_year) {
        leaveledgerArrayList = _leaveledgerArrayList;
        context = _context;
        activity = _activity;
        spn_year = _spn_year;

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // With a null root and attachToRoot false, the view is created detached; it gets a parent
        // only when a dialog takes it through setView.
        DialogView = layoutInflater.inflate(R.layout.activity_rpt_leave_record_item_details, null, false);
        DialogViewClosing = layoutInflater.inflate(R.layout.activity_rpt_leave_record_item_details_closing, null, false);
    }

    /**
     * Caches the row's four text views and its button so binding does not search the view tree
     * again each time a recycled row is reused.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView yyyymm, opencl, openpl, opensl;
        Button btn_view;

        public MyViewHolder(View view) {
            super(view);
            yyyymm = (TextView) view.findViewById(R.id.yyyymm);
            opencl = (TextView) view.findViewById(R.id.opencl);
            openpl = (TextView) view.findViewById(R.id.openpl);
            opensl = (TextView) view.findViewById(R.id.opensl);
            btn_view = (Button) view.findViewById(R.id.btn_view);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters, but attachToRoot is false because RecyclerView
        // attaches item views itself; attaching here would add the view twice.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_rpt_leave_record_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int pos) {
        // Each field is read only when its key is present, so a row missing a key shows empty text
        // instead of raising JSONException.
        final JSONObject leaveledger = leaveledgerArrayList.get(pos);
        try {
            holder.yyyymm.setText(leaveledger.has("yyyymm") ? leaveledger.getString("yyyymm") : "");
            holder.opencl.setText(leaveledger.has("opencl") ? leaveledger.getString("opencl") : "");
            holder.openpl.setText(leaveledger.has("openpl") ? leaveledger.getString("openpl") : "");
            holder.opensl.setText(leaveledger.has("opensl") ? leaveledger.getString("opensl") : "");
            // The listener captures the position from this bind. A fresh listener replaces the old
            // one whenever a recycled holder is rebound, and updateHistory's notifyDataSetChanged
            // forces that rebind, so the captured position follows the current list.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the shared dialog views; fetchLeaveLedger picks the monthly or
                        // closing view from the position.
                        fetchLeaveLedger(context, pos, DialogView, DialogViewClosing);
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
        // At most 14 rows are listed, so only positions 0 to 13 can be clicked. For example, a
        // 19-row list shows 14 items and a 5-row list shows 5. Rows 14 to 17 never appear as items
        // and are reached only through the closing summary opened from position 12 or 13.
        if (leaveledgerArrayList.size() >= 14) {
            return 14;
        } else {
            return leaveledgerArrayList.size();
        }

    }

    /**
     * Starts a new task per click. Its onPostExecute chooses the dialog by position, fills it from
     * the list as it is when the task finishes, and dismisses the progress dialog on every path it
     * handles.
     */
    private void fetchLeaveLedger(final Context _context, final int pos, final View DialogView, final View DialogViewClosing) throws JSONException {
        class getLeave extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog cannot be cancelled by the user, so it stays up until
                // onPostExecute dismisses it; every branch below calls dismiss, including the
                // catch blocks.
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    // The first 12 rows are monthly entries; later rows open the closing summary
                    if (pos >= 0 && pos < 12) {
                        // A monthly entry: every field in the detail view comes from this one row.
                        final JSONObject leaveledger = leaveledgerArrayList.get(pos);
                        // A View can have only one parent. Without this removal, giving the reused
                        // view to a second dialog would fail with an IllegalStateException when
                        // the dialog adds it.
                        if (DialogView.getParent() != null) {
                            ViewGroup viewGroup = (ViewGroup) DialogView.getParent();
                            viewGroup.removeView(DialogView);
                        }

                        // A new dialog is built on each click, while the content view is shared.
                        final android.support.v7.app.AlertDialog viewDialog = new android.support.v7.app.AlertDialog.Builder(activity).create();
                        viewDialog.setView(DialogView);

                        // Reassigning the close listener on every opening makes the button dismiss
                        // the dialog just built, not one captured by an earlier click.
                        DialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                viewDialog.dismiss();
                            }
                        });

                        // These lookups search the shared view, so the same TextView objects are
                        // filled each time, overwriting the text from the previous opening.
                        final TextView yyyymm = DialogView.findViewById(R.id.yyyymm);
                        final TextView opencl = DialogView.findViewById(R.id.opencl);
                        final TextView openpl = DialogView.findViewById(R.id.openpl);
                        final TextView opensl = DialogView.findViewById(R.id.opensl);

                        final TextView plappl = DialogView.findViewById(R.id.plappl);
                        final TextView slappl = DialogView.findViewById(R.id.slappl);

                        final TextView plconsume = DialogView.findViewById(R.id.plconsume);
                        final TextView slfull = DialogView.findViewById(R.id.slfull);
                        final TextView slhalf = DialogView.findViewById(R.id.slhalf);
                        final TextView clconsume = DialogView.findViewById(R.id.clconsume);

                        final TextView acconsume = DialogView.findViewById(R.id.acconsume);
                        final TextView spllv = DialogView.findViewById(R.id.spllv);
                        final TextView spconsume = DialogView.findViewById(R.id.spconsume);

                        final TextView workdays = DialogView.findViewById(R.id.workdays);
                        final TextView absent = DialogView.findViewById(R.id.absent);
                        final TextView suspdays = DialogView.findViewById(R.id.suspdays);
                        final TextView wpleave = DialogView.findViewById(R.id.wpleave);
                        final TextView sr4410 = DialogView.findViewById(R.id.sr4410);
                        final TextView matleave = DialogView.findViewById(R.id.matleave);
                        final TextView remark = DialogView.findViewById(R.id.remark);

                        final TextView placrualamt = DialogView.findViewById(R.id.placrualamt);
                        final TextView slacrualamt = DialogView.findViewById(R.id.slacrualamt);
                        final TextView latedebit = DialogView.findViewById(R.id.latedebit);
                        final TextView creditdate = DialogView.findViewById(R.id.creditdate);
                        try {
                            // Missing keys become empty text, so a field left over from an earlier
                            // row is cleared rather than kept.
                            yyyymm.setText(leaveledger.has("yyyymm") ? leaveledger.getString("yyyymm") : "");
                            opencl.setText(leaveledger.has("opencl") ? leaveledger.getString("opencl") : "");
                            openpl.setText(leaveledger.has("openpl") ? leaveledger.getString("openpl") : "");
                            opensl.setText(leaveledger.has("opensl") ? leaveledger.getString("opensl") : "");
                            plappl.setText(leaveledger.has("plappl") ? leaveledger.getString("plappl") : "");
                            slappl.setText(leaveledger.has("slappl") ? leaveledger.getString("slappl") : "");
                            plconsume.setText(leaveledger.has("plconsume") ? leaveledger.getString("plconsume") : "");
                            slfull.setText(leaveledger.has("slfull") ? leaveledger.getString("slfull") : "");
                            slhalf.setText(leaveledger.has("slhalf") ? leaveledger.getString("slhalf") : "");
                            clconsume.setText(leaveledger.has("clconsume") ? leaveledger.getString("clconsume") : "");
                            acconsume.setText(leaveledger.has("acconsume") ? leaveledger.getString("acconsume") : "");
                            spllv.setText(leaveledger.has("spllv") ? leaveledger.getString("spllv") : "");
                            spconsume.setText(leaveledger.has("spconsume") ? leaveledger.getString("spconsume") : "");

                            workdays.setText(leaveledger.has("workdays") ? leaveledger.getString("workdays") : "");
                            absent.setText(leaveledger.has("absent") ? leaveledger.getString("absent") : "");
                            suspdays.setText(leaveledger.has("suspdays") ? leaveledger.getString("suspdays") : "");
                            wpleave.setText(leaveledger.has("wpleave") ? leaveledger.getString("wpleave") : "");
                            sr4410.setText(leaveledger.has("sr4410") ? leaveledger.getString("sr4410") : "");
                            matleave.setText(leaveledger.has("matleave") ? leaveledger.getString("matleave") : "");
                            remark.setText(leaveledger.has("remark") ? leaveledger.getString("remark") : "");

                            placrualamt.setText(leaveledger.has("placrualamt") ? leaveledger.getString("placrualamt") : "");
                            slacrualamt.setText(leaveledger.has("slacrualamt") ? leaveledger.getString("slacrualamt") : "");
                            latedebit.setText(leaveledger.has("latedebit") ? leaveledger.getString("latedebit") : "");
                            creditdate.setText(leaveledger.has("creditdate") ? leaveledger.getString("creditdate") : "");

                            // The progress dialog is dismissed before the detail dialog is shown.
                            loading.dismiss();

                        } catch (JSONException e) {
                            // If a value cannot be read, fields set before the failure keep the
                            // new text, later ones keep old text, and the exception text appears
                            // in a toast; the dialog still opens below.
                            loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        // Shown on both the success and the JSONException path.
                        viewDialog.show();
                    } else {
                        // Reached for positions 12 and 13, since getItemCount exposes no higher
                        // position; the closing summary looks the same from either.
                        if (DialogViewClosing.getParent() != null) {
                            ViewGroup viewGroup = (ViewGroup) DialogViewClosing.getParent();
                            viewGroup.removeView(DialogViewClosing);
                        }

                        final android.support.v7.app.AlertDialog viewDialog = new android.support.v7.app.AlertDialog.Builder(activity).create();
                        viewDialog.setView(DialogViewClosing);

                        // As in the monthly branch, the close listener is rebound so it targets
                        // this new dialog.
                        DialogViewClosing.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                viewDialog.dismiss();
                            }
                        });

                        // Each closing row has four cells: label, PL, SL and CL. The opening row
                        // maps the row-0 keys openpl, opensl and opencl into those three columns;
                        // the other rows read plconsume, slfull and clconsume.
                        final TextView yyyymm_open = DialogViewClosing.findViewById(R.id.yyyymm_open);
                        final TextView plconsume_open = DialogViewClosing.findViewById(R.id.plconsume_open);
                        final TextView slfull_open = DialogViewClosing.findViewById(R.id.slfull_open);
                        final TextView clconsume_open = DialogViewClosing.findViewById(R.id.clconsume_open);

                        final TextView yyyymm_total = DialogViewClosing.findViewById(R.id.yyyymm_total);
                        final TextView plconsume_total = DialogViewClosing.findViewById(R.id.plconsume_total);
                        final TextView slfull_total = DialogViewClosing.findViewById(R.id.slfull_total);
                        final TextView clconsume_total = DialogViewClosing.findViewById(R.id.clconsume_total);

                        final TextView yyyymm_closing = DialogViewClosing.findViewById(R.id.yyyymm_closing);
                        final TextView plconsume_closing = DialogViewClosing.findViewById(R.id.plconsume_closing);
                        final TextView slfull_closing = DialogViewClosing.findViewById(R.id.slfull_closing);
                        final TextView clconsume_closing = DialogViewClosing.findViewById(R.id.clconsume_closing);

                        final TextView yyyymm_daysdebited = DialogViewClosing.findViewById(R.id.yyyymm_daysdebited);
                        final TextView plconsume_daysdebited = DialogViewClosing.findViewById(R.id.plconsume_daysdebited);
                        final TextView slfull_daysdebited = DialogViewClosing.findViewById(R.id.slfull_daysdebited);
                        final TextView clconsume_daysdebited = DialogViewClosing.findViewById(R.id.clconsume_daysdebited);

                        final TextView yyyymm_adjfrompl = DialogViewClosing.findViewById(R.id.yyyymm_adjfrompl);
                        final TextView plconsume_adjfrompl = DialogViewClosing.findViewById(R.id.plconsume_adjfrompl);
                        final TextView slfull_adjfrompl = DialogViewClosing.findViewById(R.id.slfull_adjfrompl);
                        final TextView clconsume_adjfrompl = DialogViewClosing.findViewById(R.id.clconsume_adjfrompl);

                        final TextView yyyymm_carryforward = DialogViewClosing.findViewById(R.id.yyyymm_carryforward);
                        final TextView plconsume_carryforward = DialogViewClosing.findViewById(R.id.plconsume_carryforward);
                        final TextView slfull_carryforward = DialogViewClosing.findViewById(R.id.slfull_carryforward);
                        final TextView clconsume_carryforward = DialogViewClosing.findViewById(R.id.clconsume_carryforward);

                        final TextView yyyymm_leaverecovery = DialogViewClosing.findViewById(R.id.yyyymm_leaverecovery);
                        final TextView plconsume_leaverecovery = DialogViewClosing.findViewById(R.id.plconsume_leaverecovery);
                        final TextView slfull_leaverecovery = DialogViewClosing.findViewById(R.id.slfull_leaverecovery);
                        final TextView clconsume_leaverecovery = DialogViewClosing.findViewById(R.id.clconsume_leaverecovery);

                        final JSONObject leaveledger = leaveledgerArrayList.get(pos);
                        try {
                            // The closing summary reads row 0 for opening balances and rows 12
                            // through 17 by fixed position, so the incoming list must keep that
                            // order. When the size is outside 18 to 19, nothing is set, and the
                            // reused view keeps whatever text it showed the last time it was
                            // opened.
                            if ((leaveledgerArrayList.size() >= 18) && (leaveledgerArrayList.size() <= 19)) {
                                // Opening balances come from the first monthly row, not from the
                                // clicked row.
                                JSONObject leaveledger_openingbalances = leaveledgerArrayList.get(0);
                                yyyymm_open.setText(leaveledger_openingbalances.has("yyyymm") ? leaveledger_openingbalances.getString("yyyymm") : "");
                                plconsume_open.setText(leaveledger_openingbalances.has("openpl") ? leaveledger_openingbalances.getString("openpl") : "");
                                slfull_open.setText(leaveledger_openingbalances.has("opensl") ? leaveledger_openingbalances.getString("opensl") : "");
                                clconsume_open.setText(leaveledger_openingbalances.has("opencl") ? leaveledger_openingbalances.getString("opencl") : "");

                                JSONObject leaveledger_total = leaveledgerArrayList.get(12);
                                // The label always gets " Consumed" appended, so a row without the
                                // key shows " Consumed" alone.
                                yyyymm_total.setText((leaveledger_total.has("yyyymm") ? leaveledger_total.getString("yyyymm") : "") + " Consumed");
                                plconsume_total.setText(leaveledger_total.has("plconsume") ? leaveledger_total.getString("plconsume") : "");
                                slfull_total.setText(leaveledger_total.has("slfull") ? leaveledger_total.getString("slfull") : "");
                                clconsume_total.setText(leaveledger_total.has("clconsume") ? leaveledger_total.getString("clconsume") : "");

                                JSONObject leaveledger_closing = leaveledgerArrayList.get(13);
                                yyyymm_closing.setText(leaveledger_closing.has("yyyymm") ? leaveledger_closing.getString("yyyymm") : "");
                                plconsume_closing.setText(leaveledger_closing.has("plconsume") ? leaveledger_closing.getString("plconsume") : "");
                                slfull_closing.setText(leaveledger_closing.has("slfull") ? leaveledger_closing.getString("slfull") : "");
                                clconsume_closing.setText(leaveledger_closing.has("clconsume") ? leaveledger_closing.getString("clconsume") : "");

                                JSONObject leaveledger_daysdebited = leaveledgerArrayList.get(14);
                                yyyymm_daysdebited.setText(leaveledger_daysdebited.has("yyyymm") ? leaveledger_daysdebited.getString("yyyymm") : "");
                                plconsume_daysdebited.setText(leaveledger_daysdebited.has("plconsume") ? leaveledger_daysdebited.getString("plconsume") : "");
                                slfull_daysdebited.setText(leaveledger_daysdebited.has("slfull") ? leaveledger_daysdebited.getString("slfull") : "");
                                clconsume_daysdebited.setText(leaveledger_daysdebited.has("clconsume") ? leaveledger_daysdebited.getString("clconsume") : "");

                                JSONObject adjfrompl = leaveledgerArrayList.get(15);
                                yyyymm_adjfrompl.setText(adjfrompl.has("yyyymm") ? adjfrompl.getString("yyyymm") : "");
                                plconsume_adjfrompl.setText(adjfrompl.has("plconsume") ? adjfrompl.getString("plconsume") : "");
                                slfull_adjfrompl.setText(adjfrompl.has("slfull") ? adjfrompl.getString("slfull") : "");
                                clconsume_adjfrompl.setText(adjfrompl.has("clconsume") ? adjfrompl.getString("clconsume") : "");

                                JSONObject carryforward = leaveledgerArrayList.get(16);
                                yyyymm_carryforward.setText(carryforward.has("yyyymm") ? carryforward.getString("yyyymm") : "");
                                plconsume_carryforward.setText(carryforward.has("plconsume") ? carryforward.getString("plconsume") : "");
                                slfull_carryforward.setText(carryforward.has("slfull") ? carryforward.getString("slfull") : "");
                                clconsume_carryforward.setText(carryforward.has("clconsume") ? carryforward.getString("clconsume") : "");

                                JSONObject leaverecovery = leaveledgerArrayList.get(17);
                                yyyymm_leaverecovery.setText(leaverecovery.has("yyyymm") ? leaverecovery.getString("yyyymm") : "");
                                plconsume_leaverecovery.setText(leaverecovery.has("plconsume") ? leaverecovery.getString("plconsume") : "");
                                slfull_leaverecovery.setText(leaverecovery.has("slfull") ? leaverecovery.getString("slfull") : "");
                                clconsume_leaverecovery.setText(leaverecovery.has("clconsume") ? leaverecovery.getString("clconsume") : "");


                            }
                            // Dismissed whether or not the size check passed, so an out-of-range
                            // list still opens the dialog with stale or layout-default text.
                            loading.dismiss();
                        } catch (JSONException e) {
                            // A failed read leaves the summary partly updated and reports the
                            // exception text in a toast; the dialog is still shown.
                            loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        viewDialog.show();
                    }

                } catch (Exception e) {
                    // Catches anything else thrown while building either dialog, such as an index
                    // outside the list. The progress dialog is dismissed and the error only
                    // logged, so no detail dialog appears.
                    loading.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return "";
            }
        }
        // A new instance is needed for every click because an AsyncTask can be executed only once.
        getLeave gj = new getLeave();
        gj.execute();
    }

    /**
     * Replaces the adapter's rows and redraws all visible items. A null argument throws
     * NullPointerException at the clone call.
     */
    public void updateHistory(ArrayList<JSONObject> _leaveledgerArrayList) {
        leaveledgerArrayList = null;
        // clone copies the list but not its JSONObject elements. Later adds or removals on the
        // caller's list do not affect the adapter, but edits to a shared row object are seen on
        // the next bind or dialog.
        leaveledgerArrayList = (ArrayList<JSONObject>) _leaveledgerArrayList.clone();
        // Rebinding every holder also replaces each button listener, so clicks use positions in
        // the new list and getItemCount applies the 14-row cap to the new size.
        notifyDataSetChanged();
    }
}
