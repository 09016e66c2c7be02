/*
 * Shows a list of strings as grid buttons, several of which can be highlighted at once. The
 * highlighted positions are the values, not the keys, of the selectList map, and callers read and
 * replace that map through getSelectList and setSelectList.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListPopGridAdapter extends BaseAdapter {

    private List<String> data;
    private int selection;
    private final LayoutInflater inflater;
    /**
     * Keys are not read here. A position is highlighted when it appears among the values; for
     * example, {0=2, 1=5} highlights items 2 and 5.
     */
    private Map<Integer,Integer> selectList = new HashMap<>();

    public ListPopGridAdapter(Context context, List<String> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup view) {
        // A new button is inflated on every call, so each bind fully reapplies the highlighted or
        // plain style.
        View layout = inflater.inflate(R.layout.layout_managergrif, view, false);
        TextView button = (TextView)layout.findViewById(R.id.item_button);
        button.setText(data.get(position));
        // containsValue scans the whole map, so each bind takes time linear in the number of
        // selections.
        if (selectList.containsValue(position)) {
            button.setBackgroundResource(R.drawable.btn_select);
            button.setTextColor(Color.rgb(252,134,99));
        }else{
            button.setBackgroundResource(R.drawable.btn_manager);
            button.setTextColor(Color.rgb(0, 0, 0));
        }
        return layout;
    }

    public void setSelection(int position) {
        this.selection = position;
    }

    /**
     * Replaces the backing list without notifying the grid. The positions in selectList keep
     * pointing at the same indexes in the new list.
     */
    public void setList(List<String> datas){
        data = datas;
    }

    public List<String> getList(){
        return data;
    }

    /**
     * The map is kept by reference, so changes made through getSelectList alter the highlight on
     * the next bind.
     */
    public void setSelectList(Map<Integer,Integer> datas){
        selectList = datas;
    }

    public Map<Integer,Integer> getSelectList(){
        return selectList;
    }
}
