/*
 * Edits the rows of a child table inside a master form. Each row lives both as a JSON object in
 * details and as a DetailItem view in detailList, and the two are kept in the same order, so a
 * view's child index is its row index. Rows come from setValue, from a store query answered
 * through onLoaded, or from add and edit screens that FormActivity opens for a result, with
 * toSetField pointing back here. Formulas from params combine row values with main-form values
 * marked by $ and column totals marked by +, and are evaluated as script text. Submission
 * validates the rows on the server asynchronously and then resumes the form's submit.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ArabToChinese;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 明细子表
 */
public class DetailField extends BaseField implements OnStoreLoadListener {
    private Button addBtn;
    private LinearLayout detailList, detailEmptyView;
    /**
     * module is the child table's module and moduleId the master form's module. detailListUrl is
     * the list endpoint that the store queries for rows.
     */
    private String moduleId, module, detailListUrl;
    /**
     * Row data, one JSON object per row, in the same order as the DetailItem children of
     * detailList. reset, onLoaded, deleteDetail and the recalculations reassign it rather than
     * clear it.
     */
    private JSONArray details;

    /**
     * View ids read from params. When the edit, add or view id is null, jumpToDetail falls back to
     * module plus MEdit, MAdd or MView. viewId is sent with validation and given to each
     * DetailItem.
     */
    private String viewId, editViewId, addViewId, viewViewId;
    /**
     * Sentinel row index passed to jumpToDetail to mean a new row. It is -1, so it never equals a
     * real child index.
     */
    private static int ADDDETAILINDEX = -1;
    /**
     * Server ids of rows removed from this field, in deletion order; exposed through getDeletedIds.
     */
    private JSONArray deletedIds = new JSONArray();
    /**
     * Sum targets handed in through setTargetField. When this list is non-empty, addDetail records
     * it for each new row instead of reading module settings.
     */
    private List<SumTargetBean> targetField = new ArrayList<>();
    /**
     * One entry per added row, looked up by row index when that row is deleted so
     * activity.calculate can refresh each sum target. initFieldSet also appends entries, possibly
     * after a network reply.
     */
    private List<List<SumTargetBean>> beanList = new ArrayList<List<SumTargetBean>>();
    // 需要取值的金额字段名字
    private List<String> totalMoneyField = new ArrayList<>();
    // 所有从表合计后的结果
    private HashMap<String, Double> dataFrom = new HashMap<>();
    /**
     * Formula parameters containing +, each naming a row column with the + marker kept.
     * dataPercent holds the column total for each such parameter and is filled by jumpToDetail.
     */
    public ArrayList<String> percentField = new ArrayList<>();
    public HashMap<String, Double> dataPercent = new HashMap<>();
    private View detailDivider;
    /**
     * Optional config for adding rows by picking from a list. jumpToDetail reads moduleId,
     * layoutDetail.listViewId, searchConditions, rule and finalParams from it.
     */
    public JSONObject detailPopCondition;
    /**
     * True when detailPopCondition exists and its isAddEmpty flag is false. The add button then
     * opens a selection list instead of an empty add form.
     */
    private boolean isSeleceAdd = false;
    /**
     * Layout-inflation constructors. Neither calls init, so the params-driven setup, button wiring
     * and formula indexing happen only with the FormActivity constructor.
     */
    public DetailField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Store for the child module, taken from StoreUtil. It may be null, in which case
     * selectDetails loads nothing.
     */
    private BaseStore store;
    /**
     * Set only after the server accepts the rows. Every add, update or delete clears it, so the
     * next validate asks the server again.
     */
    private boolean detailVilidateSuccess = false;

    /**
     * Column that links rows to the master record. When empty, selectDetails uses object_id
     * instead.
     */
    private String relatedFieldName = "";

    /**
     * Picks the row list endpoint before init, which may replace it. A delivery master uses the
     * outStorage detail list, a child module ending in detail uses the master's detail list, and
     * any other child module uses its own list in small-hump form. this.moduleId must be assigned
     * before init because init compares against it.
     */
    public DetailField(FormActivity activity, JSONObject params, boolean readOnly, String moduleId) {
        super(activity, params, readOnly);
        relatedFieldName = JsonUtil.getString(params, "relatedFieldName");
        module = JsonUtil.getString(params, "moduleId");
        if (moduleId.equals("delivery")) {
            detailListUrl = UrlUtil.getDetailListUrl("outStorage");
        } else if (module.endsWith("detail")) {
            detailListUrl = UrlUtil.getDetailListUrl(moduleId);
        } else {
            detailListUrl = UrlUtil.getListUrl(ModuleHelper.INSTANCE.getSmallHumpModuleId(module));
        }
        this.moduleId = moduleId;
        init();
    }

    /**
     * Reads config from params, points the store at the row list, binds the views, indexes formula
     * parameters and wires the add button. If moduleId is missing, a message is shown and
     * getString then throws. The rest of the first try block, including viewId and store, is
     * skipped, but the views and the button are still bound.
     */
    private void init() {
        try {
            if (!params.has("moduleId")) {
                Global.showMessage("明细模块视图模块未配置");
            }
            module = ModuleUtil.transformModule(params.getString("moduleId"));
            viewId = params.getString("viewId");

            // When the child module name does not contain the master's, the child module's list
            // URL replaces the one chosen in the constructor. outStorage and inStorage masters are
            // the exception.
            if (!module.contains(moduleId)) {
                if (!moduleId.equals("outStorage") && !moduleId.equals("inStorage")) {
                    detailListUrl = UrlUtil.getListUrl(module);
                }
            }
            // Cached module settings, if present, are applied before the store is fetched.
            // Unparsable JSON is only logged.
            String mset = Global.getSettingString("WCB_MODULE_" + module);

            if (!ValueUtil.isEmpty(mset)) {
                try {
                    JSONObject moduleSet = new JSONObject(mset);
                    Global.initModuleSet(moduleSet, module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (params.has("editViewId")) {
                editViewId = params.getString("editViewId");
            }
            if (params.has("addViewId")) {
                addViewId = params.getString("addViewId");
            }
            if (params.has("viewViewId")) {
                viewViewId = params.getString("viewViewId");
            }
            if (params.has("detailPopCondition")) {
                detailPopCondition = JsonUtil.getOptJSON(params, "detailPopCondition");
                if (detailPopCondition != null && !JsonUtil.getBoolean(detailPopCondition, "isAddEmpty")) {
                    isSeleceAdd = true;
                }
            }
            // fareShare rows come from a fixed fareShare/list endpoint; every other module uses
            // detailListUrl.
            store = StoreUtil.getStore(module);
            if (store != null) {
                if(module.equals("fareShare")){
                    String url = Global.BASEURL + "fareShare/list";
                    store.setUrl(url);
                }else {
                    store.setUrl(detailListUrl);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row array is created here even when config reading failed, so it exists from
        // construction on.
        details = new JSONArray();
        addBtn = (Button) findViewById(R.id.detail_add);
        detailEmptyView = (LinearLayout) findViewById(R.id.detail_emptyview);
        detailDivider = (View) findViewById(R.id.detail_divider);
        detailList = (LinearLayout) findViewById(R.id.detail_list);

        // Each formulaParams is a comma list. A name containing $ refers to a main-form field: it
        // is kept in totalMoneyField, and the main field, looked up without the marker, is told
        // that it feeds this field. A name containing + is a column to total. Example:
        // "$freight,+rate,qty" records $freight and +rate and leaves qty as a plain row column.
        if (params.has("formulaList")) {
            try {
                JSONArray array = params.getJSONArray("formulaList");
                HashMap<String, String> fieldInFrom = new HashMap<>();
                // 金额字段  formulaParams
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String formulaParams = jsonObject.getString("formulaParams");
                    String[] s = formulaParams.split(",");
                    for (int j = 0; j < s.length; j++) {
                        if (s[j].contains("$")) {
                            totalMoneyField.add(s[j]);
                            fieldInFrom.put(s[j].replace("$", ""), getName());
                            BaseField baseField = activity.getfield().get(s[j].replace("$", ""));
                            if (baseField != null) {
                                baseField.setDetailShareField(getName());
                            }
                        } else if (s[j].contains("+")) {
                            percentField.add(s[j]);
                        }
                    }
                }
                // Hands the activity the map from main-form field name to this field's name, built
                // across all formulas.
                activity.setFieldInFrom(fieldInFrom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The add button checks moduleId again at click time, then opens the add flow with the
        // sentinel index.
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!params.has("moduleId")) {
                    Global.showMessage("视图模块未配置");
                    return;
                }
                jumpToDetail(ADDDETAILINDEX);
            }
        });
        // Initial visibility follows readOnly; setReadOnly and setAddButton change it later.
        if (readOnly) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reset() {
        details = new JSONArray();
    }

    @Override
    public Object getValue(boolean isSubmit) {
        return isSubmit ? details.toString() : details;
    }

    @Override
    public boolean validate() {
        if (isRequired()) {
            if (details == null) {
                Global.showMessage(getLabel() + "不能为空");
                return false;
            }
            if (details.length() == 0) {
                Global.showMessage(getLabel() + "不能为空");
                return false;
            }
        }

        if (details == null || details.length() == 0 || detailVilidateSuccess)
            return true;

        WaitDialog waitDialog = new WaitDialog(activity, "验证明细...");
        waitDialog.show();

        CommonRequestParams param = new CommonRequestParams(UrlUtil.getValidateDetailRecordUrl());
        param.addParameter("viewId", viewId);
        param.addParameter("detailName", name);
        // The rows are posted under this field's own name, after the activity converts them to
        // their submit form.
        param.addParameter(name, activity.intDetailSubmitValue(details.toString()));
        x.http().post(param, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                waitDialog.dismiss();

                JSONObject jsonObject = JsonUtil.getJson(result);
                // An unparsable reply ends the check without a message. The dialog is already
                // closed and the flag stays false.
                if (jsonObject == null)
                    return;
                boolean success = JsonUtil.getBoolean(jsonObject, "success");
                List<JSONObject> errors = JsonUtil.getJSONList(jsonObject, "errorList");
                if (!success || errors.size() != 0) {
                    String message = label + "未通过验证";

                    // The listed numbers count from 0 up to the error count minus one, so two
                    // errors give "0,1," in the message.
                    String err = "";
                    for (Integer j = 0; j < errors.size(); j++) {
                        err += j.toString() + ",";
                    }
                    if (!err.isEmpty()) {
                        message += ",第" + err + "项必填、唯一验证未通过！";
                    }
                    Global.showMessage(message);
                    return;
                }

                detailVilidateSuccess = true;
                activity.callBackSubmit();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                waitDialog.dismiss();
                Global.showMessage(label + "验证失败！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
        // Always false here; a true result comes only on a later call, after the callback above
        // has set the flag.
        return false;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                try {
                    addDetail(((JSONArray) value).getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (value instanceof String) {
            selectDetails(value.toString());
        } else if (value instanceof JSONObject) {
            boolean flag;
            try {
                flag = ((JSONObject) value).has("id");
                if (flag) {
                    selectDetails(((JSONObject) value).getString("id"));
                } else if (((JSONObject) value).has(getName())) {
                    JSONArray array = ((JSONObject) value).getJSONArray(getName());
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            addDetail(array.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    caculateJsonArrayDetail();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            detailEmptyView.setVisibility(View.VISIBLE);
            detailDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the store for rows whose link column, relatedFieldName or object_id when that is
     * empty, equals the master id, and tags the query with both module ids. Results come back
     * through onLoaded. Nothing happens when store is null.
     */
    private void selectDetails(String value) {
        if (store != null) {
            JSONObject conditions = new JSONObject();
            try {
                if (relatedFieldName.isEmpty()) {
                    conditions.put("object_id", value);
                } else {
                    conditions.put(relatedFieldName, value);
                }
                conditions.put("moduleId", ModuleUtil.transformModule(module));
                conditions.put("main_module_id", ModuleUtil.transformModule(moduleId));
                conditions.put("isExcludeEmp",true);
                store.load(-1, conditions, false, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaded(boolean done) {
        if (done) {
            JSONArray array = store.datas;
            detailList.removeAllViews();
            details = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    addDetail(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (array.length() == 0) {
                detailEmptyView.setVisibility(View.VISIBLE);
                detailDivider.setVisibility(View.VISIBLE);
            } else {
                detailEmptyView.setVisibility(View.GONE);
                detailDivider.setVisibility(View.GONE);
            }
            activity.scrollTo(activity.scrollY);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (readOnly) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true hides the add button and false shows it, independently of readOnly.
     */
    public void setAddButton(boolean hidden) {
        if (hidden) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getRes() {
        return R.layout.widget_detailfield;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFSTRING;
    }

    /**
     * Opens the screen for one row: index is ADDDETAILINDEX for a new row, otherwise a position in
     * details. It first refreshes dataFrom from main-form fields and dataPercent from row columns,
     * and the add and edit screens receive both as extras. Add and edit screens start for a
     * result, with activity.toSetField set to this field so the returned row can be routed back
     * here. The read-only view starts without a result.
     */
    private void jumpToDetail(final int index) {
        // 如果有引用别的子表合计后的结果就先获取数据再跳转，如果没有就直接跳转，隐藏掉
        if (totalMoneyField.size() > 0) {
            for (int i = 0; i < totalMoneyField.size(); i++) {
                String moneyField = totalMoneyField.get(i);
                Map<String, BaseField> map = activity.getfield();
                // Main-form values for $ parameters. An empty value counts as 0.0, while a
                // non-numeric one makes Double.valueOf throw NumberFormatException out of this
                // method.
                BaseField baseField = map.get(moneyField.replace("$", ""));
                if (baseField != null) {
                    Object value = baseField.getValue(false);
                    if (ValueUtil.isEmpty(value)) {
                        dataFrom.put(moneyField, 0.0);
                    } else {
                        dataFrom.put(moneyField, Double.valueOf(value.toString()));
                    }
                }
            }
        }
        // 比例字段
        if (percentField.size() > 0) {
            try {
                for (int i = 0; i < percentField.size(); i++) {
                    Double db = 0.0;
                    String moneyField = percentField.get(i);
                    // Totals each + column over all rows except the one being edited. For an add,
                    // index -1 matches no row, so every row counts. Example: rates 30 and 20 with
                    // row 1 being edited give 30.0. Any exception ends all percent totals for this
                    // call.
                    for (int j = 0; j < details.length(); j++) {
                        if(index !=j){
                            JSONObject object = details.getJSONObject(j);
                            Object value = object.get(moneyField.replace("+", ""));
                            if (!ValueUtil.isEmpty(value)) {
                                db = db + Double.valueOf(value.toString());
                            }
                        }
                    }
                    dataPercent.put(moneyField, db);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (index == ADDDETAILINDEX) {
            if(isSeleceAdd){
                // Builds the picker's initial search from searchConditions and its filter from
                // rule, both resolved against the form. It then adds finalParams, given as
                // key:value pairs split by semicolons: "a:1;b:2" adds a=1 and b=2 as strings. Any
                // failure, such as a pair without a colon, is logged and no picker opens.
                try {
                    String moduleId = detailPopCondition.getString("moduleId");
                    JSONObject jsonObject = detailPopCondition.getJSONObject("layoutDetail");
                    String listViewId = jsonObject.getString("listViewId");
                    Intent intent = Global.createIntent(ModuleUtil.transformModule(moduleId), listViewId, SelectListActivity.class, activity);
                    if (intent == null) return;
                    String search = detailPopCondition.getString("searchConditions");
                    String rule = detailPopCondition.getString("rule");
                    String finalParams = detailPopCondition.getString("finalParams");
                    JSONObject object = JsonUtil.transJsonToValues(search,activity);
                    JSONArray array = JsonUtil.transJsonToCondition(rule,activity);
                    if(!ValueUtil.isEmpty(finalParams)){
                        String[] items = finalParams.split(";");
                        for(int i = 0 ; i < items.length ; i++){
                            String[] item = items[i].split(":");
                            object.put(item[0],item[1]);
                        }
                    }
                    intent.putExtra("initSearchValues", object.toString());
                    intent.putExtra("searchConditionExtra", array.toString());
                    activity.toSetField = this;
                    // The request code RC_DETAILADDSELECT lets the activity tell picked rows apart
                    // from added or edited ones.
                    activity.startActivityForResult(intent, FormActivity.RC_DETAILADDSELECT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else {
                Intent intent;
                if (addViewId != null)
                    intent = Global.createIntent(module, addViewId, FormActivity.class, activity);
                else
                    intent = Global.createIntent(module, module + "MAdd", FormActivity.class, activity);

                if (intent == null)
                    return;
                intent.putExtra("isdetail", true);
                intent.putExtra("isadd", true);

                // Snapshot of every main-form field value, keyed by field name. Selection fields
                // named like customer.name are keyed by the part before the dot. A field that
                // throws, including a name missing from the map, is logged and skipped.
                Map<String, BaseField> map = activity.getfield();
                List<String> fields = activity.fieldName;
                JSONObject json = new JSONObject();
                for (int i = 0, len = fields.size(); i < len; i++) {
                    String name = fields.get(i);
                    BaseField field = map.get(name);
                    String fieldName = name;
                    if ((field instanceof SelectListField ||
                            field instanceof SelectListMultiField) &&
                            field.getName().contains(".")) {
                        String[] strings = field.getName().split("\\.");
                        fieldName = strings[0];
                    }
                    try {
                        json.put(fieldName, field.getValue(false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                intent.putExtra("data_in_form", json.toString());
                intent.putExtra("detailNumberMap", dataFrom);
                intent.putExtra("detaildata", details.toString());
                intent.putExtra("detailpercentvalue", dataPercent);
                // owner is sent only when the form has an owner.name field, and it uses that
                // field's submit value.
                if (activity.getfield().containsKey("owner.name")) {
                    intent.putExtra("owner", activity.getfield().get("owner.name").getValue(true).toString());
                }

                // A new row starts from an empty data object.
                intent.putExtra("data", new JSONObject().toString());
                activity.toSetField = this;
                activity.startActivityForResult(intent, FormActivity.RC_DETAILADD);
            }
        } else if (readOnly) {
            // Read-only rows open the view screen with the row's JSON; no result comes back.
            Intent intent;
            if (viewViewId != null)
                intent = Global.createIntent(module, viewViewId, FormActivity.class, activity);
            else
                intent = Global.createIntent(module, module + "MView", FormActivity.class, activity);
            if (intent == null)
                return;
            try {
                intent.putExtra("data", details.getString(index));
                intent.putExtra("readOnly", true);
                intent.putExtra("isdetail", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.startActivity(intent);
        } else if (!readOnly) {
            // The edit flow sends the same extras as the add flow, plus the row data and
            // detailindex, so the returned row can replace the one at that position.
            Intent intent;
            if (editViewId != null)
                intent = Global.createIntent(module, editViewId, FormActivity.class, activity);
            else
                intent = Global.createIntent(module, module + "MEdit", FormActivity.class, activity);
            if (intent == null)
                return;
            try {
                Map<String, BaseField> map = activity.getfield();
                List<String> fields = activity.fieldName;
                JSONObject json = new JSONObject();
                for (int i = 0, len = fields.size(); i < len; i++) {
                    String name = fields.get(i);
                    BaseField field = map.get(name);
                    String fieldName = name;
                    if ((field instanceof SelectListField ||
                            field instanceof SelectListMultiField) &&
                            field.getName().contains(".")) {
                        String[] strings = field.getName().split("\\.");
                        fieldName = strings[0];
                    }
                    json.put(fieldName, field.getValue(false));
                }
                intent.putExtra("data_in_form", json.toString());
                intent.putExtra("detailNumberMap", dataFrom);
                intent.putExtra("detaildata", details.toString());
                intent.putExtra("detailpercentvalue", dataPercent);
                intent.putExtra("data", details.getString(index));
                intent.putExtra("detailindex", index);

                if (activity.getfield().containsKey("owner.name")) {
                    intent.putExtra("owner", activity.getfield().get("owner.name").getValue(true).toString());
                }
                intent.putExtra("isdetail", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activity.toSetField = this;
            activity.startActivityForResult(intent, FormActivity.RC_DETAILEDIT);
        }
    }

    /**
     * Appends a row to details and a matching DetailItem to the list, clears the validation flag
     * and records the row's sum targets in beanList. Returns the new view.
     */
    public DetailItem addDetail(JSONObject detail) {
        final DetailItem item = new DetailItem(activity, module, viewId, readOnly);
        details.put(detail);
        detailVilidateSuccess = false;
        // Without sum targets from setTargetField, they are read from the child module's add view,
        // which may append to beanList later, after a network reply.
        if (getTargetField().size() == 0) {
            initBeanList();
        } else {
            beanList.add(getTargetField());
        }
        item.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so it stays correct after earlier rows
                // are deleted.
                int index = detailList.indexOfChild(v);
                jumpToDetail(index);
            }
        });

        item.deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = detailList.indexOfChild(item);
                // The row is removed first, so activity.calculate sees only the remaining rows.
                // Each sum target recorded for that position is then recomputed, and the entry is
                // dropped to keep beanList aligned with the rows.
                deleteDetail(index);

                if (beanList.size() > index) {
                    List<SumTargetBean> value = beanList.get(index);
                    for (int i = 0; i < value.size(); i++) {
                        SumTargetBean bean = value.get(i);
                        String moneyCalculateField = bean.getAfterSumTargetField();
                        String detailfield = bean.getFormulaTargetField();
                        boolean isCapital = bean.isCapital();
                        activity.calculate(DetailField.this, moneyCalculateField, detailfield, isCapital);
                    }
                    beanList.remove(index);
                }
            }
        });
        item.setValue(detail);
        detailList.addView(item);
        // The first row hides the empty placeholder and its divider.
        if (detailEmptyView.getVisibility() == View.VISIBLE){
            detailEmptyView.setVisibility(View.GONE);
            detailDivider.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Replaces the row at index and redraws its view from the stored object. On failure the error
     * is logged and the view, which may be null, is still returned.
     */
    public DetailItem updateDetail(int index, JSONObject detail) {
        DetailItem item = (DetailItem) detailList.getChildAt(index);
        try {
            details = JsonUtil.updateArrayItem(details, index, detail);
            detailVilidateSuccess = false;
            item.setValue(details.getJSONObject(index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Replaces all rows and redraws the existing views by position. No views are added or removed,
     * so detailArray should hold as many rows as there are views. A null array leaves everything
     * as it is.
     */
    public void updateDetail(JSONArray detailArray) {
        if (detailArray != null) {
            try {
                details = detailArray;
                detailVilidateSuccess = false;
                for (int i = 0; i < detailArray.length(); i++) {
                    DetailItem item = (DetailItem) detailList.getChildAt(i);
                    item.setValue(detailArray.getJSONObject(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the child module's settings. The cached copy is applied first, and initModule is
     * requested from the server while the module is still unknown. The module's add view, module
     * plus MAdd lower-cased, is then passed to initFieldSet. Server replies are parsed and cached
     * on a worker thread, and initFieldSet runs afterwards on the UI thread.
     */
    private void initBeanList() {
        String mset = Global.getSettingString("WCB_MODULE_" + module);
        try {
            if (!ValueUtil.isEmpty(mset)) {
                JSONObject moduleSet = new JSONObject(mset);
                Global.initModuleSet(moduleSet, module);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!ModuleUtil.getModuleMap().containsKey(module)) {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams params = new CommonRequestParams(url);
            params.addQueryStringParameter("moduleId", Global.transformModule(module));
            x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                @Override
                public void onSuccess(final JSONObject data, int statusCode, String fullContent) {
                    // A new pool is created for the single task; shutdown lets that task finish
                    // and then releases the threads.
                    ExecutorService exs = Executors.newFixedThreadPool(
                            Runtime.getRuntime().availableProcessors() * 2 + 1);
                    exs.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONObject json = data.getJSONObject("data");
                                Global.setSettingString("WCB_MODULE_" + module, json.toString());
                                Global.initModuleSet(json, module);
                                final ViewModel view = ModuleUtil.getModuleMap().get(module).getView().get((module + "MAdd").toLowerCase());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initFieldSet(view);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    exs.shutdown();
                }

                @Override
                public void onError(int errorCode, String message) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            }, 0));
        }

        // When the module is known by now, its add view is read at once. Otherwise its sum targets
        // arrive through the request below.
        if (ModuleUtil.getModuleMap().get(module) != null) {
            ViewModel view = ModuleUtil.getModuleMap().get(module).getView().get((module + "MAdd").toLowerCase());
            initFieldSet(view);
        } else {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams params = new CommonRequestParams(url);
            params.addQueryStringParameter("moduleId", Global.transformModule(module));
            x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                @Override
                public void onSuccess(final JSONObject data, int statusCode, String fullContent) {
                    ExecutorService exs = Executors.newFixedThreadPool(
                            Runtime.getRuntime().availableProcessors() * 2 + 1);
                    exs.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONObject json = data.getJSONObject("data");
                                Global.setSettingString("WCB_MODULE_" + module, json.toString());
                                Global.initModuleSet(json, module);
                                final ViewModel view = ModuleUtil.getModuleMap().get(module).getView().get((module + "MAdd").toLowerCase());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initFieldSet(view);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    exs.shutdown();
                }

                @Override
                public void onError(int errorCode, String message) {
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            }, 0));
        }
    }

    /**
     * Collects sum targets from the number fields of the child view. Each formula's
     * formulaTargetField is itself JSON array text. Each entry with isSum true becomes a
     * SumTargetBean registered with the activity, and the activity's formula list is then appended
     * to beanList. A null view does nothing.
     */
    private void initFieldSet(ViewModel view) {
        if (view == null) {
            return;
        }
        JSONArray fieldsets = view.getFieldset();
        for (int i = 0; i < fieldsets.length(); i++) {
            try {
                JSONObject object = fieldsets.getJSONObject(i);
                String xtype = object.getString("xtype");
                // xtype is matched against numberfield without regard to case; other field types
                // are ignored.
                if (xtype.toLowerCase().equals("numberfield".toLowerCase())) {
                    if (object.has("formula")) {
                        try {
                            JSONArray formula = object.getJSONArray("formula");
                            if (formula.length() > 0) {
                                for (int j = 0; j < formula.length(); j++) {
                                    boolean isCapital = false;
                                    boolean isSum = false;
                                    String formulaTargetField = formula.getJSONObject(j).getString("formulaTargetField");
                                    JSONArray jsonArray = new JSONArray(formulaTargetField);
                                    for (int k = 0; k < jsonArray.length(); k++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                                        String detailfield = jsonObject.getString("formulaTargetField");
                                        isCapital = jsonObject.getBoolean("isCapital");
                                        // isSum is optional and defaults to false. isCapital must
                                        // be present, or the remaining formulas of that field are
                                        // abandoned.
                                        isSum = jsonObject.has("isSum") ? jsonObject.getBoolean("isSum") : false;
                                        if (isSum) {
                                            SumTargetBean targetBean = new SumTargetBean();
                                            targetBean.setCapital(isCapital);
                                            targetBean.setFormulaTargetField(detailfield);
                                            targetBean.setAfterSumTargetField(jsonObject.getString("afterSumTargetField"));
                                            activity.setFormula(targetBean);
                                            List<SumTargetBean> formula1 = activity.getFormula();
                                            beanList.add(formula1);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the row at index from both data and view, then recomputes the row formulas. A row
     * with an id is a saved record, so its id is kept in deletedIds as a long; a new row leaves no
     * trace. The empty view returns when the last row goes.
     */
    public void deleteDetail(int index) {
        try {
            JSONObject obj = (JSONObject) details.get(index);
            boolean flag = obj.has("id");
            if (flag) {
                long id = obj.getLong("id");
                deletedIds.put(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        details = JsonUtil.deleteArrayItem(details, index);
        detailVilidateSuccess = false;
        detailList.removeView(detailList.getChildAt(index));
        caculate();
        if (details.length() == 0 && detailEmptyView.getVisibility() == View.GONE) {
            detailEmptyView.setVisibility(View.VISIBLE);
            detailDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-evaluates each row's formulas and writes the results into the row. It builds its own
     * main-form and percent maps, leaving the fields of the same names untouched, and totals +
     * columns over all rows with none excluded. The rows are collected into a new array that
     * replaces details, and each view is redrawn from it.
     */
    private void caculate() {
        HashMap<String, Double> dataFrom = new HashMap<>();
        HashMap<String, Double> dataPercent = new HashMap<>();
        if (totalMoneyField.size() > 0) {
            for (int i = 0; i < totalMoneyField.size(); i++) {
                String moneyField = totalMoneyField.get(i);
                Map<String, BaseField> map = activity.getfield();
                BaseField baseField = map.get(moneyField.replace("$", ""));
                if (baseField != null) {
                    Object value = baseField.getValue(false);
                    if (ValueUtil.isEmpty(value)) {
                        dataFrom.put(moneyField, 0.0);
                    } else {
                        dataFrom.put(moneyField, Double.valueOf(value.toString()));
                    }
                }
            }
        }

        if (percentField.size() > 0) {
            try {
                for (int i = 0; i < percentField.size(); i++) {
                    Double db = 0.0;
                    String moneyField = percentField.get(i);
                    for (int j = 0; j < details.length(); j++) {
                        JSONObject object = details.getJSONObject(j);
                        Object value = object.get(moneyField.replace("+", ""));
                        if (!ValueUtil.isEmpty(value)) {
                            db = db + Double.valueOf(value.toString());
                        }
                    }
                    dataPercent.put(moneyField, db);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (params.has("formulaList")) {
            try {
                JSONArray array = params.getJSONArray("formulaList");
                JSONArray newDetailsArray = new JSONArray();

                ScriptEngineManager manager = new ScriptEngineManager();
                ScriptEngine rhino = manager.getEngineByName("rhino");
                for (int i = 0; i < details.length(); i++) {
                    JSONObject jsonObject = details.getJSONObject(i);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject jsonObject1 = array.getJSONObject(j);
                        String formulaParams = jsonObject1.getString("formulaParams");
                        String formula = jsonObject1.getString("formula");
                        String formulaTargetField = jsonObject1.getString("formulaTargetField");
                        JSONArray paramsField = new JSONArray(formulaTargetField);
                        // Names are replaced as plain text in the order listed, so a name that is
                        // part of a longer name also changes that longer name.
                        String[] s = formulaParams.split(",");  //金额很百分比吧数据 隔开
                        for (int k = 0; k < s.length; k++) {
                            String field = s[k];
                            // A $ name takes the main-form value, or 0. A + name takes the column
                            // total, with 0 replaced by 1. Any other name takes the row's value as
                            // numeric text, with non-numeric text becoming 0. Example: formula
                            // (price*qty) with price 2 and qty 3 becomes (2.0*3.0).
                            if (field.contains("$")) {
                                if (dataFrom.containsKey(field)) {
                                    formula = formula.replace(field, String.valueOf(dataFrom.get(field)));
                                } else {
                                    formula = formula.replace(field, "0");
                                }
                            } else if (field.contains("+")) {
                                double db;
                                if (dataPercent.containsKey(field)) {
                                    db = dataPercent.get(field);
                                } else {
                                    db = 0.0;
                                }
                                if (db != 0.0) {
                                    formula = formula.replace(field, String.valueOf(db));
                                } else {
                                    formula = formula.replace(field, "1");
                                }
                            } else {
                                // A row missing a listed column throws JSONException here, which
                                // ends the whole recalculation before details is replaced or any
                                // view is redrawn.
                                Object o = jsonObject.get(field);
                                if (!ValueUtil.isEmpty(String.valueOf(o))) {
                                    formula = formula.replace(field, numericText(o));
                                } else {
                                    formula = formula.replace(field, "0");
                                }
                            }
                        }
                        try {
                            if (!formula.equals("")) {
                                // The script result, as text, is written to every target column of
                                // this formula. A failing evaluation is logged and leaves that
                                // row's targets unchanged.
                                String result = String.valueOf(rhino.eval(formula)).trim();
                                for (int k = 0; k < paramsField.length(); k++) {
                                    JSONObject object = paramsField.getJSONObject(k);
                                    String afterSumTargetField = object.getString("formulaTargetField");
                                    jsonObject.put(afterSumTargetField, result);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    newDetailsArray.put(jsonObject);
                }
                details = newDetailsArray;
                for (int i = 0; i < newDetailsArray.length(); i++) {
                    DetailItem item = (DetailItem) detailList.getChildAt(i);
                    item.setValue(newDetailsArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds each row's formula result into a running total kept per sum field, and writes that
     * total to the sum field after every addition, so the field ends at its grand
     * total. Example: two rows evaluating to 10 and 15 leave 25 in the target. Main-form and
     * percent values come from the dataFrom and dataPercent fields as jumpToDetail last filled
     * them; they are not read again here.
     */
    private void caculateJsonArrayDetail() {
        if (params.has("formulaList")) {
            try {
                JSONArray array = params.getJSONArray("formulaList");
                ScriptEngineManager manager = new ScriptEngineManager();
                ScriptEngine rhino = manager.getEngineByName("rhino");
                HashMap<String, Double> sums = new HashMap<>();
                for (int i = 0; i < details.length(); i++) {
                    JSONObject jsonObject = details.getJSONObject(i);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject jsonObject1 = array.getJSONObject(j);
                        String formulaParams = jsonObject1.getString("formulaParams");
                        String formula = jsonObject1.getString("formula");
                        try {
                            // A formula that is only its parameter list in parentheses, such as
                            // (amount) with params amount, is skipped.
                            if (formula.replace("(", "").replace(")", "").equals(formulaParams))
                                continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String formulaTargetField = jsonObject1.getString("formulaTargetField");
                        JSONArray paramsField = new JSONArray(formulaTargetField);
                        String[] s = formulaParams.split(",");  //金额很百分比吧数据 隔开
                        for (int k = 0; k < s.length; k++) {
                            String field = s[k];
                            if (field.contains("$")) {
                                if (dataFrom.containsKey(field)) {
                                    formula = formula.replace(field, String.valueOf(dataFrom.get(field)));
                                } else {
                                    formula = formula.replace(field, "0");
                                }
                            } else if (field.contains("+")) {
                                double db;
                                if (dataPercent.containsKey(field)) {
                                    db = dataPercent.get(field);
                                } else {
                                    db = 0.0;
                                }
                                if (db != 0.0) {
                                    formula = formula.replace(field, String.valueOf(db));
                                } else {
                                    formula = formula.replace(field, "1");
                                }
                            } else {
                                Object o = jsonObject.get(field);
                                if (!ValueUtil.isEmpty(String.valueOf(o))) {
                                    formula = formula.replace(field, numericText(o));
                                } else {
                                    formula = formula.replace(field, "0");
                                }
                            }
                        }
                        try {
                            if (!formula.equals("")) {
                                Object o = rhino.eval(formula);
                                for (int k = 0; k < paramsField.length(); k++) {
                                    JSONObject object = paramsField.getJSONObject(k);
                                    // Each target must carry isSum, isCapital and
                                    // afterSumTargetField, or the formula is abandoned. Only isSum
                                    // targets whose main-form field exists are updated.
                                    boolean isSum = object.getBoolean("isSum");
                                    boolean isCapital = object.getBoolean("isCapital");
                                    String afterSumTargetField = object.getString("afterSumTargetField");
                                    if (isSum) {
                                        Map<String, BaseField> map = activity.getfield();
                                        BaseField baseField = map.get(afterSumTargetField);
                                        if (baseField != null) {
                                            Double prev = sums.get(afterSumTargetField);
                                            double sum = (prev == null ? 0.0 : prev) + Double.valueOf(o.toString());
                                            sums.put(afterSumTargetField, sum);
                                            // isCapital targets show the running total as Chinese
                                            // capital numerals; other targets show the number.
                                            if (isCapital) {
                                                baseField.setValue(ArabToChinese.transArab2Chinese(sum));
                                            } else {
                                                baseField.setValue(sum);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Normalises a row value to a number literal for the script: "12" gives "12.0", while text
     * that is not a number, including a null rendered as null, gives "0".
     */
    private static String numericText(Object o) {
        String text = String.valueOf(o).trim();
        try {
            return String.valueOf(Double.valueOf(text));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /**
     * Sum targets supplied from outside; addDetail consults them for each later row.
     */
    public void setTargetField(List<SumTargetBean> targetField) {
        this.targetField = targetField;
    }

    public List<SumTargetBean> getTargetField() {
        return targetField;
    }

    /**
     * Returns the live array, which callers can change.
     */
    public JSONArray getDetails() {
        return details;
    }

    /**
     * Clears both the rows and their views, unlike reset, which leaves the views. The empty view,
     * deleted ids and validation flag are not touched.
     */
    public void resetData() {
        details = new JSONArray();
        detailList.removeAllViews();
    }

    public JSONArray getDeletedIds() {
        return deletedIds;
    }

    /**
     * The percent totals as jumpToDetail last computed them; caculate does not update this map.
     */
    public HashMap<String, Double> getDataPercent() {
        return dataPercent;
    }
}
