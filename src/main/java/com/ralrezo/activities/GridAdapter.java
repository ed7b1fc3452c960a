/*
 * Adapts a list of templates to grid cells. Each cell shows the template name and a fixed widget
 * icon. The cell's view id and the adapter's item id are both the template id, so a click handler
 * can find the template from either one. The adapter keeps the list reference it was given and
 * reads it again on every call.
 */
package com.ralrezo.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrezo.R;
import com.ralrezo.model.Template;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {

    private Context mContext;


    private ArrayList<Template> list;
    //constructor
    public GridAdapter(Context context,  ArrayList<Template> list) {
        this.list = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list gives a grid with no cells.
        return list.size();
    }

    /**
     * A recycled convertView still holds the id and name of the template it showed before, so both
     * branches reset the id, name and icon for the current position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout = convertView;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            layout = inflater.inflate(R.layout.grid_item, null);
            layout.setId(list.get(position).getId());

            TextView tv = layout.findViewById(R.id.griditem_name);
            tv.setText(list.get(position).getName());

            ImageView button = layout.findViewById(R.id.griditem_imagebutton);
            button.setImageResource(R.drawable.ic_widget);

        } else {
            layout.setId(list.get(position).getId());

            TextView tv = layout.findViewById(R.id.griditem_name);
            tv.setText(list.get(position).getName());

            ImageView button = layout.findViewById(R.id.griditem_imagebutton);
            button.setImageResource(R.drawable.ic_widget);
        }

        return layout;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The int template id is widened to long, so it matches the view id set in getView.
        return list.get(position).getId();
    }

}
