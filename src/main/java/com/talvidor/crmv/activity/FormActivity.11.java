package com.talvidor.crmv.activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.baidu.mapapi.map.MapView;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.LocationField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.WaitDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements PhotoFieldL.OnFinishedUploadListener,
        HttpCallbackListener, SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {

    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;


    private ModuleModel moduleSet;                          // 模块外貌
    private ViewModel viewSet;                              // 视图数据
    protected JSONObject data;                              // 实体数据
    private JSONObject initSearchValues;                    // 初始化数据
    private String viewId, module, detailDataArray;         // 视图编号   模块编号
    protected String submitUrl;                                // 当前submit
    private LocationField isLocationField;
    private int detailIndex;
    private Map<String, Double> detailNumerMap;
    private JSONArray arrayDetailShare;
    protected boolean readOnly;
    private boolean isCard;
    private boolean isDetail;
    private boolean isCreat;                                // 判断当前是否第一次加载
    private boolean notFirst;                               // 判断是否是第一次进入，若不是再进行GPS地理位置权限判断
    private String ownerInFrom;
    private Map<String, Double> detailPercentValue;
    private WaitDialog waitDialog;
    public Map<String, List<BaseField>> hideField;          // 隐藏字段
    public List<MapView> maps;
    public HashMap<String, String> fieldInFrom;
    private PhotoFieldL photoField;                            // 照片字段
    private List<SumTargetBean> beanList;


    /**
     * Runs on every resource lookup, so each call resets the shared configuration to defaults and
     * the form keeps the default font scale of 1.0 whatever the system setting is.
     */
    @Override
    public Resources getResources() {//还原字体大小
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation fills the form once; isCreat is cleared below so later
        // resumes skip this block.
        if (isCreat) {
            // The form reloads only when the intent asks for it and the record already has an id;
            // otherwise any data supplied up front is written into the fields as is.
            if (getIntent().getBooleanExtra("refresh", false) &&
                    data != null && data.has("id")) {
                refresh();
            } else {
                if (data != null) {
                    setValues(data);
                }
            }
            isCreat = false;
        }
        // The maps list must be non-null by the first resume, or this loop throws; null entries
        // are skipped.
        for (MapView mapView : maps) {
            if(mapView!=null){
                mapView.onResume();
            }
        }

        // In read-only mode this reloads on every resume, not only the first, and needs viewSet to
        // be set.
        if (readOnly && viewSet.isRefresh()) {
            refresh();
        }
        Log.e("time5", System.currentTimeMillis() + "");
        // The first resume returns here without asking for a location, so the GPS permission check
        // and fetch only happen when the user comes back to the form.
        if (!notFirst) {
            notFirst = true;
            return;
        }
        if (isLocationField != null && isLocationField.getPermission()) {
            isLocationField.getLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each MapView gets the pause that matches the resume it got above.
        for (MapView mapView : maps) {
            if(mapView!=null){
                mapView.onPause();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The maps are destroyed and location updates stopped before super.onDestroy(), while the
        // activity is still whole.
        for (MapView mapView : maps) {
            if(mapView!=null){
                mapView.onDestroy();
            }
        }
        if (isLocationField != null) {
            isLocationField.stopLocation();
        }
        super.onDestroy();
        // Only the dialog held in the field is dismissed here; dialogs passed to showWaitDialog
        // are not tracked.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        ExitAppUtils.getInstance().delActivity(this);
    }

    public void reset() {
        // Calls reset on every field held by the fieldset; a null value in the map throws.
        for (String key : fieldset.fields.keySet()) {//清空数据
            fieldset.fields.get(key).reset();
        }
    }

    public String getModule() {
        return module;
    }

    public String getViewId() {
        return viewId;
    }

    public ModuleModel getModuleSet() {
        return moduleSet;
    }

    public ViewModel getViewSet() {
        return viewSet;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getInitSearchValues() {
        return initSearchValues;
    }

    public Map<String, BaseField> getfield() {
        return fieldset.fields;
    }

    /**
     * 公式字段参与求值需要的参数的保存
     */
    public void setFormula(SumTargetBean bean) {
        String formulaTargetField = bean.getFormulaTargetField();
        String afterSumTargetField = bean.getAfterSumTargetField();
        boolean isLegal = true;
        // Beans are kept unique by the pair of formula target and after-sum target. With (A,B)
        // stored, adding (A,B) again is ignored, while (A,C) is added. Existing beans must have a
        // non-null formula target, and beanList must be set before this is called.
        if (beanList.size() > 0) {
            for (int i = 0; i < beanList.size(); i++) {
                SumTargetBean sumTargetBean = beanList.get(i);

                String formulaTargetField1 = sumTargetBean.getFormulaTargetField();
                String afterSumTargetField1 = sumTargetBean.getAfterSumTargetField();

                if (formulaTargetField1.equals(formulaTargetField) && afterSumTargetField1.equals(afterSumTargetField)) {
                    isLegal = false;
                }

            }
            if (isLegal) {
                beanList.add(bean);
            }
        } else {
            beanList.add(bean);
        }
    }

    /**
     * 获取公式字段参与求值的参数
     */
    public List<SumTargetBean> getFormula() {
        // Returns the live list, so callers' changes affect the stored parameters.
        return beanList;
    }

    /**
     * 获取隐藏字段
     */
    public Map<String, List<BaseField>> getHideField() {
        // Returns the live map, not a copy.
        return hideField;
    }

    /**
     * 根据省份返回相对应的城市列表
     */
    private String[] getCityArray(String pro) {
        // A null province throws; any name not listed below, including an empty string, falls back
        // to R.array.def.
        String[] cities;
        if (pro.equals("北京")) {
            cities = getResources().getStringArray(R.array.北京);
        } else if (pro.equals("天津")) {
            cities = getResources().getStringArray(R.array.天津);
        } else if (pro.equals("河北")) {
            cities = getResources().getStringArray(R.array.河北);
        } else if (pro.equals("山西")) {
            cities = getResources().getStringArray(R.array.山西);
        } else if (pro.equals("内蒙古")) {
            cities = getResources().getStringArray(R.array.内蒙古);
        } else if (pro.equals("辽宁")) {
            cities = getResources().getStringArray(R.array.辽宁);
        } else if (pro.equals("吉林")) {
            cities = getResources().getStringArray(R.array.吉林);
        } else if (pro.equals("黑龙江")) {
            cities = getResources().getStringArray(R.array.黑龙江);
        } else if (pro.equals("上海")) {
            cities = getResources().getStringArray(R.array.上海);
        } else if (pro.equals("江苏")) {
            cities = getResources().getStringArray(R.array.江苏);
        } else if (pro.equals("浙江")) {
            cities = getResources().getStringArray(R.array.浙江);
        } else if (pro.equals("安徽")) {
            cities = getResources().getStringArray(R.array.安徽);
        } else if (pro.equals("福建")) {
            cities = getResources().getStringArray(R.array.福建);
        } else if (pro.equals("江西")) {
            cities = getResources().getStringArray(R.array.江西);
        } else if (pro.equals("山东")) {
            cities = getResources().getStringArray(R.array.山东);
        } else if (pro.equals("河南")) {
            cities = getResources().getStringArray(R.array.河南);
        } else if (pro.equals("湖北")) {
            cities = getResources().getStringArray(R.array.湖北);
        } else if (pro.equals("湖南")) {
            cities = getResources().getStringArray(R.array.湖南);
        } else if (pro.equals("广东")) {
            cities = getResources().getStringArray(R.array.广东);
        } else if (pro.equals("广西")) {
            cities = getResources().getStringArray(R.array.广西);
        } else if (pro.equals("海南")) {
            cities = getResources().getStringArray(R.array.海南);
        } else if (pro.equals("重庆")) {
            cities = getResources().getStringArray(R.array.重庆);
        } else if (pro.equals("四川")) {
            cities = getResources().getStringArray(R.array.四川);
        } else if (pro.equals("贵州")) {
            cities = getResources().getStringArray(R.array.贵州);
        } else if (pro.equals("云南")) {
            cities = getResources().getStringArray(R.array.云南);
        } else if (pro.equals("西藏")) {
            cities = getResources().getStringArray(R.array.西藏);
        } else if (pro.equals("陕西")) {
            cities = getResources().getStringArray(R.array.陕西);
        } else if (pro.equals("甘肃")) {
            cities = getResources().getStringArray(R.array.甘肃);
        } else if (pro.equals("青海")) {
            cities = getResources().getStringArray(R.array.青海);
        } else if (pro.equals("宁夏")) {
            cities = getResources().getStringArray(R.array.宁夏);
        } else if (pro.equals("新疆")) {
            cities = getResources().getStringArray(R.array.新疆);
        } else if (pro.equals("台湾")) {
            cities = getResources().getStringArray(R.array.台湾);
        } else if (pro.equals("香港")) {
            cities = getResources().getStringArray(R.array.香港);
        } else if (pro.equals("澳门")) {
            cities = getResources().getStringArray(R.array.澳门);
        } else {
            cities = getResources().getStringArray(R.array.def);
        }
        return cities;
    }

    public void setPhotoField(BaseField photoField) {
        // Throws ClassCastException unless the field is a PhotoFieldL.
        this.photoField = (PhotoFieldL) photoField;
    }

    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    public void setData(JSONObject json) {
        data = json;
    }

    public boolean isCard() {
        return isCard;
    }

    public Map<String, Double> getDetailNumerMap() {
        return detailNumerMap;
    }

    public String getDetailDataArray() {
        return detailDataArray;
    }

    public int getDetailIndex() {
        return detailIndex;
    }

    public void setArrayDetailShare(JSONArray patchesLocal) {
        arrayDetailShare = patchesLocal;
    }


    public Map<String, Double> getDetailPercentValue() {
        return detailPercentValue;
    }

    public boolean getIsDetail() {
        return isDetail;
    }

    public void setFieldInFrom(HashMap<String, String> map) {
        fieldInFrom = map;
    }

    public String getOwnerInFrom() {
        return ownerInFrom;
    }


    @Override
    public void onFinished() {
    }

    public void showWaitDialog(WaitDialog waitDialog) {
        // This works on the dialog passed in, not on the field; when null, a new dialog with the
        // wait text is created and shown but not kept.
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this, "请稍后...");
        }
        waitDialog.show();
    }

    public void hideWaitDialog(WaitDialog waitDialog) {
        // A null dialog is ignored.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
    }


}
