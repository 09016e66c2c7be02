/*
 * Lists UserIdBean entries as centered text rows, showing only each bean's name. Recycled row
 * views are reused through a ViewHolder stored in the view's tag. It uses the same row layout and
 * TextView id as SearchRecordsAdapter.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.UserIdBean;

import java.util.List;

public class UserIdAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 布局填充器
    private List<UserIdBean> searchRecordsList;// 集合
    public UserIdAdapter(Context context,List<UserIdBean> searchRecordsList) {
        super();
        this.searchRecordsList = searchRecordsList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The list must not be null, or this throws; an empty list gives zero rows.
        return searchRecordsList.size() == 0 ? 0 : searchRecordsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole bean, or null when the list is empty.
        return searchRecordsList.size() == 0 ? null : searchRecordsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        TextView recordTv;// ListView条目显示搜索记录
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();// 创建“ViewHolder”容器
            convertView = inflater.inflate(R.layout.saerch_records_list_item, null);
            holder.recordTv = (TextView) convertView.findViewById(R.id.search_content_tv);
            convertView.setTag(holder);// convertView优化
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserIdBean searchRecords = searchRecordsList.get(position);
        holder.recordTv.setText(searchRecords.getName());
        // Gravity is set on every bind, so a recycled row stays centered whatever the layout
        // declares.
        holder.recordTv.setGravity(Gravity.CENTER);
        return convertView;
    }

}
