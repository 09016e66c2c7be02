/*
 * Builds dashboard grid cells from a JSONArray of objects, showing "size" as the count, "name" as
 * the label and an icon chosen by "moduleId". Each getView call inflates layout_gridmain anew and
 * fills it straight from the array element at that position. A null array yields zero cells, and
 * after setList the caller must call notifyDataSetChanged so the grid redraws.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private JSONArray list;

	public GridAdapter(Context context, JSONArray list) {
		super();
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		if (list == null)
			return 0;
		return list.length();
	}

	@Override
	public Object getItem(int position) {

		try {
			// On a lookup failure the Integer 1 is returned rather than an element.
			return list.get(position);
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

		View view = inflater.inflate(R.layout.layout_gridmain, null);
		TextView head = (TextView) view.findViewById(R.id.tv_head);
		ImageView headIMg = (ImageView) view.findViewById(R.id.headview);
		try {
			JSONObject o = (JSONObject) list.get(position);

			// A missing "size", "name" or "moduleId" throws JSONException and skips every later
			// step, so a cell without "moduleId" keeps the layout's own image.
			Object value = o.get("size");

			if (value != null && head != null) {

				head.setText(value.toString());
			}

			TextView bottom = (TextView) view.findViewById(R.id.tv_bottom);

			if (bottom != null) {

				bottom.setText(o.getString("name"));
			}
			String moduleId = o.getString("moduleId");
			if (moduleId.equals("customer"))
				headIMg.setImageResource(R.mipmap.main_todo_customer);
			else if (moduleId.equals("sale_chance_follow"))
				headIMg.setImageResource(R.mipmap.main_todo_sale_chance_follow);
			else if (moduleId.equals("remaintain_order"))
				headIMg.setImageResource(R.mipmap.main_todo_remaintain_order);
			else if (moduleId.equals("contract_order"))
				headIMg.setImageResource(R.mipmap.main_todo_contract_order);
			else if (moduleId.equals("call_miss"))
				headIMg.setImageResource(R.mipmap.main_todo_call_miss);
			else if (moduleId.equals("notify"))
				headIMg.setImageResource(R.mipmap.main_todo_notify);
			else if (moduleId.equals("my_task"))
				headIMg.setImageResource(R.mipmap.main_todo_my_task);
			else if (moduleId.equals("bulletin"))
				headIMg.setImageResource(R.mipmap.main_todo_bulletin);
			else if (moduleId.equals("install_task"))
				headIMg.setImageResource(R.mipmap.main_todo_install_task);
			else if (moduleId.equals("maintain_task"))
				headIMg.setImageResource(R.mipmap.main_todo_maintain_task);
			else if (moduleId.equals("repair_task"))
				headIMg.setImageResource(R.mipmap.main_todo_repair_task);
			else
				headIMg.setImageResource(R.mipmap.wbdt_default);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	public void setList(JSONArray list) {
		this.list = list;
	}

}
