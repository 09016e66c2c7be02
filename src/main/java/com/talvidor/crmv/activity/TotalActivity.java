/*
 * Shows a translucent summary grid in which each cell counts records of another module related to
 * the form record passed in the intent. initData turns each fieldset entry of the chosen view into
 * a TotalBean and fires an HTTP GET; the returned total becomes the cell's number. initViews sizes
 * the grid to the cell count. Tapping a cell builds initial values, search values, allowed
 * operations and a search condition from the bean and the form JSON, then opens ListActivity for
 * the target module. Operations are filtered by a disable rule, which operationDisableJudge,
 * disableOperation and compare evaluate against the same form JSON.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.TotalGridAdapter;
import com.talvidor.crmv.bean.TotalBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 汇总页面
 */
public class TotalActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * One bean per fieldset entry, kept in fieldset order. A grid position equals a list index,
     * which onItemClick relies on.
     */
    private List<TotalBean> data = new ArrayList<TotalBean>();

    private ImageView mImageView;
    private GridView mGridView;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private TotalGridAdapter totalGridAdapter;
    /**
     * Each use parses this again with new JSONObject and skips that step on a JSONException.
     */
    private String formData;       //form表单数据
    private String moduleName;
    /**
     * Makes the window 80% opaque. initData must run before initViews because the column choice
     * there depends on data.size(). initListeners comes last because it needs the views found in
     * initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags = 128;
        params.alpha = 0.8f;
        window.setAttributes(params);
        setContentView(R.layout.layout_totalactivity);
        initData();
        initViews();
        initListeners();
    }

    /**
     * Needs the module and viewId extras; the view id is lowercased for the lookup. Each fieldset
     * entry becomes a TotalBean, copying only the keys that entry has. loadData starts before the
     * bean is added, so its count arrives asynchronously. A JSONException on one entry drops only
     * that entry. The request callback notifies totalGridAdapter, which initViews assigns after
     * this loop.
     */
    private void initData() {
        moduleName = getIntent().getStringExtra("module");
        String viewId = getIntent().getStringExtra("viewId");
        formData = getIntent().getStringExtra("data");

        moduleSet = ModuleUtil.getModuleMap().get(moduleName);

        viewSet = moduleSet.getView().get(viewId.toLowerCase());

        JSONArray fieldSet = viewSet.getFieldset();
        for (int i = 0; i < fieldSet.length(); i++) {
            try {
                JSONObject object = fieldSet.getJSONObject(i);
                TotalBean tb = new TotalBean();
                String extraparams = "";
                if (object.has("extraParams")) {
                    extraparams = object.getString("extraParams");
                    tb.setExtraParams(extraparams);
                }
                if (object.has("initValues")) {
                    tb.setInitValues(object.getString("initValues"));
                }
                if (object.has("title")) {
                    tb.setTitle(object.getString("title"));
                }
                if (object.has("moduleId")) {
                    tb.setModuleId(object.getString("moduleId"));
                }
                if (object.has("rule")) {
                    tb.setRule(object.getString("rule"));
                }
                if (object.has("listViewId")) {
                    tb.setListViewId(object.getString("listViewId"));
                }
                if (object.has("mobileViewId")) {
                    tb.setMobileViewId(object.getString("mobileViewId"));
                }
                if (object.has("childPerigonViewId")) {
                    tb.setChildPerigonViewId(object.getString("childPerigonViewId"));
                }
                if (object.has("operationIds")) {
                    tb.setOperationIds(object.getJSONArray("operationIds"));
                }
                if (object.has("btnDisabledRule")) {
                    tb.setBtnDisabledRule(object.getString("btnDisabledRule"));
                }
                loadData(extraparams, tb);
                data.add(tb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two or four cells give two columns at 240dp, so four form a 2x2 block. One cell gives a
     * single 120dp column. Any other count keeps the layout's own column count and width. The
     * empty view shows while the adapter has no items.
     */
    private void initViews() {
        mImageView = (ImageView) findViewById(R.id.totalview_back);
        mGridView = (GridView) findViewById(R.id.total_gridview);
        totalGridAdapter = new TotalGridAdapter(this, data);
        mGridView.setAlpha(1.0f);
        if(data.size() == 2 || data.size() == 4) {
            mGridView.setNumColumns(2);
            ViewGroup.LayoutParams rl = mGridView.getLayoutParams();
            rl.width = Global.dip2px(this, 240);
            mGridView.setLayoutParams(rl);
            totalGridAdapter.notifyDataSetChanged();
        } else if(data.size() == 1) {
            mGridView.setNumColumns(1);
            ViewGroup.LayoutParams rl = mGridView.getLayoutParams();
            rl.width = Global.dip2px(this, 120);
            mGridView.setLayoutParams(rl);
            totalGridAdapter.notifyDataSetChanged();
        }
        View view = findViewById(R.id.total_emptyview);
        mGridView.setEmptyView(view);
        mGridView.setAdapter(totalGridAdapter);
    }

    private void initListeners() {
        mImageView.setOnClickListener(this);
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Only the back image is handled; it closes the activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.totalview_back:
                finish();
                break;
        }
    }

    /**
     * Builds a GET to the store URL for the bean's module and fills the bean's number from the
     * reply. extraparams is a list of "param:source" pairs split on ';'. Each source is looked up
     * in the form JSON with ValueUtil.valueFromJSON, and when that returns null the source text
     * itself is sent. For example, "status:1" sends status=1 if the form has no value for "1".
     * Without a store for the module no request is made, and the number is never set.
     */
    private void loadData(String extraparams, final TotalBean bean) {
        BaseStore store = StoreUtil.getStore(Global.transformModule(bean.getModuleId()));
        if (store == null) {
            return;
        }
        String url = store.getUrl();
        CommonRequestParams rp = new CommonRequestParams(url);
        String[] extraparam = extraparams.split("\\;");
        List<String> extraparamlist = new ArrayList<>();
        // Repeated pieces are sent once. Each processed piece is remembered, including malformed
        // ones.
        for (int i = 0; i < extraparam.length; i++) {
            if (extraparamlist.contains(extraparam[i])) {
                continue;
            }
            // Pieces that do not split into exactly two parts on ':' add no parameter.
            String[] extrakey = extraparam[i].split("\\:");
            try {
                JSONObject fj = new JSONObject(formData);
                if (extrakey.length == 2 && !ValueUtil.isEmpty(extrakey[0]) && !ValueUtil.isEmpty(extrakey[0])) {
                    Object obj = ValueUtil.valueFromJSON(fj, extrakey[1]);
                    if (obj != null) {
                        rp.addQueryStringParameter(extrakey[0], String.valueOf(obj));
                    } else {
                        rp.addQueryStringParameter(extrakey[0], extrakey[1]);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            extraparamlist.add(extraparam[i]);
        }
        // The bean's rule is passed through unchanged as the searchCondition query parameter.
        String rule = bean.getRule();
        if (!ValueUtil.isEmpty(rule)) {
            rp.addQueryStringParameter("searchCondition", rule);
        }
        x.http().get(rp, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(JSONObject rst, int total, String hasMore) {
                try {
                    total = rst.getInt("total");
                    bean.setNum(total);
                    totalGridAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cancel, error and finish do nothing, so a failed request leaves the cell's number
            // unchanged.
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(int errCode, String errMsg) {

            }

            @Override
            public void onFinished() {

            }
        }, 1));
    }

    /**
     * Turns the tapped bean into extras for ListActivity. initValues holds "target:source" pairs.
     * Each source is resolved from the form JSON and written to placeValue under its target.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TotalBean bean = data.get(position);
        String title = bean.getTitle();
        String moduleId = bean.getModuleId();
        String initValues = bean.getInitValues();
        String extraParams = bean.getExtraParams();
        String rule = bean.getRule();
        JSONObject placeValue = new JSONObject();
        // The literal text "null" is treated like an empty value.
        if (!"null".equals(initValues) && !TextUtils.isEmpty(initValues)) {
            String[] initValue = initValues.split("\\;");
            Log.e("initValues", initValues);
            Map<String, JSONObject> map = new HashMap<>();
            for (int i = 0; i < initValue.length; i++) {
                String[] key = initValue[i].split("\\:");
                if (key.length != 2 || ValueUtil.isEmpty(key[0]) || ValueUtil.isEmpty(key[1])) {
                    continue;
                }
                try {
                    JSONObject object = new JSONObject(formData);
                    Log.e("object", object.toString());
                    Object obj = ValueUtil.valueFromJSON(object, key[1]);
                    // A dotted target builds a nested object. The map keeps one object per prefix
                    // so pairs can share it: "owner.id:a;owner.name:b" gives
                    // {"owner":{"id":..,"name":..}}. When the source yields no value, the pair is
                    // stored flat instead, as {"owner.id":"a"}.
                    String[] rightKey = key[0].split("\\.");
                    if (rightKey.length > 1) {
                        JSONObject obj1 = null;
                        if (map.containsKey(rightKey[0])) {
                            obj1 = map.get(rightKey[0]);
                        } else {
                            obj1 = new JSONObject();
                            map.put(rightKey[0], obj1);
                        }
                        if (obj != null) {
                            obj1.put(rightKey[1], String.valueOf(obj));
                            placeValue.put(rightKey[0], obj1);
                        } else {
                            placeValue.put(key[0], key[1]);
                        }
                    } else {
                        // A plain target fed from an id source becomes {target:{"id":value}}. For
                        // example, "customer:customer.id" gives {"customer":{"id":"7"}} when that
                        // source yields 7. A target named "id" is ignored, and a missing value
                        // adds nothing.
                        if (key[1].contains(".id") || key[1].equals("id")) {
                            if (key[0].equals("id")) {

                            } else {
                                JSONObject obj2;
                                if (map.containsKey(rightKey[0])) {
                                    obj2 = map.get(rightKey[0]);
                                } else {
                                    obj2 = new JSONObject();
                                    map.put(rightKey[0], obj2);
                                }
                                if (obj != null) {
                                    obj2.put("id", String.valueOf(obj));
                                    placeValue.put(rightKey[0], obj2);
                                }
                            }
                        } else {
                            // Other plain targets get the value as text, or the source text when
                            // no value is found.
                            if (obj != null) {
                                placeValue.put(key[0], String.valueOf(obj));
                            } else {
                                placeValue.put(key[0], key[1]);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // extraParams are resolved as in loadData but stored flat in initSearchValues. Here pieces
        // with more than two parts are kept and use only the first two. A piece is remembered for
        // de-duplication only after it passes these checks.
        JSONObject initSearchValues = new JSONObject();
        if (!"null".equals(extraParams) && !TextUtils.isEmpty(extraParams)) {
            String[] initValue = extraParams.split("\\;");
            List<String> extraparamlist = new ArrayList<>();
            for (int i = 0; i < initValue.length; i++) {
                if (extraparamlist.contains(initValue[i])) {
                    continue;
                }
                String[] key = initValue[i].split("\\:");
                if (key.length < 2 || ValueUtil.isEmpty(key[0]) || ValueUtil.isEmpty(key[1])) {
                    continue;
                }
                JSONObject fj = null;
                try {
                    fj = new JSONObject(formData);
                    Object obj = ValueUtil.valueFromJSON(fj, key[1]);
                    if (obj != null) {
                        initSearchValues.put(key[0], String.valueOf(obj));
                    } else {
                        initSearchValues.put(key[0], key[1]);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                extraparamlist.add(initValue[i]);
            }


        }
        String listViewId = bean.getListViewId();

        String childPerigonViewId = bean.getChildPerigonViewId();
        String mobileViewId = bean.getMobileViewId();

        JSONArray operationIds = bean.getOperationIds();
        String disabledRule = bean.getBtnDisabledRule();
        // Operations that the disable rule switches off for this form are dropped. The rest have
        // the module id and underscores removed, so "repairTask_edit" with module "repairTask"
        // becomes "edit". An exception stops the loop, keeping the operations already added.
        ArrayList<String> operationIdss = new ArrayList<>();
        for (int i = 0; operationIds != null && i < operationIds.length(); i++) {
            try {
                String opertaionId = operationIds.getString(i);
                if(!operationDisableJudge(disabledRule, opertaionId)){
                    operationIdss.add(opertaionId.replace(moduleId, "").replace("_", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        Intent intent;
        // Without a listViewId, the view id defaults to the transformed module id, lowercased,
        // plus "mlist". If createIntent returns null, nothing is opened.
        if (!ValueUtil.isEmpty(listViewId)) {
            intent = Global.createIntent(Global.transformModule(moduleId), listViewId.toLowerCase(), ListActivity.class, TotalActivity.this);
        } else {
            intent = Global.createIntent(Global.transformModule(moduleId), Global.transformModule(moduleId).toLowerCase() + "mlist", ListActivity.class, TotalActivity.this);
        }
        if(intent == null) {
            return;
        }
        intent.putExtra("title", title);
        intent.putExtra("TOTALVIEW", true);
        if (!ValueUtil.isEmpty(childPerigonViewId)) {
            intent.putExtra("childPerigonViewId", childPerigonViewId);
        }
        if(!ValueUtil.isEmpty(operationIdss)) {
            intent.putExtra("totalViewOperations", operationIdss);
        }
        if (!ValueUtil.isEmpty(mobileViewId)) {
            intent.putExtra("childMobileViewId", mobileViewId);
            Log.e("mmp1", mobileViewId);
        }
        intent.putExtra("initValues", placeValue.toString());
        intent.putExtra("initSearchValues", initSearchValues.toString());

        // The rule is parsed as a JSON array and wrapped as {"searchCondition":[...]}. If parsing
        // fails, an empty object is sent instead.
        if (!ValueUtil.isEmpty(rule)) {
            JSONObject object = new JSONObject();
            try {
                object.put("searchCondition", new JSONArray(rule));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("searchCondition", object.toString());
        }
        // The form's id is passed as TOTALVIEWID when present.
        try {
            JSONObject object = new JSONObject(formData);
            if (object.has("id")) {
                intent.putExtra("TOTALVIEWID", object.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * Returns true when the given operation should be disabled. disabledRule is a JSON list of
     * entries with optId and group. The first entry whose optId matches is used, and its groups
     * are evaluated against the form JSON. No rule, no id, no matching entry or an empty group
     * list all mean the operation stays enabled.
     */
    private boolean operationDisableJudge(String disabledRule, String id) {
        if (ValueUtil.isEmpty(disabledRule) || ValueUtil.isEmpty(id)) {
            return false;
        } else {
            List<JSONObject> jsonList = JsonUtil.getJSONList(disabledRule);
            List<JSONObject> groupList = null;
            for (JSONObject json : jsonList) {
                String optId = JsonUtil.getString(json, "optId");
                if (optId.equals(id)) {
                    groupList = JsonUtil.getJSONList(json, "group");
                    break;
                }
            }
            if (groupList == null || groupList.size() == 0) {
                return false;
            }
            JSONObject objJson = JsonUtil.getJson(formData);
            return disableOperation(groupList, objJson);
        }
    }

    /**
     * Groups are OR-ed and the details inside a group are AND-ed. detSize counts down once per
     * matching detail, and a group whose count reaches zero disables the operation. With three
     * details of which two match, detSize ends at 1 and the next group is tried. Groups without
     * details are skipped, and false is returned when no group matches.
     */
    private boolean disableOperation(List<JSONObject> groupList, JSONObject objJson) {
        for (JSONObject json : groupList) {
            List<JSONObject> groupDetailList = JsonUtil.getJSONList(json, "groupDetail");
            int detSize = groupDetailList.size();
            if (detSize == 0) {
                continue;
            }
            for (JSONObject groupDet : groupDetailList) {
                String fieldName = JsonUtil.getString(groupDet, "fieldName");
                String operator = JsonUtil.getString(groupDet, "operator");
                String value = JsonUtil.getString(groupDet, "value");
                String dbType = JsonUtil.getString(groupDet, "dbType");
                Object obj = JsonUtil.getObject(objJson, fieldName);
                boolean rst = compare(operator, value, obj, dbType, groupDet);
                if (rst) {
                    detSize--;
                }
            }
            if (detSize == 0) { //组中字段判断后都符合条件，条件满足

                return true;
            }
        }
        return false;
    }

    /**
     * Tests one rule detail against the form field's value. A non-empty emptyType decides on its
     * own, through the codes in the switch. Otherwise the check depends on the field value's type,
     * and any case not handled below falls through to false.
     */
    private boolean compare(String operator, String value, Object fieldValue, String dbType, JSONObject det) {
        String emptyType = "";
        if (det.has("emptyType")) {
            try {
                emptyType = det.getString("emptyType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ValueUtil.isEmpty(emptyType)) {
            // 1: 为空, 2: 不为空
            switch (Integer.parseInt(emptyType)) {
                case 1:
                    return ValueUtil.isEmpty(fieldValue);
                case 2:
                    return !ValueUtil.isEmpty(fieldValue);
                default:
                    return false;
            }
        } else {
            // For an object field only the value "me" is handled. Its "id" is compared to
            // Global.EMPLOYEE_ID with the rule's operator.
            if (fieldValue instanceof JSONObject) {
                if (value.equals("me")) {
                    long employeeId = Global.EMPLOYEE_ID;
                    return ValueUtil.evalExpression(Long.parseLong(JsonUtil.getString((JSONObject) fieldValue, "id")), employeeId, operator);
                }
            } else if (fieldValue instanceof JSONArray) {
                // For an array field with "me", in and == hold when any element's id equals the
                // employee id, and notin and != hold when none does. An empty array therefore
                // satisfies notin. Other operators give false.
                if (value.equals("me")) {
                    try {
                        long employeeId = Global.EMPLOYEE_ID;
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
                            String id = ((JSONArray) fieldValue).getJSONObject(i).getString("id");
                            ids.add(id);
                        }
                        if (operator.equals("in") || operator.equals("==")) {
                            for (int i = 0; i < ids.size(); i++) {
                                String id = ids.get(i);
                                if (id.equals(String.valueOf(employeeId))) {
                                    return true;
                                }
                            }
                        } else if (operator.equals("notin") || operator.equals("!=")) {
                            int rst = 0;
                            for (int i = 0; i < ids.size(); i++) {
                                String id = ids.get(i);
                                if (!id.equals(String.valueOf(employeeId))) {
                                    rst++;
                                }
                            }
                            if (rst == ids.size()) {
                                return true;
                            }
                        }
                        return false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty scalar field never matches.
                if (ValueUtil.isEmpty(fieldValue)) {
                    return false;
                } else {
                    // The rule value is read as "yyyy-MM-dd HH:mm:ss" and the field with
                    // Global.UTCFORMAT, and they are compared in milliseconds. A parse failure
                    // yields false.
                    if (dbType.equals("java.util.Date")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        try {
                            Date d1 = sdf.parse(value);
                            return ValueUtil.evalExpression(Global.UTCFORMAT.parse((String) fieldValue).getTime(), d1.getTime(), operator);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    // A comma list in value is treated as a set. in holds when the field's text
                    // equals any item, and notin holds when it equals none, so value "1,2" with
                    // field 3 passes notin. Other operators compare the field's text with the
                    // whole value through ValueUtil.compareString.
                    String[] vobSplit;
                    if (value.contains(",")) {
                        vobSplit = value.split(",");
                    } else {
                        vobSplit = new String[]{value};
                    }
                    if (operator.equals("in")) {
                        for (int i = 0; i < vobSplit.length; i++) {
                            if (vobSplit[i].equals(String.valueOf(fieldValue))) {
                                return true;
                            }
                        }
                    } else if (operator.equals("notin")) {
                        int size = 0;
                        for (int i = 0; i < vobSplit.length; i++) {
                            if (!vobSplit[i].equals(String.valueOf(fieldValue))) {
                                size++;
                            }
                        }
                        if (size == vobSplit.length) {
                            return true;
                        }
                    } else {
                        return fieldValue != null && !TextUtils.isEmpty(value) ? ValueUtil.compareString(fieldValue.toString(), value.toString(), operator) : false;
                    }

                }
            }
        }
        return false;
    }
}
