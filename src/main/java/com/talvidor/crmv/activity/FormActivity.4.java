package com.talvidor.crmv.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.AlertDialog;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

/**
 * Form screen for one record of a module. It builds action-bar menu entries from configured
 * operations and receives upload-finished callbacks from photo, sign and card fields.
 */
@ContentView(com.talvidor.crmv.R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {


    private String module;

    /**
     * Record shown in this form. The add, update, copy and confirm menu actions read it when
     * clicked, not when the menu is built, so later changes to it reach them.
     */
    protected JSONObject data;

    private ModuleModel moduleSet;
    /**
     * Must be initialised before dealWithPcOperation runs, because each add, update, copy or
     * confirm operation appends one entry here.
     */
    private ArrayList<MenuBean> menuItem;

    /**
     * Overwritten on each dealWithPcOperation call, so it holds only the conditions of the last
     * operation processed.
     */
    private JSONArray userOptConditions;


    /**
     * Turns one configured operation into a menu action, but only when hasUserOption accepts its
     * conditions for the current record. "many" operations go to dealWithLocOperation whatever
     * their optType, and so do "del" operations. For the other types, at most one branch matches,
     * since optType equals one string.
     */
    private void dealWithPcOperation(OperationModel operationModel, Menu menu, Map<String, ActionBarBtnModel> actionBarBtnMap, String row_op) {
        userOptConditions = operationModel.getUserOptConditions();
        if (hasUserOption(userOptConditions, data)) {
            String optType = operationModel.getOptType();
            String optRecords = operationModel.getOptRecords();
            if (!TextUtils.isEmpty(optRecords) && optRecords.equals("many")) {
                dealWithLocOperation(operationModel, menu, actionBarBtnMap, row_op);
            } else if (!TextUtils.isEmpty(optType)) {
                if (optType.equals("del")) {
                    dealWithLocOperation(operationModel, menu, actionBarBtnMap, row_op);
                }
                if (optType.equals("add")) {
                    final String url = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
                    // Init conditions are "field:value" pairs separated by ";"
                    String dataTemp = moduleSet.getInitConditions();
                    // Prefill values for the new record. Module conditions are applied first and
                    // operation conditions second. A later plain key replaces an earlier one,
                    // while nested keys are merged into the same child object.
                    final JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(dataTemp)) {
                        String[] datas = dataTemp.split(";");
                        for (int i = 0; i < datas.length; i++) {
                            // A value containing a colon keeps only its text up to the next colon.
                            // An entry with no colon makes temp[1] throw, and the catch below
                            // skips just that entry.
                            String[] temp = datas[i].split(":");
                            try {
                                // Numeric values are copied as their string text, not looked up in
                                // data. For example, "status:1" gives {"status":"1"}.
                                if (ValueUtil.isNumber(temp[1])) {
                                    jsonObject.put(temp[0], temp[1]);
                                } else {
                                    // Reference field. For example, "customer:customer.id" gives
                                    // {"customer":{"id":<value looked up in data by
                                    // customer.id>}}. The child object is stored even when the
                                    // lookup returns null, so the key then maps to an empty
                                    // object.
                                    if (temp[1].equals("id") || temp[1].contains(".id")) {
                                        String table = temp[0];
                                        JSONObject jsonObject1 = new JSONObject();
                                        if (jsonObject.has(table)) {
                                            jsonObject1 = jsonObject.getJSONObject(table);
                                        }
                                        Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                        if (objValue != null) {
                                            jsonObject1.put("id", objValue);

                                        }
                                        jsonObject.put(table, jsonObject1);
                                    } else {
                                        if (temp[0].contains(".")) {
                                            // The dot is escaped because split takes a regex. Only
                                            // the first two segments are used, so "a.b.c:x" writes
                                            // only a.b.
                                            String[] arr = temp[0].split("\\.");
                                            String table = arr[0];
                                            JSONObject jsonObject1 = new JSONObject();
                                            // If this key already holds a non-object value,
                                            // getJSONObject throws and the entry is skipped.
                                            if (jsonObject.has(table)) {
                                                jsonObject1 = jsonObject.getJSONObject(table);
                                            }
                                            Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject1.put(arr[1], objValue);

                                            }
                                            jsonObject.put(table, jsonObject1);
                                        } else {
                                            // A plain key is written only when the looked-up value
                                            // is non-null, so a missing source leaves the key
                                            // absent.
                                            String table = temp[0];
                                            Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject.put(table, objValue);

                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Same parsing as the module conditions above, repeated for the operation's
                    // own conditions.
                    String dataTemp1 = operationModel.getInitConditions();
                    if (!TextUtils.isEmpty(dataTemp1)) {
                        String[] datas = dataTemp1.split(";");
                        for (int i = 0; i < datas.length; i++) {
                            String[] temp = datas[i].split(":");
                            try {
                                if (ValueUtil.isNumber(temp[1])) {
                                    jsonObject.put(temp[0], temp[1]);
                                } else {
                                    if (temp[1].equals("id") || temp[1].contains(".id")) {
                                        String table = temp[0];
                                        JSONObject jsonObject1 = new JSONObject();
                                        if (jsonObject.has(table)) {
                                            jsonObject1 = jsonObject.getJSONObject(table);
                                        }
                                        Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                        if (objValue != null) {
                                            jsonObject1.put("id", objValue);

                                        }
                                        jsonObject.put(table, jsonObject1);
                                    } else {
                                        if (temp[0].contains(".")) {
                                            String[] arr = temp[0].split("\\.");
                                            String table = arr[0];
                                            JSONObject jsonObject1 = new JSONObject();
                                            if (jsonObject.has(table)) {
                                                jsonObject1 = jsonObject.getJSONObject(table);
                                            }
                                            Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject1.put(arr[1], objValue);

                                            }
                                            jsonObject.put(table, jsonObject1);
                                        } else {
                                            String table = temp[0];
                                            Object objValue = ValueUtil.dateFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject.put(table, objValue);

                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // jsonObject is built once, here, so a click sends the prefill computed from
                    // data at menu-build time.
                    MenuBean menuEntity = new MenuBean();
                    menuEntity.setTitle(operationModel.getText());
                    menuEntity.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            if (!ValueUtil.isEmpty(operationModel.getModuleId()) && !ValueUtil.isEmpty(operationModel.getMobileVw())) {
                                Intent intent = Global.createIntent(ModuleUtil.transformModule(operationModel.getModuleId()), operationModel.getMobileVw(), FormActivity.class, FormActivity.this);
                                if (intent == null) {
                                    return;
                                }
                                // Data-modify requests abort when the dataModify add view cannot
                                // be resolved. The intent returned by that check is not used.
                                if (row_op.equals("datamodifyrequest")) {
                                    if (Global.createIntent("dataModify", "dataModifyMAdd", FormActivity.class, FormActivity.this) == null) {
                                        return;
                                    }
                                }
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("isadd", true);
                                // With no configured submit URL, the insert endpoint is derived
                                // from the module. For example, module "customer" gives BASEURL +
                                // "customer/insert".
                                if (operationModel.getSubmitUrl().isEmpty()) {
                                    if (row_op.equals("datamodifyrequest")) {
                                        intent.putExtra("submiturl", Global.BASEURL + "dataModify/insert");
                                    } else {
                                        intent.putExtra("submiturl", Global.BASEURL + FormActivity.this.module + "/insert");
                                    }
                                } else {
                                    intent.putExtra("submiturl", url);
                                }
                                if (row_op.equals("datamodifyrequest")) {
                                    intent.putExtra("isdatamodify", true);
                                    // getString also returns a numeric id as text. With no id, the
                                    // datamodifyid extra is simply left out.
                                    if (data.has("id")) {
                                        try {
                                            intent.putExtra("datamodifyid", data.getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The full current record goes along with the prefill,
                                    // separately from the "data" extra.
                                    intent.putExtra("datamodifydata", data.toString());
                                }
                                startActivity(intent);
                            } else {
                                Global.showMessage("自定义操作项未配置视图");
                            }
                        }
                    });
                    menuItem.add(menuEntity);
                }
                if (optType.equals("update")) {
                    final String url = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
                    MenuBean menuEntity = new MenuBean();
                    menuEntity.setTitle(operationModel.getText());
                    menuEntity.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            if (!ValueUtil.isEmpty(operationModel.getModuleId()) && !ValueUtil.isEmpty(operationModel.getMobileVw())) {
                                Intent intent = Global.createIntent(ModuleUtil.transformModule(operationModel.getModuleId()), operationModel.getMobileVw(), FormActivity.class, FormActivity.this);
                                if (intent == null) {
                                    return;
                                }
                                // Edit passes the whole current record, including its id, unlike
                                // add, which passes only the prefill.
                                intent.putExtra("data", data.toString());
                                if (operationModel.getSubmitUrl().isEmpty()) {
                                    intent.putExtra("submiturl", Global.BASEURL + FormActivity.this.module + "/update");
                                } else {
                                    intent.putExtra("submiturl", url);
                                }

                                // Matches any row_op ending in "re-audit", not only one exact
                                // value.
                                if (row_op.endsWith("re-audit")) {
                                    intent.putExtra("reaudit", true);
                                }
                                intent.putExtra("isEdit", true);
                                startActivity(intent);
                            } else {
                                Global.showMessage("操作项视图错误");
                            }
                        }
                    });
                    menuItem.add(menuEntity);
                }
                if (optType.equals("copy")) {
                    final String url = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
                    MenuBean menuEntity = new MenuBean();
                    menuEntity.setTitle(operationModel.getText());
                    menuEntity.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            if (!ValueUtil.isEmpty(operationModel.getModuleId()) && !ValueUtil.isEmpty(operationModel.getMobileVw())) {
                                Intent intent = Global.createIntent(ModuleUtil.transformModule(operationModel.getModuleId()), operationModel.getMobileVw(), FormActivity.class, FormActivity.this);
                                if (intent == null) {
                                    return;
                                }
                                // This removes id from the activity's own data object, not from a
                                // copy. Every later use of data on this screen, including update
                                // and confirm, sees the record without an id.
                                if (data.has("id")) {
                                    data.remove("id");
                                }
                                intent.putExtra("data", data.toString());
                                if (operationModel.getSubmitUrl().isEmpty()) {
                                    intent.putExtra("submiturl", Global.BASEURL + FormActivity.this.module + "/insert");
                                } else {
                                    intent.putExtra("submiturl", url);
                                }

                                startActivity(intent);
                            } else {
                                Global.showMessage("操作项视图错误");
                            }
                        }
                    });
                    menuItem.add(menuEntity);
                }
                if (optType.equals("confirm")) {
                    final String url = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
                    final String confirmUrl;
                    // The endpoint and prompt are fixed when the menu is built. Without a
                    // configured submit URL, the endpoint is BASEURL + module + "/confirm".
                    // Without confirm text, a default prompt is used.
                    if (operationModel.getSubmitUrl().isEmpty()) {
                        confirmUrl = Global.BASEURL + module + "/confirm";
                    } else {
                        confirmUrl = url;
                    }
                    String confirmText = operationModel.getConfirmText();
                    final String text;
                    if (TextUtils.isEmpty(confirmText)) {
                        text = "确认操作？";
                    } else {
                        text = confirmText;
                    }
                    // Expected to be a JSON array of {"fieldName", "fieldValue"} objects. Each
                    // pair is sent as one extra query parameter.
                    final String updateField = operationModel.getUpdateField();
                    MenuBean menuEntity = new MenuBean();
                    menuEntity.setTitle(operationModel.getText());
                    menuEntity.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            new AlertDialog(FormActivity.this).builder().setMsg(text)
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final WaitDialog progressDialog = new WaitDialog(FormActivity.this, "请稍后...");
                                    CommonRequestParams params = new CommonRequestParams(confirmUrl);
                                    try {
                                        // The record must carry an id. If it does not, or
                                        // updateField is not such an array, a JSONException skips
                                        // the request entirely.
                                        params.addQueryStringParameter("id", data.getString("id"));
                                        params.addQueryStringParameter("moduleId", ModuleUtil.transformModule(module));
                                        JSONArray array = new JSONArray(updateField);
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            params.addQueryStringParameter(object.getString("fieldName"), object.getString("fieldValue"));

                                        }
                                        // The progress dialog may be dismissed from onSuccess or
                                        // onError and again from onFinished. The isShowing checks
                                        // make every dismissal after the first do nothing.
                                        x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                                            @Override
                                            public void onSuccess(JSONObject obj, int pages, String msg) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Global.showMessage("操作成功");
                                                // After a successful confirm, this form closes.
                                                finish();
                                            }

                                            @Override
                                            public void onError(int code, String msg) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

                                            }

                                            @Override
                                            public void onFinished() {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        }, 0));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                        }
                    });
                    menuItem.add(menuEntity);

                }
            }
        }
    }

}
