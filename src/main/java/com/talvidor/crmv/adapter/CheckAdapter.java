/*
 * Shows a list of strings, one layout_checklist row per entry, and colors the row at the stored
 * selection index orange-red while every other row is near-black. Callers move the highlight with
 * setSelection and must refresh the list themselves, since nothing here notifies observers.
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

public class CheckAdapter extends BaseAdapter {

    /**
     * Defaults to 0, so the first row is highlighted until setSelection is called; an index
     * outside 0..size-1 highlights no row.
     */
    private int selection;
    private final List<String> data;
    private final LayoutInflater inflater;

    public CheckAdapter(Context context, List<String> data) {
        super();
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is not reused, so each row's color
        // is set from scratch.
        View view = inflater.inflate(R.layout.layout_checklist, null);

        TextView idea = (TextView) view.findViewById(R.id.idea);
        idea.setText(data.get(position));

        if (selection == position) {
            idea.setTextColor(Color.rgb(252, 134, 99));

        } else {

            idea.setTextColor(Color.rgb(3, 3, 3));

        }

        return view;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

}
