/*
 * Abstract base for form field views, each a LinearLayout built from a JSON description and a
 * FormActivity. The three-argument constructor first copies the description into fields
 * (initProperty) and then inflates the subclass layout through getRes in initView, wiring the
 * shared label and clear button. Because initView runs inside this constructor, subclass field
 * initializers and subclass setup have not run yet when getRes is called. Subclasses store and
 * show the value through setValue, getValue, reset, validate and setReadOnly, and a tap on the
 * visible clear button calls reset. The other members hold per-field settings exposed through
 * getters and setters.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseField extends LinearLayout implements View.OnClickListener {
    /**
     * Codes returned by getValueType so callers know how to treat the Object from getValue; each
     * subclass returns one of these.
     */
    public final static int VALUETYPEOFSTRING     = 1;//值的类型string
    public final static int VALUETYPEOFINTEGER    = 2;//值的类型int
    public final static int VALUETYPEOFFLOAT      = 3;//值的类型float
    public final static int VALUETYPEOFDATE       = 4;//日期 时间
    public final static int VALUETYPEOFJSONOBJECT = 5;//值的类型为JSONObject
    public final static int VALUETYPEOFJSONARRAY  = 6;//值的类型为JSONArray

    protected TextView labelView;//标签名
    protected Button   clearBtn;//关闭按钮
    protected String   label;//标签名
    protected String   name;//字段名
    /**
     * Defaults to true and is only overwritten when the description has a "submitValue" key,
     * unlike the other flags read in initProperty.
     */
    protected boolean  submitValue   = true; //是否提交值
    protected JSONObject params;//参数
    protected boolean   required        = false;//必填或不可填
    /**
     * Public so subclasses can switch formula recalculation off around programmatic value changes
     * and back on afterwards.
     */
    public    boolean   calculateEnable = true;//是否进行公式运算
    protected FormActivity activity;//activity内容
    /**
     * Ends up true if either the constructor argument or the description's "readOnly" flag says
     * so.
     */
    protected boolean   readOnly;
    private   int       regexType = 0;//正则表达式
    private   List<SelectBean> list      = new ArrayList<>();//联动的list
    protected boolean unique;//是否唯一
    private   boolean isShield     = false;//是否屏蔽
    protected boolean isFillShield = false;//是否填充屏蔽

    private boolean     initHidden = false;//是否隐藏
    protected String    paramName; //参数名
    private JSONArray   range;//枚举范围
    private String      fieldName;//字段在保存和编辑的时候使用
    private JSONArray   formula = new JSONArray();//公式字段
    /**
     * Only written here through setUniqueResult; protected so subclasses can read it.
     */
    protected int uniqueResult = 0;
    private String      id;//id
    private boolean     visible = true; //可见
    private String      detailShareField;
    public boolean      isManyViewEdit;
    public TextView     manyViewButton;
    public boolean      isSubmitItemArray;
    public boolean      isManyViewButtonClicked = false;
    public boolean      isCoverRecordVal        = false;
    boolean calculateTargetSelf = false;

    /**
     * These two constructors skip initProperty and initView, so params and activity stay null and
     * no layout is inflated.
     */
    public BaseField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Order matters: initProperty must fill label, required and initHidden before initView uses
     * them to build the label and visibility.
     */
    public BaseField(FormActivity activity, JSONObject params, boolean readOnly) {
        super(activity);
        this.activity = activity;
        this.readOnly = readOnly;
        initProperty(params);
        initView();
    }

    public abstract boolean validate();

    /**
     * Empty by default; subclasses that recalculate on change override it to set a value without
     * triggering the calculation.
     */
    public void setValueWithoutCalculate(Object value) {
    }

    public abstract void setValue(Object value);

    public abstract int getRes();

    public abstract void reset();

    /**
     * Implementations decide the returned type; it should match what getValueType reports.
     */
    public abstract Object getValue(boolean onlyApiRequire);

    public abstract int getValueType();

    public abstract void setReadOnly(boolean readOnly);

    /**
     * Receives the same params object that stays stored for later lookups such as placeholder or
     * defValue in subclasses.
     */
    private void initProperty(JSONObject params) {
        this.params = params;
        // A read-only constructor argument cannot be undone by the description; only a false
        // argument lets "readOnly" in params turn it on.
        if (!readOnly) {
            readOnly = JsonUtil.getBoolean(params, "readOnly");
        }
        label = JsonUtil.getString(params, "label");
        name = JsonUtil.getString(params, "name");
        unique = JsonUtil.getBoolean(params, "unique");
        if (params.has("submitValue")) {
            submitValue = JsonUtil.getBoolean(params, "submitValue");
        }
        required = JsonUtil.getBoolean(params, "required");
        regexType = JsonUtil.getInt(params, "regexType");
        isShield = JsonUtil.getBoolean(params, "isShield");
        isFillShield = JsonUtil.getBoolean(params, "isFillShield");
        initHidden = JsonUtil.getBoolean(params, "initHidden");
        paramName = JsonUtil.getString(params, "paramName");
        isCoverRecordVal = JsonUtil.getBoolean(params, "isCoverRecordVal");
        isSubmitItemArray = JsonUtil.getBoolean(params, "isSubmitItemArray");
        // The arrays are read separately. If "range" is missing, range stays null; if "formula" is
        // missing, formula keeps its empty default.
        range = params.optJSONArray("range");
        try {
            formula = params.getJSONArray("formula");
        } catch (JSONException e) {
            //ignore
        }
    }

    public void initView() {
        // getRes is virtual, so the subclass layout is inflated here, before the subclass
        // constructor body runs.
        LayoutInflater.from(getContext()).inflate(getRes(), this);
        labelView = (TextView) findViewById(R.id.field_label);
        clearBtn = (Button) findViewById(R.id.field_clear);
        // The layout may omit the clear button; it starts hidden and subclasses show it when there
        // is something to clear.
        if (clearBtn != null) {
            clearBtn.setVisibility(View.INVISIBLE);
        }
        if (clearBtn != null) {
            clearBtn.setOnClickListener(this);
        }
        if (label != null && labelView != null) {
            // Required labels get a leading asterisk with only that first character styled, e.g.
            // label "Phone" becomes "*Phone" with the span covering index 0 to 1.
            if (this.isRequired()) {
                String labelTemp1 = "*" + label;
                SpannableString messageSS = new SpannableString(labelTemp1);
                TextAppearanceSpan tas = new TextAppearanceSpan(activity, R.style.basefield_style);
                messageSS.setSpan(tas, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelView.setText(messageSS, TextView.BufferType.SPANNABLE);
            } else {
                String labelTemp2 = "" + label;
                labelView.setText(labelTemp2);
            }
        }
        // getBoolean throws if the stored value cannot be read as a boolean; the exception is
        // logged and the value from initProperty stays.
        if(params.has("isCoverRecordVal")){
            try {
                isCoverRecordVal = params.getBoolean("isCoverRecordVal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Hidden fields use GONE, so they take no space in the form layout.
        if (this.initHidden) {
            this.setVisibility(GONE);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public void setLabelView(TextView labelView) {
        this.labelView = labelView;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Button getClearBtn() {
        return clearBtn;
    }

    public void setClearBtn(Button clearBtn) {
        this.clearBtn = clearBtn;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.field_clear) {
            if (v.getVisibility() == View.VISIBLE) {
                reset();
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(boolean submitValue) {
        this.submitValue = submitValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setRegexType(int regexType) {
        this.regexType = regexType;
    }

    public int getRegexType() {
        return regexType;
    }

    /**
     * Stores the caller's list itself; the default is an empty list, not null.
     */
    public void setLinkage(List<SelectBean> list) {
        this.list = list;
    }

    public List<SelectBean> getLinkage() {
        return list;
    }

    public void setIsFillShield(boolean isFillShield) {
        this.isFillShield = isFillShield;
    }

    public boolean getIsFillShield() {
        return isFillShield;
    }

    public void setIsShield(boolean isShield) {
        this.isShield = isShield;
    }

    public boolean getIsShield() {
        return isShield;
    }

    public void setRange(JSONArray range) {
        this.range = range;
    }

    public JSONArray getRange() {
        return range;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean getInitHidden() {
        return initHidden;
    }

    public void setInitHidden(boolean initHidden) {
        this.initHidden = initHidden;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setFieldId(String id) {
        this.id = id;
    }

    public String getFieldId() {
        return this.id;
    }

    /**
     * Stored separately from the Android view visibility; setVisibility is not touched here.
     */
    public void setIsSee(boolean isSee) {
        this.visible = isSee;
    }

    public boolean getIsSee() {
        return this.visible;
    }

    public void setFormula(JSONArray formula) {
        this.formula = formula;
    }

    public JSONArray getFormula() {
        return formula;
    }

    public void setUniqueResult(int uniqueResult) {
        this.uniqueResult = uniqueResult;
    }

    public void setDetailShareField(String detailShareField) {
        this.detailShareField = detailShareField;
    }

    public String getDetailShareField() {
        return detailShareField;
    }

}
