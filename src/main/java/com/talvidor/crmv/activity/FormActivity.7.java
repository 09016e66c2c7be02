package com.talvidor.crmv.activity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.CityField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.LocationField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectListField;
import com.talvidor.crmv.widget.SelectListMultiField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.TextField;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Form screen that also receives upload callbacks from photo, sign and card fields;
 * addDataIntoRequest stops a submit whenever one of those fields starts an upload.
 */
@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements
        PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener,
        SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;
    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;

    private String viewId;
    private Map<String, BaseField> cityField;
    /**
     * Field names in submit order. addDataIntoRequest walks this list rather than the fieldset
     * map, so this order decides parameter order and which field stops a submit first.
     */
    public List<String> fieldName;
    /**
     * Together with a viewId ending in "MAdd", makes coded text fields send bill code parameters
     * instead of a plain value.
     */
    public boolean isAdd;

    /** 明细行提交前的转换：对象值替换为其 id，product/parts 保留 ".id" 后缀，去掉 isSelfMax */
    public String intDetailSubmitValue(String o) {
        // Turns each detail row into a flat object. For example,
        // {"product":{"id":5},"unit":{"id":2},"customer.id":7,"isSelfMax":true,"qty":3} becomes
        // {"product.id":5,"unit":2,"customer":7,"qty":3}.
        try {
            // A null or malformed input, or a row that is not an object, throws here and ends in
            // the catch, which returns "".
            JSONArray arr = new JSONArray(o.toString());
            JSONArray rstJs = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject rstI = new JSONObject();
                JSONObject row = arr.getJSONObject(i);
                Iterator<String> its = row.keys();
                while (its.hasNext()) {
                    String key = its.next();
                    Object value = row.get(key);
                    if(key.equals("isSelfMax")){
                        continue;
                    }
                    // An object value without "id" is dropped from the row.
                    if (value instanceof JSONObject) {
                        JSONObject obj = (JSONObject) value;
                        if (obj.has("id")) {
                            if(key.equals("product")||key.equals("parts")){
                                rstI.put(key+".id",obj.get("id"));
                            }else {
                                rstI.put(key, obj.get("id"));
                            }
                        }
                    } else {
                        // A dotted key is kept only when its second part is "id". "x.name" is
                        // dropped, while ".x" has its dot at index 0 and is copied unchanged
                        // below.
                        if (key.indexOf(".") > 0) {
                            String[] ks = key.split("\\.");
                            if (ks[1].equals("id")) {
                                if(ks[0].equals("product")||ks[0].equals("parts")){
                                    rstI.put(key,value);
                                }else {
                                    rstI.put(ks[0], value);
                                }
                            }
                        } else {
                            rstI.put(key, value);
                        }
                    }
                }
                // Every input row yields exactly one output row, even if every key was dropped.
                rstJs.put(rstI);
            }

            return rstJs.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a failure. Callers get an empty string, never null.
        return "";
    }

    /** 将表单的数据添加到ajax请求对象内
     * @param params 正常请求对象
     * @param fieldJ 与多元模块相关请求对象
     * @param olduploadj
     * @return true 表示提交需要中止（上传中、验证失败或正在定位）
     */
    private boolean addDataIntoRequest(CommonRequestParams params, JSONArray fieldJ, JSONArray olduploadj) {

        for (int i = 0; i < fieldName.size(); i++) {
            String key = fieldName.get(i);
            // Names with no matching field in the fieldset are skipped silently.
            BaseField field = fieldset.fields.get(key);
            if(field == null){
                continue;
            }
            // A true result from upload aborts the whole pass before any later field is read.
            // These upload checks run even for hidden or non-submitting fields.
            if (field instanceof PhotoFieldL) {
                if (((PhotoFieldL) field).upload(FormActivity.this)) {
                    setPhotoField(field);
                    return true;
                }
            }

            if (field instanceof CardField) {
                if (((CardField) field).upload(this)) {
                    return true;
                }
            }

            if (field instanceof SignField) {
                if (((SignField) field).upload(FormActivity.this)) {
                    return true;
                }
            }

            // Only visible fields that submit values are validated and sent.
            if (field.getIsSee() && field.isSubmitValue()) {
                // Many-view edit fields skip validation. The button is re-enabled so the user can
                // retry after fixing the input.
                if ((field.getIsSee() && !field.isManyViewEdit) && !field.validate()) {
                    okBtn.setEnabled(true);
                    return true;
                }
                // Strip suffixes from parameter names: a select "owner.id" becomes "owner", and a
                // linked multi-select "dept_2" becomes "dept".
                String key1 = field.getName();
                if (field instanceof SelectListField && field.getName().contains(".")) {
                    key1 = field.getName().split("\\.")[0];
                } else if (field instanceof SelectListMultiField) {
                    if (((SelectListMultiField) field).isLink) {
                        key1 = field.getName().split("_")[0];
                    } else {
                        key1 = field.getName().split("\\.")[0];
                    }
                }
                // The location value is a JSON object, and each of its keys becomes its own body
                // parameter. key1 is not used for it.
                if (field instanceof LocationField) {

                    // Submit is refused while a location fix is still in progress.
                    if (((LocationField) field).isLocationing()) {
                        Toast.makeText(FormActivity.this, getString(R.string.gettinglocation), Toast.LENGTH_SHORT).show();
                        okBtn.setEnabled(true);
                        return true;
                    }
                    JSONObject value = (JSONObject) field.getValue(true);
                    Iterator<String> it = value.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        try {
                            params.addBodyParameter(k, value.getString(k));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else	if (field.getValueType() == 1) {
                    // Detail rows are flattened by intDetailSubmitValue. "dels" is sent only when
                    // the field holds a non-empty JSON value.
                    if (field instanceof DetailField) {
                        String s = intDetailSubmitValue(field.getValue(true).toString());
                        params.addBodyParameter(key1, s);
                        DetailField f = (DetailField) field;
                        if (f.getJson() != null && f.getJson().length() > 0) {
                            params.addBodyParameter("dels", f.getJson().toString());
                        }
                    } else if (field instanceof TextField) {
                        TextField field1 = (TextField) field;
                        // On add, a coded field sends its value, prefix, serial number and the
                        // non-empty rule codes joined without separators. Codes "A", "" and "07"
                        // give "A07".
                        if (field1.getIsDecode() && (viewId.endsWith("MAdd") || isAdd)) {

                            params.addBodyParameter(key1, field.getValue(true).toString());
                            params.addBodyParameter("billPrefixCode", field1.getPrefixCode());
                            params.addBodyParameter("billSerialNum", field1.getSerialNum());
                            List<RuleBean> listRule = field1.getRuleList();
                            StringBuilder strCode = new StringBuilder();
                            for (int ki = 0; ki < listRule.size(); ki++) {
                                String code = listRule.get(ki).getCode();
                                if (!TextUtils.isEmpty(code))
                                {
                                    strCode.append(code);
                                }
                            }
                            params.addBodyParameter("billMultistageCode", strCode.toString());
                        } else {
                            try {

                                // Many-view edits go into fieldJ rather than params. A clicked
                                // button sends the literal string "null" as the value, while an
                                // empty value is left out entirely.
                                if (field.isManyViewEdit) {
                                    JSONObject jsonChild = new JSONObject();
                                    if (field.isManyViewButtonClicked) {
                                        jsonChild.put("fieldName", key1);
                                        jsonChild.put("fieldValue", "null");
                                        fieldJ.put(jsonChild);
                                    } else {
                                        if (!ValueUtil.isEmpty(field.getValue(true))) {
                                            jsonChild.put("fieldName", key1);
                                            jsonChild.put("fieldValue", field.getValue(true).toString());
                                            fieldJ.put(jsonChild);
                                        }
                                    }
                                } else {
                                    // A text field named "id" is never sent from here. A null
                                    // value is sent as an empty string.
                                    if (!key1.equals("id")) {
                                        if (field.getValue(true) != null) {
                                            params.addBodyParameter(key1, field.getValue(true).toString());
                                        } else {
                                            params.addBodyParameter(key1, "");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
                                if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                                    childJ.put("fieldName", key1);
                                    // Array fields are wrapped in brackets: "3,4" is sent as
                                    // "[3,4]".
                                    if(field.isSubmitItemArray) {
                                        childJ.put("fieldValue", "[" +field.getValue(true).toString() + "]");
                                    }else {
                                        childJ.put("fieldValue", field.getValue(true).toString());
                                    }
                                    fieldJ.put(childJ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The same bracket wrapping applies to non-many-view array fields.
                        if(field.isSubmitItemArray){
                            params.addBodyParameter(key1, "[" +field.getValue(true).toString() + "]");
                        }else {
                            params.addBodyParameter(key1, field.getValue(true).toString());
                        }
                    }
                } else if (field.getValueType() == 3) {
                    if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
                                if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                                    childJ.put("fieldName", key1);
                                    childJ.put("fieldValue", field.getValue(true).toString());
                                    fieldJ.put(childJ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        params.addBodyParameter(key1, field.getValue(true).toString());
                    }
                } else if (field.getValueType() == 6) {
                    Object obj = field.getValue(true);
                    // Each array element is added under the same key: ["a","b"] gives key1=a and
                    // key1=b. An empty array sends one empty value, so the key is still present.
                    if (obj instanceof JSONArray) {

                        JSONArray arr = (JSONArray) obj;
                        if (arr.length() > 0) {
                            for (int ki = 0; ki < arr.length(); ki++) {
                                try {
                                    params.addBodyParameter(key1, arr.getString(ki));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            params.addBodyParameter(key1, "");
                        }
                    } else {
                        params.addBodyParameter(key1, field.getValue(true).toString());
                    }

                } else if (field.getValueType() == 5) {
                    if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
                                if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                                    childJ.put("fieldName", key1);
                                    childJ.put("fieldValue", field.getValue(true).toString());
                                    fieldJ.put(childJ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        params.addBodyParameter(key1, field.getValue(true).toString());
                    }

                } else if (field.getValueType() == 2) {
                    if (field instanceof CityField) {
                        // A "province" field also sends "city", but only when a province is
                        // chosen.
                        if ("province".equals(key1)) {
                            CityField cityField = (CityField) field;
                            params.addBodyParameter(key1, cityField.getProvince());
                            if (!"".equals(cityField.getProvince())) {
                                params.addBodyParameter("city", cityField.getCity());

                            }
                        } else if ("city".equals(key1)) {
                            params.addBodyParameter(key1, ((CityField) field).getCity());
                        } else {
                            // Other city fields send the province under their own key, then the
                            // city under every field in the cityField member map that shares this
                            // field's groupIndex. This happens only when a province is chosen.
                            params.addBodyParameter(key1, ((CityField) field).getProvince());
                            if (field.getParams().has("groupIndex")) {
                                try {
                                    String groupIndex = field.getParams().get("groupIndex").toString();
                                    // Here cityField is the member map of city fields by name, not
                                    // the local variable of the "province" branch.
                                    for (String key2 : cityField.keySet()) {
                                        BaseField cityField1 = cityField.get(key2);

                                        if (cityField1.getParams().has("groupIndex")) {
                                            String gif = cityField1.getParams().get("groupIndex").toString();
                                            if (gif.equals(groupIndex) && !"".equals(((CityField) field).getProvince())) {
                                                params.addBodyParameter(key2, ((CityField) field).getCity());
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
                                if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                                    childJ.put("fieldName", key1);
                                    childJ.put("fieldValue", field.getValue(true)
                                            .toString());
                                    fieldJ.put(childJ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // A null value is sent as an empty string.
                        if (field.getValue(true) != null) {
                            params.addBodyParameter(key1, field.getValue(true).toString());
                        } else {
                            params.addBodyParameter(key1, "");
                        }
                    }
                } else if (field.getValueType() == 4) {
                    if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
                                // A null value is left out. An empty string is sent as "". Any
                                // other value is formatted with Global.DATEFORMAT.
                                if (!ValueUtil.isEmpty(field.getValue(true))) {
                                    childJ.put("fieldName", key1);
                                    if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                                        childJ.put("fieldValue", Global.DATEFORMAT.format(field.getValue(true)));
                                    } else {
                                        childJ.put("fieldValue", "");
                                    }
                                    fieldJ.put(childJ);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty value is sent as ""; otherwise the value is formatted as a
                        // date.
                        if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                            params.addBodyParameter(key1, Global.DATEFORMAT.format(field.getValue(true)));
                        } else {
                            params.addBodyParameter(key1, "");
                        }
                    }

                }
            }
        }
        // False means every field was added and the request can be sent.
        return false;
    }
}
