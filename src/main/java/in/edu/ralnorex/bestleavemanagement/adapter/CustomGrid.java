/*
 * Adapts two parallel arrays, captions and drawable ids, into grid cells inflated from
 * grid_single, one cell per caption. The cell at each position shows web[position] beside
 * imageIds[position].
 */
package in.edu.ralnorex.bestleavemanagement.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.edu.ralnorex.bestleavemanagement.R;

public class CustomGrid extends BaseAdapter{
    private Context mContext;
    private final String[] web;
    private final int[] imageIds;


    public CustomGrid(Context context, String[] web, int[] imageIds) {
        mContext = context;
        this.imageIds = imageIds;
        this.web = web;
    }

    @Override
    public int getCount() {
        // The count comes from the caption array, so imageIds needs at least as many entries or
        // getView throws ArrayIndexOutOfBoundsException.
        return web.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is offered, so callers must work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View gridViewAndroid;
        // Reuses the recycled cell when the grid passes one and inflates a new cell only
        // otherwise.
        if (convertView == null) {

            gridViewAndroid = new View(mContext);
            gridViewAndroid = layoutInflater.inflate(R.layout.grid_single, null);
        } else {
            gridViewAndroid = (View) convertView;
        }

        // Bind on every call so recycled views show the current position
        TextView textViewAndroid = (TextView) gridViewAndroid.findViewById(R.id.grid_text);
        ImageView imageViewAndroid = (ImageView) gridViewAndroid.findViewById(R.id.grid_image);
        textViewAndroid.setText(web[position]);
        imageViewAndroid.setImageResource(imageIds[position]);

        return gridViewAndroid;
    }
}
