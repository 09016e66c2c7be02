/*
 * Models one form field whose value comes from outside records: either a fixed option list
 * (SELECT_FIELD) or a lookup into another module's list view (SELECT_LIST_FIELD). The first
 * constructor always builds a list lookup from explicit arguments. The second reads a field JSON
 * whose xtype key chooses the kind. setValue turns a raw value into a pair of display text and
 * stored value, and getSubmitKey names the key that value is sent under; both branch on the xtype
 * fixed in the constructor. The getters hand out the live lists and maps, not copies.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutsideRecordFieldModel {
    JSONObject fieldJson;
    String title;
    String valueText = "";
    String value = "";
    boolean isRequired;
    String name;
    ORFieldType xtype;
    String moduleId = "";
    String viewId = "";

    /**
     * Keys of values this field's lookup depends on. It is filled from the part of paramName
     * before the first colon, or with "customer" when moduleId is "contact".
     */
    List<String> dynamicPamKeyAry = new ArrayList<>();   //动态参数key集合

    /**
     * Extra flags for the lookup search. It holds only the keys whose source value is true or
     * non-empty.
     */
    Map<String, Object> searchParamter = new HashMap<>();

    JSONArray searchConditionAry = new JSONArray();      //搜索条件

    List<JSONObject> options = new ArrayList<>();


    //普通的字段
    public OutsideRecordFieldModel(String title, boolean isRequired, String name, String moduleId, String viewId) {
        // The arguments are mirrored into fieldJson, but fieldJson keeps viewId as given while the
        // viewId field is lowercased. moduleId is stored without going through
        // ModuleUtil.transformModule. viewId must not be null.
        this.fieldJson = new JSONObject();
        JsonUtil.putObject(fieldJson, "label", title);
        JsonUtil.putObject(fieldJson, "name", name);
        JsonUtil.putObject(fieldJson, "xtype", "selectListField");
        JsonUtil.putObject(fieldJson, "required", isRequired);
        JsonUtil.putObject(fieldJson, "moduleId", moduleId);
        JsonUtil.putObject(fieldJson, "viewId", viewId);
        this.title = title;
        this.isRequired = isRequired;
        this.name = name;
        this.moduleId = moduleId;
        this.viewId = viewId.toLowerCase();
        this.xtype = ORFieldType.SELECT_LIST_FIELD;   //添加的是列表字段
        if ("contact".equals(moduleId)) {
            dynamicPamKeyAry.add("customer");
        }
    }

    public OutsideRecordFieldModel(JSONObject fieldJson) {
        this.fieldJson = fieldJson;
        this.title = JsonUtil.getString(this.fieldJson, "label");
        this.isRequired = JsonUtil.getBoolean(this.fieldJson, "required");
        this.name = JsonUtil.getString(this.fieldJson, "name");
        // Any xtype other than "selectField" is treated as a list lookup. So options are read only
        // for selectField, and the module, view and search keys are read only otherwise.
        if ("selectField".equals(JsonUtil.getString(this.fieldJson, "xtype"))) {
            this.xtype = ORFieldType.SELECT_FIELD;
            this.options = JsonUtil.getJSONList(this.fieldJson, "options");
        } else {
            this.xtype = ORFieldType.SELECT_LIST_FIELD;
            this.moduleId = JsonUtil.getString(this.fieldJson, "moduleId");

            this.moduleId = ModuleUtil.transformModule(this.moduleId);

            this.viewId = JsonUtil.getString(this.fieldJson, "viewId").toLowerCase();
            if (!JsonUtil.getString(this.fieldJson, "paramName").isEmpty()) {
                // For paramName "customer:id", ss is ["customer","id"] and "customer" is kept. A
                // value made only of colons, such as ":", splits to an empty array, which the
                // length check skips.
                String[] ss = JsonUtil.getString(this.fieldJson, "paramName").split(":");
                if (ss.length > 0) {
                    this.dynamicPamKeyAry.add(ss[0]);
                }
            }
            if (JsonUtil.getBoolean(this.fieldJson, "isExcludeEmp")) {
                this.searchParamter.put("isExcludeEmp", true);
            }

            String relEmpRangeSearchFieldName = JsonUtil.getString(this.fieldJson, "relEmpRangeSearchFieldName");
            if (!relEmpRangeSearchFieldName.isEmpty()) {
                this.searchParamter.put("relEmpRangeSearchFieldName", relEmpRangeSearchFieldName);
            }
            String empRangeFieldName = JsonUtil.getString(this.fieldJson, "empRangeFieldName");
            if (!empRangeFieldName.isEmpty()) {
                this.searchParamter.put("empRangeFieldName", empRangeFieldName);
            }

            String extraUserMenuIds = JsonUtil.getString(this.fieldJson, "extraUserMenuIds");
            if (!extraUserMenuIds.isEmpty()) {
                this.searchParamter.put("extraUserMenuIds", extraUserMenuIds);
            }

            // searchConditionAry keeps its empty default when extraCondition is empty or when
            // parseSearchCondition returns null.
            if (!JsonUtil.getString(this.fieldJson, "extraCondition").isEmpty()) {
                String extraCondition = JsonUtil.getString(this.fieldJson, "extraCondition");
                if (ValueUtil.parseSearchCondition(extraCondition) != null) {
                    this.searchConditionAry = ValueUtil.parseSearchCondition(extraCondition);
                }
            }
        }
    }

    public void setValue(Object value) {
        // A null value clears both text and value for either kind of field.
        if (value == null) {
            this.valueText = "";
            this.value = "";
            return;
        }
        switch (this.xtype) {
            case SELECT_FIELD:
                if (value.toString().isEmpty()) {
                    this.valueText = "";
                    this.value = "";
                    return;
                }
                // Matching is by string form, so an Integer 1 matches option value "1". With
                // options [{value:"1",text:"High"}], the result is value "1" and valueText "High".
                // Options with an empty value never match, and when nothing matches, the previous
                // text and value are left in place.
                for (JSONObject option : this.options) {
                    String valueStr = JsonUtil.getString(option, "value");
                    if (!valueStr.isEmpty() && value.toString().equals(valueStr)) {
                        this.valueText = JsonUtil.getString(option, "text");
                        this.value = valueStr;
                        break;
                    }
                }
                break;
            case SELECT_LIST_FIELD:
                // Only a two-part dotted name with a JSONObject value is read. For name
                // "customer.name" and {"id":"7","name":"Alpha"}, valueText becomes "Alpha" and
                // value becomes "7". A name with any other number of parts, or a value of another
                // type, clears both.
                if (this.name.split("\\.").length == 2 && value instanceof JSONObject) {
                    String fieldKey = this.name.split("\\.")[1];
                    JSONObject valueJsonObj = (JSONObject) value;
                    this.valueText = JsonUtil.getString(valueJsonObj, fieldKey);
                    this.value = JsonUtil.getString(valueJsonObj, "id");
                } else {
                    this.valueText = "";
                    this.value = "";
                    return;
                }
                break;
        }
    }

    public String getSubmitKey() {
        switch (this.xtype) {
            case SELECT_FIELD:
                return this.name;
            case SELECT_LIST_FIELD:
                // A list lookup named "customer.name" submits under "customer". Undotted names,
                // and every SELECT_FIELD, submit under the full name.
                if (this.name.split("\\.").length == 2) {
                    return this.name.split("\\.")[0];
                } else {
                    return this.name;
                }
            default:
                return this.name;
        }
    }

    public JSONObject getFieldJson() {
        return fieldJson;
    }

    public String getTitle() {
        return this.title;
    }

    public String getValueText() {
        return this.valueText;
    }

    public String getValue() {
        return this.value;
    }


    public boolean getIsRequired() {
        return this.isRequired;
    }

    public String getName() {
        return this.name;
    }

    public ORFieldType getXtype() {
        return this.xtype;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * Returns the live list, so changes made by callers affect this field. The same holds for
     * getSearchParamter, getSearchConditionAry and getOptions.
     */
    public List<String> getDynamicPamKeyAry() {
        return dynamicPamKeyAry;
    }

    public Map<String, Object> getSearchParamter() {
        return searchParamter;
    }

    public JSONArray getSearchConditionAry() {
        return searchConditionAry;
    }

    public List<JSONObject> getOptions() {
        return options;
    }

    public enum ORFieldType {
        SELECT_LIST_FIELD,
        SELECT_FIELD
    }
}
