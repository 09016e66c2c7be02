/*
 * Shows a grid of JSON options, each with "text" and "value", and tracks the selected ones in a
 * map shared with the caller and keyed by this adapter's name. isSelected highlights a cell when
 * its integer value appears in the map's array for that name, and changeSelected toggles an option
 * in that array. Each cell carries a ViewHolder tag with the name, text, value and full object,
 * for use by click handling.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBarSeletionAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Several adapters with different names can keep their selections in one map. When it is null,
     * nothing is selected and changeSelected does nothing.
     */
    private Map<String, JSONArray> selectedMap;
    public JSONArray data;
    public String name;
    private Context context;

    public SearchBarSeletionAdapter(Context context, JSONArray data, String name, Map<String, JSONArray> selectedMap) {
        this.data = data;
        this.context = context;
        this.name = name;
        this.selectedMap = selectedMap;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.length();
    }

    public Object getItem(int i) {
        try {
            return data.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        // A new cell is inflated on each call, so only selected cells need a background set; the
        // others keep the layout's background.
        View gridView = layoutInflater.inflate(R.layout.searchselectionitem, null);
        final TextView title = (TextView) gridView.findViewById(R.id.selectionitem_title);

        try {
            if (isSelected(i)) {
                gridView.setBackgroundResource(R.color.common_bar_blue);
            }
            if (title != null) {
                title.setText(data.getJSONObject(i).getString("text"));
            }
            // The tag keeps the value as a string, while isSelected and changeSelected compare it
            // with getInt.
            gridView.setTag(new ViewHolder(name, data.getJSONObject(i).getString("text"),
                    data.getJSONObject(i).getString("value"), data.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gridView;
    }

    public boolean isSelected(int position) {
        if (selectedMap == null) {
            return false;
        }
        if (!selectedMap.containsKey(name)) {
            return false;
        }
        JSONArray jsonArray = selectedMap.get(name);
        // Options match by getInt("value"). An entry whose value cannot be read as an int is
        // logged and skipped, and the loop goes on to the next one.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (data.getJSONObject(position).getInt("value") == jsonArray.getJSONObject(i).getInt("value")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void changeSelected(int position) {
        if (selectedMap == null) {
            return;
        }
        // The first selection under this name creates a one-element array and stores it in the
        // map.
        if (!selectedMap.containsKey(name)) {
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray.put(data.getJSONObject(position));
                selectedMap.put(name, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONArray jsonArray = selectedMap.get(name);
            // Toggles by rebuilding the array. Example: with stored values 3 and 5, toggling 5
            // copies only 3 and leaves [3]. Toggling 7 instead copies both, finds no match and
            // appends 7, giving [3, 5, 7].
            JSONArray jArray = new JSONArray();
            boolean isAdd = true;
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (data.getJSONObject(position).getInt("value") != jsonArray.getJSONObject(i).getInt("value")) {
                        jArray.put(jsonArray.getJSONObject(i));
                    } else {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    jArray.put(data.getJSONObject(position));
                }
                // The rebuilt array replaces the old one under the same name. Nothing calls
                // notifyDataSetChanged here, so highlight changes appear only once the grid is
                // redrawn.
                selectedMap.put(name, jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Set as each cell's tag, so a click handler can read the option's group name, text, value and
     * the full JSON object without indexing back into the data.
     */
    public class ViewHolder {
        public String name;
        public String text;
        public String value;
        public JSONObject params;


        public ViewHolder(String name, String conditionName, String value, JSONObject params) {
            this.name = name;
            this.text = conditionName;
            this.value = value;
            this.params = params;
        }
    }

}
