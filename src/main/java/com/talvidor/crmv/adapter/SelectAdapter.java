/*
 * Supplies SelectionModel entries to a Spinner, showing each entry's text, with the first entry
 * drawn in gray. The closed view and the drop-down rows both inflate a new view on every call. The
 * drop-down chooses between a selected and an unselected layout by asking the Spinner passed to
 * the constructor for its current selection position.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.SelectionModel;

import java.util.ArrayList;
import java.util.List;

public class SelectAdapter extends BaseAdapter implements SpinnerAdapter {
    private List<SelectionModel> list = new ArrayList<SelectionModel>();

    public Context context;

    /**
     * Read in getDropDownView to decide which row layout marks the current choice.
     */
    private Spinner spinner;

    public SelectAdapter(Context context, List<SelectionModel> list, Spinner spinner) {
        this.context = context;
        this.list = list;
        this.spinner = spinner;
    }

    @Override
    public int getCount() {
        // A null list counts as empty here, but getItem and the view methods index the list
        // directly.
        if (list == null)
            return 0;

        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = null;

        view = LayoutInflater.from(context).inflate(
                R.layout.selectfielditem, null);
        TextView textView = (TextView) view.findViewById(R.id.selectfielditem_text);
        holder = new ViewHolder();
        view.setTag(holder);

        String text = list.get(position).getText();
        textView.setText(text);

        // Only position 0 gets the gray color; other rows keep the layout's text color. For
        // example, with entries A, B and C, only A is gray.
        if (position == 0) {
            textView.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Compares each row with the Spinner's live selection. For example, with selection 2, row
        // 2 gets the selected layout and rows 0, 1 and 3 get the unselected one.
        if (spinner.getSelectedItemPosition() == position) {
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_selected, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_unselected, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.selectfielditem_text);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        if (position == 0) {
            textView.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
        }

        String text = list.get(position).getText();
        textView.setText(text);
        return view;
    }

    static class ViewHolder {

    }

}
