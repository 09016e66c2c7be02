/*
 * Shows a list of strings as a grid of buttons with one highlighted, namely the position last
 * passed to setSelection. selection starts at 0, so the first item is highlighted until told
 * otherwise.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.List;

public class ListPopDateGridAdapter extends BaseAdapter {

    private List<String> data;
    private int selection;
    private final LayoutInflater inflater;

    public ListPopDateGridAdapter(Context context, List<String> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup view) {
        // A new button is inflated on each call and convertView is ignored, so the highlight is
        // reapplied from scratch every time.
        View layout = inflater.inflate(R.layout.layout_managergrif, view, false);
        TextView button = (TextView)layout.findViewById(R.id.item_button);
        button.setText(data.get(position));
        // The selected button gets the select drawable and an orange text colour; every other
        // button gets the default drawable and black text.
        if (selection == position) {
            button.setBackgroundResource(R.drawable.btn_select);
            button.setTextColor(Color.rgb(252,134,99));
        }else{
            button.setBackgroundResource(R.drawable.btn_manager);
            button.setTextColor(Color.rgb(0,0,0));
        }
        return layout;
    }

    /**
     * Stores the highlighted position, which shows only after the grid is rebound. A position
     * outside the list highlights nothing.
     */
    public void setSelection(int position) {
        this.selection = position;
    }
}
