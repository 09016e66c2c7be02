package com.talvidor.crmv.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.listener.ActionBarBtnCallback;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.DateField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectListField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener,
        HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {

    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;

    protected String submitUrl;
    private JSONObject submitValues;
    private ArrayList<MenuBean> menuItem;
    public boolean isdatamodify;
    private String datamodifyid;
    private boolean isReaudit;
    private JSONArray userOptConditions;
    private JSONArray arrayDetailShare;
    private String module;
    private String viewId;

    private boolean isDetail;
    private int detailIndex;
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;

    private ViewModel viewSet;
    protected JSONObject data;
    /**
     * 审批类型id(目前审批，审核)
     */
    private int taskTypeId;
    private boolean manyTaskWf;
    private boolean isSubmitItemArray;
    /**
     * 修改多条同一数据数据
     */
    private boolean isManyEdit;
    private WaitDialog waitDialog;
    private ModuleModel moduleSet;

    private boolean isReview;

    private boolean isTransDetail;
    private boolean isHistoryVerses;


    private void dealWithLocOperation(OperationModel operation, Menu menu,
                                      Map<String, ActionBarBtnModel> btnMap, String key) {
        // Keys with no action bar button are local operations, each built by its own branch below.
        // Any other key adds nothing. The user-option check applies only when an operation is
        // given.
        if (!btnMap.containsKey(key)) {
            if (operation != null) {
                if (!hasUserOption(operation.getUserOptConditions(), data)) {
                    return;
                }
            }
            if (key.equals("task") && module.equals("installOrderDetail")) {
                if (operation != null) {
                    final String mobileVw = operation.getMobileVw();
                    final String moduleId = operation.getModuleId();
                    String initCon = moduleSet.getInitConditions();
                    final JSONObject object = new JSONObject();
                    if (!TextUtils.isEmpty(initCon)) {
                        String conditions[] = initCon.split(";");
                        for (int i = 0; i < conditions.length; i++) {
                            // Each condition has the form "target:source", joined by ";". A
                            // condition without ":" throws on split[1]; the catch below skips just
                            // that condition, and the loop goes on with the rest.
                            String split[] = conditions[i].split(":");
                            try {
                                // Numeric sources are literals, not data paths, and they are
                                // stored as the string itself. For example, "type:3" stores
                                // "type":"3".
                                if (ValueUtil.isNumber(split[1])) {
                                    object.put(split[0], split[1]);
                                } else if (split[1].equals("id") || split[1].contains(".id")) {
                                    String key_ = split[0];
                                    JSONObject jsonObject = new JSONObject();

                                    if (object.has(key_)) {
                                        jsonObject = object.getJSONObject(key_);
                                    }
                                    Object temp = ValueUtil.dateFromJSON(data, split[1]);
                                    if (temp != null)
                                        jsonObject.put("id", temp);
                                    object.put(key_, jsonObject);
                                } else if (split[0].contains(".")) {
                                    String[] temp2 = split[0].split("\\.");
                                    String key_ = temp2[0];
                                    JSONObject jsonObject = new JSONObject();

                                    if (object.has(key_)) {
                                        jsonObject = object.getJSONObject(key_);
                                    }
                                    Object temp = ValueUtil.dateFromJSON(data, split[1]);
                                    if (temp != null)
                                        jsonObject.put(temp2[1], temp);
                                    object.put(key_, jsonObject);
                                } else {
                                    String key_ = split[0];
                                    Object temp = ValueUtil.dateFromJSON(data, split[1]);
                                    if (temp != null)
                                        object.put(key_, temp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The new task gets the remaining quantity. With num 10 and yzazrwnum 3 it
                    // gets 7. If yzazrwnum is missing or not an integer, temp stays 0 and the full
                    // num is used.
                    if (data.has("num")) {
                        //设置剩余的数量
                        try {
                            int num = data.getInt("num");
                            int temp = 0;
                            if (data.has("yzazrwnum")) {
                                Object yzazrwnum = data.get("yzazrwnum");
                                try {
                                    temp = Integer.parseInt(String.valueOf(yzazrwnum));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            object.put("num", num - temp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // This runs after the conditions, so the record's own id replaces any "id" a
                    // condition put in.
                    if (data.has("id")) {
                        try {
                            int id = data.getInt("id");
                            object.put("id", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    MenuBean menuBean = new MenuBean();
                    menuBean.setTitle(operation.getText());
                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            Intent intent = Global.createIntent(
                                    ModuleUtil.transformModule(moduleId), mobileVw, FormActivity.class, FormActivity.this);
                            if (intent == null)
                                return;
                            intent.putExtra("readOnly", false);
                            intent.putExtra("submiturl", Global.BASEURL
                                    + "installTask/detailToTask");
                            intent.putExtra("data", object.toString());
                            intent.putExtra("transdetail", true);
                            intent.putExtra("isadd", true);
                            startActivity(intent);
                        }
                    });
                    menuItem.add(menuBean);

                }
            } else if (key.equals("datamodifyrequest")) {
                final String url = UrlUtil.getNormalUrl(operation.getSubmitUrl());
                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(operation.getText());
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        Intent intent = Global.createIntent(
                                ModuleUtil.transformModule(operation.getModuleId()),
                                operation.getMobileVw(), FormActivity.class, FormActivity.this);
                        if (intent == null)
                            return;
                        // This second intent is only a gate. If the dataModify add view can't be
                        // resolved, nothing opens.
                        Intent intent2 = Global.createIntent("dataModify", "dataModifyMAdd",
                                FormActivity.class, FormActivity.this);
                        if (intent2 == null) return;
                        intent.putExtra("data", data.toString());
                        intent.putExtra("isadd", true);
                        // An empty submit URL on the operation falls back to the generic
                        // dataModify insert endpoint.
                        if (operation.getSubmitUrl().isEmpty()) {
                            intent.putExtra("submiturl", Global.BASEURL
                                    + "dataModify/insert");
                        } else {
                            intent.putExtra("submiturl", url);
                        }
                        intent.putExtra("isdatamodify", true);
                        if (data.has("id")) {
                            try {
                                intent.putExtra("datamodifyid",
                                        data.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        intent.putExtra("datamodifydata",
                                data.toString());
                        startActivity(intent);
                    }
                });
                menuItem.add(menuBean);
            } else if (key.equals("transportlocus")) {
                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(operation.getText());
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        String url = Global.BASEURL + "transportLocus/list";
                        CommonRequestParams params = new CommonRequestParams(url);
                        params.addQueryStringParameter("isPaging", "false");
                        params.addQueryStringParameter("mainModuleId", ModuleUtil.transformModule(module));
                        params.addQueryStringParameter("order", "DESC");
                        params.addQueryStringParameter("sort", "dateCreated");
                        params.addQueryStringParameter("isExcludeEmp", "true");
                        // The track request is sent only for a saved record. Without an id the
                        // click does nothing.
                        if (data.has("id")) {
                            try {
                                // The query parameter is named after the module itself and carries
                                // the record id.
                                params.addQueryStringParameter(module, data.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            x.http().get(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        if (object.getJSONArray("data").length() > 0) {
                                            Intent intent = new Intent(FormActivity.this, MapActivity.class);
                                            intent.putExtra("data", object.getJSONArray("data").toString());
                                            startActivity(intent);
                                        } else {
                                            Global.showMessage("无记录");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    }
                });
                menuItem.add(menuBean);
            } else if (key.equals("createfareclaims")) {
                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(operation.getText());
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        Intent intent = Global.createIntent("fareClaims", "fareClaimsMAdd", FormActivity.class, FormActivity.this);
                        if (intent == null)
                            return;
                        JSONArray jsonArray = new JSONArray();
                        // The current record becomes the single element of the claim's "detail"
                        // array.
                        jsonArray.put(data);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("detail", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("data", jsonObject.toString());
                        intent.putExtra("special_fare_claims", true);
                        intent.putExtra("isadd", true);
                        intent.putExtra("readOnly", false);
                        intent.putExtra("submiturl", Global.BASEURL + "fareClaims/insert");
                        startActivity(intent);
                    }
                });
                menuItem.add(menuBean);
            } else if ("linkview".equals(key)) {
                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(operation.getText());
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        String linkId = JsonUtil.getString(data, "linkId");
                        String link_module_id = JsonUtil.getString(data, "module.moduleId");
                        // Both the linked record id and its module id are needed. If either is
                        // missing, the click does nothing.
                        if (linkId.isEmpty() || link_module_id.isEmpty()) return;
                        Map<String, Object> map = new HashMap<>();
                        map.put("moduleId", link_module_id);
                        map.put("id", linkId);
                        map.put("isMobile", true);

                        HttpRequestHelper.INSTANCE.requestOfPost(UrlUtil.getViewAndDataUrl(), map, new Function2<Boolean, JSONObject, Unit>() {

                            @Override
                            public Unit invoke(Boolean success, JSONObject json) {
                                if (!success) return null;

                                String link_viewId = JsonUtil.getString(json, "viewId");
                                JSONObject viewData = JsonUtil.getOptJSON(json, "viewData");
                                // The linked record opens read-only, and only if the server
                                // returned both a view id and view data.
                                if (link_viewId.isEmpty() || viewData == null) return null;

                                Intent intent = Global.createIntent(ModuleUtil.transformModule(link_module_id),
                                        link_viewId, FormActivity.class, FormActivity.this);
                                if (intent == null)
                                    return null;

                                intent.putExtra("data", viewData.toString());
                                intent.putExtra("readOnly", true);
                                FormActivity.this.startActivity(intent);

                                return null;
                            }
                        });
                    }
                });
                menuItem.add(menuBean);
            }
            return;
        }

        // From here on the key has a button, and the module's operation map is expected to hold
        // the same key.
        final ActionBarBtnModel itemBtn = btnMap.get(key);
        itemBtn.setText(moduleSet.getOperation().get(key).getText());
        itemBtn.setModule(module);
        itemBtn.setViewId(viewId);

        // Receive and refuse on install, repair and maintain tasks are offered only when taskState
        // is 2 and the owner is the current employee. If taskState or owner.id can't be read, the
        // JSONException is caught and the button is still added.
        if ((key.equals("receivetask") || key.equals("refusetask"))
                && ("installTask".equals(module) || "repairTask".equals(module) || "maintainTask".equals(module))) {
            try {
                if (!data.has("taskState"))
                    return;
                else {
                    if (data.getInt("taskState") != 2) {
                        return;
                    } else if (!(Global.EMPLOYEE_ID == data.getJSONObject("owner").getLong("id"))) {
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final OperationModel curop = moduleSet.getOperation().get(key);
        // This also keeps the last evaluated conditions in the field, not only in a local.
        userOptConditions = curop.getUserOptConditions();
        if (!hasUserOption(userOptConditions, data)) {
            return;
        }
        String mobileVw = curop.getMobileVw();
        String moduleId = curop.getModuleId();
        if (!ValueUtil.isEmpty(mobileVw)) {
            itemBtn.setMobileVw(mobileVw);
        }
        if (!ValueUtil.isEmpty(moduleId)) {
            itemBtn.setMobileModuleId(moduleId);
        }

        MenuBean menuBean = new MenuBean();
        menuBean.setTitle(itemBtn.getText());
        menuBean.setIconRes(itemBtn.getRes());

        String mobileVw1 = curop.getMobileVw();
        String moduleId1 = curop.getModuleId();
        if (!ValueUtil.isEmpty(mobileVw1)) {
            itemBtn.setMobileVw(mobileVw1);
        }
        if (!ValueUtil.isEmpty(moduleId1)) {
            itemBtn.setMobileModuleId(moduleId1);
        }
        menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
            @Override
            public void onItemClick() {
                excuteOperation(itemBtn.getCallback(), itemBtn);
            }
        });
        menuItem.add(menuBean);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button closes the form.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void excuteOperation(ActionBarBtnCallback callback,
                                 ActionBarBtnModel itemBtn) {
        callback.callback(data, itemBtn, FormActivity.this);
    }

    /**
     * When an upload widget finishes, the form continues submitting.
     */
    @Override
    public void onFinish() {
        callBackSubmit();
    }

    /**
     * Detail forms hand their values back to the caller. All other forms post to the server.
     */
    public void callBackSubmit() {
        if (isDetail) {
            saveFormData();
        } else {
            submit();
        }
    }

    /**
     * 表单提交
     */
    public void submit() {
        // With no submit URL the form does nothing.
        if (submitUrl == null || "".equals(submitUrl))
            return;
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(x.app().getString(R.string.nonetwork));
            return;
        }
        final CommonRequestParams requestParams = new CommonRequestParams(
                submitUrl);

        // The workflow-complete view posts a taskId instead of a module id, and sends it only when
        // many-task workflow is off. A data-modify request names the module under
        // dataModifyModuleId and posts under the fixed module id data_modify.
        if (!"myTaskWFMComplete".equals(viewId)) {
            if (isdatamodify) {
                requestParams.addBodyParameter("dataModifyModuleId",
                        ModuleUtil.transformModule(module));
                requestParams.addBodyParameter("objectId", datamodifyid);
                requestParams.addBodyParameter("moduleId", "data_modify");
            } else if (isReview){
                requestParams.addBodyParameter("module.moduleId", ModuleUtil.transformModule(module));
            } else {
                requestParams.addBodyParameter("moduleId",
                        ModuleUtil.transformModule(module));
            }
        } else if (!manyTaskWf) {
            requestParams.addBodyParameter("taskId", taskTypeId + "");
        }
        // auditState is sent only when the module enables history verses: 10 in history mode,
        // otherwise 0.
        if (moduleSet != null && moduleSet.getIsHistoryVerses()) {
            if (isHistoryVerses) {
                requestParams.addBodyParameter("auditState", 10 + "");
            } else {
                requestParams.addBodyParameter("auditState", 0 + "");
            }
        }
        if (data != null) {
            try {
                // Where the record id goes depends on the mode. Detail-to-task uses
                // installOrderDetail.id and review uses linkId. A single batch submit uses
                // customerIds as a one-element array, so id 42 becomes "[42]". Otherwise the id is
                // sent as "id".
                if (data.has("id")) {
                    //添加子任务
                    if (isTransDetail) {
                        requestParams.addBodyParameter("installOrderDetail.id",
                                data.getString("id"));
                    } else if (isReview) {
                        requestParams.addBodyParameter("linkId",
                                data.getString("id"));
                    }else if(isSubmitItemArray && !isManyEdit){
                        requestParams.addBodyParameter("customerIds",
                                "[" + data.getString("id") + "]");
                    } else {
                        requestParams.addBodyParameter("id",
                                data.getString("id"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The summary type follows the work-add suffix: day is 1, week is 2, month is 3. Checks
        // run in that order, and no match sends no type.
        if (ModuleUtil.transformModule(module).equals("plan_summary")) {
            if (Global.SUFFIX_WORKADD.contains("MAddday")) {
                requestParams.addBodyParameter("type", "1");
            } else if (Global.SUFFIX_WORKADD.contains("MAddweek")) {
                requestParams.addBodyParameter("type", "2");
            } else if (Global.SUFFIX_WORKADD.contains("MAddmonth")) {
                requestParams.addBodyParameter("type", "3");
            }
        }


        if (submitValues != null) {
            try {
                // A batch many-edit sends only the prepared id list as customerIds. Otherwise
                // every preset value is posted as a string. An exception stops the remaining keys,
                // because the catch is outside the loop.
                if (isSubmitItemArray && isManyEdit) {
                    requestParams.addBodyParameter("customerIds",
                            submitValues.getString("ids"));
                } else {

                    Iterator<String> iterator = submitValues.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        requestParams.addBodyParameter(key,
                                submitValues.getString(key));
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        JSONArray jarray = new JSONArray();
        JSONArray jOpt = new JSONArray();
        if (isdatamodify) {
            // A true result from these helpers aborts the submit before any request is sent.
            if (addDataModityIntoRequest(requestParams)) return;
        } else {
            if (addDataIntoRequest(requestParams, jarray, jOpt)) return;
        }

        // The rows collected into jarray are sent as one "data" parameter, only for a multi-record
        // edit that is not a batch submit.
        if (isManyEdit && jarray.length() > 0 && !isSubmitItemArray) {
            // 是编辑下的多条数据提交,并且他是一个数组
            requestParams.addBodyParameter("data", jarray.toString());
        }

        if (isSubmitItemArray) {
            requestParams.addBodyParameter("owner",
                    getfield().get("owner.name").getValue(true).toString());
        }

        if (viewSet.getSubmitListener() != null) {
            // A failed custom validation re-enables the OK button so the user can correct the form
            // and retry.
            if (viewSet.getSubmitListener().validate(fieldset.fields)) {

            } else {
                okBtn.setEnabled(true);
                return;
            }
        }

        String tips = getString(R.string.form_submit);
        // Re-submitting for audit warns that earlier submissions will be cleared, and flags the
        // request with isReAudit.
        if (isReaudit) {
            tips = "重新送审将会把之前已经送审的记录清除，确定继续吗？";
            requestParams.addBodyParameter("isReAudit", "true");
        }
        new AlertDialog(this).builder().setMsg(tips)
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait dialog is created once and reused on later submits.
                if (waitDialog == null) {
                    waitDialog = new WaitDialog(FormActivity.this, "请稍后...");
                }
                waitDialog.show();
                // The request is sent only after the user confirms. The OK button is re-enabled
                // right after the post is queued, not when the response arrives.
                x.http().post(requestParams,
                        new CommonHttpCallback(FormActivity.this, 1));
                okBtn.setEnabled(true);
            }
        }).show();
    }


    /**
     * Fields marked not to submit are skipped before validation, so they are never validated. The
     * first invalid field aborts the save, and no result is set.
     */
    public void saveFormData() {
        JSONObject json = new JSONObject();
        for (String key : fieldset.fields.keySet()) {
            BaseField field = fieldset.fields.get(key);
            String name = field.getName();
            Object value = field.getValue(false);
            if (!field.isSubmitValue())
                continue;
            if (!field.validate()) {
                return;
            }
            // 空值不提交
            if (ValueUtil.isEmpty(value))
                continue;
            // Empty values have already been left out, so only filled fields reach the result.
            if (field instanceof DateField) {
                // 提交后台的日期格式和手机端显示的不一样，需要转换
                JsonUtil.putObject(json, name, Global.UTCFORMAT.format(value));
            } else if (field instanceof SelectListField) {
                // Select fields are stored under the part of the name before the first dot, so
                // "customer.name" becomes "customer".
                String key_ = name.split("\\.")[0];
                JsonUtil.putObject(json, key_, value);
            } else {
                JsonUtil.putObject(json, name, value);
            }
        }
        Intent intent = new Intent();
        if (data != null) {
            if (data.has("id"))
                intent.putExtra("id", JsonUtil.getInt(data, "id"));
        }
        intent.putExtra("afterSumTargetField", (Serializable) getFormula());
        intent.putExtra("data", json.toString());
        if (arrayDetailShare != null) {
            intent.putExtra("arrayDetailShare", arrayDetailShare.toString());
        }
        // -1 means the row has no index, and then no detailindex is returned.
        if (detailIndex != -1) {
            intent.putExtra("detailindex", detailIndex);
        }
        // The caller receives the values together with the record id, the formula targets and the
        // share array when present. The form then closes.
        setResult(RESULT_OK, intent);
        okBtn.setEnabled(true);
        finish();
    }

}
