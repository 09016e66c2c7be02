/*
 * Shows each entry of a list of JSON strings as a marker row holding a text, an owner name, a
 * start time and a coloured circle. Each string is parsed again on every bind through JsonUtil.
 * setIsSummary switches the circle between a colouring by related type and a colouring by task
 * state.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListMarkAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> data;

    /**
     * When false the circle is coloured by taskState, and when true by relatedType; the flag is
     * read on each bind.
     */
    private boolean isSummary = false;

    public ListMarkAdapter(Context ct, List<String> data) {
        inflater = LayoutInflater.from(ct);
        this.data = data;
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
        // A new row is inflated on every call, and convertView is not reused.
        convertView = inflater.inflate(R.layout.layout_listmark, null);
        String item = data.get(position);
        TextView remarkTV = (TextView) convertView.findViewById(R.id.remark);
        TextView timeTV = (TextView) convertView.findViewById(R.id.time);
        View view = convertView.findViewById(R.id.background);
        TextView rightTV = (TextView) convertView.findViewById(R.id.rightTitle);
        JSONObject json = JsonUtil.getJson(item);
        String subject = JsonUtil.getString(json, "subject");
        String taskState = JsonUtil.getString(json, "taskState");
        String relatedType = JsonUtil.getString(json, "relatedType");
        String taskDesc = JsonUtil.getString(json, "taskDesc");
        String planStartDate = JsonUtil.getString(json, "planStartDate");
        String ownerName = JsonUtil.getString(json, "owner.name");
        //subject为空时使用taskDesc字段的值
        if (ValueUtil.isEmpty(subject)){
            remarkTV.setText(taskDesc);
        }else{
            remarkTV.setText(subject);
        }
        rightTV.setText(ownerName);
        // Only the time of day is shown: planStartDate is parsed with Global.UTCFORMAT and
        // reformatted as HH:mm. An empty or unparsable value leaves the time text as inflated.
        if (!ValueUtil.isEmpty(planStartDate)) {
            SimpleDateFormat simple = new SimpleDateFormat("HH:mm", Locale.CHINA);
            try {
                Date date = Global.UTCFORMAT.parse(planStartDate);
                String dateStr = simple.format(date);
                timeTV.setText(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (isSummary) {
            if (ValueUtil.isEmpty(relatedType)) {
                view.setBackgroundResource(R.drawable.circle_customer);
            } else {
                // relatedType must be numeric when present, since Integer.parseInt throws
                // NumberFormatException otherwise. An empty value or 1 gives the customer circle,
                // and any other number gives the sale-chance circle.
                if (Integer.parseInt(relatedType) == 1) {
                    view.setBackgroundResource(R.drawable.circle_customer);
                } else {
                    view.setBackgroundResource(R.drawable.circle_salechance);
                }
            }
        } else {
            if (ValueUtil.isEmpty(taskState)) {
                view.setBackgroundResource(R.drawable.circle_undeal);
            } else {
                // The same rule applies to taskState: an empty value or 1 gives the undealt
                // circle, and any other number gives the plain one.
                if (Integer.parseInt(taskState) == 1) {
                    view.setBackgroundResource(R.drawable.circle_undeal);
                } else {
                    view.setBackgroundResource(R.drawable.circle);
                }
            }
        }
        return convertView;
    }

    public void setIsSummary(boolean bool) {
        this.isSummary = bool;
    }
}
