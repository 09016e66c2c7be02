/*
 * Implements a form field backed by a Switch holding a true or false value. When editable, a tap
 * anywhere on the row flips the switch. Both init and setReadOnly copy the read-only state onto
 * the Switch's focus and click flags, so a read-only switch stops taking touches. setValue accepts
 * a Boolean or a string parsed with Boolean.parseBoolean. getValue returns the Boolean from
 * isChecked.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONObject;

public class ToggleField extends BaseField {

	private Switch valueField;

	public ToggleField(FormActivity activity, JSONObject params,
					   boolean isReadOnly) {
		super(activity, params, isReadOnly);
		init();
	}

	public ToggleField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init() {
		valueField = (Switch) this.findViewById(R.id.field_value);

		// The row listener is attached even when the field is read-only. The isReadOnly check
		// inside blocks the flip, so setReadOnly can enable it later without re-attaching
		// anything.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isReadOnly()) {
					valueField.setChecked(!valueField.isChecked());
				}
			}
		});

		if (isReadOnly()) {
			getValueField().setFocusable(false);
			getValueField().setFocusableInTouchMode(false);
			getValueField().setClickable(false);
		}else {
			getValueField().setFocusable(true);
			getValueField().setFocusableInTouchMode(true);
			getValueField().setClickable(true);
		}
	}

	@Override
	public void reset() {
		getValueField().setChecked(false);
	}

	public Switch getValueField() {
		return valueField;
	}

	public void setValueField(Switch valueField) {
		this.valueField = valueField;
	}

	@Override
	public Object getValue(boolean isPost) {
		return getValueField().isChecked();
	}

	@Override
	public void setValue(Object value) {
		// Empty input, as decided by ValueUtil.isEmpty, turns the switch off. A string such as
		// "TRUE" turns it on, any other string turns it off, and other types leave the switch
		// unchanged.
		if (!ValueUtil.isEmpty(value)) {
			if (value instanceof Boolean) {
				getValueField().setChecked((boolean) value);
			} else if (value instanceof String) {
				getValueField().setChecked(Boolean.parseBoolean(value.toString()));
			}
		}else{
			getValueField().setChecked(false);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// The flag is stored first because the isReadOnly check below reads it back to set the
		// Switch's focus and click flags.
		this.readOnly = readOnly;

		if (isReadOnly()) {
			getValueField().setFocusable(false);
			getValueField().setFocusableInTouchMode(false);
			getValueField().setClickable(false);
		}else {
			getValueField().setFocusable(true);
			getValueField().setFocusableInTouchMode(true);
			getValueField().setClickable(true);
		}
	}

	@Override
	public boolean validate() {
		if (isRequired() && "".equals(getValue(true).toString())) {
			Global.showMessage(getLabel() +getContext().getString(R.string.donotbeempty));
			return false;
		}

		return true;
	}

	@Override
	public int getRes() {
		return R.layout.widget_togglefield;
	}

	@Override
	public int getValueType() {
		return VALUETYPEOFSTRING;
	}
}
