package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.MultiSelectField;
import com.talvidor.crmv.widget.NumField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectField;
import com.talvidor.crmv.widget.SelectListField;
import com.talvidor.crmv.widget.SelectListMultiField;
import com.talvidor.crmv.widget.SelectListMultiTextField;
import com.talvidor.crmv.widget.SelectListTextField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.TextField;
import com.talvidor.crmv.widget.view.AlertDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Form screen whose fields start other activities for input. Each result is routed by request code
 * to the field held in toSetField, or else triggers a server action on the shown record.
 */
@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {

    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;

    /**
     * This is the field that started the pending activity. Each branch checks its type, so a
     * result for a different field kind is ignored.
     */
    public BaseField toSetField;
    public boolean isAdd;
    /**
     * This is the record shown on the form. Transfer, allocation and dispatch read its "id", and
     * they throw if it has none.
     */
    protected JSONObject data;
    private String module;
    private String viewId;


    /**
     * Sent as the only task id in the delegate requests.
     */
    private int taskTypeId;

    /**
     * Dispatches on requestCode, and only for RESULT_OK. Field results are written into toSetField
     * and its linked fields, and the action codes post to the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results skip all handling and go straight to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                //添加选择图片
                if (toSetField instanceof PhotoFieldL) {
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(BGAPhotoPickerActivity.getSelectedImages(data));
                }
            } else if (requestCode == 200) {
                //点击图片
                if (toSetField instanceof PhotoFieldL) {
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(BGAPhotoPickerPreviewActivity.getSelectedImages(data));
                }
            } else if (requestCode == 400) {
                //点击拍照
                if (toSetField instanceof PhotoFieldL) {
                    String photoPath = data.getStringExtra("extra_output");
                    Log.e("PhotoPath", photoPath);
                    ArrayList<String> selectedImages = ((PhotoFieldL) toSetField).getImageList();
                    int position = ((PhotoFieldL) toSetField).getImagePosition();
                    ArrayList<String> photopath = new ArrayList<>();
                    for (int i = 0; i < selectedImages.size(); i++) {
                        String path = selectedImages.get(i);
                        // The list is rebuilt at the same size, with the new photo swapped in at
                        // the retaken position. [a, b, c] with position 1 gives [a, new, c]. A
                        // position outside the list replaces nothing.
                        if (i == position) {
                            //重新选择图片
                            photopath.add(photoPath);
                        } else {
                            photopath.add(path);
                        }
                    }
                    ((PhotoFieldL) toSetField).mPhotosSnpl.setData(photopath);
                }

            } else if (requestCode == 300) {
                //点击相机图标
                if (toSetField instanceof PhotoFieldL) {
                    ArrayList<String> photopath = new ArrayList<>();
                    // The camera wrote to the path the field stored before launching it, so the
                    // result intent's extras are not read here.
                    photopath.add(((PhotoFieldL) toSetField).mCurrentPhotoPath);
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(photopath);
                }

            } else if (requestCode == 3) {
                if (toSetField instanceof SelectListField) {
                    try {
                        String content = data.getStringExtra("data");
                        if (ValueUtil.isEmpty(content)) {
                            // Returning here also skips super.onActivityResult at the end of the
                            // method.
                            return;
                        }
                        // The picked row becomes this field's value first. The steps below then
                        // fill related fields in this order: id-linked fields, initName mappings,
                        // linkageCondition, toSet, and last the detail rows.
                        JSONObject p = new JSONObject(content);
                        toSetField.setValue(p);
                        Log.e("object", p.toString());
                        /** 第一步赋值 */
                        String toSetFieldName = toSetField.getName();
                        Map<String, BaseField> fs = fieldset.fields;
                        if (toSetField.getParams().has("name")) {
                            String valueToConame = toSetField.getParams().getString("name");
                            Iterator<Map.Entry<String, BaseField>> entries = fs.entrySet().iterator();
                            String textFieldName = null;
                            // "customer.name" gives "customer". split returns an empty array only
                            // when the name is nothing but dots, and then the whole name is used.
                            String[] split = valueToConame.split("\\.");
                            if (split.length > 0) {
                                textFieldName = split[0];
                            } else {
                                textFieldName = valueToConame;
                            }
                            while (entries.hasNext()) {
                                Map.Entry<String, BaseField> entry = entries.next();
                                BaseField fi = entry.getValue();
                                //关联选择ID的字段
                                String filedName = fi.getName();
                                // The match is by substring, not by prefix. With name
                                // "customer.name", both "customer.id" and "customerType.id"
                                // contain "customer" and are filled. Only the field named exactly
                                // "customer.name" is skipped.
                                if (textFieldName != null && filedName.contains(textFieldName) && !valueToConame.equals(filedName)) {
                                    String[] values = filedName.split("\\.");
                                    // The part after the first dot is the key read from the picked
                                    // row, so field "customer.id" takes p.id. A field name without
                                    // a dot is never filled here.
                                    if (values.length > 1 && p.has(values[1])) {//提取同一模块ParentID id
                                        String idStr = p.getString(values[1]);
                                        fi.setValue(idStr);
                                        Object subObj = ValueUtil.dateFromJSON(p, filedName.split("\\.")[0]);
                                        if (subObj != null && subObj instanceof JSONObject) {
                                            linkedMethod(filedName, fi, (JSONObject) subObj);
                                        }
                                    }

                                }
                            }
                        }
                        if (p.has("id")) {
                            toSetField.setFieldId(p.getString("id"));
                        }
                        Map<String, String> initName = fieldset.initName;
                        if (initName.size() > 0) {
                            Iterator<Map.Entry<String, String>> initEntry = initName.entrySet().iterator();
                            while (initEntry.hasNext()) {
                                Map.Entry<String, String> entry = initEntry.next();
                                String fieldName = entry.getKey();
                                String valueStr = entry.getValue();
                                BaseField bf = fieldset.fields.get(fieldName);
                                // The mapped path is split into its first segment and the rest.
                                // "item.name.short" gives firstStr "item" and substrS
                                // "name.short".
                                String[] tempStr = valueStr.split("\\.");
                                String firstStr = tempStr[0];
                                StringBuffer sb = new StringBuffer();
                                for (int bb = 0; bb < tempStr.length; bb++) {
                                    if (bb > 0) {
                                        if (bb < tempStr.length - 1) {
                                            sb.append(tempStr[bb]);
                                            sb.append(".");
                                        } else {
                                            sb.append(tempStr[bb]);
                                        }
                                    }
                                }
                                String substrS = sb.toString();
                                // A mapping applies only when the picked row has the first key of
                                // the rest, e.g. "name" for "name.short".
                                if (p.has(substrS.split("\\.")[0])) {
                                    //为 item | item.name
                                    if (bf != null) {
                                        // A mapping applies only when its first segment appears in
                                        // the selecting field's name, so one initName map can
                                        // serve several select fields.
                                        if (toSetFieldName.contains(firstStr)) {
                                            // A select-list target takes the whole value under the
                                            // first key of the rest and cascades through
                                            // linkedMethod. Any other target takes the leaf: it
                                            // uses the literal dotted key when p has one, and
                                            // ValueUtil.dateFromJSON otherwise.
                                            if (bf instanceof SelectListField) {
                                                bf.setValue(p.get(substrS.split("\\.")[0]));
                                                Object subObj = ValueUtil.dateFromJSON(p, substrS.split("\\.")[0]);
                                                if (subObj != null && subObj instanceof JSONObject) {
                                                    linkedMethod(substrS, bf, (JSONObject) subObj);
                                                }
                                            } else {
                                                if (p.has(substrS)) {
                                                    bf.setValue(p.get(substrS));
                                                } else {
                                                    bf.setValue(ValueUtil.dateFromJSON(p, substrS));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        JSONObject params = toSetField.getParams();
                        // Each entry needs both fieldName and linkageFieldName. A missing key
                        // throws, and the catch at the end of this branch then skips toSet and
                        // pullDetail as well.
                        if (params.has("linkageCondition")) {
                            JSONArray array = params.getJSONArray("linkageCondition");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject object = array.getJSONObject(j);
                                String fieldName = object.getString("fieldName");
                                Log.e("fieldName", fieldName);
                                String linkageFieldName = object.getString("linkageFieldName");
                                BaseField bf = fieldset.fields.get(linkageFieldName);
                                if (bf != null) {
                                    // A select-list target gets the value under the first path
                                    // segment, e.g. fieldName "contact.name" gives the value at
                                    // p's "contact". It cascades only when that value is a
                                    // JSONObject. Other targets get the value at the full path.
                                    if (bf instanceof SelectListField) {
                                        Object subObj = ValueUtil.dateFromJSON(p, fieldName.split("\\.")[0]);
                                        if (subObj != null && subObj instanceof JSONObject) {
                                            bf.setValue((JSONObject) subObj);
                                            linkedMethod(linkageFieldName, bf, (JSONObject) subObj);
                                        } else {
                                            bf.setValue(subObj);
                                        }

                                    } else {
                                        bf.setValue(ValueUtil.dateFromJSON(p, fieldName));
                                    }
                                }

                            }
                        }
                        if (toSetField.getParams().has("toSet")) {
                            // toSet is stored as a JSON string, not as an array, so it is read
                            // with getString and then parsed. Each entry copies p[from] into the
                            // field named by to, e.g. {"from":"phone","to":"tel"}.
                            JSONArray array = new JSONArray(toSetField.getParams().getString("toSet"));
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // The catch is per entry, so one malformed entry does not stop
                                    // the other entries or the pullDetail step.
                                    try {
                                        JSONObject object = array.getJSONObject(i);
                                        if (fieldset.fields.containsKey(object.getString("to")) && p.has(object.getString("from"))) {
                                            BaseField field = fieldset.fields.get(object.getString("to"));
                                            if (field != null) {
                                                field.setValue(p.get(object.getString("from")));
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (toSetField.getParams().has("pullDetail")) {
                            String value = toSetField.getParams().getString("pullDetail");
                            // Detail rows are pulled only on add forms: when isAdd is set, or when
                            // viewId ends in "madd" in any letter case, e.g. "orderMAdd".
                            if (viewId.toLowerCase().endsWith("MAdd".toLowerCase()) || isAdd) {
                                setDetailData(value, p);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == 24) {
                if (toSetField instanceof SelectListTextField) {
                    String content = data.getStringExtra("data");
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Object s = ValueUtil.dateFromJSON(jsonObject, ((SelectListTextField) toSetField).
                                getSelectValueField());
                        // When there is no value at the configured path, the field is cleared
                        // instead of keeping its old value.
                        if (ValueUtil.isEmpty(s)) {
                            Global.showMessage("没有相关联的值");
                            toSetField.setValue("");
                        } else {
                            toSetField.setValue(s);
                        }
                        String extraValue = ((SelectListTextField) toSetField).getExtraValues();
                        //加入隐藏值
                        if (!ValueUtil.isEmpty(((SelectListTextField) toSetField).getHiddenName())) {
                            if (jsonObject.has("id")) {
                                String hiddenNameValue = jsonObject.getString("id");
                                ((SelectListTextField) toSetField).setHiddenNameValue(hiddenNameValue);
                            }
                        }
                        // Returning here also skips super.onActivityResult at the end of the
                        // method.
                        if (ValueUtil.isEmpty(extraValue)) {
                            return;
                        }
                        // extraValues is a comma-separated list of "field:path" pairs, and
                        // semicolons are ignored. "tel:phone;,city:addr.city" sets field tel from
                        // the picked row's phone and field city from addr.city. Each pair needs a
                        // colon with text after it, because va[1] is read directly.
                        String[] vs = extraValue.split(",");
                        for (String v : vs) {
                            String[] va = v.replace(";", "").split(":");
                            if (ValueUtil.isEmpty(va[0]) || ValueUtil.isEmpty(va[1])) {
                                continue;
                            }
                            Object value2 = ValueUtil.dateFromJSON(jsonObject, va[1]);
                            BaseField field = getfield().get(va[0]);
                            if (field != null) {
                                field.setValue(value2);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else if (requestCode == 7) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    // Transfer sends the shown record's id and the picked member's id as owner. On
                    // success the form closes.
                    params.addQueryStringParameter("id", this.data.getString("id"));
                    params.addQueryStringParameter("owner", p.getString("id"));
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Toast.makeText(FormActivity.this, "转移成功", Toast.LENGTH_SHORT).show();
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            // The generic failure message is shown only when no message came back.
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 22) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    // customerIds is sent as a one-element list string, so id 42 gives "[42]".
                    params.addQueryStringParameter("customerIds", "[" + this.data.getString("id") + "]");
                    params.addQueryStringParameter("owner", p.getString("id"));
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Toast.makeText(FormActivity.this, "转移成功", Toast.LENGTH_SHORT).show();
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 9) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    if (getModule().equals("customer")) {
                        params.addQueryStringParameter("customerIds", "[" + this.data.getString("id") + "]");
                    } else {
                        params.addQueryStringParameter("id", this.data.getString("id"));
                    }
                    // Here the owner id is nested under member. Customer records send customerIds,
                    // and other modules send id.
                    params.addQueryStringParameter("owner", p.getJSONObject("member").getString("id"));
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Toast.makeText(FormActivity.this, "转移成功", Toast.LENGTH_SHORT).show();
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 4) {
                if (toSetField instanceof DetailField) {
                    try {
                        List<SumTargetBean> sumTargetBeen = (List<SumTargetBean>) data.getSerializableExtra("afterSumTargetField");
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        String detailShareData = data.getStringExtra("arrayDetailShare");
                        // Shared values are applied before the new row is added.
                        if (!ValueUtil.isEmpty(detailShareData)) {
                            JSONArray shares = new JSONArray(detailShareData);
                            ((DetailField) toSetField).updateDetail(shares);
                        }
                        ((DetailField) toSetField).addDetail(p);
                        // Each bean triggers one recalculation after the row change, so every
                        // configured total follows the new set of rows.
                        if (sumTargetBeen != null) {
                            ((DetailField) toSetField).setTargetField(sumTargetBeen);
                            for (int i = 0; i < sumTargetBeen.size(); i++) {
                                SumTargetBean sumTargetBean = sumTargetBeen.get(i);
                                String afterSumTargetField = sumTargetBean.getAfterSumTargetField();
                                String formulaTargetField = sumTargetBean.getFormulaTargetField();
                                boolean isCapital = sumTargetBean.isCapital();
                                calculate(toSetField, afterSumTargetField, formulaTargetField, isCapital);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 25) {
                if (toSetField instanceof DetailField) {
                    try {
                        List<SumTargetBean> sumTargetBeen = (List<SumTargetBean>) data.getSerializableExtra("afterSumTargetField");
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        // The picked row is mapped through detailPopCondition's selectValues
                        // before it is added. A missing selectValues key throws, and then no row
                        // is added.
                        JSONObject json = JsonUtil.transJson(((DetailField) toSetField).detailPopCondition.getString("selectValues"), p);
                        ((DetailField) toSetField).addDetail(json);
                        if (sumTargetBeen != null) {
                            ((DetailField) toSetField).setTargetField(sumTargetBeen);
                            for (int i = 0; i < sumTargetBeen.size(); i++) {
                                SumTargetBean sumTargetBean = sumTargetBeen.get(i);
                                String afterSumTargetField = sumTargetBean.getAfterSumTargetField();
                                String formulaTargetField = sumTargetBean.getFormulaTargetField();
                                boolean isCapital = sumTargetBean.isCapital();
                                calculate(toSetField, afterSumTargetField, formulaTargetField, isCapital);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 5) {
                if (toSetField instanceof DetailField) {
                    try {
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        // -1 from either extra means absent. Without a detail index, the edit is
                        // dropped.
                        int index = data.getIntExtra("detailindex", -1);
                        // The id is read as an int extra. An id sent as any other type reads as -1
                        // and is not put into the row.
                        long id = data.getIntExtra("id", -1);
                        Log.e("detailedit", p.toString());
                        if (index != -1) {
                            if (id != -1) {
                                p.put("id", id);
                            }
                            /** 判断是不是字段同步 */
                            String detailShareData = data.getStringExtra("arrayDetailShare");
                            if (!ValueUtil.isEmpty(detailShareData)) {
                                JSONArray shares = new JSONArray(detailShareData);
                                ((DetailField) toSetField).updateDetail(shares);
                            }
                            ((DetailField) toSetField).updateDetail(index, p);
                            /** 计算公式 */
                            List<SumTargetBean> afterSumTargetField = (List<SumTargetBean>) data.getSerializableExtra("afterSumTargetField");
                            if (afterSumTargetField != null) {
                                for (int i = 0; i < afterSumTargetField.size(); i++) {
                                    SumTargetBean sumTargetBean = afterSumTargetField.get(i);
                                    String afterSumTargetFieldTmp = sumTargetBean.getAfterSumTargetField();
                                    String formulaTargetField = sumTargetBean.getFormulaTargetField();
                                    boolean isCapital = sumTargetBean.isCapital();
                                    calculate(toSetField, afterSumTargetFieldTmp, formulaTargetField, isCapital);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 11) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/delegateTasks"));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    // taskTypeId is sent as a one-element list. type is "1" here and "2" in the
                    // next branch, and each branch shows its own success message.
                    params.addQueryStringParameter("taskIds", "[" + this.taskTypeId + "]");
                    params.addQueryStringParameter("delegateEmployee", p.getString("id"));
                    params.addQueryStringParameter("type", "1");
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Global.showMessage("会审成功");
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 12) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/delegateTasks"));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addQueryStringParameter("taskIds", "[" + this.taskTypeId + "]");
                    params.addQueryStringParameter("delegateEmployee", p.getString("id"));
                    params.addQueryStringParameter("type", "2");
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Global.showMessage("转办成功");
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 8) {
                // The allocation URL is built from the module name, and moduleId is its form from
                // Global.transformModule.
                CommonRequestParams params = new CommonRequestParams(Global.BASEURL + getModule() + "/allocate");
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addQueryStringParameter("moduleId", Global.transformModule(getModule()));
                    params.addQueryStringParameter("id", this.data.getString("id"));
                    params.addQueryStringParameter("owner", p.getString("id"));
                    x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Global.showMessage("派单成功");
                            FormActivity.this.finish();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 13) {
                // Only a signature field with a returned url is updated.
                if (toSetField instanceof SignField && data.getStringExtra("url") != null) {
                    String signature = data.getStringExtra("url");
                    if (signature != null) {
                        toSetField.setValue(signature);
                    }
                }
            } else if (requestCode == 14) {
                if (toSetField instanceof MultiSelectField && data.getStringExtra("data") != null) {
                    String value = data.getStringExtra("data");
                    toSetField.setValue(value);
                }
            } else if (requestCode == 18) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("content");
                    ((TextField) toSetField).setPrefixCode(content);
                    ((TextField) toSetField).setRuleValue(((TextField) toSetField).getRuleList());
                }
            } else if (requestCode == 17) {
                if (toSetField instanceof TextField) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    toSetField.setValue(scanResult);
                }
            } else if (requestCode == 15) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("content");
                    toSetField.setValue(content);
                }
            } else if (requestCode == 26) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("CourierNumber");
                    toSetField.setValue(content);
                }
            } else if (requestCode == 16) {
                if (toSetField instanceof NumField) {
                    String content = data.getStringExtra("content");
                    toSetField.setValue(content);
                }
            } else if (requestCode == 20) {
                CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/allocation");
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("ownerId", p.getString("id"));
                    params.addBodyParameter("moduleId", Global.transformModule(module));
                    // This is sent as a GET with body parameters. On success the form is refreshed
                    // instead of closed.
                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Global.showMessage("分配成功");
                            FormActivity.this.refresh();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 19) {
                try {
                    String content = data.getStringExtra("data");
                    // obj is final so the dialog and the allocation callbacks can still read the
                    // chosen owner id after this method returns.
                    final JSONObject obj = new JSONObject(content);
                    // Allocation takes two steps: this call checks the recovery limit first. The
                    // allocation request is sent only from its success callback, either directly
                    // or after the user confirms.
                    CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit");
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("ownerId", obj.getString("id"));
                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            try {
                                // The local String data shadows the activity's data field inside
                                // this callback, so the record id below is read through
                                // FormActivity.this.data.
                                String data = result.getString("data");
                                // Both data and recoverDays are required. If either key is
                                // missing, the JSONException is caught below and no allocation
                                // request is sent.
                                int days = result.getInt("recoverDays");
                                Log.e("module", module);
                                // A non-empty data string needs the user's confirmation; an empty
                                // one allocates without asking. With recoverDays 30, for example,
                                // the message reads "...不超过30天...".
                                if (!ValueUtil.isEmpty(data)) {
                                    String title = "确认分配？";
                                    String msgTmp = data + "距离上次回收时间不超过" + days + "天，确认继续分配吗？";
                                    new AlertDialog(FormActivity.this).builder().setTitle(title).setMsg(msgTmp)
                                            .setPositiveButton("确认", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/allocation");
                                                    try {
                                                        params.addBodyParameter("customers", "[" + FormActivity.this.data.getString("id") + "]");
                                                        params.addBodyParameter("ownerId", obj.getString("id"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    params.addBodyParameter("moduleId", Global.transformModule(module));

                                                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                                                        @Override
                                                        public void onSuccess(JSONObject result, int tag, String msg) {
                                                            Global.showMessage("分配成功");
                                                            FormActivity.this.refresh();
                                                        }

                                                        @Override
                                                        public void onError(int tag, String msg) {
                                                            if (ValueUtil.isEmpty(msg)) {
                                                                Global.showMessage("操作失败");
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(Callback.CancelledException cex) {

                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }
                                                    }, 0));
                                                }
                                            }).setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }).show();
                                } else {
                                    CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/allocation");
                                    try {
                                        params.addBodyParameter("customers", "[" + FormActivity.this.data.getString("id") + "]");
                                        params.addBodyParameter("ownerId", obj.getString("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    params.addBodyParameter("moduleId", Global.transformModule(module));

                                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                                        @Override
                                        public void onSuccess(JSONObject result, int tag, String msg) {
                                            Global.showMessage("分配成功");
                                            FormActivity.this.refresh();
                                        }

                                        @Override
                                        public void onError(int tag, String msg) {
                                            if (ValueUtil.isEmpty(msg)) {
                                                Global.showMessage("操作失败");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(Callback.CancelledException cex) {

                                        }

                                        @Override
                                        public void onFinished() {

                                        }
                                    }, 0));

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 21) {
                CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "deptCustomer/transfer");
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("deptId", p.getString("id"));
                    // On success the form is refreshed instead of closed, as with allocation.
                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            Global.showMessage("转移部门成功");
                            FormActivity.this.refresh();
                        }

                        @Override
                        public void onError(int tag, String msg) {
                            if (ValueUtil.isEmpty(msg)) {
                                Global.showMessage("操作失败");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    }, 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 23) {
                // This result only closes the form.
                finish();
            } else if (requestCode == 27) {
                String data1 = data.getStringExtra("address");
                if (!ValueUtil.isEmpty(data1)) {
                    try {
                        JSONObject json = new JSONObject(data1);
                        // Unlike the other branches, this one accepts any field type for the
                        // address object.
                        if (toSetField != null) {
                            toSetField.setValue(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 28) {
                if (toSetField instanceof SelectListMultiField) {
                    try {
                        JSONArray array = new JSONArray(data.getStringExtra("data"));
                        StringBuilder value = new StringBuilder();
                        String name = toSetField.getName();
                        // The second segment of the field name is the key shown for each row, so
                        // "owner.name" shows each row's name. A link field splits on "_" instead.
                        // The name must contain the separator, because names[1] is read directly.
                        String[] names = name.split("\\.");
                        String fieldId = "id";
                        boolean isLink = ((SelectListMultiField) toSetField).isLink;
                        String preservebField = ((SelectListMultiField) toSetField).preservebField;
                        // Ids come from "id", or from preservebField when this is a link field and
                        // preservebField is non-empty.
                        if (isLink) {
                            names = name.split("_");
                            if (!preservebField.isEmpty()) {
                                fieldId = preservebField;
                            }
                        }
                        JSONArray valueArray = new JSONArray();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Values are joined with commas, so rows named A and B give "A,B".
                                // Rows without the key add no text.
                                if (i == array.length() - 1) {
                                    if (object.has(names[1])) {
                                        value.append(object.get(names[1]));
                                    }
                                } else {
                                    if (object.has(names[1])) {
                                        value.append(object.get(names[1]));
                                        value.append(",");
                                    }
                                }
                                if (object.has(fieldId)) {
                                    // getInt throws when a row's id is not numeric. The catch then
                                    // leaves both the text and the id array unchanged.
                                    valueArray.put(object.getInt(fieldId));
                                }
                            }
                        }
                        ((SelectListMultiField) toSetField).setValue(value.toString());
                        ((SelectListMultiField) toSetField).setValueArray(valueArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 29) {
                if (toSetField instanceof SelectListMultiTextField) {
                    try {
                        JSONArray array = new JSONArray(data.getStringExtra("data"));
                        StringBuilder value = new StringBuilder();
                        String valueField = ((SelectListMultiTextField) toSetField).getValueField();
                        // Values are joined with commas as in the branch above, but each one is
                        // read at valueField through ValueUtil.dateFromJSON. Empty values are
                        // skipped, and no id array is kept.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Object valuetmp = null;
                                if (i == array.length() - 1) {
                                    valuetmp = ValueUtil.dateFromJSON(object, valueField);
                                    if (!ValueUtil.isEmpty(valuetmp)) {
                                        value.append(valuetmp);
                                    }
                                } else {
                                    valuetmp = ValueUtil.dateFromJSON(object, valueField);
                                    if (!ValueUtil.isEmpty(valuetmp)) {
                                        value.append(valuetmp);
                                        value.append(",");
                                    }
                                }
                            }
                        }
                        ((SelectListMultiTextField) toSetField).setValue(value.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 30) {//选择类型的字段
                String fileldValue = data.getStringExtra("fieldValue");
                if (toSetField instanceof SelectField) {
                    ((SelectField) toSetField).selectedFieldValue(fileldValue, false);
                }
            }
        }
        // This is reached for every result except the early returns in the select-list branches.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
