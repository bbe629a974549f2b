/*
 * Shows one row per punch record, each displaying only that record's puntime value, with the list
 * replaced through updateHistory.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityReportDailyPunchAdapter extends RecyclerView.Adapter<ActivityReportDailyPunchAdapter.MyViewHolder> {

    /**
     * Starts as the activity's own list and, after the first updateHistory, is the adapter's
     * private copy.
     */
    private ArrayList<JSONObject> punchArrayList;
    private Context context;
    private Activity activity;
    private EditText edittxt_pundate;

    MyViewHolder holder=null;

    ActivityReportDailyPunchAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> pundatearr,Activity activity,EditText pundate) {
        this.punchArrayList = pundatearr;
        this.context = context;
        this.activity=activity;
        this.edittxt_pundate=pundate;
        LayoutInflater objInflate=LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View vw = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_report_daily_punch_item,viewGroup,false);
        return new MyViewHolder(vw);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        JSONObject punch=punchArrayList.get(position);
        try{
                // A record without puntime throws and is caught, and the recycled row keeps the
                // time it showed before.
                holder.puntime.setText(punch.getString("puntime"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return punchArrayList.size();
    }



    /**
     * Keeps a shallow copy, so the activity can clear and refill its own list before the next
     * update without changing the rows on screen.
     */
    public void updateHistory(ArrayList<JSONObject> items) {
        punchArrayList = null;
        punchArrayList =  (ArrayList<JSONObject>)items.clone();
        notifyDataSetChanged();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView puntime;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            puntime=itemView.findViewById(R.id.puntime);
        }
    }


}
