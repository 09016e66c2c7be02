package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.SelectionModel;

import java.util.List;

/**
 * 快递公司列表（快递单号字段的弹出框）。The list is kept by reference, so row i is item i of the
 * caller's list.
 */
public class ExpressAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<SelectionModel> list;

    public ExpressAdapter(Context context, List<SelectionModel> list) {
        super();
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.selectfielditem_unselected, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.selectfielditem_text);
        // 显示快递公司名称
        textView.setText(list.get(position).getText());
        return convertView;
    }
}
