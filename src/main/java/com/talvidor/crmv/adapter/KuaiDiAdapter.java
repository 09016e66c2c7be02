/*
 * Lists KuaiDiBean entries as a vertical timeline, each row showing the bean's time and its
 * getContext text next to a circle marker. The entry at position 0 is drawn as the head of the
 * timeline with its own circle and green text, while later rows get the normal circle and keep the
 * layout's text color. The list passed in is used directly, so it must not be null.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.KuaiDiBean;

import java.util.ArrayList;
import java.util.List;

public class KuaiDiAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Overwritten by the constructor's list, which getCount and getView then read without a null
     * check.
     */
    private List<KuaiDiBean> data = new ArrayList<KuaiDiBean>();

    public KuaiDiAdapter(Context context, List<KuaiDiBean> data) {
        super();
        inflater = LayoutInflater.from(context);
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

        View view = inflater.inflate(R.layout.layout_list_kuaidi, null);
        KuaiDiBean kuaiDiBean = data.get(position);
        TextView time = (TextView) view.findViewById(R.id.adapter_kuaidi_time);
        TextView content = (TextView) view
                .findViewById(R.id.adapter_kuaidi_content);
        ImageView circle = (ImageView) view.findViewById(R.id.circle_kuaidi);

        time.setText(kuaiDiBean.getTime());
        content.setText(kuaiDiBean.getContext());

        // Only the first row is recolored; since each row is newly inflated, later rows cannot
        // pick up its green.
        if (position == 0) {
            circle.setImageResource(R.drawable.circle_background_first);

            content.setTextColor(Color.rgb(30, 161, 20));
            time.setTextColor(Color.rgb(30, 161, 20));
        } else {

            circle.setImageResource(R.drawable.circle_background_normal);
        }
        return view;
    }

}
