/*
 * Shows one title/value row of an outside-record entry by inflating a fixed layout and copying a
 * model's two strings into its text views.
 */
package com.talvidor.crmv.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.OutsideRecordFieldModel;

public class OutsideRecordFieldView extends RelativeLayout {
	
	private TextView titleTextView;
	private TextView valueTextView;

	public OutsideRecordFieldView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(
				R.layout.layout_outside_record_field, this);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		valueTextView = (TextView) findViewById(R.id.valueTextTextView);
	}
	
	/**
	 * Replaces both texts on each call, so a reused view shows only the latest model.
	 */
	public void setModel(OutsideRecordFieldModel model) {
		titleTextView.setText(model.getTitle());
		valueTextView.setText(model.getValueText());
	}

}
