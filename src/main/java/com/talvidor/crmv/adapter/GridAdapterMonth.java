/*
 * Renders month-over-month grid cells from a JSONArray of objects: "size" becomes the headline,
 * "name" the label, and the optional "proportion" and "upDown" keys fill the monthly line inside
 * month_linear. Unlike the portal tiles, the monthly line is never hidden and both keys apply
 * independently, so one cell can show a proportion and an arrow together. A null array shows
 * nothing, and setList needs a following notifyDataSetChanged.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapterMonth extends BaseAdapter {

	private LayoutInflater inflater;

	private JSONArray list;

	public GridAdapterMonth(Context context, JSONArray list) {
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

		View view = this.inflater.inflate(R.layout.layout_gridmonth, null);
		TextView head = (TextView) view.findViewById(R.id.tv_head);
		LinearLayout monthly = (LinearLayout) view
				.findViewById(R.id.month_linear);
		TextView month = (TextView) monthly.findViewById(R.id.tv_month);
		TextView monthImg = (TextView) monthly.findViewById(R.id.img_month);
		try {
			JSONObject o = (JSONObject) list.get(position);

			Object value = o.get("size");

			if (value != null && head != null) {

				head.setText(value.toString());
			}

			TextView bottom = (TextView) view.findViewById(R.id.tv_bottom);

			if (bottom != null) {

				bottom.setText(o.getString("name"));
			}

			// Each key is checked with has first, because getString throws on a missing key and
			// would abort the rest of the cell.
			if (o.has("proportion"))
				month.setText(o.getString("proportion"));
			if (o.has("upDown"))
				if (o.getString("upDown").startsWith("up")) {
					monthImg.setText(R.string.up_arrow);
					monthImg.setTextColor(Color.RED);
				} else {
					monthImg.setText(R.string.down_arrow);
					monthImg.setTextColor(Color.GREEN);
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
