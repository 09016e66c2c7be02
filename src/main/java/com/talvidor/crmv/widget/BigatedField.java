/*
 * Editable text field: an EditText inside the base layout, with an optional placeholder and
 * character limit read from the JSON description. Every text change shows or hides the clear
 * button, and when type is 1 asks the activity to recalculate formulas with this field.
 * setValueWithoutCalculate switches calculateEnable off around setText so that change does not
 * recalculate. Read-only state is kept on the EditText focusability and the clear button, both at
 * setup and in setReadOnly.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 长文本类型
 */
public class BigatedField extends BaseField{
    private EditText valueField;//显示浏览或编辑框

    /**
     * Set from outside through setType; the text watcher recalculates only when this is 1.
     */
    private int type = 0;//0正常1触发公式
    /**
     * -1 means the description gave no bound; these limits are only stored and exposed through
     * getters here.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private int minLength = -1;//字符最小长度
    private int maxLength = -1;//字符最大长度

    public BigatedField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigatedField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after the base constructor has inflated the layout; initProperty is called here rather
     * than from the base class because this class's field initializers (-1 defaults, type 0) run
     * only after super returns and would overwrite earlier values.
     */
    public BigatedField(FormActivity activity, JSONObject params, boolean readOnly){
        super(activity, params, readOnly);
        initProperty(params);
        init();
    }

    private void initProperty(JSONObject params) {
        if (params.has("minValue")) {
            minValue = JsonUtil.getDouble(params, "minValue");
        }
        if (params.has("maxValue")) {
            maxValue = JsonUtil.getDouble(params, "maxValue");
        }
        if (params.has("minLength")) {
            minLength = JsonUtil.getInt(params, "minLength");
        }
        if (params.has("maxLength")) {
            maxLength = JsonUtil.getInt(params, "maxLength");
        }
    }

    private void init() {
            // Tapping anywhere on the field focuses the editor and toggles the soft keyboard, but
            // only while editable.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BigatedField.this.isReadOnly()) {
                        valueField.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
        // Looked up only now, since the base constructor's initView ran before this class could
        // hold a reference.
        valueField = (EditText) findViewById(R.id.field_value);
        if (params.has("placeholder")) {
            try {
                String placeholder = params.getString("placeholder");
                valueField.setHint(placeholder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With maxLength 5, typing or pasting past five characters is cut off by the filter; -1
        // installs no filter.
        if (maxLength != -1) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            valueField.setFilters(filters);
        }

        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only for editable, non-empty text.
                if (!isReadOnly() && !s.toString().equals("")) {
                    getClearBtn().setVisibility(View.VISIBLE);
                } else {
                    getClearBtn().setVisibility(View.INVISIBLE);
                }
                // Fires after each edit, including setText calls from setValue, unless
                // calculateEnable was switched off by setValueWithoutCalculate.
                if (!isReadOnly() && type == 1 && calculateEnable) {
                    activity.calculate(BigatedField.this);
                }
            }
        });
        if (isReadOnly()) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
        }
    }

    @Override
    public void reset() {
        getValueField().setText("");
    }

    public EditText getValueField() {
        return valueField;
    }

    public void setValueField(EditText valueField) {
        this.valueField = valueField;
    }

    @Override
    public int getRes() {
        return R.layout.widget_bigatefield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }

    @Override
    public Object getValue(boolean onlyRequire) {
        // Empty text yields "" rather than null, so validate can compare against "".
        if (ValueUtil.isEmpty(getValueField().getText())) {
            return "";
        }
        return getValueField().getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // An empty value falls back to "defValue" only when the activity's view id contains "madd"
        // in any case, e.g. "CustomerMAdd" lowercases to "customermadd"; otherwise the text is
        // cleared.
        if (ValueUtil.isEmpty(value)) {
            if (params.has("defValue") & activity.getViewId().toLowerCase().contains("madd")) {
                try {
                    getValueField().setText(params.getString("defValue"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                getValueField().setText("");
            }
        } else {
            getValueField().setText(value.toString());
        }
    }

    @Override
    public void setValueWithoutCalculate(Object value) {
        // setText notifies the text watcher synchronously, so the flag is off during that callback
        // and the recalculation is skipped; it is turned back on afterwards.
        calculateEnable = false;
        if (!ValueUtil.isEmpty(value)) {
            getValueField().setText(value.toString());
        } else {
            getValueField().setText("");
        }
        calculateEnable = true;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (readOnly) {
            getValueField().setFocusable(false);
            getValueField().setFocusableInTouchMode(false);
            getClearBtn().setVisibility(INVISIBLE);
        } else {
            getValueField().setFocusable(true);
            getValueField().setFocusableInTouchMode(true);
            // Unlocking shows the clear button again only when there is text to clear.
            if (!getValueField().getText().toString().equals("")) {
                getClearBtn().setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public boolean validate() {
        // Only the required check is done here; the length and value bounds are not applied.
        if (isRequired() && "".equals(getValue(true).toString())) {
            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
            return false;
        } else {
            return true;
        }
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
