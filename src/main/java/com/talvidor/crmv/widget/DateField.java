/*
 * A form widget that shows a date picked from a bottom popup, checks it against configured range
 * rules, displays it in a configurable pattern and then runs configured formulas that depend on
 * it. The form-activity constructor reads the pattern and flags from a JSON params object and
 * wires the clear, pick and multi-edit buttons. A picked date enters through OnDatePickerOk, which
 * applies the range rules and calls setValue. setValue updates the display and passes the shown
 * text to caculateDateField, which fills each formula with field values, may fetch coefficient
 * values over HTTP, and hands the result to caculateAndSetValueFinal to evaluate and write into
 * target fields. The flag set by a failed range check is read later by validate.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnDatePickerOkListener;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class DateField extends BaseField implements OnDatePickerOkListener {
    private String pageType;
    /**
     * Created lazily on the first click and then reused, so its state carries over between
     * openings.
     */
    private DatePicker picker = null;
    private TextView valueField; // 日期选择框返回的值
    private ImageView clear;
    private SimpleDateFormat dateFormat;
    /**
     * Starts as the current time, so the picker opens on today until a date is stored; clearing
     * the text does not reset it, which lets getValue report empty while the picker still opens on
     * the last date.
     */
    private Date value = new Date(); // 返回值
    /**
     * True after the most recently picked date failed a range rule; validate refuses to pass while
     * it is set, and the next accepted pick clears it.
     */
    private boolean flag = false; // 提交验证校验的标志
    private boolean isCurrentDate;//当前日期
    private View parent;

    private WaitDialog dialog;
    /**
     * Counts the formulas of the current calculation that have finished, so the wait dialog is
     * hidden only once the count reaches the number of formulas.
     */
    private int coefficientindex = 0;

    public DateField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor runs init, so only fields built from form params get their views,
     * format and listeners wired.
     */
    public DateField(FormActivity activity, JSONObject params, boolean readOnly, View parent,
                     boolean isManyViewEdit) {
        super(activity, params, readOnly);
        this.parent = parent;
        this.isManyViewEdit = isManyViewEdit;

        init();
    }

    private void init() {
        if (params.has("dateFormat")) {
            try {
                String format = params.getString("dateFormat");
                // The order of replacements matters: "i" becomes "mm" after "m" has already become
                // "MM", so minutes are not turned into months. For example, "Y-m-d H:i:s" becomes
                // "yyyy-MM-dd HH:mm:ss".
                format = format.replace("Y", "yyyy").replace("m", "MM")
                        .replace("d", "dd").replace("H", "HH").replace("i", "mm")
                        .replace("s", "ss");

                dateFormat = new SimpleDateFormat(format);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing or unreadable pattern falls back to the shared default format.
                dateFormat = Global.DATEFORMAT;
            }
        } else {
            dateFormat = Global.DATEFORMAT;
        }

        if (params.has("isCurrentDate")) {
            try {
                isCurrentDate = params.getBoolean("isCurrentDate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (params.has("pageType")) {
            try {
                pageType = params.getString("pageType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        valueField = (TextView) this.findViewById(R.id.field_value);
        clear = (ImageView) findViewById(R.id.button_clear);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing hides the value text and restores the larger, padded label, matching
                // the empty layout that setValue produces; the stored Date is kept, but getValue
                // now returns "".
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int dip = Global.dip2px(activity, 12);
                labelView.setPadding(0, dip, 0, 0);
                valueField.setText("");
                clear.setVisibility(View.GONE);
            }
        });
        // The value text is not focusable, so taps reach this widget's click handler and no
        // keyboard opens.
        this.getValueField().setFocusable(false);
        this.getValueField().setFocusableInTouchMode(false);
        final DateField field = this;
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                valueField.performClick();
                if (!isReadOnly()) {
                    if (picker == null) {
                        // The picker gets this field as its OK listener, so confirming a date
                        // calls OnDatePickerOk.
                        picker = new DatePicker(getContext(), field, pageType);
                    }
                    if (value != null) {
                        // Seeds the picker with the stored date, falling back to now if none is
                        // stored.
                        picker.setValue(value);
                    } else {
                        picker.setValue(new Date());
                    }
                    // Installed on every open and replacing any earlier listener: a touch down
                    // anywhere on the parent dismisses the popup, and returning false lets the
                    // touch continue to its normal target.
                    parent.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (picker != null && picker.isShowing()) {
                                        picker.dismiss();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                    picker.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });

        ImageView select = (ImageView) findViewById(R.id.select);
        if (this.isReadOnly()) {
            select.setVisibility(View.GONE);
        }

        if (this.isManyViewEdit) {
            // Required fields get no multi-edit toggle; optional fields show it.
            if (required) {
                manyViewButton = (TextView) findViewById(R.id.field_item_button);
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton = (TextView) findViewById(R.id.field_item_button);
                manyViewButton.setVisibility(View.VISIBLE);
            }
            manyViewButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // The toggle styling flips with isManyViewButtonClicked: it is highlighted
                    // when becoming selected and plain when deselected.
                    if (!isManyViewButtonClicked) {
                        manyViewButton.setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));
                    } else {
                        manyViewButton.setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = !isManyViewButtonClicked;
                }
            });
        }
    }

    @Override
    public void OnDatePickerOk(Date value) {
        JSONArray range = getRange();
        if (range != null) {
            for (int i = 0; i < range.length(); i++) {
                try {
                    JSONObject obj = range.getJSONObject(i);
                    String type = obj.getString("linkageType");
                    String opt = obj.getString("opt");
                    switch (type) {
                        case "fixDate":
                            String time = obj.getString("value");
                            // Fixed reference dates must use this exact pattern; a parse failure
                            // skips this rule without storing the picked date for it.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date fixDate;
                            try {
                                fixDate = format.parse(time);
                                boolean isentrue = compareTime(opt, value.getTime() - fixDate.getTime());
                                if (isentrue) {
                                    flag = false;
                                    setValue(value);
                                } else {
                                    flag = true;
                                    getValueField().setText("");
                                    Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "currentDate":
                            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                            // Compared against the time of the pick. For example, with opt "ge", a
                            // date picked one day ahead gives a positive difference and is
                            // accepted.
                            boolean isentrue = compareTime(opt, value.getTime() - curDate.getTime());
                            if (isentrue) {
                                flag = false;
                                setValue(value);
                            } else {
                                flag = true;
                                getValueField().setText("");
                                Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        case "dateField":
                            String linkageField = obj.getString("linkageField");
                            Map<String, BaseField> field = activity.getfield();
                            if (linkageField != null) {
                                // The linked field must be a DateField, or the cast throws. Its
                                // getValue returns "" when it is empty, so an empty linked field
                                // fails the Date check and the pick is accepted.
                                DateField dateField = (DateField) field.get(linkageField);
                                if (dateField != null && dateField.getValue(true) instanceof Date) {
                                    Date InlineField = (Date) dateField.getValue(true);
                                    boolean istrue = compareTime(opt, value.getTime() - InlineField.getTime());
                                    if (istrue) {
                                        flag = false;
                                        setValue(value);
                                    } else {
                                        flag = true;
                                        getValueField().setText("");
                                        Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    flag = false;
                                    setValue(value);
                                }
                            } else {
                                flag = false;
                                setValue(value);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            setValue(value);
        }
    }

    @Override
    public void setReadOnly(boolean isReadonly) {
        // Only the flag changes; the select icon and the clear button already shown keep their
        // current visibility until the next setValue.
        this.readOnly = isReadonly;
    }

    @Override
    public void reset() {
        // Only the text is emptied, so getValue returns "" while the stored Date and the label
        // layout stay as they were.
        this.getValueField().setText("");
    }

    @Override
    public Object getValue(boolean isSave) {
        // Whether a value counts as present is decided by the shown text, not by the stored Date.
        if (!ValueUtil.isEmpty(this.getValueField().getText().toString())) {
            return this.value;
        } else {
            return "";
        }
    }

    @Override
    public void setValue(Object value) {


        if (ValueUtil.isEmpty(value)) {
            // When the field is configured for the current date on a new record, an empty value
            // shows today's text instead of staying blank. Only the text is set here; the stored
            // Date keeps its earlier value.
            if (isCurrentDate && activity.isAdd) {
                String date2 = dateFormat.format(new Date(System.currentTimeMillis()));
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);
                this.getValueField().setText(date2);
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int dip = Global.dip2px(activity, 12);
                labelView.setPadding(0, dip, 0, 0);
                this.getValueField().setText("");
            }
        }

        if (value instanceof Date) {
            this.value = (Date) value;
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            this.getValueField().setText(
                    dateFormat.format(this.value));
        } else if (value instanceof String) {
            try {
                if (!ValueUtil.isEmpty((String) value)) {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    // Incoming strings are parsed with the UTC format and redisplayed in this
                    // field's own pattern. An unparseable or empty string leaves both the text and
                    // the stored date as they were.
                    this.value = Global.UTCFORMAT.parse((String) value);
                    this.getValueField().setText(
                            dateFormat.format(this.value));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (value instanceof Integer) {
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            Integer time = (Integer) value;

            String time1 = DateFormat.format("HH:mm:ss", time).toString();
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            // The int widens to long before the Date is built. Only the time of day is shown, in
            // the device's default time zone, and the stored Date is not changed.
            String times = formatter.format(new Date(time + 0));

            this.getValueField().setText(times);

        }

        // The clear button is shown only when there is text to clear and the field is editable.
        if (ValueUtil.isEmpty(this.getValueField().getText()) || this.readOnly) {
            clear.setVisibility(View.GONE);
        } else {
            clear.setVisibility(View.VISIBLE);
        }

        // The shown text, not the stored Date, is passed on. Text that dateFormat can't parse,
        // such as the HH:mm:ss form from an Integer, ends in the catch at the bottom of
        // caculateDateField, and no formula runs.
        if (!ValueUtil.isEmpty(this.getValueField().getText())) {
            caculateDateField(getValueField().getText().toString());
        }
    }

    private void caculateDateField(String time) {

        // caculateAndSetValueFinal sets this when a formula writes into this field and also reads
        // it. Consuming the flag here skips exactly one run, so the formula's own write does not
        // start the formulas again.
        if (calculateTargetSelf) {
            calculateTargetSelf = false;
            return;
        }
        try {
            Date date = dateFormat.parse(time);
            long t = date.getTime();
            // Reset before the formula check, so each run counts its own finished formulas from
            // zero.
            coefficientindex = 0;

            if (!params.has("formula")) {
                return;
            }

            String formularData = params.getString("formula");
            ScriptEngineManager manager = new ScriptEngineManager();
            final ScriptEngine engine = manager.getEngineByName("rhino");

            JSONArray formulaArray = new JSONArray(formularData);
            if (formulaArray.length() > 0) {
                boolean isShowWait = true;
                for (int i = 0; i < formulaArray.length(); i++) {
                    JSONObject jsonObject = formulaArray.getJSONObject(i);
                    String formula = jsonObject.getString("formula");
                    String formulaParams = jsonObject.getString("formulaParams");
                    // Each param token is substituted into the formula text in order. The branch
                    // is chosen by the first test that matches: "$" first, then "+", then a
                    // leading "@", then a plain field name.
                    final List<String> params = ValueUtil.splitString(formulaParams);

                    final Map<String, BaseField> fields = activity.getfield();
                    String formu = "";
                    for (int n = 0; n < params.size(); n++) {
                        String param = params.get(n);
                        if (param.contains("$")) {
                            Map<String, Double> spaceProportion = activity
                                    .getDetailNumerMap();
                            if (spaceProportion != null && spaceProportion.containsKey(param)) {
                                // A "$" token is replaced by the activity's detail-number entry of
                                // the same name, or 0 if there is none.
                                formula = formula.replace(param, spaceProportion.get(param) + "");
                            } else {
                                formula = formula.replace(param, "0");
                            }

                        } else if (param.contains("+")) {
                            String field = param.replace("+", "");
                            BaseField baseField = fields.get(field);

                            Object fieldValue = null;

                            // A "+" token uses the field name without the plus signs. This field
                            // contributes its parsed time in milliseconds; date fields give
                            // milliseconds and other fields give their raw value. A missing field
                            // aborts the whole calculation.
                            if (field.equals(this.params.getString("name"))) {
                                fieldValue = t;
                            } else {
                                if (baseField == null) {
                                    return;
                                }
                                fieldValue = baseField.getValue(true);
                                if (!ValueUtil.isEmpty(fieldValue)) {
                                    if (baseField instanceof DateField) {
                                        fieldValue = ((Date) baseField.getValue(true)).getTime();
                                    }
                                }
                            }

                            Map<String, Double> coe = activity.getDetailPercentValue();
                            double s = 0;
                            if (coe != null && coe.containsKey(param)) {
                                // The percent map is keyed by the token with its plus sign. For
                                // example, a coefficient of 1.5 and a field value of 2 put 3.5
                                // into the formula; a sum of exactly zero is written as "0".
                                s = coe.get(param);
                            }
                            if (!ValueUtil.isEmpty(fieldValue)) {
                                s = s + Double.valueOf(fieldValue.toString());
                            }

                            if (s != 0) {
                                formula = formula.replace(param, s + "");
                            } else {
                                formula = formula.replace(param, "0");
                            }

                        } else if (param.startsWith("@")) {
                            BaseField baseField = fields.get(param.replace("@", ""));
                            if (baseField == null) {
                                // replaceAll treats the token as a regular expression; a missing
                                // field, null value or empty value puts 0 in the formula.
                                formula = formula.replaceAll(param, "0");
                                formu = formula;
                                continue;
                            }
                            Object value = baseField.getValue(false);
                            if (value == null) {
                                formula = formula.replaceAll(param, "0");
                                formu = formula;
                                continue;
                            }
                            String fieldValue = value.toString();
                            if (fieldValue.isEmpty()) {
                                formula = formula.replaceAll(param, "0");
                                formu = formula;
                                continue;
                            }
                            // The select field's stored value is mapped to its parent id through
                            // the field params, and that id goes into the formula.
                            String pIdString = ValueUtil.getSelectFieldPid(baseField.params, fieldValue);
                            if (pIdString != null && !pIdString.isEmpty()) {
                                formula = formula.replaceAll(param, pIdString);
                            } else {
                                formula = formula.replaceAll(param, "0");
                            }
                        } else {
                            BaseField baseField = fields.get(param);

                            Object fieldValue = null;

                            // Plain tokens follow the same rules for the value as "+" tokens. An
                            // empty value puts 0 into formula and then returns, so this and all
                            // later formulas are dropped for this run.
                            if (param.equals(this.params.getString("name"))) {
                                fieldValue = t;
                            } else {
                                if (baseField == null) {
                                    return;
                                }
                                fieldValue = baseField.getValue(true);
                                if (!ValueUtil.isEmpty(fieldValue)) {
                                    if (baseField instanceof DateField) {
                                        fieldValue = ((Date) baseField.getValue(true)).getTime();
                                    }
                                }
                            }
                            if (ValueUtil.isEmpty(String.valueOf(fieldValue))) {
                                formula = formula.replace(param, "0");
                                return;
                            }
                            // Numbers go in as they are and other text goes in as a quoted JSON
                            // string, so the script sees a string literal instead of an unknown
                            // name.
                            formu = formula.replace(param, toScriptLiteral(String.valueOf(fieldValue).trim()));
                            formula = formu;
                        }
                        formu = formula;
                    }
                    final JSONObject formulajson = jsonObject;
                    final List<String> formulaParams2 = params;
                    // Text between "[[" and "]]" is a coefficient lookup. For "3*[[(k)]]+1",
                    // splitting on "[[" gives "3*" and "(k)]]+1". The second piece splits on "]]"
                    // into "(k)", sent as "k", and "+1". If the server answers 2, the rebuilt text
                    // is "3*2+1".
                    if (formu.contains("[[") && formu.contains("]]")) {//系数
                        String[] coefficient = formu.split("\\[\\[");
                        final Hashtable<Object, Object> coefficientformulas = new Hashtable<>();
                        coefficientformulas.put(0, coefficient[0]);
                        final Vector<Integer> loaded = new Vector<>();
                        String coefficienturl = Global.BASEURL + "coefficient/getCoefficientValue";
                        // The wait dialog is shown once per run, even when several formulas fetch
                        // coefficients.
                        if (isShowWait) {
                            isShowWait = false;
                            if (dialog == null) {
                                dialog = new WaitDialog(activity, "请稍后...");
                            }
                            activity.showWaitDialog(dialog);
                        }
                        for (int j = 1; j < coefficient.length; j++) {
                            String[] coefficients = coefficient[j].split("\\]\\]");
                            String searchParams = coefficients[0].replace("(", "").replace(")", "");
                            final int index = j;
                            final String[] finalCoefficients = coefficients;
                            final String[] finalCoefficient = coefficient;
                            final Map<String, BaseField> finalFields = fields;
                            CommonRequestParams coeParams = new CommonRequestParams(coefficienturl);
                            coeParams.addQueryStringParameter("searchParams", searchParams);
                            x.http().get(coeParams, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String coeResult) {
                                    try {
                                        // loaded counts answered requests. Because requests can
                                        // finish in any order, pieces are stored by index and
                                        // joined only when every one of the length minus one
                                        // requests has answered.
                                        loaded.add(index);
                                        JSONObject json = new JSONObject(coeResult);
                                        Object value = json.get("value");
                                        coefficientformulas.put(index, value);
                                        if (finalCoefficients.length > 1) {
                                            coefficientformulas.put("VALUE" + index, finalCoefficients[1]);
                                        }
                                        if (loaded.size() == finalCoefficient.length - 1) {
                                            coefficientindex++;
                                            if (coefficientindex == formulaArray.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                            StringBuilder stringBuilder = new StringBuilder();
                                            // Joins the pieces back in their original order: the
                                            // prefix, then each coefficient value followed by the
                                            // text that came after its "]]".
                                            for (int i = 0; i < finalCoefficient.length; i++) {
                                                stringBuilder.append(coefficientformulas.get(i));
                                                if (coefficientformulas.containsKey("VALUE" + i)) {
                                                    stringBuilder.append(coefficientformulas.get("VALUE" + i));
                                                }

                                            }
                                            caculateAndSetValueFinal(engine, formulajson, formulaParams2, finalFields, stringBuilder.toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable, boolean b) {
                                    // A failed request still counts as answered so the wait dialog
                                    // can close, but because it stores no value, this formula is
                                    // never evaluated.
                                    loaded.add(0);
                                    if (loaded.size() == finalCoefficient.length - 1) {
                                        coefficientindex++;
                                        if (coefficientindex == formulaArray.length()) {
                                            activity.hideWaitDialog(dialog);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException e) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else {
                        // A formula with no coefficients finishes at once and is counted straight
                        // away.
                        coefficientindex++;
                        caculateAndSetValueFinal(engine, formulajson, formulaParams2, fields, formu);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public TextView getValueField() {
        return this.valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public int getRes() {
        return R.layout.widget_datefield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFDATE;
    }

    @Override
    public boolean validate() {
        boolean resultFlag = true;
        try {
            // Read through getValue, so an empty shown text counts as empty even when a Date is
            // stored.
            if (isRequired() && "".equals(this.getValue(true).toString())) {
                Global.showMessage(getLabel()
                        + getContext().getString(R.string.donotbeempty));
                resultFlag = false;
                return resultFlag;
            }

            // A range failure from the last pick fails validation even when the field has text.
            if (flag) {
                Toast.makeText(activity, "请输入正确的" + getLabel(), Toast.LENGTH_SHORT).show();
                resultFlag = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultFlag;
    }

    /**
     * time is the picked date minus the reference date in milliseconds. "ge" and "gt" accept dates
     * on or after, or strictly after, the reference; "le" and "lt" accept dates on or before, or
     * strictly before, it. An unknown type always returns false.
     */
    public boolean compareTime(String type, long time) {

        if ("ge".equals(type)) { // 大于等于
            if (time >= 0) {
                return true;
            }
        } else if ("gt".equals(type)) { // 大于
            if (time > 0) {
                return true;
            }
        } else if ("lt".equals(type)) { // 小于
            if (time < 0) {
                return true;
            }
        } else if ("le".equals(type)) { // 小于等于
            if (time <= 0) {
                return true;
            }
        }
        return false;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Any string Double.parseDouble accepts counts as numeric; everything else is returned as a
     * quoted, escaped JSON string.
     */
    private static String toScriptLiteral(String value) {
        try {
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * Evaluates the finished expression once and writes the result into every target listed in the
     * formula's JSON array of targets. Any failure is printed and stops the remaining targets.
     */
    private void caculateAndSetValueFinal(ScriptEngine engine, JSONObject formulajson, List<String> formulaParams, Map<String, BaseField> fields, String formula) {
        try {
            Log.e("formular2", formula);
            if (!formula.equals("")) {
                Object object = engine.eval(formula);

                String target1 = formulajson.getString("formulaTargetField");
                JSONArray targets = new JSONArray(target1);
                for (int i = 0; i < targets.length(); i++) {
                    JSONObject object1 = targets.getJSONObject(i);
                    String target = object1.getString("formulaTargetField"); // 公式对应的目标属性
                    boolean isCapital = object1.getBoolean("isCapital"); // 是否大写
                    // A target marked as a sum is also registered with the activity as a
                    // SumTargetBean, so the activity can total it into afterSumTargetField.
                    boolean isSum = object1.has("isSum") ? object1.getBoolean("isSum") : false;
                    if (isSum == true) {
                        SumTargetBean sum = new SumTargetBean();
                        sum.setCapital(isCapital);
                        sum.setFormulaTargetField(target);
                        sum.setAfterSumTargetField(object1.getString("afterSumTargetField"));
                        activity.setFormula(sum);
                    }
                    BaseField baseField = fields.get(target);
                    // A target that is also one of this formula's params is flagged, so its own
                    // recalculation skips the write made here.
                    for (int n = 0; n < formulaParams.size(); n++) {
                        if (formulaParams.get(n).equals(target)) {
                            baseField.calculateTargetSelf = true;
                        }
                    }
                    if (baseField instanceof NumField) {
                        String format = ((NumField) baseField).getFormat();
                        final String value = String.valueOf(object).trim();
                        if (!TextUtils.isEmpty(format)) {
                            // Number targets with a pattern are formatted before they are set; for
                            // example, 3.14159 with "0.00" becomes "3.14". A result that is not a
                            // number throws and stops the remaining targets.
                            DecimalFormat df = new DecimalFormat(format);//格式化小数
                            //返回的是String类型
                            String formatted = df.format(Double.parseDouble(value));
                            baseField.setValue(formatted);
                        } else {
                            baseField.setValue(value);
                        }
                    } else if (baseField != null) {
                        try {
                            baseField.setValue(String.valueOf(object).trim());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
