/*
 * Renders a JSON array of menu entries as rows, each with a title and an icon chosen by the
 * entry's moduleId string. getView reads "title" and "moduleId" from the object at the row's
 * position, then walks a chain of exact string comparisons. The first match sets the image
 * background, and an unknown id falls through to a default module icon. setData swaps the whole
 * array and triggers a redraw, while getData hands back the array currently in use.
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

public class OrderMenuAdapter extends BaseAdapter {
	/**
	 * The constructor argument replaces this. A null array is allowed and reads as an empty menu
	 * in getCount.
	 */
	public JSONArray data = new JSONArray();
	private LayoutInflater inflater;
	public OrderMenuAdapter(Context context, JSONArray data) {
		this.data = data;
		inflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// A null array gives zero rows, so getView is not asked for any position.
		return data == null ? 0 : data.length();
	}
	@Override
	public Object getItem(int arg0) {
		// Returns the raw element, which can be any JSON value, not only an object. A
		// JSONException thrown by get is logged and turned into null.
		try {
			return data.get(arg0);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public long getItemId(int arg0) {
		// The position doubles as the row id.
		return arg0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows look up their title and image views; recycled rows reuse the holder from
		// the tag. For that reason the code below sets both the text and the background on every
		// call.
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.order_fragment, null);
			holder.title = (TextView) convertView.findViewById(R.id.itemTextView);
			holder.image = (ImageView) convertView.findViewById(R.id.ItemImageView);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		JSONObject jsonObject = null;
		try {
			// getJSONObject throws JSONException when the element is not an object, and getString
			// throws it when "title" or "moduleId" is missing. Either case jumps to the catch
			// below, which only logs it.
			jsonObject = data.getJSONObject(position);
			holder.title.setText(jsonObject.getString("title"));
			String moduleId = jsonObject.getString("moduleId");
			// Ids are matched exactly and case-sensitively. For example, "scan" and "scan_card"
			// are separate branches, and "Scan" would reach the default icon.
			if("device_archive".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_device_archive);
			}else if("my_pick".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_my_pick);
			}else if("install_task".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_install_task);
			}else if("repair_task".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_repair_task);
			}else if("maintain_task".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_maintain_task);
			}else if("outsite_record".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_outside_record);
			}else if("customer_appraise".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_appraise);
			}else if("scan".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_scan);
			}else if("customer".equals(moduleId)){
				// The related ids "customer", "customer_follow", "customer_check",
				// "customer_serve" and "customer_revisit" each get their own branch and drawable.
				// A new id needs its own branch here.
				holder.image.setBackgroundResource(R.mipmap.order_customer);
			}else if("customer_follow".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_follow);
			}else if("contact".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_contact);
			}else if("install_order".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_install_order);
			}else if("remaintain_order".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_remaintain_order);
			}else if("finance_income".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_finance_income);
			}else if("contract_order".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_contract_order);
			}else if("sale_chance".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_sale_chance);
			}else if("sale_chance_follow".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_sale_chance_follow);
			}else if("scan_card".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_scan_card);
			}else if("customer_check".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_check);
			}else if("call".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_call);
			}else if("my_task_wf".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_my_task_wf);
			}else if("customer_serve".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_serve);
			}else if("customer_revisit".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_revisit);
			}else if("chance_task".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_chance_task);
			}else if("chance_task_feedback".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_chance_task_feedback);
			}
			else if("out_storage".equals(moduleId)){
				// The order of the branches does not matter for the result because equals never
				// lets one id match two literals. New ids can be inserted anywhere in the chain.
				holder.image.setBackgroundResource(R.mipmap.order_out_storage);
			}else if("project".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_project);
			}else if("project_follow".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_project_follow);
			}else if("project_task".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_project_task);
			}else if("project_task_feedback".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_project_task_feedback);
			}else if("course_detail".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_course_detail);
			}else if("contract_order_follow".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_contract_order_follow);
			}else if("sale_chance_share".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_sale_chance_share);
			}else if("customer_share".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_share);
			}else if("product".equals(moduleId)){
				// Drawable names do not always mirror the id. "product" uses order_work_product,
				// "customer_complaints" uses order_customer_complian and
				// "customer_serve_feed_back" uses order_server_feedback, so look up the branch
				// rather than deriving the name.
				holder.image.setBackgroundResource(R.mipmap.order_work_product);
			}else if("customer_complaints".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_customer_complian);
			}else if("customer_serve_feed_back".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_server_feedback);
			}
			else if("knowledge".equals(moduleId)){
				// From here the ids map to support_ drawables instead of order_ ones, until the
				// two purchase ids near the end.
				holder.image.setBackgroundResource(R.mipmap.support_knowledge);
			}
			else if("bulletin".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_bulletin);
			}
			else if("employee".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_employee);
			}
			else if("leave_apply".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_leave_apply);
			}
			else if("goout_apply".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_goout_apply);
			}
			else if("business_trip_apply".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_business_trip_apply);
			}
			else if("overtime_apply".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_overtime_apply);
			}
			else if("fare_claims".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_fare_claims);
			}
			else if("attendance_data".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_attendance_data);
			}
			else if("plan_summary".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_plan_summary);
			}
			else if("phone_book".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_phone_book);
			}
			else if("schedule".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.support_schedule);
			}
			else if("purchase_order_pay".equals(moduleId)){
				holder.image.setBackgroundResource(R.mipmap.order_purchase_order_pay);
			}
			else if("purchase_order".equals(moduleId)){
				// "purchase_order_pay" is tested before "purchase_order". Since the comparison is
				// exact equality, neither can catch the other.
				holder.image.setBackgroundResource(R.mipmap.order_purchase_order);
			}
			else{
				// Any id not listed above gets the default icon, so every row whose moduleId was
				// read ends up with some background.
				holder.image.setBackgroundResource(R.mipmap.order_default_module);
			}
		} catch (JSONException e) {
			// After a JSON failure the row is returned with whatever text and background its views
			// already held.
			e.printStackTrace();
		}
		return convertView;
	}
	/**
	 * Holds the two views found in a newly inflated row, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder{
		TextView title;
		ImageView image;
	}
	public void setData(JSONArray data) {
		// Replaces the reference without copying. notifyDataSetChanged then makes the list re-read
		// the count and redraw its rows.
		this.data = data;
		notifyDataSetChanged();
	}
	public JSONArray getData() {
		// Returns the live array, so edits made through it show only after the list is refreshed.
		return data;
	}
}
