/*
 * Renders a JSONArray of objects as portal tiles, each showing the "val" entry as its headline and
 * "title" beneath it, plus an optional monthly line. getView fills that line from "proportion" or,
 * failing that, from "upDown", and hides it when neither key is present. A null array counts as
 * empty, and after setList the caller must call notifyDataSetChanged for the view to redraw.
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

public class CustomPortalAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private JSONArray list;

	public CustomPortalAdapter(Context context, JSONArray list) {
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
			// When the lookup throws, the Integer 1 is returned in place of an element.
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

		View view = this.inflater
				.inflate(R.layout.layout_custom_portal, null);
		TextView head = (TextView) view.findViewById(R.id.tv_head);
		LinearLayout monthly = (LinearLayout) view
				.findViewById(R.id.month_linear);
		TextView month = (TextView) monthly.findViewById(R.id.tv_month);
		TextView monthImg = (TextView) monthly.findViewById(R.id.img_month);
		try {
			// Each element must be a JSONObject. A missing "val" or "title" throws JSONException,
			// which stops filling the tile and leaves the rest of its views as inflated.
			JSONObject o = (JSONObject) this.list.get(position);

			Object value = o.get("val");

			if (value != null && head != null) {

				head.setText(value.toString());
			}

			TextView bottom = (TextView) view.findViewById(R.id.tv_bottom);
			if (bottom != null) {
				bottom.setText(o.getString("title"));
			}

			if (!o.has("proportion") && !o.has("upDown")) {

				monthly.setVisibility(View.GONE);

			} else if (o.has("proportion")) {
				month.setText(o.getString("proportion"));
			} else if (o.has("upDown")) {
				if (o.getString("upDown").startsWith("up")) {
					monthImg.setText(R.string.up_arrow);
					monthImg.setTextColor(Color.RED);
				} else {
					monthImg.setText(R.string.down_arrow);
					monthImg.setTextColor(Color.GREEN);
				}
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
