/*
 * Implements a section header in a form, with a group title and an arrow that expands or collapses
 * that group's fields. The title set through setValue is also the key into
 * activity.getHideField(), so a click finds the group's fields by the displayed text. isSelect
 * alternates between clicks: one click shows the fields and turns the arrow to -180 degrees, the
 * next hides them and turns it back to 0. The header holds no value of its own, so getValue
 * returns null.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.ValueUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplitterField extends BaseField {

	private TextView splitterTitter;
	public ImageView splitterArrow;
	/**
	 * true means the next click expands the group; it starts true, so the group is treated as
	 * collapsed at first.
	 */
	private boolean isSelect = true;

	public SplitterField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplitterField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SplitterField(FormActivity activity, JSONObject params,
						 boolean isReadOnly) {
		super(activity, params, isReadOnly);
		init();
	}

	private void init() {
		splitterTitter = (TextView) this.findViewById(R.id.splitter_titter);
		splitterArrow = (ImageView) this.findViewById(R.id.splitter_arrow);
		splitterArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (splitterTitter.getText()!=null){
					String s = splitterTitter.getText().toString();
					// A title with no group in the map returns before the flip below, so isSelect
					// keeps its value.
					List<BaseField> list = activity.getHideField().get(s);
					if (list==null) {
						return;
					}
					for (int i = 0; i < list.size(); i++) {
						BaseField baseField = list.get(i);
						if (isSelect){
							// hidden fields stay hidden when the group is expanded
							String xtype= null;
							try {
								xtype = baseField.params.getString("xtype");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (xtype!=null){
								if (!xtype.equals("hiddenfield")){
									baseField.setVisibility(VISIBLE);
								}
							}else {
								baseField.setVisibility(VISIBLE);
							}
							ViewCompat.animate(splitterArrow).setDuration(300).rotation(-180).start();
						}else {
							baseField.setVisibility(GONE);
							ViewCompat.animate(splitterArrow).setDuration(300).rotation(0).start();
						}
					}
				}
				isSelect = !isSelect;
			}

		});
	}

	@Override
	public int getRes() {
		return R.layout.widget_splitterfield;
	}

	@Override
	public void reset() {

	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public Object getValue(boolean isPost) {
		return null;
	}

	@Override
	public void setValue(Object value) {
		// null leaves the title unchanged. An empty value gets the fallback title "其它", which then
		// also serves as the key for the group lookup.
		if (value != null) {
			if (ValueUtil.isEmpty(value)) {
				splitterTitter.setText("其它");
			} else {
				splitterTitter.setText(value.toString());
			}
		}
	}

	@Override
	public int getValueType() {
		return 0;
	}
}
