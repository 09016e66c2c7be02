/*
 * Shows string options as checkable MultipleChoiceListItem views and checks those whose position
 * appears in the isSelected list of indexes. A new item view is built on every getView call, so
 * the check state comes only from that list.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvidor.crmv.widget.MultipleChoiceListItem;

import java.util.ArrayList;
import java.util.List;

public class MultipleLvAdapter extends BaseAdapter {

    private List<String> mlistdata;
    private List<Integer> isSelected=new ArrayList<>();
    private Context context;

    public MultipleLvAdapter(List<String> listdata,List<Integer> isSelected, Context c) {
        this.mlistdata = listdata;
        context = c;
        this.isSelected=isSelected;
    }

    public int getCount() {
        return mlistdata.size();
    }

    public Object getItem(int position) {
        return mlistdata.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MultipleChoiceListItem alci = new MultipleChoiceListItem(context);
        alci.setText(mlistdata.get(position));
        // Each Integer entry is unboxed to compare with position. toggle runs once per matching
        // entry, so a position listed twice is toggled twice.
        if (isSelected.size()!=0){
            for (int j=0;j<isSelected.size();j++){
                if (isSelected.get(j)==position){
                    alci.toggle();
                }
            }
        }
        return alci;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


}
