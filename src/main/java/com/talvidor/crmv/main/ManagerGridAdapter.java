/*
 * Shows a list of strings as text cells and highlights one selected position with a distinct
 * background and orange text, while the others use black text on the normal background. The list
 * is held by reference, so the caller's changes appear after notifyDataSetChanged. setList swaps
 * the list and setSelection only stores the index, so the caller must notify to redraw.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.List;

public class ManagerGridAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private List<String> data;
	 
	
	/**
	 * Defaults to 0, so the first item is highlighted before any choice is made.
	 */
	private int selection;

	public ManagerGridAdapter(Context context,List<String> data) {
		this.data = data;
		inflater= LayoutInflater.from(context);
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call; convertView is not reused.
		View layout = inflater.inflate(R.layout.layout_managergrif, parent,false);
		TextView tv=(TextView) layout.findViewById(R.id.item_button);
		tv.setText(data.get(position));
		if (selection == position) {
			tv.setBackgroundResource(R.drawable.btn_select);
			tv.setTextColor(Color.rgb(252,134,99));
		} else {
			tv.setBackgroundResource(R.drawable.btn_manager);
			tv.setTextColor(Color.rgb(0, 0, 0));
		}
		return layout;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	 public int getSelection() {
		return selection;
	}
	
	public void setList(List<String> data) {
		this.data = data;
	}

}
