package com.talvidor.crmv.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ArabToChinese;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.TextField;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener,CardField.OnFinishedUploadListener {
    public boolean isAdd;
    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;
    @ViewInject(R.id.form_scrollview)
    private ScrollView scroll;
    public int scrollY;
    protected JSONObject data;
    private ModuleModel moduleSet;
    private String module;
    private String viewId;
    private ViewModel viewSet;
    private WaitDialog waitDialog;
    private boolean isDetail;
    private boolean isHistoryVerses;

    private List<SumTargetBean> beanList;

    private void setDetailData(String detailStr, final JSONObject object) {
        // Conditions are collected across all pullDetail entries, so each request also carries the
        // conditions of every earlier entry in detailArray.
        final JSONArray searchConditionArray = new JSONArray();
        int mainObjectId = 0;
        if (object.has("id")) {
            try {
                mainObjectId = object.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ValueUtil.isEmpty(detailStr)) {
            try {
                final JSONArray detailArray = new JSONArray(detailStr);
                for (int j = 0; j < detailArray.length(); j++) {
                    JSONObject pullDetail = detailArray.getJSONObject(j);
                    // getString throws when pullDetailMatch is absent. The outer catch then ends
                    // the loop, so later entries are not requested either.
                    final String pullDetailMatch = pullDetail.getString("pullDetailMatch");
                    String url = "";
                    if (pullDetail.has("url")) {
                        try {
                            url = pullDetail.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pullDetail.has("searchCondition")) {
                        try {
                            String search = pullDetail.getString("searchCondition");
                            if (!ValueUtil.isEmpty(search)) {
                                JSONArray array = new JSONArray(search);
                                operateSearchCondition(array, searchConditionArray);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Nothing is fetched without a url or while the record has no integer id. A
                    // missing or non-integer id leaves mainObjectId at 0.
                    if (!ValueUtil.isEmpty(url) && mainObjectId != 0) {
                        CommonRequestParams keParams = new CommonRequestParams(Global.BASEURL + url);
                        keParams.addQueryStringParameter("object_id", "" + mainObjectId);
                        if (searchConditionArray.length() > 0) {
                            keParams.addQueryStringParameter("searchCondition", searchConditionArray.toString());
                        }
                        if (pullDetail.has("fixedParams")) {
                            String params = pullDetail.getString("fixedParams");
                            if (!ValueUtil.isEmpty(params)) {
                                // fixedParams has the form "name:value;name:value". Each pair
                                // becomes one query parameter.
                                String[] paramArr = params.split(";");
                                for (int k = 0; k < paramArr.length; k++) {
                                    String[] paramDetail = paramArr[k].split(":");
                                    keParams.addQueryStringParameter(paramDetail[0], paramDetail[1]);
                                }
                            }
                        }
                        x.http().get(keParams, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    JSONArray array = object.getJSONArray("data");
                                    String zeroFieldName = "";
                                    boolean isHideAddBtn = false;
                                    JSONArray jisuanList = new JSONArray();
                                    BaseField field = null;
                                    if (pullDetail.has("isHideAddBtn")) {
                                        isHideAddBtn = pullDetail.getBoolean("isHideAddBtn");
                                    }
                                    if (pullDetail.has("zeroFieldName")) {
                                        zeroFieldName = pullDetail.getString("zeroFieldName");
                                    }
                                    if (pullDetail.has("targetDetail")) {
                                        String targetDetail = pullDetail.getString("targetDetail");
                                        field = getfield().get(targetDetail);
                                        JSONObject params = field.getParams();
                                        if (params.has("jisuan") && params.getBoolean("jisuan") && params.has("formulaList")) {
                                            jisuanList = params.getJSONArray("formulaList");
                                        }
                                    }
                                    // An empty match list ends the callback before resetData, so
                                    // the detail field keeps its current rows.
                                    if (ValueUtil.isEmpty(pullDetailMatch)) {
                                        return;
                                    }
                                    JSONArray jsonArray = new JSONArray(pullDetailMatch);
                                    JSONArray matchArray = new JSONArray();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.getJSONObject(i);
                                        JSONObject detail = new JSONObject();
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            JSONObject match = jsonArray.getJSONObject(k);
                                            String sourceName = match.getString("sourceFieldName");
                                            Object value = ValueUtil.dateFromJSON(jsonObject, sourceName);
                                            String targetFieldName = match.getString("targetFieldName");
                                            boolean matchAll = match.getBoolean("isMatchAll");
                                            // In isMatchAll mode, a dotted source such as
                                            // "customer.name" copies the whole "customer" object
                                            // under its own key and ignores targetFieldName. A
                                            // flat source is stored under targetFieldName.
                                            if (matchAll) {
                                                if (sourceName.indexOf(".") > 0) {
                                                    String[] arr = sourceName.split("\\.");
                                                    JSONObject objectField = new JSONObject();
                                                    if (jsonObject.has(arr[0])) {
                                                        try {
                                                            objectField = jsonObject.getJSONObject(arr[0]);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    detail.put(arr[0], objectField);
                                                } else {
                                                    detail.put(targetFieldName, value);
                                                }
                                            } else {
                                                // A dotted target such as "customer.id" is merged
                                                // into the nested object already on the row. Several
                                                // matches therefore build one object. Only the first
                                                // two segments are used, and a leading dot is
                                                // treated as a flat name.
                                                if (targetFieldName.indexOf(".") > 0) {
                                                    String[] arr = targetFieldName.split("\\.");
                                                    JSONObject targetField = new JSONObject();
                                                    if (detail.has(arr[0]) && detail.get(arr[0]) instanceof JSONObject) {
                                                        targetField = detail.getJSONObject(arr[0]);
                                                    }
                                                    targetField.put(arr[1], value);
                                                    detail.put(arr[0], targetField);
                                                } else {
                                                    detail.put(targetFieldName, value);
                                                }
                                            }
                                        }
                                        // Each formula in jisuanList runs once per row against
                                        // that row's already-mapped values. Text substitution
                                        // fills the formula in the order of formulaParams. With
                                        // formula "price*qty", params "price,qty", price 2.5 and
                                        // qty 4, the equation becomes "2.5*4" and evaluates to 10.
                                        ScriptEngineManager manager = new ScriptEngineManager();
                                        ScriptEngine engine = manager.getEngineByName("rhino");
                                        for (int l = 0; l < jisuanList.length(); l++) {
                                            JSONObject jisuanObject = jisuanList.getJSONObject(l);
                                            String formulaParams = jisuanObject.getString("formulaParams");
                                            String formula = jisuanObject.getString("formula");
                                            String[] param = formulaParams.split(",");
                                            String equation = "";
                                            for (int k = 0; k < param.length; k++) {
                                                Object value = ValueUtil.dateFromJSON(detail, param[k]);
                                                if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                                    String numberText = String.valueOf(value).trim();
                                                    // A single non-numeric parameter clears the equation
                                                    // and stops substitution. The formula is then
                                                    // skipped for this row and its targets keep their
                                                    // mapped values.
                                                    if (!isNumber(numberText)) {
                                                        equation = "";
                                                        break;
                                                    }
                                                    // The parameter name is replaced as plain text
                                                    // everywhere in the formula, so no name in
                                                    // formulaParams may occur inside another name or
                                                    // inside the formula's other text.
                                                    equation = formula.replace(param[k], numberText);
                                                } else {
                                                    // An empty parameter counts as zero: with qty empty
                                                    // the equation becomes "2.5*0".
                                                    equation = formula.replace(param[k], "0");
                                                }
                                                formula = equation;
                                            }
                                            try {
                                                if (!equation.equals("")) {
                                                    String formulaResult = String.valueOf(engine.eval(equation)).trim();
                                                    String formulaTargetField = jisuanObject.getString("formulaTargetField");
                                                    JSONArray targetArray = new JSONArray(formulaTargetField);
                                                    JSONArray selfArray = new JSONArray();
                                                    for (int k = 0; k < targetArray.length(); k++) {
                                                        JSONObject targetObject = targetArray.getJSONObject(k);
                                                        String targetFormula = targetObject.getString("formulaTargetField");
                                                        boolean isSelfMax = false;
                                                        if (targetObject.has("isSelfMaxValue")) {
                                                            isSelfMax = targetObject.getBoolean("isSelfMaxValue");
                                                        }
                                                        // The result goes only into target fields that the
                                                        // match rules already put on the row. A target
                                                        // missing from the row is not created.
                                                        if (detail.has(targetFormula)) {
                                                            detail.put(targetFormula, formulaResult);
                                                            if (isSelfMax) {
                                                                selfArray.put(targetFormula);
                                                            }
                                                        }
                                                    }
                                                    // Each successful formula replaces the previous
                                                    // isSelfMax list, so the row keeps the list from the
                                                    // last formula that ran.
                                                    detail.put("isSelfMax", selfArray);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // When zeroFieldName is set, rows whose value there prints
                                        // exactly as "0" are dropped. "0.0" and rows lacking the
                                        // field are kept.
                                        if (ValueUtil.isEmpty(zeroFieldName)) {
                                            matchArray.put(detail);
                                        } else {
                                            if (!detail.has(zeroFieldName)) {
                                                matchArray.put(detail);
                                            }else{
                                                String zeroValue = String.valueOf(detail.get(zeroFieldName));
                                                if(!zeroValue.equals("0")){
                                                    matchArray.put(detail);
                                                }
                                            }
                                        }
                                    }
                                    if (field != null) {
                                        // Existing rows are cleared before the fetched rows are
                                        // added. Nothing is shown unless targetDetail names a
                                        // DetailField.
                                        if (field instanceof DetailField) {
                                            ((DetailField) field).resetData();
                                            ((DetailField) field).setAddButton(isHideAddBtn);
                                            for (int q = 0; q < matchArray.length(); q++) {
                                                JSONObject matchObject = matchArray.getJSONObject(q);
                                                ((DetailField) field).addDetail(matchObject);
                                                // Configured totals are recomputed after every added
                                                // row, so the final values cover all fetched rows.
                                                if(beanList != null) {
                                                    ((DetailField) field).setTargetField(beanList);
                                                    for (int e = 0; e < beanList.size(); e++) {
                                                        SumTargetBean bean = beanList.get(e);
                                                        String afterSumTargetField = bean.getAfterSumTargetField();
                                                        String formulaTargetField = bean.getFormulaTargetField();
                                                        boolean capital = bean.isCapital();
                                                        calculate(field, afterSumTargetField, formulaTargetField, capital);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Network failure and cancellation do nothing, so the detail field
                            // stays as it was.
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {

                            }

                            @Override
                            public void onCancelled(CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BigDecimal accepts signs, decimals and exponents such as "-3", "0.5" and "1e3". It rejects
     * "1,000", empty text and surrounding spaces, which is why callers trim first.
     */
    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void operateSearchCondition(JSONArray array, JSONArray searchArray) {
        for (int j = 0; j < array.length(); j++) {
            try {
                JSONObject searchCondition = array.getJSONObject(j);
                String fieldName = searchCondition.getString("fieldName");
                String operation = searchCondition.getString("operator");
                String userFieldValue = searchCondition.getString("userFieldValue");
                String dbType = searchCondition.getString("dbType");
                JSONObject object = new JSONObject();
                object.put("searchFieldName", fieldName);
                object.put("searchFieldOperation", operation);
                object.put("searchFieldValue", userFieldValue);
                object.put("dbType", dbType);
                searchArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject options, int method, String module) {
        // Only method 1 is handled here. Other request codes arriving through this callback are
        // ignored.
        if (method == 1) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.hide();
            }
            Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
            // A submit listener takes over what happens after success, and the activity then does
            // not finish itself.
            if (viewSet.getSubmitListener() != null) {
                viewSet.getSubmitListener().afterSubmit(this);
            } else {
                // For this view, the caller receives shouldFinish so that it can close as well.
                if ("myTaskWFMComplete".equals(viewId)) {
                    Intent intent = new Intent();
                    intent.putExtra("shouldFinish", true);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    @Override
    public void onError(int method, String module) {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.hide();
        }
        // The failure message is shown only when no module is given. Module-specific failures just
        // close the wait dialog.
        if (ValueUtil.isEmpty(module)) {
            Global.showMessage("网络请求失败");
        }
    }

    private void selectDetail() {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getDetailListUrl(module));
        try {
            params.addQueryStringParameter("object_id", data.getString("id"));
            x.http().post(params, new CommonHttpCallback(this, 6));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onButtonClick(View v) {
        if (v.getId() == R.id.okbtn) {
            Map<String, BaseField> fields = fieldset.fields;
            // Unique-check results are reset to 0 on every save so that outcomes from an earlier
            // attempt do not carry over.
            for (String name : fields.keySet()) {
                fields.get(name).setUniqueResult(0);
            }
            String state = JsonUtil.getString(data, "auditState");
            if(isDetail){
                saveFormData();
            }else if (moduleSet != null && moduleSet.getIsHistoryVerses() && (isAdd || "10".equals(state))) {
                new ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("提交", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        submit();
                    }
                }).addSheetItem("暂存", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The flag is set before submit() so that this submission is sent as a
                        // held draft.
                        isHistoryVerses = true;
                        submit();
                    }
                }).show();
            } else {
                submit();
            }
        } else if (v.getId() == R.id.backbtn) {
            beforeFinish();
        }
    }

    public void refresh() {
        final BaseStore store = StoreUtil.getStore(module);
        if (store == null) {
            return;
        }
        if (data == null) {
            return;
        }
        try {
            // The scroll position is captured before the asynchronous reload and restored after
            // the values are reset, so the user stays in place.
            this.scrollY = scroll.getScrollY();
            store.loadById(data.getString("id"), data.has("dataCode") ? data.getString("dataCode") : null, null, new OnStoreLoadListener() {
                @Override
                public void onLoaded(boolean success) {
                    // An empty reload leaves the form and data untouched.
                    if (store.datas.length() == 0) {
                        return;
                    }
                    reset();
                    try {
                        data = store.datas.getJSONObject(0);
                        setValues(data);
                        invalidateOptionsMenu();
                        scrollTo(scrollY);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the target column over all detail rows into the summary field named by name. Empty
     * cells are skipped: rows "1.5", "2" and "" give 3.5. Nothing happens when that field is not
     * in the form.
     */
    public void calculate(BaseField field, String name, String target, boolean isCapital) {
        BaseField targetField = getfield().get(name); //汇总合计的数据
        ValueUtil.dateFromJSON(data, name);
        if (targetField != null) {
            JSONArray details = ((DetailField) field).getDetails();
            double sum = 0f;
            for (int d = 0; d < details.length(); d++) {
                try {
                    String value = details.getJSONObject(d).getString(target);
                    if (!ValueUtil.isEmpty(value)) {
                        sum = sum + Double.parseDouble(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With isCapital, the sum is written through ArabToChinese.transArab2Chinese instead
            // of as a plain number.
            if(isCapital){
                targetField.setValue(ArabToChinese.transArab2Chinese(sum));
            }else {
                targetField.setValue(sum + "");
            }
        }
    }

    /**
     * Re-evaluates every configured operation after base_Field changed. An operation whose result
     * is base_Field itself is skipped, so the value the user just entered is not overwritten. Only
     * TextField results are written.
     */
    public void calculate(BaseField base_Field) {
        if (viewSet.getCalculateOperations() != null && viewSet.getCalculateOperations().length() > 0) {
            JSONArray calculateOperations = viewSet.getCalculateOperations();
            for (int i = 0; i < calculateOperations.length(); i++) {
                double result = 0l;
                JSONObject operation;
                try {
                    operation = calculateOperations.getJSONObject(i);
                    if (operation.has("result") && !operation.getString("result").equals(base_Field.getName())) {
                        if (fieldset.fields.containsKey(operation.getString("result"))) {
                            BaseField field = fieldset.fields.get(operation.getString("result"));
                            if (field instanceof TextField) {
                                result = calculate(operation);
                                field.setValueWithoutCalculate(result);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Evaluates one operation tree. num1 and num2 are either field names or nested operations. For
     * example,
     * {"num1":{"num1":"price","num2":"qty","operation":"*"},"num2":"discount","operation":"-"}
     * yields price*qty-discount.
     */
    private double calculate(JSONObject operation) {
        double result = 0f;
        // All three keys must be present even for isSum operations, otherwise the result is 0.
        if (operation.has("num1") && operation.has("num2") && operation.has("operation")) {
            try {
                // isSum adds calculateDetail over every row of the DetailField named by
                // detailField. A missing field, or one that is not a DetailField, gives 0.
                if (operation.has("isSum") && operation.getBoolean("isSum")) {
                    if (!fieldset.fields.containsKey(operation.getString("detailField"))) {
                        return 0;
                    }
                    if (!(fieldset.fields.get(operation.getString("detailField")) instanceof DetailField)) {
                        return 0;
                    }
                    BaseField bf = fieldset.fields.get(operation.getString("detailField"));
                    JSONArray array = (JSONArray) bf.getValue(false);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        result += calculateDetail(operation, object);
                    }
                } else {
                    double num1 = 0f;
                    double num2 = 0f;
                    if (operation.get("num1") instanceof JSONObject) {
                        num1 = calculate(operation.getJSONObject("num1"));
                    } else {
                        // An unknown field name or a non-numeric value counts as 0 instead of
                        // failing the whole operation.
                        if (fieldset.fields.containsKey(operation.getString("num1"))) {
                            try {
                                num1 = Double.parseDouble(fieldset.fields.get(operation.getString("num1")).getValue(false).toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (operation.get("num2") instanceof JSONObject) {
                        num2 = calculate(operation.getJSONObject("num2"));
                    } else {
                        if (fieldset.fields.containsKey(operation.getString("num2"))) {
                            try {
                                num2 = Double.parseDouble(fieldset.fields.get(operation.getString("num2")).getValue(false).toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // An unrecognised operator yields 0. Division uses double arithmetic, so a
                    // zero divisor yields Infinity or NaN rather than an exception.
                    String type = operation.getString("operation");
                    if ("+".equals(type)) {
                        result = num1 + num2;
                    } else if ("-".equals(type)) {
                        result = num1 - num2;
                    } else if ("*".equals(type)) {
                        result = num1 * num2;
                    } else if ("/".equals(type)) {
                        result = num1 / num2;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
