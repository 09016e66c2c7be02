/*
 * Feeds a list of search-record strings to an AdapterView, one text row per string. Recycled row
 * views are reused through a ViewHolder kept in each view's tag. The constructor stores the
 * caller's list itself, so later changes to it appear once the owner calls notifyDataSetChanged.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.ArrayList;
import java.util.List;

public class SearchRecordsAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 布局填充器
    /**
     * The empty list created here is always replaced by the constructor's argument.
     */
    private List<String> searchRecordsList = new ArrayList<>();// 集合
    public SearchRecordsAdapter(Context context, List<String> searchRecordsList) {
        super();
        this.searchRecordsList = searchRecordsList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return searchRecordsList.size() == 0 ? 0 : searchRecordsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null on an empty list instead of throwing; otherwise position must be in range.
        return searchRecordsList.size() == 0 ? null : searchRecordsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder{
        TextView recordTv;// ListView条目显示搜索记录
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is no recycled row, so one is inflated and its TextView
        // is cached in the tag; otherwise the cached holder is reused, and findViewById runs once
        // per row view.
        if (convertView == null) {
            holder = new ViewHolder();// 创建“ViewHolder”容器
            convertView = inflater.inflate(R.layout.saerch_records_list_item, null);
            holder.recordTv = (TextView) convertView.findViewById(R.id.search_content_tv);
            convertView.setTag(holder);// convertView优化
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String searchRecords = searchRecordsList.get(position);
        holder.recordTv.setText(searchRecords);
        return convertView;
    }

}
