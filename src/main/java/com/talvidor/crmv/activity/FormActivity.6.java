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
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.CityField;
import com.talvidor.crmv.widget.DateField;
import com.talvidor.crmv.widget.DetailField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.LocationField;
import com.talvidor.crmv.widget.MultiSelectField;
import com.talvidor.crmv.widget.NumField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectField;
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
 * Form screen that collects its fields into a submit request and listens for photo, signature and
 * card uploads to finish.
 */
@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener, SignField.OnFinishedUploadListener
        ,CardField.OnFinishedUploadListener{

    @ViewInject(R.id.okbtn)
    protected TextView okBtn;
    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;

    private String viewId;
    public boolean isAdd;
    public List<String> fieldName;
    /**
     * JSON text of the record as loaded, used to fill originalValue and originalText in the change
     * list.
     */
    private String datamodifydata;
    /**
     * Fields whose index in fieldName is below this go into the "conditions" change list; the
     * others go straight into the request body.
     */
    private int splitFieldNameLength;
    /**
     * Region fields by name, used so a grouped city field can also fill the other fields with the
     * same groupIndex.
     */
    private Map<String, BaseField> cityField;


    /**
     * Returns true when building has to stop (a field fails validation, an upload has started, or
     * a location is still being fetched), and false once every field and "conditions" are in
     * params. Params added before a stop stay in params.
     */
    private boolean addDataModityIntoRequest(CommonRequestParams params) {
        JSONArray ja = new JSONArray();
        JSONObject param;
        JSONObject jsobj=new JSONObject();
        // If this JSON does not parse, jsobj stays empty, so every change entry gets "" as its
        // original value and text.
        try {
            jsobj=new JSONObject(datamodifydata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < fieldName.size(); i++) {
            String key = fieldName.get(i);
            param = new JSONObject();
            BaseField f = fieldset.fields.get(key);
            // Only fields that are visible and submit a value take part.
            if (f != null && f.getIsSee()) {
                if (f.isSubmitValue()) {
                    // Fields edited across several views skip validation here.
                    if (f.getIsSee()&&!f.isManyViewEdit) {
                        if (!f.validate()) {
                            // Re-enable the button so the user can correct the field and submit
                            // again.
                            okBtn.setEnabled(true);
                            return true;
                        }
                    }
                    // Change-list entry: field name, label, current value and text, and the value
                    // before editing.
                    if (i < splitFieldNameLength) {
                        if (f instanceof TextField || f instanceof NumField || f instanceof DateField) {
                            try {
                                param.put("fieldName", key);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue",f.getValue(true));
                                param.put("currentText",   f.getValue(true));
                                Object oldVal=ValueUtil.dateFromJSON(jsobj, key);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
                                    param.put("originalValue",oldVal.toString());
                                    param.put("originalText", oldVal.toString());
                                }
                                ja.put(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (f instanceof SelectField) {
                            try {
                                param.put("fieldName", key);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue", f.getValue(true));
                                //只有单选存的是Name，界面上显示的是name
                                param.put("currentText", ((SelectField) f).getValueText());
                                Object oldVal=ValueUtil.dateFromJSON(jsobj, key);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
                                    // Map the stored code back to its option, so the original text
                                    // is the label the user saw.
                                    List<SelectionModel> listData= ((SelectField) f).getListData();
                                    if(oldVal instanceof Integer){
                                        try {
                                            for (int index = 0; index < listData.size(); index++) {
                                                SelectionModel item=listData.get(index);
                                                if(item.getValue().equals(String.valueOf(oldVal))){
                                                    param.put("originalValue", item.getValue());
                                                    param.put("originalText", item.getText());
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else if(oldVal instanceof String){
                                        String value = (String)oldVal;
                                        // A stored string is turned into a number and back, so
                                        // "05" matches the option whose value is "5". If no option
                                        // matches, the entry has no originalValue or originalText.
                                        int old = Integer.parseInt(value);
                                        try {
                                            for (int index = 0; index < listData.size(); index++) {
                                                SelectionModel item=listData.get(index);
                                                if(item.getValue().equals(String.valueOf(old))){
                                                    param.put("originalValue", item.getValue());
                                                    param.put("originalText", item.getText());
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                ja.put(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (f instanceof SelectListField) {
                            try {
                                // Names like "customer.name" are tracked under their first part,
                                // "customer".
                                param.put("fieldName", f.getName().split("\\.")[0]);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue",f.getValue(true));
                                //只有单选存的是Name，界面上显示的是name
                                param.put("currentText", ((SelectListField) f).getValueText());
                                Object oldVal=ValueUtil.dateFromJSON(jsobj, key.split("\\.")[0]);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
                                    // The original is kept as an object, and its id and name
                                    // become the original value and text. Any other stored form
                                    // leaves the original keys out of the entry.
                                    if(oldVal instanceof JSONObject){
                                        JSONObject obj = (JSONObject)oldVal;
                                        param.put("originalValue", obj.getString("id"));
                                        param.put("originalText", obj.getString("name"));
                                    }
                                }
                                ja.put(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (f instanceof MultiSelectField) {
                            try {
                                param.put("fieldName", key);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue", f.getValue(true).toString());
                                param.put("currentText", "[" + ((MultiSelectField) f).getValueText() + "]");
                                Object oldVal=ValueUtil.dateFromJSON(jsobj, key);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
                                    // Turn stored ids into labels. For example, "1,3" with options
                                    // 1=A and 3=C gives "[A,C]". Ids with no matching option add
                                    // no label.
                                    StringBuilder valuetext = new StringBuilder();
                                    List<MultiSelectionModel> listData= ((MultiSelectField) f).getList();
                                    if(oldVal instanceof String){
                                        String value = (String)oldVal;
                                        String[] split = value.split(",");
                                        for (int index = 0; index < split.length; index++) {
                                            String idstr=split[index];
                                            for (int inx = 0; inx < listData.size(); inx++) {
                                                MultiSelectionModel item=listData.get(inx);
                                                if(item.getInputValue().equals(idstr)){
                                                    if (index == split.length - 1) {
                                                        valuetext.append(item.getBoxLabel());
                                                    } else {
                                                        valuetext.append(item.getBoxLabel()).append(",");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    param.put("originalValue", oldVal.toString());
                                    param.put("originalText", "[" + valuetext.toString() + "]");
                                }
                                ja.put(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // If an upload starts, building stops here. Its result comes back through
                        // the upload listener this activity implements.
                        if (f instanceof PhotoFieldL && ((PhotoFieldL) f).upload(this)) {
                            setPhotoField(f);
                            return true;
                        }
                        if (f instanceof CardField && ((CardField) f).upload(this)) {
                            return true;
                        }
                        if (f instanceof SignField && ((SignField) f).upload(this)) {
                            return true;
                        }
                        // This local name hides the fieldName list. It is the request parameter
                        // name for this field.
                        String fieldName = f.getName();
                            // Selection-list names with a dot are sent under their first part, as
                            // in the change list.
                            if (f instanceof SelectListField || f instanceof SelectListMultiField) {
                                if (f.getName().contains(".")) {
                                    fieldName = f.getName().split("\\.")[0];
                                }
                            }
                        /**
                         * 位置字段取值
                         */
                        if (f instanceof LocationField) {
                            // The location is not ready yet, so tell the user and let them press
                            // the button again.
                            if (((LocationField) f).isLocationing()) {
                                Toast.makeText(this, getString(R.string.gettinglocation), Toast.LENGTH_SHORT).show();
                                okBtn.setEnabled(true);
                                return true;
                            }
                            // Every key of the location object becomes a separate body parameter.
                            JSONObject jsonobJ = (JSONObject) f.getValue(true);
                            for (Iterator<String> it = (Iterator<String>) jsonobJ.keys(); it.hasNext(); ) {
                                String key2 = (String) it.next();
                                try {
                                    params.addBodyParameter(key2, jsonobJ.getString(key2));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (f.getValueType() == 1) {

                                if (f instanceof DetailField) {
                                    params.addBodyParameter(fieldName,intDetailSubmitValue(f.getValue(true).toString()));
                                    DetailField dt =(DetailField)f;
                                    // "dels" is only sent when the detail field has something in
                                    // it.
                                    if (dt.getJson()!=null&&dt.getJson().length()>0){
                                        params.addBodyParameter("dels", dt.getJson().toString());
                                    }
                                } else if(f instanceof TextField){
                                    TextField text=(TextField) f;
                                    //判断是否为单据编码规则字段
                                    if(text.getIsDecode()&&(viewId.endsWith("MAdd")||isAdd)){
                                        //把录入的值放入
                                        params.addBodyParameter(fieldName,f.getValue(true).toString());
                                        //把拆分的前缀放入
                                        params.addBodyParameter("billPrefixCode",text.getPrefixCode());
                                        //把流水号放入
                                        params.addBodyParameter("billSerialNum",text.getSerialNum());
                                        List<RuleBean> list = text.getRuleList();
                                        //把多阶段放入
                                        StringBuilder sb = new StringBuilder();
                                        // Rule codes are joined with no separator, and empty codes
                                        // are skipped. For example, "A", "" and "B" give "AB".
                                        for (int j = 0;j < list.size();j++) {
                                            String object = list.get(j).getCode();
                                            if (TextUtils.isEmpty(object)){
                                                continue;
                                            }
                                            sb.append(object);
                                        }
                                        params.addBodyParameter("billMultistageCode",sb.toString());
                                    }else{
                                        try {
                                            // id and objectId are never sent from a text field on
                                            // this path. A null value is sent as "".
                                            if(!fieldName.equals("id")&&!fieldName.equals("objectId")){
                                                if(f.getValue(true)!=null){
                                                    params.addBodyParameter(fieldName, f.getValue(true).toString());
                                                }else{
                                                    params.addBodyParameter(fieldName,"");
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }else {
                                    params.addBodyParameter(fieldName, f.getValue(true).toString());
                            }

                            }else if (f.getValueType() == 3) {
                                params.addBodyParameter(fieldName, f.getValue(true).toString());

                            } else if (f.getValueType() == 6) {
                                // Each array element is added under the same name as a repeated
                                // parameter. An empty array sends one "" so the field is still
                                // present.
                                if(f.getValue(true) instanceof JSONArray ){
                                    JSONArray arr =(JSONArray)f.getValue(true);
                                    if(arr.length()>0){
                                        for (int j = 0; j < arr.length(); j++) {
                                            try {
                                                params.addBodyParameter(fieldName, arr.getString(j));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }else{
                                        params.addBodyParameter(fieldName, "");
                                    }
                                }else{
                                    params.addBodyParameter(fieldName, f.getValue(true).toString());
                                }

                            } else if (f.getValueType() == 5) {
                                params.addBodyParameter(fieldName, f.getValue(true).toString());

                            } else if (f.getValueType() == 2) {
                                if (f instanceof CityField) {
                                    // A province field also carries the city, but only when a
                                    // province is chosen.
                                    if ("province".equals(fieldName)) {
                                        params.addBodyParameter(fieldName, ((CityField) f).getProvince());
                                        if(!"".equals(((CityField) f).getProvince())){
                                            params.addBodyParameter("city", ((CityField) f).getCity());
                                        }
                                    } else if ("city".equals(fieldName)) {
                                        params.addBodyParameter(fieldName, ((CityField) f).getCity());
                                    } else {
                                        //其他城市区域处理
                                        params.addBodyParameter(fieldName, ((CityField) f).getProvince());
                                        if (f.getParams().has("groupIndex")) {
                                            try {
                                                String groupIndex = f.getParams().get("groupIndex").toString();
                                                for (String s : cityField.keySet()) {
                                                    BaseField field = cityField.get(s);
                                                    if (field.getParams().has("groupIndex") && field.getParams().get("groupIndex").toString().equals(groupIndex) && !"".equals(((CityField) f).getProvince())) {
                                                        params.addBodyParameter(s, ((CityField) f).getCity());
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    if(f.getValue(true)!=null){
                                        params.addBodyParameter(fieldName, f.getValue(true).toString());
                                    }else{
                                        params.addBodyParameter(fieldName, "");
                                    }
                                }
                            } else if (f.getValueType() == 4) {
                                // Empty dates are sent as "". Any other value is formatted with
                                // Global.DATEFORMAT.
                                if (!ValueUtil.isEmpty(f.getValue(true).toString())) {
                                    params.addBodyParameter(fieldName, Global.DATEFORMAT.format(f.getValue(true)));
                                } else {
                                    params.addBodyParameter(fieldName, "");
                                }
                            }
                        }
                    }
                }
            }
        }
        // "conditions" is only added after every field went through without a stop.
        params.addBodyParameter("conditions", ja.toString());
        return false;
    }



}
