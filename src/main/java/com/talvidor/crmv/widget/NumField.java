/*
 * A numeric form field: it shows its value in a TextView, opens EditActivity on tap for input,
 * formats numbers with DecimalFormat patterns taken from the "scale" or "dateFormat" params, and
 * can mask the value while keeping the unmasked text in rawValue. Each setValue call also runs
 * formula work. numberCaculate substitutes form values into the "formula" expressions, evaluates
 * them with the "rhino" script engine and writes the results into target fields, sometimes after
 * asynchronous coefficient lookups. detailUpdate recomputes the formulas on the other detail rows
 * and hands them to the activity. updateAllDetailDate recomputes a DetailField's formulaList.
 * validate checks, in order, required, pattern, range, length, server-side uniqueness and
 * conditional-required rules.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.EditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Number widget bound to R.layout.widget_numfield. Formula results flow between instances through
 * the shared FormActivity: its field map, its detail-row data and the calculateTargetSelf flag
 * that each instance sets on the others.
 */
public class NumField extends BaseField {
    /**
     * Bound to R.id.field_value in init. It holds the displayed text, which is masked text when
     * the field is shielded.
     */
    private TextView valueField;
    /**
     * validate runs the min/max value checks only when this is 1.
     */
    private int type = 0;
    /**
     * -1 means no limit. validate skips the check while the value stays -1, and the same holds for
     * the three fields below.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private int minLength = -1;
    private int maxLength = -1;
    /**
     * Built in init from "scale". Sent to EditActivity, used by setValue when dcmFmt is null, and
     * read from target fields by caculateAndSetValueFinal through getFormat.
     */
    private String format;// 数字的格式如0.00
    private boolean isShield = false;// 星号处理
    /**
     * Set by setRealValue to the unmasked text. getValue reads it instead of the display when the
     * field is shielded.
     */
    private String rawValue;// 真实值
    /**
     * Built from the "dateFormat" param. When present it wins over format in setValue, and it
     * makes getValue parse the text into a Double.
     */
    private DecimalFormat dcmFmt;// 数字格式化
    /**
     * Number of zeros after the decimal point in format: a scale of 2 gives "##0.00".
     */
    private int scale = 0;//小数点位数只针对精度算法
    /**
     * Counts the formula entries of one numberCaculate run that have finished. When it reaches the
     * number of formula entries, the wait dialog is hidden.
     */
    private int coefficientindex = 0;//针对调用coefficient系数api计数
    /**
     * Created lazily the first time a coefficient lookup starts, then reused by later runs.
     */
    private WaitDialog dialog;

    /**
     * Unlike the FormActivity constructor, this one does not run init, so valueField and the click
     * handlers stay unset.
     */
    public NumField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * isManyViewEdit must be assigned before init, because init reads it to decide whether to wire
     * the many-view button.
     */
    public NumField(FormActivity activity, JSONObject params, boolean readOnly,
                    boolean manyView) {
        super(activity, params, readOnly);
        isManyViewEdit = manyView;
        init();
    }

    /**
     * Reads the format params, binds the views and installs the click listeners. It expects params
     * and activity to be set by the BaseField constructor.
     */
    private void init() {
        //根据小数点的位数处理精度算法-start
        if (params.has("scale")) {
            try {
                scale = params.getInt("scale");
                // Appends one "0" per decimal place: a scale of 3 yields "##0.000". A scale of 0
                // or less leaves format unset, so setValue shows numbers unformatted unless dcmFmt
                // exists.
                if (scale > 0) {
                    String prefix = "##0.";
                    format = prefix;
                    StringBuffer sb = new StringBuffer();
                    sb.append(format);
                    for (int i = 0; i < scale; i++) {
                        sb.append("0");
                    }
                    format = sb.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //根据小数点的位数处理精度算法-end
        if (params.has("dateFormat")) {// 0.00 0 0.000
            try {
                String dateFormat = params.getString("dateFormat");
                dcmFmt = new DecimalFormat(dateFormat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        valueField = (TextView) findViewById(R.id.field_value);
        // Captured once here. The click handler sends this snapshot to EditActivity, not a value
        // read at click time.
        final boolean isFillShield = getIsFillShield();
        isShield = getIsShield();
        // The listener checks isReadOnly() on each click, so a later setReadOnly call changes
        // whether a tap opens the editor.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isReadOnly()) {
                    // The activity keeps a reference to the field that started the editor before
                    // the RC_NUMFIELD request is launched.
                    activity.toSetField = NumField.this;
                    Intent intent = new Intent(activity, EditActivity.class);
                    // Sends the displayed text, which is the masked text when the field is
                    // shielded.
                    intent.putExtra("content", getValueField().getText()
                            .toString());
                    intent.putExtra("tittle", label);
                    intent.putExtra("isFillShield", isFillShield);
                    intent.putExtra("format", format);
                    intent.putExtra("number", true);
                    activity.startActivityForResult(intent, FormActivity.RC_NUMFIELD);

                }
            }
        });
        ImageView select = (ImageView) findViewById(R.id.select);// 点击后的箭头
        // Only stores the flag. The arrow below is hidden based on the state at init time only.
        setReadOnly(readOnly);
        if (isReadOnly()) {// 如果数字字段, 是只读, 就把下拉标记隐藏了
            select.setVisibility(View.GONE);
        }
        // In many-view edit mode, required fields have no toggle button. Optional fields get a
        // button that flips isManyViewButtonClicked and swaps between the selected and normal
        // drawable and text colour.
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
            manyViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isManyViewButtonClicked) {
                        manyViewButton
                                .setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));
                    } else {
                        manyViewButton
                                .setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    // Flipped after the styling, so the branch above styles the button for the new
                    // state: a first click shows the selected look.
                    isManyViewButtonClicked = !isManyViewButtonClicked;
                }
            });
        }
    }

    @Override
    public void reset() {
        // Clears only the display. rawValue keeps its old text, so a shielded getValue still
        // returns it.
        getValueField().setText("");
    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    @Override
    public Object getValue(boolean origin) {
        if (!isShield && !isFillShield) {
            if (dcmFmt != null) {// 当需要格式化的时候
                try {
                    return dcmFmt.parse(getValueField().getText().toString()).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                return getValueField().getText();
            }
        } else {
            if (dcmFmt != null) {// 当需要格式化的时候
                try {
                    return dcmFmt.parse(rawValue).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                return rawValue;
            }
        }
    }

    @Override
    public void setValue(Object v) {
        // defValue applies only when the activity is adding a record. When editing, an empty value
        // collapses the row as below.
        if (ValueUtil.isEmpty(v)) {// 当添加Add 的时候 根据是否有默认属性defValue
            if (params.has("defValue")
                    && activity.isAdd) {
                valueField.setVisibility(View.VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);

                try {
                    Object defValue = params.get("defValue");
                    if (isFillShield) {
                        setRealValue(true, defValue);
                    } else {
                        if (isShield) {
                            setRealValue(false, defValue);
                        } else {
                            // Only Integer or Double defaults from the JSON are formatted: with
                            // format "##0.00", defValue 5 shows "5.00", while a string "5" is
                            // shown as "5".
                            if (dcmFmt != null) {
                                if (defValue instanceof Integer
                                        || defValue instanceof Double) {
                                    getValueField().setText(
                                            dcmFmt.format(defValue));
                                } else {
                                    getValueField().setText(
                                            params.getString("defValue"));
                                }
                            } else {
                                if (!TextUtils.isEmpty(format)) {
                                    DecimalFormat df = new DecimalFormat(format);
                                    if (defValue instanceof Integer
                                            || defValue instanceof Double) {//当值是Double类型和integer类型都需要格式化
                                        getValueField().setText(df.format(defValue));
                                    } else {
                                        getValueField().setText(
                                                params.getString("defValue"));
                                    }
                                } else {
                                    getValueField().setText(
                                            params.getString("defValue"));
                                }

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Hides the value row, enlarges the label to 16sp and pads it by 12dp, so the
                // label alone fills the row. It also clears rawValue so a shielded getValue
                // returns "".
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int paddingSize = Global.dip2px(activity, 12);
                labelView.setPadding(0, paddingSize, 0, 0);
                getValueField().setText("");
                rawValue = "";
            }
        } else {// 详情设置值
            // Restores the compact label style that the empty branch changed.
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            if (isFillShield) {// 脱敏处理
                setRealValue(true, v);// 脱敏处理
            } else {
                if (isShield) {
                    setRealValue(false, v);
                } else {
                    // Only Integer and Double values are formatted. With scale 2, the Double
                    // 3.14159 shows "3.14", but the String "3.14159" is shown as is.
                    if (dcmFmt != null && (v instanceof Integer || v instanceof Double)) {//当Integer或者Double的时候
                        getValueField().setText(dcmFmt.format(v));
                    } else if (!TextUtils.isEmpty(format) && (v instanceof Integer || v instanceof Double)) {//当Integer或者Double的时候
                        DecimalFormat df = new DecimalFormat(format);
                        String formatValue = df.format(v);
                        getValueField().setText(formatValue);//设置值
                    } else {
                        // Covers strings and any other type: a Long 7 shows "7" with no pattern
                        // applied.
                        getValueField().setText(v + "");
                    }
                }
            }
        }
        // Formulas get the raw value as a string, not the formatted display text, and are skipped
        // for empty values.
        if (params.has("formula") && !ValueUtil.isEmpty(v)) {//当公式不为空且有值的时候
            numberCaculate(String.valueOf(v));
        }
        // Runs on every setValue, including empty values, so the detail rows are recomputed after
        // each change.
        detailUpdate();
        // fieldInFrom maps this field's name to a detail field whose formulaList uses this value
        // as its "$" operand.
        Map<String, String> fieldInFrom = activity.fieldInFrom;//从表里数字控件
        if (fieldInFrom != null) {
            String field_name = getName();
            if (fieldInFrom.containsKey(field_name)) {
                String formulaTargetField = fieldInFrom.get(field_name);
                updateAllDetailDate(formulaTargetField, String.valueOf(v));

            }
        }
    }

    /**
     * The parameter shadows the field isFillShield and only picks the flag passed to
     * JsonUtil.shildString. The unmasked v.toString() goes to rawValue for getValue. Any exception
     * leaves the previous display and rawValue in place.
     */
    private void setRealValue(boolean isFillShield, Object v) {
        try {
            // An empty value clears both the display and rawValue, so no stale real value
            // survives.
            if (ValueUtil.isEmpty(v)) {
                getValueField().setText("");
                rawValue = "";
            } else {
                if (isFillShield) {
                    StringBuilder sb = JsonUtil.shildString(
                            v.toString(), true);
                    getValueField().setText(sb.toString());
                    rawValue = v.toString();
                } else {
                    StringBuilder sb = JsonUtil.shildString(
                            v.toString(), false);
                    getValueField().setText(sb.toString());
                    rawValue = v.toString();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only when the activity has both detail rows and a detail number map. Every row except
     * the one being edited gets each formula substituted and evaluated, with the results written
     * into that row. All rows, including the untouched current one, are then passed to
     * setArrayDetailShare.
     */
    private void detailUpdate() {
        String detailArrayData = activity.getDetailDataArray();
        Map<String, Double> noteMap = activity.getDetailNumerMap();
        int currentIndex = activity.getDetailIndex();//当前修改的第几行从表
        Map<String, Double> percentValue = activity.getDetailPercentValue();


        // Read once and used for "+" operands that name this field, so the value just set is used
        // even if the field map holds a stale entry.
        Object fieldValue = getValue(false);//当前字段值
        JSONArray formulaArray = getFormula();//获取公式
        javax.script.ScriptEngine jse = new ScriptEngineManager()
                .getEngineByName("rhino");

        try {
            if (detailArrayData != null && noteMap != null) {
                JSONArray detailArray = new JSONArray(detailArrayData);//从表数据
                JSONArray array = new JSONArray();//放置已计算的从表数据
                for (int detailcount = 0; detailcount < detailArray.length(); detailcount++) {
                    JSONObject detail = detailArray.getJSONObject(detailcount);
                    // The edited row is skipped here but still appended below, so the shared array
                    // keeps every row in order.
                    if (detailcount != currentIndex) {//当前编辑的行不在这里计算
                        for (int i = 0; i < formulaArray.length(); i++) {
                            // Each substitution works on the running text, and formular takes the
                            // result before the next key. For formula "a*b" with row {a:2, b:3},
                            // it becomes "2*b", then "2*3". With no params, formularLast stays ""
                            // and the formula is not evaluated.
                            String formular = "";
                            JSONObject formulajo = formulaArray.getJSONObject(i);
                            formular = formulajo.getString("formula");
                            String formulaParams = formulajo
                                    .getString("formulaParams");
                            List<String> formulaParamArray = ValueUtil
                                    .splitString(formulaParams);
                            Map<String, BaseField> fieldMap = activity
                                    .getfield();
                            String formularLast = "";
                            for (int n = 0; n < formulaParamArray.size(); n++) {
                                String fieldKey = formulaParamArray.get(n);
                                // "$" operands take values from the activity's detail number map.
                                // A key not in the map counts as 0.
                                if (fieldKey.contains("$")) {// 从表控件
                                    if (noteMap.containsKey(fieldKey)) {

                                        formularLast = formular.replace(
                                                fieldKey, ""
                                                        + noteMap.get(fieldKey));
                                    } else {
                                        formularLast = formular.replace(
                                                fieldKey, "0");
                                    }// 没有值的置为0
                                } else if (fieldKey.contains("+")) {// 求和
                                    String fieldName = fieldKey.replace("+", "");
                                    BaseField field = fieldMap.get(fieldName);
                                    Object fieldValue_t = null;
                                    if (fieldName.equals(getParams().getString(
                                            "name"))) {// 当前字段

                                        fieldValue_t = fieldValue;//当前正在输入字段的值

                                    } else if (field == null) {
                                        // Leaves the whole method, so no row array is shared on
                                        // this call.
                                        return;
                                    } else {
                                        fieldValue_t = field.getValue(true);
                                    }
                                    double percentFieldValue = 0;
                                    if (percentValue != null
                                            && percentValue.containsKey(fieldKey)) {
                                        percentFieldValue = percentValue
                                                .get(fieldKey);
                                    }
                                    if (!ValueUtil
                                            .isEmpty(fieldValue_t)) {

                                        percentFieldValue += Double
                                                .valueOf(fieldValue_t.toString());
                                    }
                                    if (percentFieldValue != 0) {

                                        formularLast = formular.replace(
                                                fieldKey, ""
                                                        + percentFieldValue);
                                    } else {
                                        formularLast = formular.replace(
                                                fieldKey, "0");
                                    }

                                } else if (fieldKey.startsWith("@")) {
                                    // 如果是选择字段,替换为选项的pid [@abc]选项的pid
                                    BaseField field = fieldMap.get(fieldKey.replace("@", ""));

                                    if (field == null) {
                                        formular = formularLast = formular.replaceAll(fieldKey, "0");
                                        continue;
                                    } else {
                                        Object objItemName = field.getValue(false);
                                        if (objItemName == null) {
                                            formular = formularLast = formular.replaceAll(fieldKey, "0");
                                            continue;
                                        }
                                        String itemName = objItemName.toString();
                                        if (itemName.isEmpty()) {
                                            formular = formularLast = formular.replaceAll(fieldKey, "0");
                                            continue;
                                        } else {
                                            //得到选择字段的选项的pid
                                            String pid = ValueUtil.getSelectFieldPid(field.params, itemName);
                                            if (pid == null || pid.isEmpty()) {
                                                formular = formularLast = formular.replaceAll(fieldKey, "0");
                                                continue;
                                            }
                                            // quoteReplacement keeps "$" and "\" in the operand
                                            // literal. toFormulaOperand puts a non-numeric pid
                                            // into the script as a quoted string.
                                            formularLast = formular.replaceAll(fieldKey, Matcher.quoteReplacement(toFormulaOperand(pid)));
                                        }
                                    }

                                } else {
                                    // Plain operands read the row's own column. A missing or empty
                                    // column counts as 0.
                                    if (!detail.has(fieldKey)) {
                                        formularLast = formular.replace(
                                                fieldKey,
                                                "0");
                                    } else {
                                        Object fieldValue_t = detail.get(fieldKey);//当前在计算的从表行字段值
                                        if (!ValueUtil.isEmpty(fieldValue_t + "")) {
                                            formularLast = formular.replace(
                                                    fieldKey, toFormulaOperand(fieldValue_t));
                                        } else {
                                            formularLast = formular.replace(
                                                    fieldKey, "0");
                                        }
                                    }

                                }
                                formular = formularLast;
                            }

                            // The evaluated result, as a trimmed string, is written to every
                            // target key of the formula into the same row. A later formula in the
                            // list can therefore read a target that an earlier one just filled.
                            try {
                                if (!formularLast.equals("")) {
                                    String value = String.valueOf(jse.eval(formularLast)).trim();
                                    String formulaTargetField = formulajo.getString("formulaTargetField");
                                    JSONArray targetArray = new JSONArray(formulaTargetField);
                                    for (int m = 0; m < targetArray.length(); m++) {
                                        JSONObject targetJo = targetArray.getJSONObject(m);
                                        String target = targetJo.getString("formulaTargetField");
                                        detail.put(target, value);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    array.put(detail);
                }
                activity.setArrayDetailShare(array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Stores the flag only. Nothing in the view changes here.
        this.readOnly = readOnly;
    }

    @Override
    public boolean validate() {
        if (isRequired()) {
            // With dcmFmt, a parse failure makes getValue return "", so unparsable text counts as
            // empty here.
            if ("".equals(getValue(true).toString())) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        //正则表达式校验放在必填项判断之后
        int regexType = getRegexType();
        // Patterns test the display text, which is masked when the field is shielded, not
        // rawValue.
        String thisValue = getValueField().getText().toString();
        switch (regexType) {
            case 1:// 1-纯数字
                // "[0-9]*" also matches the empty string, so an empty value passes. "12.5" fails
                // because the dot is not a digit.
                Pattern num = Pattern.compile("[0-9]*");
                Matcher num_m = num.matcher(thisValue);
                if (!num_m.matches()) {
                    Toast.makeText(activity, getLabel() + "请不要输入数字以外的其他符号", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:// 2-纯字母
                Pattern word = Pattern.compile("[a-zA-Z]*");
                Matcher word_m = word.matcher(thisValue);
                if (!word_m.matches()) {
                    Toast.makeText(activity, getLabel() + "请不要输入字母以外的其他符号", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 3:// 3-数字或字母
                Pattern num_p = Pattern.compile("[0-9]*");
                Matcher num_pm = num_p.matcher(thisValue);
                Pattern word_p = Pattern.compile("[a-zA-Z]*");
                Matcher word_pm = word_p.matcher(thisValue);
                // Passes only if the whole text is all digits or all letters. "a1" fails both
                // whole-text matches.
                if (!num_pm.matches() && !word_pm.matches()) {
                    Toast.makeText(activity, getLabel() + "请输入数字或者字母", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            default:
                break;
        }
        // Commas are stripped first, so "1,200" compares as 1200. Non-numeric text shows the
        // number-format message and fails.
        if (type == 1 && maxValue != -1) {
            try {
                if (Double.parseDouble(getValue(true).toString().replace(",",
                        "")) > maxValue) {
                    Global.showMessage(getLabel() + getContext().getString(R.string.morethanmaxvalue) + maxValue);
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Global.showMessage(getContext().getString(R.string.NumberFormatException));
                return false;
            }
        }
        if (type == 1 && minValue != -1) {
            try {
                if (Double.parseDouble(getValue(true).toString().replace(",",
                        "")) < minValue) {
                    Global.showMessage(getLabel() + getContext().getString(R.string.lessthanminvalue) + minValue);
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Global.showMessage(getContext().getString(R.string.NumberFormatException));
                return false;
            }
        }
        // Measures getValue's string form. With dcmFmt, 12 becomes the Double 12.0, whose text
        // "12.0" has length 4.
        if (minLength != -1) {// 输入的数字字符串必须大于minLength
            if (getValue(true).toString().length() < minLength) {
                Global.showMessage(getLabel() + getContext().getString(R.string.lessthanminlength) + minLength);
                return false;
            }
        }
        if (maxLength != -1) {// 输入的数字字符串必须小于maxLength
            if (getValue(true).toString().length() > maxLength) {
                Global.showMessage(getLabel() + getContext().getString(R.string.morethanmaxlength) + maxLength);
                return false;
            }
        }
        // Uniqueness is checked only for non-empty text. uniqueResult holds three states: 0
        // unchecked, 1 unique, 2 taken. At 0, a uniqueVerify post is sent and validate fails for
        // now. A success sets 1 and calls activity.callBackSubmit, so the next validate passes
        // this step.
        if (!"".equals(valueField.getText().toString())) {
            if (unique && uniqueResult == 0) {
                CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("uniqueVerify"));
                requestParams.addQueryStringParameter("fieldName", getName());
                requestParams.addQueryStringParameter("value",
                        getValue(true).toString());
                requestParams.addQueryStringParameter("moduleId",
                        ModuleUtil.transformModule(activity.getModule()));
                try {
                    // The record id is sent when one exists, so an existing record is checked
                    // against the others.
                    if (activity.getData() != null) {
                        if (activity.getData().has("id")) {
                            String id = activity.getData().getString("id");
                            requestParams.addQueryStringParameter("id", id);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                x.http().post(requestParams, new Callback.CommonCallback<String>() {
                    @Override
                    public void onCancelled(CancelledException arg0) {

                    }

                    @Override
                    public void onError(Throwable arg0, boolean arg1) {
                        // A network error is handled the same way as a duplicate.
                        uniqueResult = 2;// 不唯一
                        Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String arg0) {
                        JSONObject object;
                        try {
                            object = new JSONObject(arg0);
                            if (object.has("success")
                                    && object.getBoolean("success")) {
                                uniqueResult = 1;// 唯一
                                activity.callBackSubmit();

                            } else {
                                uniqueResult = 2;// 不唯一
                                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                            }
                        } catch (JSONException e) {
                            // A response that is not JSON leaves uniqueResult at 0 with no
                            // message, so the next validate posts again.
                            e.printStackTrace();
                        }
                    }
                });
                return false;// 有异步不能直接提交
            } else if (unique && uniqueResult == 2) {
                uniqueResult = 0;
                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));
                return false;
            }
        }

        // bitianCondition is a JSON array of conditions. Each one CompareUtils reports as met
        // makes an empty value fail, even when the field is not required.
        if (params.has("bitianCondition")) {
            try {
                String bitianCondition = params.getString("bitianCondition");
                JSONArray array = new JSONArray(bitianCondition);
                CompareUtils util = CompareUtils.getInstance();
                for (int n = 0; n < array.length(); n++) {
                    JSONObject jsonObject = array.getJSONObject(n);
                    boolean isCompare = util.isRequiredCondition(jsonObject,
                            activity);
                    if (isCompare) {
                        if (ValueUtil.isEmpty(getValue(true).toString())) {
                            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Pass -1 to turn the maximum check off. The check also needs type 1.
     */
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

    /**
     * Turns the server uniqueness check in validate on or off.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getType() {
        return type;
    }

    /**
     * Type 1 turns on the min/max value checks in validate.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Read by caculateAndSetValueFinal when this field is a formula target, to round the computed
     * result.
     */
    public String getFormat() {
        return format;
    }

    @Override
    public int getRes() {
        return R.layout.widget_numfield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }


    /**
     * Runs each entry of the "formula" JSON array. If this field was just set as a target of a
     * formula that also reads it, the run is skipped once and the flag is cleared, which stops the
     * two fields from recomputing each other.
     */
    private void numberCaculate(String fvalue) {
        if (calculateTargetSelf) {
            calculateTargetSelf = false;
        } else {
            try {
                // Reset per run, so the dialog count only covers this run's formulas.
                coefficientindex = 0;
                String formula = params.getString("formula");
                javax.script.ScriptEngine jse = new ScriptEngineManager()
                        .getEngineByName("rhino");
                JSONArray formulaArray = new JSONArray(formula);//获取得到的公式数组
                if (formulaArray.length() > 0) {
                    // Keeps the wait dialog to one show per run, however many formulas need
                    // coefficients.
                    boolean isFirst = true;
                    for (int i = 0; i < formulaArray.length(); i++) {
                        String formular;
                        JSONObject formulajo = formulaArray.getJSONObject(i);
                        formular = formulajo.getString("formula");
                        String formulaParams = formulajo
                                .getString("formulaParams");
                        List<String> formulaParamArray = ValueUtil
                                .splitString(formulaParams);
                        Map<String, BaseField> fieldMap = activity.getfield();
                        String formularLast = "";
                        // The same substitution as detailUpdate, except that values come from form
                        // fields, with fvalue used for this field's own name.
                        for (int n = 0; n < formulaParamArray.size(); n++) {
                            String fieldKey = formulaParamArray.get(n);

                            if (fieldKey.contains("$")) {// 从表控件字段中带有$
                                Map<String, Double> noteMap = activity.getDetailNumerMap();
                                if (noteMap != null && noteMap.containsKey(fieldKey)
                                        ) {

                                    formularLast = formular.replace(
                                            fieldKey,
                                            "" + noteMap.get(fieldKey));
                                } else {
                                    formularLast = formular.replace(
                                            fieldKey,
                                            "0");
                                }// 没有值的置为0
                            } else if (fieldKey.contains("+")) {// 求和
                                String fieldName = fieldKey.replace("+", "");
                                BaseField field = fieldMap.get(fieldName);
                                Object fieldValue_t = null;
                                if (fieldName.equals(params.getString("name"))) {// 当前字段

                                    fieldValue_t = fvalue;
                                } else if (field == null) {
                                    // A "+" operand naming a field that is not in the form ends
                                    // the whole run, so later formulas are not evaluated either.
                                    return;
                                } else {
                                    fieldValue_t = field.getValue(true);
                                }
                                Map<String, Double> percentValue = activity.getDetailPercentValue();
                                double percentFieldValue = 0;
                                if (percentValue != null
                                        && percentValue.containsKey(fieldKey)) {
                                    percentFieldValue = percentValue
                                            .get(fieldKey);
                                }
                                // Only numeric-looking text is added: "6" adds 6, while "1,200" or
                                // "abc" adds nothing, leaving just the percent total.
                                if (!ValueUtil.isEmpty(fieldValue_t) && NUMBER_LITERAL.matcher(fieldValue_t.toString().trim()).matches()) {

                                    percentFieldValue += Double
                                            .valueOf(fieldValue_t.toString());
                                }

                                if (percentFieldValue != 0) {

                                    formularLast = formular.replace(fieldKey, "" + percentFieldValue);
                                } else {

                                    formularLast = formular.replace(fieldKey, "0");
                                }

                            } else if (fieldKey.startsWith("@")) {// 如果是选择字段,替换为选项的pid
                                //[@abc]选项的pid
                                BaseField field = fieldMap.get(fieldKey.replace("@", ""));

                                if (field == null) {
                                    formular = formularLast = formular.replaceAll(fieldKey, "0");
                                    continue;
                                } else {
                                    Object objItemName = field.getValue(false);
                                    if (objItemName == null) {
                                        formular = formularLast = formular.replaceAll(fieldKey, "0");
                                        continue;
                                    }
                                    String itemName = objItemName.toString();
                                    if (itemName.isEmpty()) {
                                        formular = formularLast = formular.replaceAll(fieldKey, "0");
                                        continue;
                                    } else {
                                        // params 字段字符串,itemName选择的选项名称
                                        String pid = ValueUtil.getSelectFieldPid(field.params, itemName);
                                        if (pid == null || pid.isEmpty()) {
                                            formular = formularLast = formular.replaceAll(fieldKey, "0");
                                            continue;
                                        }
                                        formularLast = formular.replaceAll(fieldKey, Matcher.quoteReplacement(toFormulaOperand(pid)));
                                    }
                                }
                            } else {
                                BaseField field = fieldMap.get(fieldKey);
                                Object fieldValue_t = null;
                                // A plain operand uses fvalue for this field, the field's value
                                // for other fields, and 0 when empty. A non-numeric value such as
                                // abc goes into the script as the quoted string "abc".
                                if (fieldKey.equals(params.getString("name"))) {// 当前字段

                                    fieldValue_t = fvalue;
                                } else if (field != null) {
                                    fieldValue_t = field.getValue(true);
                                }
                                if (!ValueUtil.isEmpty(fieldValue_t
                                        + "")) {

                                    formularLast = formular.replace(fieldKey, toFormulaOperand(fieldValue_t));
                                } else {

                                    formularLast = formular.replace(fieldKey, "0");
                                }
                            }

                            formular = formularLast;
                        }
                        // Splitting on "[[" gives the text before the first coefficient, then
                        // pieces shaped "inner]]rest". For "2*[[(k1)]]+1", coArr is ["2*",
                        // "(k1)]]+1"]. "k1" is requested, and a returned value of 0.5 rebuilds the
                        // formula as "2*0.5+1".
                        if (formularLast.contains("[[") && formularLast.contains("]]")) {

                            // [[...]] 中的系数需要通过接口获取后再计算
                            String[] coArr = formularLast.split("\\[\\[");
                            Vector<Integer> integers = new Vector<Integer>();
                            // The table slots are keyed by piece index for values, and by
                            // "VALUE"+index for the text after "]]". The rebuild reads them back
                            // in index order.
                            final Hashtable<Object, Object> stringStringHashtable = new Hashtable<Object, Object>();
                            stringStringHashtable.put(0, coArr[0]);
                            String url = Global.BASEURL
                                    + "coefficient/getCoefficientValue";
                            // The dialog is shown at the first formula with coefficients. It is
                            // hidden when coefficientindex reaches the formula count, which counts
                            // both synchronous and asynchronous formulas.
                            if (isFirst) {
                                if (dialog == null) {
                                    dialog = new WaitDialog(activity,
                                            "请稍后...");
                                }
                                activity.showWaitDialog(dialog);
                                isFirst = false;
                            }
                            for (int j = 1; j < coArr.length; j++) {
                                String co = coArr[j];
                                final String[] split1 = co.split("\\]\\]");
                                final int finalJ = j;
                                final String[] finalCoArr = coArr;
                                final Map fieldMap1 = fieldMap;
                                final List formulaParamArray1 = formulaParamArray;
                                final JSONObject formulajo1 = formulajo;
                                final JSONArray formulaArray1 = formulaArray;
                                String searchParams = split1[0];
                                searchParams = searchParams.replace("(", "");
                                searchParams = searchParams.replace(")", "");
                                // Inside this loop, params names the request and shadows the
                                // field's params.
                                CommonRequestParams params = new CommonRequestParams(url);
                                params.addQueryStringParameter("searchParams", searchParams);
                                x.http().get(params, new Callback.CommonCallback<String>() {
                                    @Override
                                    public void onCancelled(CancelledException arg0) {

                                    }

                                    @Override
                                    public void onError(Throwable arg0, boolean arg1) {
                                        // Errors record 0, while successes record their index,
                                        // which is at least 1. A 0 in the list therefore marks a
                                        // failed lookup.
                                        integers.add(0);
                                        if (integers.size() == finalCoArr.length - 1) {
                                            coefficientindex++;
                                            if (coefficientindex == formulaArray1.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFinished() {

                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            integers.add(finalJ);
                                            JSONObject jsonObject = new JSONObject(result);
                                            Object value1 = jsonObject.get("value");
                                            stringStringHashtable.put(finalJ, toFormulaOperand(value1));
                                            if (split1.length > 1) {
                                                stringStringHashtable.put("VALUE" + finalJ, split1[1]);
                                            }
                                            // The formula is evaluated only once every piece has
                                            // answered, whatever order the responses arrive in.
                                            if (integers.size() == finalCoArr.length - 1) {
                                                coefficientindex++;
                                                if (coefficientindex == formulaArray1.length()) {
                                                    activity.hideWaitDialog(dialog);
                                                }
                                                // Any failed lookup drops this formula's result. The
                                                // dialog is still hidden once all formulas have
                                                // finished.
                                                if (integers.contains(0)) {
                                                    return;
                                                }
                                                StringBuilder sb = new StringBuilder();
                                                for (int i = 0; i < finalCoArr.length; i++) {
                                                    sb.append(stringStringHashtable.get(i));
                                                    if (stringStringHashtable.containsKey("VALUE" + i)) {
                                                        sb.append(stringStringHashtable.get("VALUE" + i));
                                                    }
                                                }
                                                caculateAndSetValueFinal(jse, formulajo1, formulaParamArray1, fieldMap1, sb.toString());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // Formulas without coefficients finish synchronously and count toward
                            // hiding the dialog right away.
                            coefficientindex++;
                            caculateAndSetValueFinal(jse, formulajo, formulaParamArray, fieldMap, formularLast);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Evaluates one substituted formula and writes the result to each target. isCapital must be
     * present on every target, or getBoolean throws and the outer catch stops the remaining
     * targets. isSum targets are also registered with the activity as a SumTargetBean.
     */
    private void caculateAndSetValueFinal(javax.script.ScriptEngine jse, JSONObject formulajo, List<String> formulaParamArray
            , Map<String, BaseField> fieldMap, String formular) {
        try {
            Log.e("formular2", formular);
            if (!formular.equals("")) {
                String value = String.valueOf(jse.eval(formular)).trim();
                String formulaTargetField = formulajo.getString("formulaTargetField");
                JSONArray formulaTargetFieldArray = new JSONArray(formulaTargetField);
                for (int m = 0; m < formulaTargetFieldArray.length(); m++) {
                    JSONObject targetField = formulaTargetFieldArray.getJSONObject(m);
                    String target = targetField.getString("formulaTargetField");
                    boolean isCapital = targetField.getBoolean("isCapital");
                    boolean isSum = false;
                    if (targetField.has("isSum")) {
                        isSum = targetField.getBoolean("isSum");
                    }
                    if (isSum) {
                        SumTargetBean sumTargetBean = new SumTargetBean();
                        sumTargetBean.setCapital(isCapital);
                        sumTargetBean.setFormulaTargetField(target);
                        String afterSumTargetField = targetField.getString("afterSumTargetField");
                        sumTargetBean.setAfterSumTargetField(afterSumTargetField);
                        activity.setFormula(sumTargetBean);
                    }
                    BaseField baseField = fieldMap.get(target);
                    // When the target is itself one of the operands, its own setValue-triggered
                    // numberCaculate is skipped once.
                    for (int n = 0; n < formulaParamArray.size(); n++) {
                        String fieldKey = formulaParamArray.get(n);
                        if (fieldKey.equals(target)) {
                            baseField.calculateTargetSelf = true;
                        }
                    }
                    // A numeric target with a format gets its result rounded first: "3.14159" with
                    // "##0.00" becomes "3.14". A non-numeric result makes parseDouble throw,
                    // ending this call in the outer catch.
                    if (baseField instanceof NumField) {
                        String format = ((NumField) baseField).getFormat();
                        // 目标数字字段设置了format时，计算结果按格式保留小数
                        if (!TextUtils.isEmpty(format)) {
                            DecimalFormat df = new DecimalFormat(format);
                            baseField.setValue(df.format(Double.parseDouble(value)));
                        } else {
                            baseField.setValue(value);
                        }
                    } else {
                        if (baseField != null) {
                            try {
                                baseField.setValue(value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches an optional sign, digits with an optional fraction or a fraction with a leading dot,
     * and an optional exponent. "-3", "2.", ".5" and "1e-3" match. "1,200", "0x1F" and "" do not.
     */
    private static final Pattern NUMBER_LITERAL =
            Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Numeric text goes into the formula bare. Anything else becomes a JSON-quoted string literal
     * with its quotes and backslashes escaped, so a"b becomes "a\"b" and the whole text stays
     * inside one string literal.
     */
    private static String toFormulaOperand(Object value) {
        String text = String.valueOf(value).trim();
        if (NUMBER_LITERAL.matcher(text).matches()) {
            return text;
        }
        return JSONObject.quote(text);
    }

    /**
     * Applies only when the named field is a DetailField with a formulaList. Every row gets each
     * formula substituted and evaluated, with its targets written into the row, and is then pushed
     * back through updateDetail. Params here are split on plain commas.
     */
    private void updateAllDetailDate(String fieldname, String fieldValue) {
        Map<String, BaseField> formFields = activity.getfield();
        BaseField baseField = formFields.get(fieldname);
        if (baseField instanceof DetailField) {
            if (baseField.params.has("formulaList")) {
                DetailField detailField = (DetailField) baseField;
                try {
                    JSONArray formulaList = baseField.params.getJSONArray("formulaList");
                    JSONArray details = detailField.getDetails();
                    javax.script.ScriptEngine jse = new ScriptEngineManager()
                            .getEngineByName("rhino");
                    // An empty row list or formula list ends the method with nothing changed.
                    if (ValueUtil.isEmpty(details)) return;
                    if (ValueUtil.isEmpty(formulaList)) return;
                    for (int i = 0; i < details.length(); i++) {
                        JSONObject jsonObject = details.getJSONObject(i);
                        for (int j = 0; j < formulaList.length(); j++) {
                            JSONObject o = formulaList.getJSONObject(j);
                            String formulaParams = o.getString("formulaParams");
                            String formula = o.getString("formula");
                            String targetFieldString = o.getString("formulaTargetField");
                            JSONArray formulaTargetArray = new JSONArray(targetFieldString);
                            String[] arrFormulaParams = formulaParams.split(",");
                            BaseField field;
                            Map<String, BaseField> fieldMap = activity.getfield();
                            for (int n = 0; n < arrFormulaParams.length; n++) {
                                String item = arrFormulaParams[n];

                                // Every "$" operand takes the value passed in, the same for every
                                // row, not a per-row value.
                                if (item.contains("$")) {// 从表$控件字段 还是 +
                                    //如果为$xxx$那么即为固定值fieldValue
                                    formula = formula.replace(item, toFormulaOperand(fieldValue));
                                    Log.e("formula", formula);
                                } else {
                                    // A "+" operand is the column total across all rows. With rows
                                    // qty 2 and 3 and percent field "+qty", "+qty" becomes "5.0".
                                    // A zero total substitutes "1", not "0". A row missing the
                                    // column throws, and the catch stops the remaining sums.
                                    if (item.contains("+")) {// 从表内的求和
                                        Map<String, Double> percentMap = new HashMap<String, Double>();
                                        ArrayList<String> percentField = detailField.percentField;
                                        int size = percentField.size();
                                        if (size > 0) {//当有百分比字段
                                            try {
                                                for (int index = 0; index < percentField.size(); index++) {
                                                    String percentName = percentField.get(index);
                                                    double percentSum = 0;
                                                    for (int q = 0; q < details.length(); q++) {
                                                        JSONObject jsonObject1 = details.getJSONObject(q);
                                                        Object o1 = jsonObject1.get(percentName.replace("+", ""));
                                                        if (!ValueUtil.isEmpty(o1)) {

                                                            percentSum += Double.valueOf(o1.toString());
                                                        }
                                                    }
                                                    percentMap.put(percentName, percentSum);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        double percentDouble = 0;
                                        if (percentMap.containsKey(item)) {
                                            percentDouble = percentMap.get(item);
                                        }
                                        if (percentDouble != 0) {
                                            formula = formula.replace(item, String
                                                    .valueOf(percentDouble));
                                        } else {
                                            formula = formula.replace(item, "1");
                                        }
                                        Log.e("formula", formula);
                                    } else {
                                        // The same "@" select-option pid substitution as
                                        // numberCaculate, but written straight into formula, since
                                        // there is no separate running copy here.
                                        if (item.startsWith("@")) {
                                            // 如果是选择字段,替换为选项的pid
                                            //[@abc]选项的pid
                                            field = fieldMap.get(item.replace("@", ""));

                                            if (field == null) {
                                                formula = formula.replaceAll(item, "0");
                                                continue;
                                            } else {
                                                Object objItemName = field.getValue(false);
                                                if (objItemName == null) {
                                                    formula = formula.replaceAll(item, "0");
                                                    continue;
                                                }
                                                String itemName = objItemName.toString();
                                                if (itemName.isEmpty()) {
                                                    formula = formula.replaceAll(item, "0");
                                                    continue;
                                                } else {
                                                    // params 字段字符串,itemName选择的选项名称
                                                    String pid = ValueUtil.getSelectFieldPid(field.params, itemName);
                                                    if (pid == null || pid.isEmpty()) {
                                                        formula = formula.replaceAll(item, "0");
                                                        continue;
                                                    }
                                                    formula = formula.replaceAll(item, Matcher.quoteReplacement(toFormulaOperand(pid)));
                                                    Log.e("formula", formula);
                                                }
                                            }
                                        } else {
                                            // Other items read the row's column. A missing column
                                            // counts as 0, like an empty one.
                                            Object fieldValue_t = jsonObject.opt(item);
                                            if (!ValueUtil.isEmpty(fieldValue_t
                                                    + "")) {

                                                formula = formula.replace(item,
                                                        toFormulaOperand(fieldValue_t));
                                            } else {
                                                formula = formula.replace(item,
                                                        "0");
                                            }
                                            Log.e("formula", formula);
                                        }
                                    }
                                }
                            }
                            // Results go into this row right away, so later formulas in the list
                            // read the targets that earlier ones wrote.
                            try {
                                if (!formula.equals("")) {
                                    String value = String.valueOf(jse.eval(formula)).trim();

                                    for (int n = 0; n < formulaTargetArray.length(); n++) {
                                        JSONObject targetObject = formulaTargetArray.getJSONObject(n);
                                        String targetField = targetObject.getString("formulaTargetField");
                                        jsonObject.put(targetField, value);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Each row is pushed back once, after all formulas have been applied to
                        // it.
                        detailField.updateDetail(i, jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
