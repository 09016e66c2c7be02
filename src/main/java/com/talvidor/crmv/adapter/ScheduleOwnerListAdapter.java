package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvidor.crmv.model.ScheduleOwnerListItemModel;

import java.util.List;

/**
 * 日程负责人搜索结果列表：姓名和部门。The item layout holds two TextViews, android:id/text1 for
 * the title and android:id/text2 for the subtitle.
 */
public class ScheduleOwnerListAdapter extends ArrayAdapter<ScheduleOwnerListItemModel> {
    private final int resource;

    public ScheduleOwnerListAdapter(Context context, int resource, List<ScheduleOwnerListItemModel> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ScheduleOwnerListItemModel model = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(model.getTitle());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(model.getSubtitle());
        return convertView;
    }
}
