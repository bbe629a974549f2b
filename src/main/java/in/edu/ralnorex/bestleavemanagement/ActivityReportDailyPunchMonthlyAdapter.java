/*
 * Binds the monthly punch rows to a RecyclerView and shows one day's full punch detail in a
 * dialog. Each row shows its date reformatted to dd-MM-yyyy and its first four punch times cut to
 * five characters. A row's view button fills and shows a dialog built around a single view,
 * inflated once in the constructor and reused for every row, holding the date and up to twelve
 * untruncated times. updateHistory swaps in a clone of the caller's list and redraws, so after
 * each such call the adapter reads only its own copy.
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

public class ActivityReportDailyPunchMonthlyAdapter extends RecyclerView.Adapter<ActivityReportDailyPunchMonthlyAdapter.MyViewHolder> {
    private ArrayList<JSONObject> dailypunchArrayList;
    private Context context;
    private Activity activity;
    private Spinner spn_month, spn_year;

    MyViewHolder holder = null;
    /**
     * Shared detail view reused by every dialog. Its text fields keep the values of the last row
     * shown until they are overwritten.
     */
    View DialogView;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView pundate,pun1,pun2,pun3,pun4;
        Button btn_view;
        public MyViewHolder(View view) {
            super(view);
            pundate = (TextView) view.findViewById(R.id.pundate);
            pun1= (TextView) view.findViewById(R.id.pun1);
            pun2= (TextView) view.findViewById(R.id.pun2);
            pun3= (TextView) view.findViewById(R.id.pun3);
            pun4= (TextView) view.findViewById(R.id.pun4);
            btn_view = (Button) view.findViewById(R.id.btn_view);
        }
    }


    ActivityReportDailyPunchMonthlyAdapter(Context context,int resource, ArrayList<JSONObject> dailypunchlistArrayList,Activity activity,Spinner month, Spinner year) {
        this.dailypunchArrayList = dailypunchlistArrayList;
        this.context=context;
        this.activity = activity;
        this.spn_month=month;
        this.spn_year=year;
        // Inflated once with no parent, because it is attached to a dialog later; every detail
        // dialog therefore shows this same view object.
        DialogView  =  LayoutInflater.from(activity).inflate((R.layout.activity_report_daily_punch_monthly_item_details), null, false);

    }

    @Override
    public ActivityReportDailyPunchMonthlyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_report_daily_punch_monthly_item, parent, false);
        return new MyViewHolder(itemView);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int pos) {
        // pos is also captured by the click listener below to choose the row for the detail
        // dialog.
        final JSONObject dailypunch = dailypunchArrayList.get(pos);
        try {

            String pundate = dailypunch.getString("date");
            Utility utls = new Utility();
            // Passes the date through getDateByFormat twice, first with the pattern yyyy-MM-dd and
            // then with dd-MM-yyyy, to show it in the second form.
            pundate = utls.getDateByFormat(utls.getDateByFormat(pundate, "yyyy-MM-dd"), "dd-MM-yyyy");
            holder.pundate.setText(pundate);
            // A JSON null read with getString comes back as the text "null", so it is compared as
            // text and shown blank. A value such as "09:15:30" shows as "09:15". A value shorter
            // than five characters makes substring throw, which the catch below logs, leaving the
            // remaining fields of this row unset.
            holder.pun1.setText((dailypunch.has("time1") && (!dailypunch.getString("time1").equalsIgnoreCase("null"))) ? dailypunch.getString("time1").substring(0, 5) : "");
            holder.pun2 .setText((dailypunch.has("time2") && (!dailypunch.getString("time2").equalsIgnoreCase("null"))) ? dailypunch.getString("time2").substring(0, 5) : "");
            holder.pun3 .setText((dailypunch.has("time3") && (!dailypunch.getString("time3").equalsIgnoreCase("null"))) ? dailypunch.getString("time3").substring(0, 5) : "");
            holder.pun4 .setText((dailypunch.has("time4") && (!dailypunch.getString("time4").equalsIgnoreCase("null"))) ? dailypunch.getString("time4").substring(0, 5) : "");

            // The listener is replaced on every bind and uses the position of this bind.
            holder.btn_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        fetchPunchcard(context, pos, DialogView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            // Any JSON error or short time string ends binding of this row here, with only a stack
            // trace printed.
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        return dailypunchArrayList.size();
    }

    /**
     * The task does no background work, because doInBackground returns an empty string at once. It
     * only shows a progress dialog in onPreExecute, then fills and shows the detail dialog in
     * onPostExecute, both on the UI thread; the result string is ignored.
     */
    private void fetchPunchcard(final Context context,final int pos,final View DialogView) throws JSONException {


        class getLeave extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                // The progress dialog is shown with indeterminate and cancelable both false, so
                // the user cannot close it. Every path through onPostExecute dismisses it.
                super.onPreExecute();
                //Display progress bar
                loading = ProgressDialog.show(activity, "Please Wait", "Fetching Data", false, false);
            }

            @Override
            protected void onPostExecute(String result) {
                    try {
                        // Reads from the adapter's own copy. A position outside its range throws
                        // into the outer catch, which dismisses the progress dialog without
                        // showing any detail.
                        org.json.JSONObject dailypunch = dailypunchArrayList.get(pos);
                        // A View can have only one parent, and the shared view stays attached to
                        // the previous dialog's container after that dialog closes. It is detached
                        // here, because adding it to a new dialog while it still has a parent
                        // throws IllegalStateException.
                        if(DialogView.getParent() != null) {
                            ((ViewGroup)DialogView.getParent()).removeView(DialogView);
                        }

                        // Create dialog and set our custom layout to it
                        final AlertDialog viewDialog = new AlertDialog.Builder(activity).create();
                        // The close button's listener is set again for each dialog, so it
                        // dismisses this dialog rather than an earlier one.
                        viewDialog.setView(DialogView);
                        //Close dialog
                        (DialogView.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewDialog.dismiss();
                            }
                        });
                        TextView pundate = DialogView.findViewById(R.id.pundate);
                        TextView  pun1= DialogView.findViewById(R.id.pun1);
                        TextView  pun2= DialogView.findViewById(R.id.pun2);
                        TextView  pun3= DialogView.findViewById(R.id.pun3);
                        TextView  pun4= DialogView.findViewById(R.id.pun4);
                        TextView  pun5= DialogView.findViewById(R.id.pun5);
                        TextView  pun6= DialogView.findViewById(R.id.pun6);
                        TextView  pun7= DialogView.findViewById(R.id.pun7);
                        TextView  pun8= DialogView.findViewById(R.id.pun8);
                        TextView  pun9= DialogView.findViewById(R.id.pun9);
                        TextView pun10= DialogView.findViewById(R.id.pun10);
                        TextView  pun11= DialogView.findViewById(R.id.pun11);
                        TextView pun12= DialogView.findViewById(R.id.pun12);


                        Utility utls=new Utility();
                        try {
                            // Unlike the row binding, the date is checked with has() first, and
                            // the times are shown in full rather than cut to five characters.
                            pundate.setText(dailypunch.has("date") ? utls.getDateByFormat(utls.getDateByFormat(dailypunch.getString("date"), "yyyy-MM-dd"), "dd-MM-yyyy") : "");
                            pun1.setText((dailypunch.has("time1") && (!dailypunch.getString("time1").equalsIgnoreCase("null"))) ? dailypunch.getString("time1") : "");
                            pun2 .setText((dailypunch.has("time2") && (!dailypunch.getString("time2").equalsIgnoreCase("null"))) ? dailypunch.getString("time2") : "");
                            pun3 .setText((dailypunch.has("time3") && (!dailypunch.getString("time3").equalsIgnoreCase("null"))) ? dailypunch.getString("time3") : "");
                            pun4 .setText((dailypunch.has("time4") && (!dailypunch.getString("time4").equalsIgnoreCase("null"))) ? dailypunch.getString("time4") : "");
                            pun5 .setText((dailypunch.has("time5") && (!dailypunch.getString("time5").equalsIgnoreCase("null"))) ? dailypunch.getString("time5") : "");
                            pun6 .setText((dailypunch.has("time6") && (!dailypunch.getString("time6").equalsIgnoreCase("null"))) ? dailypunch.getString("time6") : "");
                            pun7 .setText((dailypunch.has("time7") && (!dailypunch.getString("time7").equalsIgnoreCase("null"))) ? dailypunch.getString("time7") : "");
                            pun8 .setText((dailypunch.has("time8") && (!dailypunch.getString("time8").equalsIgnoreCase("null"))) ? dailypunch.getString("time8") : "");
                            pun9 .setText((dailypunch.has("time9") && (!dailypunch.getString("time9").equalsIgnoreCase("null"))) ? dailypunch.getString("time9") : "");
                            pun10 .setText((dailypunch.has("time10") && (!dailypunch.getString("time10").equalsIgnoreCase("null"))) ? dailypunch.getString("time10") : "");
                            pun11 .setText((dailypunch.has("time11") && (!dailypunch.getString("time11").equalsIgnoreCase("null"))) ? dailypunch.getString("time11") : "");
                            pun12 .setText((dailypunch.has("time12") && (!dailypunch.getString("time12").equalsIgnoreCase("null"))) ? dailypunch.getString("time12") : "");
                            // On a JSONException the catch also dismisses the progress dialog and
                            // toasts the error. The dialog is still shown afterwards, with
                            // whatever fields were set before the failure.
                            loading.dismiss();
                        } catch (JSONException e) {
                            loading.dismiss();
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();

                        }
                        viewDialog.show();
                    }
                    catch (Exception e)
                    {
                        // Reached only if building the dialog itself fails; the detail dialog is
                        // then never shown.
                        loading.dismiss();
                        e.printStackTrace();
                    }


            }

            @Override
            protected String doInBackground(String... params) {
                return "";
            }
        }
        getLeave gh = new getLeave();
        gh.execute();
    }

    public void updateHistory(ArrayList<JSONObject> arraylist) {
        dailypunchArrayList=null;
        // The clone is shallow: it is a new list holding the same JSONObject instances. The
        // activity's later clear() therefore does not empty this adapter. notifyDataSetChanged
        // then rebinds every row.
        dailypunchArrayList = (ArrayList) arraylist.clone();
        notifyDataSetChanged();
    }

}
