package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.List;

/**
 * 点名状态选项列表，显示在点名行展开后的列表中。Row i shows option i; RollCallAdapter reads the
 * choice back from its own list by position.
 */
public class RollCallListAdapter extends BaseAdapter {
    private final List<String> data;
    private final LayoutInflater inflater;

    public RollCallListAdapter(Context context, List<String> data) {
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
        View view = inflater.inflate(R.layout.layout_checklist, null);
        TextView idea = (TextView) view.findViewById(R.id.idea);
        idea.setText(data.get(position));
        return view;
    }
}
