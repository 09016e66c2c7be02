/*
 * Form field that lets the user pick one record from another module's list or tree list, and shows
 * a text of the picked record under its label. The constructor reads the picker settings from
 * params, then init wires the taps: the field itself opens the picker (or a detail view once
 * read-only), the clear button empties this field and the fields linked to it, and the many-view
 * button toggles a selection style. toSelect builds the launch Intent from search keys gathered
 * from other form fields, the form data and fixed settings, and sets activity.toSetField to this
 * field before starting it for RC_SELECTLIST. A JSONObject passed to setValue is kept as value, so
 * getValue(true) yields its id and validate checks that id.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.activity.TreeSelectListActivity;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListField extends BaseField {
    /**
     * View id handed to Global.createIntent for the list picker; toSelect refuses to open the list
     * picker while it is null or empty.
     */
    protected String viewId;
    /**
     * Shows the picked text; it is collapsed (GONE) whenever there is nothing to show, and the
     * label grows back to 16sp with top padding.
     */
    protected TextView valueField;
    /**
     * Shown only while valueField has text and the field is not read-only, as set at the end of
     * setValue.
     */
    private ImageView clear;
    /**
     * The picked record; null when empty. getValue(true) reads its "id" key, and toShowDetail
     * sends it whole as "data".
     */
    private JSONObject value;
    /**
     * Module of the records to pick; from params moduleId, or from target in the constructor.
     */
    protected String module;
    protected String target;
    /**
     * JSON text of extra search conditions; the tree picker gets it through
     * ValueUtil.parseSearchCondition, the list picker as a renamed array.
     */
    protected String extraCondition;

    protected JSONObject initSearchValues;
    /**
     * Two-element array [paramName, record of the linked SelectListField]; built in toSelect and,
     * once set, kept and sent on every later pick.
     */
    protected JSONArray JsonObjectInit;
    /**
     * Keys read from the picked record: id feeds getValue(true), the other three are display-text
     * fallbacks tried in setValue in the order name, subject, text.
     */
    private final String KEY_ID = "id";
    private final String KEY_NAME = "name";

    private final String KEY_SUBJECT = "subject";
    private final String KEY_TEXT = "text";

    private boolean defaultFillVal = false;//是否将详情数据作为默认值

    /**
     * 【查询条件排除相关人员】
     */
    protected boolean isExcludeEmp = false;

    /**
     * 【查看全公司数据】
     */
    private boolean isViewAllDeptData = false;

    /**
     * 【只搜索负责人相关】
     */
    private boolean onlySearchOwner = false;

    /**
     * 【相关人员用户范围字段】
     */
    private String empRangeFieldName;

    /**
     * 【相关人员用户范围查询字段】
     */
    private String relEmpRangeSearchFieldName;

    /**
     * 【固定搜索条件】
     */
    private String fixedParams;

    /**
     * 【相关人员的上下级字段】
     */
    private String empUpperAndLowerFields;

    /**
     * 用户菜单的ID
     */
    private String extraUserMenuIds;

    /**
     * When true, toSelect opens the tree picker and skips all search-key building below.
     */
    private boolean isTreeField;

    public SelectListField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectListField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads every picker setting from params before init runs, because init and the click
     * listeners depend on them.
     */
    public SelectListField(FormActivity activity, JSONObject object, boolean readOnly, boolean isManyViewEdit) {
        super(activity, object, readOnly);
        // This one object collects search keys over every toSelect call on this field. Only the
        // key of a linked field emptied since its pick is removed, and setInitSearchValues
        // replaces the whole object.
        initSearchValues = new JSONObject();
        // The raw moduleId is passed through Global.transformModule before use.
        if (params.has("moduleId")) {
            try {
                module = params.getString("moduleId");
                module = Global.transformModule(module);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (params.has("viewId")) {
            try {
                viewId = params.getString("viewId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing key keeps false; a non-boolean value is caught and also keeps false.
        if (params.has("defaultFillVal")) {
            try {
                defaultFillVal = params.getBoolean("defaultFillVal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        isExcludeEmp = JsonUtil.getBoolean(params, "isExcludeEmp");
        isViewAllDeptData = JsonUtil.getBoolean(params, "isViewAllDeptData");
        onlySearchOwner = JsonUtil.getBoolean(params, "onlySearchOwner");
        empUpperAndLowerFields = JsonUtil.getString(params, "empUpperAndLowerFields");
        fixedParams = JsonUtil.getString(params, "fixedParams");
        relEmpRangeSearchFieldName = JsonUtil.getString(params, "relEmpRangeSearchFieldName");
        empRangeFieldName = JsonUtil.getString(params, "empRangeFieldName");
        extraUserMenuIds = JsonUtil.getString(params, "extraUserMenuIds");

        // If target is already set here and ends with "SelectList", it overrides module, e.g.
        // "customerSelectList" gives module "customer".
        if (target != null && target.endsWith("SelectList")) {
            module = target.substring(0, target.length() - "SelectList".length());
        }
        this.isManyViewEdit = isManyViewEdit;
        // init runs last because it reads isManyViewEdit, readOnly and required, which must be set
        // by this point.
        init();
    }

    /**
     * Looks up the child views from the layout and attaches the clear, select and many-view
     * listeners; the field tap is attached only when not read-only at this point.
     */
    private void init() {
        valueField = (TextView) findViewById(R.id.field_value);
        clear = (ImageView) findViewById(R.id.button_clear);
        // Clearing empties this field and then the fields that depend on it, in four passes:
        // name-prefix matches, initName links, linkageCondition targets and pullDetail detail
        // tables.
        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collapses the value row and restores the larger label, the same layout setValue
                // uses for an empty value.
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int padding12 = Global.dip2px(activity, 12);
                labelView.setPadding(0, padding12, 0, 0);
                valueField.setText("");
                value = null;
                clear.setVisibility(View.GONE);

                Map<String, BaseField> fields = activity.fieldset.fields;
                String name1 = null;
                if (getParams().has("name")) {
                    try {
                        name1 = getParams().getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The part before the first dot is the prefix of the related fields, e.g. name
                    // "customer.name" gives "customer".
                    String[] split = name1.split("\\.");
                    String targets;
                    if (split.length > 0) {
                        targets = split[0];
                    } else {
                        targets = name1;
                    }

                    for (Map.Entry<String, BaseField> entry : fields.entrySet()) {
                        BaseField baseField = entry.getValue();
                        String targetName = baseField.getName();
                        // Substring match: with prefix "customer", fields "customer.phone" and
                        // "customerType.x" are both emptied, but this field itself is skipped.
                        if (targets != null && targetName.contains(targets) && !name1.equals(targetName)) {
                            baseField.setValue("");

                        }
                    }
                }
                // initName maps a field name to a dotted linked name; the key field is emptied
                // when this field's name contains the linked name's first part, e.g. entry
                // ("city", "province.id") clears city for a field named "province.name".
                Map<String, String> initname = activity.fieldset.initName;
                if (initname.size() > 0) {
                    String linkageTarget1, linkageTargetFieldName1;
                    for (Map.Entry<String, String> entry : initname.entrySet()) {
                        linkageTarget1 = entry.getKey();
                        linkageTargetFieldName1 = entry.getValue();
                        BaseField baseField = activity.fieldset.fields.get(linkageTarget1);
                        String[] split = linkageTargetFieldName1.split("\\.");
                        String targets1 = split[0];
                        if (baseField != null && getName().contains(targets1)) {
                            baseField.setValue("");
                        }
                    }
                }
                // 联动条件自动清空
                JSONObject jsonObject = getParams();
                // Each linkageCondition entry names a field to empty; a missing key stops the
                // loop, leaving the entries before it already cleared.
                if (jsonObject.has("linkageCondition")) {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("linkageCondition");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject linkageObj = jsonArray.getJSONObject(i);
                            String linkageTargetFieldName = linkageObj.getString("linkageFieldName");
                            BaseField baseField = activity.fieldset.fields.get(linkageTargetFieldName);
                            if (baseField != null) {
                                baseField.setValue("");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 将引用字段回填到明细的时候的值清空
                if (jsonObject.has("pullDetail")) {
                    try {
                        String pullStr = jsonObject.getString("pullDetail");
                        JSONArray jsonArray = new JSONArray(pullStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String targetDetail = object.getString("targetDetail");
                            BaseField baseField = activity.getfield().get(targetDetail);
                            if (baseField instanceof DetailField) {
                                ((DetailField) baseField).resetData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        });
        if (!readOnly) {//如果不是只读的
            // readOnly is checked again on each tap, so a field later made read-only through
            // setReadOnly opens the detail view instead of the picker.
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //如果不是只读的
                    if (!isReadOnly()) {
                        toSelect();
                    } else {
                        toShowDetail();
                    }

                }
            });
        }
        // Only records the flag; the select arrow below is hidden once and never shown again from
        // this class.
        setReadOnly(readOnly);
        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }
        // Required fields hide the button since they cannot be left out; the tap flips
        // isManyViewButtonClicked and swaps the style, orange text when selected, black when not.
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
            manyViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isManyViewButtonClicked) {
                        //加入字段
                        manyViewButton.setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));

                    } else {
                        //删除字段
                        manyViewButton.setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = !isManyViewButtonClicked;

                }
            });
        }
    }

    /**
     * Opens the picked record in the module's "MView" form; nothing happens when no record is
     * picked or no intent can be built.
     */
    protected void toShowDetail() {
        // Passes when module is set together with either viewId or target; otherwise it shows a
        // toast and stops.
        if (module == null || "".equals(module) || viewId == null || "".equals(viewId)) {
            if (module != null && !"".equals(module) && target != null && !"".equals(target)) {
            } else {
                Toast.makeText(activity, "目标未配置", Toast.LENGTH_SHORT).show();
                return;
            }

        }
        // Only module is used here: e.g. module "customer" opens view "customerMView", whatever
        // viewId holds.
        Intent intent = Global.createIntent(module, module + "MView", FormActivity.class, activity);
        if (intent == null) {
            return;
        }
        if (value == null) {
            return;
        }
        intent.putExtra("data", value.toString());
        intent.putExtra("refresh", true);
        activity.startActivity(intent);
    }

    /**
     * Builds and starts the picker. Search keys are merged into initSearchValues in this order:
     * form-field links from paramName, the boolean flags, fixedParams, then the range and menu
     * settings, so a later put with the same key replaces an earlier one.
     */
    protected void toSelect() {
        // The tree picker needs only module; viewId and all search keys are not used on this path.
        if (isTreeField) {
            Intent intent = new Intent(activity, TreeSelectListActivity.class);
            if (ValueUtil.isEmpty(module)) {
                Toast.makeText(activity, getLabel() + "视图Id未配置", Toast.LENGTH_SHORT).show();
                return;
            }
            // Marks this field as the one the activity fills when the picker result returns; it
            // must be set before the activity starts.
            activity.toSetField = this;
            intent.putExtra("module", module);
            // parseSearchCondition is called twice; the extra is added only when it returns
            // non-null.
            if (ValueUtil.parseSearchCondition(extraCondition) != null) {
                intent.putExtra("extraCondition", ValueUtil.parseSearchCondition(extraCondition).toString());
            }
            intent.putExtra("fieldLabel", label);
            activity.startActivityForResult(intent, FormActivity.RC_SELECTLIST);
            return;
        }

        // The list picker needs both module and viewId; after this check viewId is non-empty, so
        // the first createIntent branch below is the one taken.
        if (module == null || "".equals(module) || viewId == null || "".equals(viewId)) {
            Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
            return;
        }


        activity.toSetField = this;
        Intent intent = null;
        if (!TextUtils.isEmpty(viewId)) {
            intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
        } else {
            intent = Global.createIntent(module, target, SelectListActivity.class, activity);
        }

        // For each form field the paramName setting either copies a value from the form data
        // ("a:b" form) or links to form fields whose key contains paramName.
        if (getParamName() != null) {
            try {
                String paramName = getParamName();
                for (Map.Entry<String, BaseField> entry : activity.getfield().entrySet()) {
                    String key = entry.getKey();
                    BaseField value = entry.getValue();
                    // "a:b" form: search key a takes the form data's b value
                    if (paramName.contains(":")) {
                        // E.g. paramName "deptId:ownerDept" with form data {"ownerDept":"12"} puts
                        // deptId="12"; the same put repeats for every form field, with the same
                        // result.
                        String[] paramName1 = paramName.split(":");
                        String string = paramName1[1];
                        JSONObject data = activity.getData();
                        if (data != null) {
                            if (data.has(string)) {
                                initSearchValues.put(paramName1[0], data.get(string));
                            }
                        }

                        continue;
                    }

                    // E.g. paramName "customer.id" matches key "customer.id"; if that field has
                    // fieldId "88" and a non-empty value, initSearchValues gets customer="88".
                    if (key.contains(paramName) && value != null) {
                        String fieldId = value.getFieldId();
                        if (fieldId != null) {
                            String[] split = paramName.split("\\.");
                            if (ValueUtil.isEmpty(value.getValue(true))) {
                                // emptied since its pick: the field keeps the picked id, which
                                // must not be sent any more
                                initSearchValues.remove(split.length > 0 ? split[0] : paramName);
                            } else if (split.length > 0) {
                                initSearchValues.put(split[0], fieldId);
                            } else {
                                initSearchValues.put(paramName, fieldId);
                            }
                        }
                        // A linked SelectListField also passes its whole record, or an empty
                        // object when it has none; with several matches the last one wins.
                        if (value instanceof SelectListField) {
                            JSONObject jsonObject = new JSONObject();
                            Object value1 = value.getValue(false);
                            if (value1 instanceof JSONObject) {
                                jsonObject = (JSONObject) value1;
                            }
                            JsonObjectInit = new JSONArray();
                            JsonObjectInit.put(paramName);
                            JsonObjectInit.put(jsonObject);

                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Flags are added only when true; a false flag leaves any key from earlier calls in place.
        if (isExcludeEmp) {
            JsonUtil.putObject(initSearchValues, "isExcludeEmp", true);
        }
        if (isViewAllDeptData) {
            JsonUtil.putObject(initSearchValues, "isViewAllDeptData", true);
        }
        if (onlySearchOwner) {
            JsonUtil.putObject(initSearchValues, "onlySearchOwner", true);
        }
        if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
            JsonUtil.putObject(initSearchValues, "empUpperAndLowerFields", empUpperAndLowerFields);
        }
        // Format is "key:value" pairs joined by ";", e.g. "status:1;type:2" puts status="1" and
        // type="2"; pieces like "x" or "a:b:c" are skipped.
        if (!ValueUtil.isEmpty(fixedParams)) {
            String[] split = fixedParams.split(";");
            for (String s : split) {
                String[] s1 = s.split(":");
                if (s1.length == 2) {
                    JsonUtil.putObject(initSearchValues, s1[0], s1[1]);
                }
            }
        }
        if (!ValueUtil.isEmpty(relEmpRangeSearchFieldName)) {
            JsonUtil.putObject(initSearchValues, "relEmpRangeSearchFieldName", relEmpRangeSearchFieldName);
        }
        if (!ValueUtil.isEmpty(empRangeFieldName)) {
            JsonUtil.putObject(initSearchValues, "empRangeFieldName", empRangeFieldName);
        }
        if (!ValueUtil.isEmpty(extraUserMenuIds)) {
            JsonUtil.putObject(initSearchValues, "extraUserMenuIds", extraUserMenuIds);
        }

        // Retry with the same module and viewId; if it still fails, the toast tells the user and
        // no picker opens.
        if (intent == null) {
            intent = Global.createIntent(module, viewId, SelectListActivity.class, activity);
            if (intent == null) {
                Toast.makeText(activity, getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (params.has("isCrossModule")) {
            String isCrossModule = null;
            String displayName = null;
            // If displayName is missing, getString throws after isCrossModule is already read, so
            // displayName stays null and the field's name is sent instead.
            try {
                isCrossModule = params.getString("isCrossModule");
                displayName = params.getString("displayName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the exact text "true" turns on cross-module display.
            if (!ValueUtil.isEmpty(isCrossModule) && isCrossModule.equals("true")) {
                if (!ValueUtil.isEmpty(displayName)) {
                    intent.putExtra("displayName", displayName);
                } else {
                    intent.putExtra("displayName", name);
                }
            }
        }
        // The extra is sent only when at least one key has been collected, across this and earlier
        // calls.
        if (initSearchValues.keys().hasNext()) {
            intent.putExtra("initSearchValues", initSearchValues.toString());
        }
        if (!ValueUtil.isEmpty(extraCondition)) {
            // map the configured conditions onto the search condition keys
            try {
                // Each condition must have all nine keys; one missing key throws, and the whole
                // searchConditionExtra is left out because it is added only after the loop.
                JSONArray jsonArray = new JSONArray(extraCondition);
                JSONArray array = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    JSONObject object = new JSONObject();

                    String fieldName = jsonObject1.getString("fieldName");
                    String fieldNameText = jsonObject1.getString("fieldNameText");
                    String operator = jsonObject1.getString("operator");
                    String operatorText = jsonObject1.getString("operatorText");
                    String userFieldValue = jsonObject1.getString("userFieldValue");
                    String userFieldTextValue = jsonObject1.getString("userFieldTextValue");
                    String dbType = jsonObject1.getString("dbType");
                    String startDate = jsonObject1.getString("startDate");
                    String endDate = jsonObject1.getString("endDate");

                    // Renames to the picker's keys: fieldName to searchFieldName, operator to
                    // searchFieldOperation, userFieldValue to searchFieldValue, startDate and
                    // endDate to startDateFieldValue and endDateFieldValue; the other four keep
                    // their names.
                    object.put("searchFieldName", fieldName);
                    object.put("fieldNameText", fieldNameText);
                    object.put("searchFieldOperation", operator);
                    object.put("operatorText", operatorText);
                    object.put("searchFieldValue", userFieldValue);
                    object.put("userFieldTextValue", userFieldTextValue);
                    object.put("dbType", dbType);
                    object.put("startDateFieldValue", startDate);
                    object.put("endDateFieldValue", endDate);
                    array.put(object);
                }
                intent.putExtra("searchConditionExtra", array.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Once built, JsonObjectInit is sent on every later pick along with
        // isSelectListField=true.
        if (JsonObjectInit != null) {
            intent.putExtra("JsonObjectInit", JsonObjectInit.toString());
            intent.putExtra("isSelectListField", true);
        }
        activity.startActivityForResult(intent, FormActivity.RC_SELECTLIST);
    }

    /**
     * Changes only the flag: no click listener is added or removed, so a field built read-only
     * stays without a tap listener after this is set to false.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Empties text and record but leaves the value row, label size and clear button as they were.
     */
    @Override
    public void reset() {
        valueField.setText("");
        value = null;
    }

    /**
     * With raw true returns the record's "id" as text, or "" when there is no record or no id key;
     * with raw false returns the record itself, which is null when empty.
     */
    @Override
    public Object getValue(boolean raw) {
        if (value == null && raw) {
            return "";
        } else {
            try {
                return raw ? value.getString(KEY_ID) : value;
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Returns the shown text, which can be the masked text or the add-mode default rather than
     * anything from the record.
     */
    public String getValueText() {
        return valueField.getText().toString();
    }

    /**
     * Empty input clears the field; a JSONObject becomes the record and picks a display text; a
     * String changes only the shown text and leaves the stored record as it was. Other types
     * change nothing but the clear button.
     */
    @Override
    public void setValue(Object Value) {
        // An empty argument also drops the stored record, so getValue(true) returns "".
        if (ValueUtil.isEmpty(Value)) {
            value = null;
            // The default value is only shown while adding a record. It fills the text but not
            // value, so getValue(true) stays empty.
            if (params.has("defValue") && activity.isAdd) {
                try {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    String defValue = params.getString("defValue");
                    // isFillShield is checked first and calls shildString with true; otherwise
                    // getIsShield calls it with false; with neither the text is shown as is. Each
                    // display branch below follows this same order.
                    if (isFillShield) {
                        StringBuilder result = JsonUtil.shildString(defValue, true);
                        valueField.setText(result.toString());
                    } else if (getIsShield()) {
                        StringBuilder result = JsonUtil.shildString(defValue, false);
                        valueField.setText(result.toString());
                    } else {
                        valueField.setText(params.getString("defValue"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int padding12 = Global.dip2px(activity, 12);
                labelView.setPadding(0, padding12, 0, 0);
                valueField.setText("");
            }
        } else if (Value instanceof JSONObject) {
            value = (JSONObject) Value;
            try {
                // The text of the name after the first dot is tried first as a key, e.g. field
                // name "customer.fullName" shows record.fullName; later dotted parts are not used.
                String[] split = getName().split("\\.");
                if (split.length >= 2 && value.has(split[1]) && !ValueUtil.isEmpty(value.getString(split[1]))) {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    String defValue = value.getString(split[1]);
                    if (isFillShield) {
                        StringBuilder result = JsonUtil.shildString(defValue, true);
                        valueField.setText(result.toString());
                    } else if (getIsShield()) {
                        StringBuilder result = JsonUtil.shildString(defValue, false);
                        valueField.setText(result.toString());
                    } else {
                        valueField.setText(value.getString(split[1]));
                    }
                } else if (value.has(KEY_NAME) && !ValueUtil.isEmpty(value.getString(KEY_NAME))) {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    String defValue = value.getString(KEY_NAME);
                    if (isFillShield) {
                        StringBuilder result = JsonUtil.shildString(defValue, true);
                        valueField.setText(result.toString());
                    } else if (getIsShield()) {
                        StringBuilder result = JsonUtil.shildString(defValue, false);
                        valueField.setText(result.toString());
                    } else {
                        valueField.setText(value.getString(KEY_NAME));
                    }
                } else if (value.has(KEY_SUBJECT) && !ValueUtil.isEmpty(value.getString(KEY_SUBJECT))) {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    String defValue = value.getString(KEY_SUBJECT);
                    if (isFillShield) {
                        StringBuilder result = JsonUtil.shildString(defValue, true);
                        valueField.setText(result.toString());
                    } else if (getIsShield()) {
                        StringBuilder result = JsonUtil.shildString(defValue, false);
                        valueField.setText(result.toString());
                    } else {
                        valueField.setText(value.getString(KEY_SUBJECT));
                    }
                } else if (value.has(KEY_TEXT) && !ValueUtil.isEmpty(value.getString(KEY_TEXT))) {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    String defValue = value.getString(KEY_TEXT);
                    if (isFillShield) {
                        StringBuilder result = JsonUtil.shildString(defValue, true);
                        valueField.setText(result.toString());
                    } else if (getIsShield()) {
                        StringBuilder result = JsonUtil.shildString(defValue, false);
                        valueField.setText(result.toString());
                    } else {
                        valueField.setText(value.getString(KEY_TEXT));
                    }
                } else {
                    valueField.setVisibility(View.GONE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    int padding12 = Global.dip2px(activity, 12);
                    labelView.setPadding(0, padding12, 0, 0);
                    valueField.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Value instanceof String) {
            valueField.setVisibility(View.VISIBLE);

            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            String defValue = (String) Value;
            if (isFillShield) {
                StringBuilder result = JsonUtil.shildString(defValue, true);
                valueField.setText(result.toString());
            } else if (getIsShield()) {
                StringBuilder result = JsonUtil.shildString(defValue, false);
                valueField.setText(result.toString());
            } else {
                valueField.setText((String) Value);
            }

        }
        // The clear button follows the shown text, so a default text in add mode also shows it.
        if (!ValueUtil.isEmpty(valueField.getText()) && !readOnly) {
            clear.setVisibility(View.VISIBLE);
        } else {
            clear.setVisibility(View.GONE);
        }
    }

    @Override
    public int getRes() {
        return R.layout.widget_selectlistfield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFJSONOBJECT;
    }

    /**
     * A required field fails when getValue(true) is "", which also covers a record without an id.
     */
    @Override
    public boolean validate() {
        if (isRequired()) {
            if ("".equals(getValue(true).toString())) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        // bitianCondition is JSON text holding an array; each entry is tested with CompareUtils
        // against the activity, and any one that holds makes the value required.
        if (params.has("bitianCondition")) {
            try {
                String comCondition = params.getString("bitianCondition");
                JSONArray jsonArray = new JSONArray(comCondition);
                CompareUtils instance = CompareUtils.getInstance();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean conditionFlag = instance.isRequiredCondition(jsonObject, activity);
                    if (conditionFlag) {
                        if (ValueUtil.isEmpty(getValue(true).toString())) {
                            Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                            return false;
                        }
                    }
                }

            } catch (JSONException e) {
                // Malformed condition text is caught here and validate goes on to return true.
                e.printStackTrace();
            }
        }

        return true;

    }

    public String getTarget() {
        return target;
    }

    /**
     * Setting target here does not recompute module; only the constructor derives module from
     * target.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Replaces the collected search keys; later toSelect calls add their keys to this same object.
     */
    public void setInitSearchValues(JSONObject initSearchValues) {
        this.initSearchValues = initSearchValues;
    }

    /**
     * Reports the defaultFillVal setting read from params in the constructor, false when absent.
     */
    public boolean getDefaultFillVal() {
        return defaultFillVal;
    }

    /**
     * Read on each toSelect call, so a change applies from the next pick on.
     */
    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    /**
     * Returns module as set in the constructor, from moduleId or derived from target.
     */
    public String getMoudle() {
        return module;
    }

    public boolean getIsExcludeEmp() {
        return isExcludeEmp;
    }

    /**
     * Switches toSelect between the tree picker and the list picker on the next tap.
     */
    public void setIsTreeField(boolean b) {
        isTreeField = b;
    }
}
