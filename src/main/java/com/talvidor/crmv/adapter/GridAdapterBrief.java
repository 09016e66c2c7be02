/*
 * Fills the same layout_gridmain cells as the icon grid, but only with the "size" count and the
 * "name" label from each JSONObject in the array, and never sets the headview image. A null array
 * shows no cells, and a list swapped in through setList takes effect only after a
 * notifyDataSetChanged call.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapterBrief extends BaseAdapter {

	private LayoutInflater inflater;

	private JSONArray list;

	public GridAdapterBrief(Context context, JSONArray list) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		if (this.list == null)
			return 0;
		return this.list.length();
	}

	@Override
	public Object getItem(int position) {

		try {
			return this.list.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 1;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = this.inflater.inflate(R.layout.layout_gridmain, null);
		TextView head = (TextView) view.findViewById(R.id.tv_head);

		try {
			JSONObject o = (JSONObject) list.get(position);

			// If "size" or "name" is absent, the JSONException is caught and logged, leaving the
			// remaining views with their inflated defaults.
			Object value = o.get("size");

			if (value != null && head != null) {

				head.setText(value.toString());
			}

			TextView bottom = (TextView) view.findViewById(R.id.tv_bottom);

			if (bottom != null) {

				bottom.setText(o.getString("name"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	public void setList(JSONArray list) {
		this.list = list;
	}

}
