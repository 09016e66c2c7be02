/*
 * Records a sign-on or sign-off at the device's current location, with a remark, photos and a few
 * selectable fields, and posts it to the server. onCreate builds the views, registers the cached
 * module settings, builds the field rows from that configuration and wires the buttons. onResume
 * starts location updates until an address arrives. The submit button opens an action sheet that
 * calls sign, which fills the shared url and params, uploads each photo and, once the last upload
 * reports back, calls doSign to post everything. The server reply comes back to onSuccess or
 * onError, and a success closes the screen through the handler.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.util.BGAImageCaptureManager;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OutsideRecordFieldModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.LocationUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import com.talvidor.crmv.widget.view.OutsideRecordFieldView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 外勤记录界面
 */
public class OutsideRecordActivity extends BaseActivity implements
        BDLocationListener,BGASortableNinePhotoLayout.Delegate,HttpCallbackListener {

    /**
     * Request codes for the camera flow of taking a photo and then previewing it; they share
     * onActivityResult with the codes 1 to 3 below, so every value must stay distinct.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 5;
    private static final int REQUEST_CODE_PREVIEW = 6;
    /**
     * Shows the resolved address; sign treats empty text here as having no location yet and
     * refuses to submit.
     */
    private TextView outsideLocation;
    /**
     * Last fix from the location listener; sign reads its longitude and latitude, and
     * onReceiveLocation sets it together with the address text.
     */
    private BDLocation mbdLocation;
    /**
     * Number of photo uploads still pending; each successful upload callback decrements it, and
     * the one that brings it to zero starts doSign. For example, with 3 photos the count goes 3,
     * 2, 1, 0, and the post is sent from the third callback.
     */
    private int numSize = 0;
    /**
     * Any message closes the screen; onSuccess sends one after showing its toast, so finish runs
     * on a later pass of the main loop rather than inside the HTTP callback.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            finish();
        }
    };
    /**
     * Common request fields built in sign and copied into the query string by both doSign
     * overloads.
     */
    private JSONObject params;
    /**
     * Endpoint chosen in sign and read later by doSign, which may run from an upload callback.
     */
    private String url;
    private BGASortableNinePhotoLayout mPhotosSnpl;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 1;
    private static final int REQUEST_CODE_PHOTO_PREVIEW = 2;
    private BGAImageCaptureManager mImageCaptureManager;
    private EditText mContentEt;
    /**
     * Set when the module configuration marks the photos or extendDocFile1 field as camera-only;
     * choicePhotoWrapper then opens the camera instead of the gallery picker.
     */
    private boolean byCamera = false;
    private LinearLayout fieldsView;
    /**
     * Parallel lists: the view at position i shows the model at position i, because initFieldsView
     * adds both in the same loop.
     */
    private List<OutsideRecordFieldView>fieldViewArray = new ArrayList<OutsideRecordFieldView>();
    private List<OutsideRecordFieldModel>fieldModelArray = new ArrayList<OutsideRecordFieldModel>();
    /**
     * Index of the field whose picker was opened last, so onActivityResult knows which model and
     * row to update.
     */
    private int currentEditFieldIndex = 0;
    private static final int REQUEST_CODE_FIELD_CHOOSE = 3;
    /**
     * True when the module has the custom sign-on view; it switches the submit URL to the generic
     * add endpoint, adds actionKind, and drops the objectType filter from the history list.
     */
    private boolean isCustomFields = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_outsiderecord);
        initViews();
        initModuleModel();
        initListener();
    }

    public void initViews() {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.outside_record_main);
        // Top padding of 19dp, converted to pixels, is applied only on API 19 and later; older
        // versions keep the layout's own padding.
        if (Build.VERSION.SDK_INT >= 19) {

            mainLayout
                    .setPadding(
                            0,
                            Global.dip2px(getApplicationContext(),
                                    19.f), 0,
                            0);

        }
        if(getActionBar()!=null) {
            getActionBar().hide();
        }
        TextView time = (TextView) findViewById(R.id.outside_time);
        outsideLocation = (TextView) findViewById(R.id.outside_location);
        // The time is formatted once when the screen is created; it is never refreshed and is not
        // part of the submitted params.
        long ctm = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        time.setText(formatter.format(new Date(ctm)));
        mContentEt = (EditText) findViewById(R.id.et_moment_add_content);
        mPhotosSnpl = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos);
        mPhotosSnpl.setPlusEnable(true);
        mPhotosSnpl.setDelegate(this);
        mPhotosSnpl.init(this);
        fieldsView = (LinearLayout) findViewById(R.id.fieldsView);
        //初始化签到记录信息
        String data = Global.getSettingString("WCB_MODULE_outsiteRecord");
        try {

            JSONObject recordObject = new JSONObject(data);
            Global.initModuleSet(recordObject, "outsiteRecord");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the form's selectable fields in one of three cases: the custom sign-on view with its
     * own select fields; the standard sign-on view with customer and contact, where the
     * configuration decides whether customer is required; or neither view, which gives a required
     * customer and an optional contact. In the first two cases the configuration can also turn on
     * byCamera.
     */
    private void initModuleModel(){
        //初始化MOdule
        //检测有无定制动态字段
        if(!ModuleUtil.hadModuleSet("outsiteRecord"))return;

        ModuleModel mModel = ModuleUtil.getModuleMap().get("outsiteRecord");
        if(mModel==null)return;
        //检测有无定制字段
        if(mModel.getView().containsKey("OutsiteRecordMCustomSignOn".toLowerCase())){
            isCustomFields = true;
            ViewModel customViewModel = mModel.getView().get("OutsiteRecordMCustomSignOn".toLowerCase());
            JSONArray fieldsArray = customViewModel.getFieldset();
            List<JSONObject> fieldModelJsons = JsonUtil.getJSONList(fieldsArray);
            for(JSONObject field:fieldModelJsons){
                String nameKey = JsonUtil.getString(field,"name");
                String typeString = JsonUtil.getString(field,"xtype");
                // Either photo field with byCamera true turns camera mode on; a later false never
                // turns it back off.
                if("photos".equals(nameKey)||"extendDocFile1".equals(nameKey)){
                    boolean bCamera = JsonUtil.getBoolean(field,"byCamera");
                    if(bCamera){
                        byCamera = true;
                    }
                }

                // Only the two select types become rows; every other xtype is skipped once the
                // camera flag has been checked.
                if(!"selectField".equals(typeString)&&!"selectListField".equals(typeString))continue;
                    OutsideRecordFieldModel fieldModel = new OutsideRecordFieldModel(field);
                    fieldModelArray.add(fieldModel);
            }
            initFieldsView();

        }else if(mModel.getView().containsKey("OutsiteRecordSignOn".toLowerCase())) {
            // Starts as required and stays so unless the configuration has a customer.name field
            // whose required flag is false.
            boolean require = true;
            ViewModel mViewModel = mModel.getView().get("OutsiteRecordSignOn".toLowerCase());
            JSONArray fieldsArray = mViewModel.getFieldset();
            List<JSONObject> fieldModelJsons = JsonUtil.getJSONList(fieldsArray);
            for(JSONObject field:fieldModelJsons) {
                String nameKey = JsonUtil.getString(field,"name");
                if("photos".equals(nameKey)||"extendDocFile1".equals(nameKey)){
                    boolean bCamera = JsonUtil.getBoolean(field,"byCamera");
                    if(bCamera){
                        byCamera = true;
                    }
                }
                if("customer.name".equals(nameKey)){
                    require = JsonUtil.getBoolean(field,"required");
                }

            }
            // Built-in rows for customer and contact, each with its title, name field, submit key
            // and list view id; contact is never required.
            OutsideRecordFieldModel cModel = new OutsideRecordFieldModel("客户",require,"customer.name","customer","customermlist");
            OutsideRecordFieldModel lxrModel = new OutsideRecordFieldModel("联系人",false,"contact.name","contact","contactmlist");
            fieldModelArray.add(cModel);
            fieldModelArray.add(lxrModel);
            initFieldsView();
        }else {
            OutsideRecordFieldModel cModel = new OutsideRecordFieldModel("客户",true,"customer.name","customer","customermlist");
            OutsideRecordFieldModel lxrModel = new OutsideRecordFieldModel("联系人",false,"contact.name","contact","contactmlist");
            fieldModelArray.add(cModel);
            fieldModelArray.add(lxrModel);
            initFieldsView();
        }
    }

    /**
     * Each row gets a click handler that carries its index, which fieldViewClickEvent stores so
     * the chosen value is written back to the same row.
     */
    private void initFieldsView() {
        for(int i=0;i<fieldModelArray.size();i++){
            final OutsideRecordFieldModel fieldModel = fieldModelArray.get(i);
            final OutsideRecordFieldView fieldView = new OutsideRecordFieldView(this);
            fieldView.setModel(fieldModel);
            fieldsView.addView(fieldView);
            fieldViewArray.add(fieldView);
            final int index = i;
            fieldView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fieldViewClickEvent(fieldModel,index);
                }
            });

        }
    }

    public void initListener() {
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Both sheet items go through sign: true submits a sign-on, false a sign-off.
                new ActionSheetDialog(OutsideRecordActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("签到",
                                ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        sign(true);
                                    }
                                })
                        .addSheetItem("签退",
                                ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        sign(false);
                                    }
                                }).show();
            }
        });
        findViewById(R.id.outside_barhistory).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Opens the record history list; if no intent can be built, nothing happens.
                Intent intent = Global.createIntent("outsiteRecord", "outsiteRecordMlist", ListActivity.class,OutsideRecordActivity.this);
                if(intent==null)return;
                // Standard records are filtered to objectType 1 with an ilike operation;
                // custom-field mode shows the unfiltered list.
                if(!isCustomFields) {
                    JSONObject signOnCondition = new JSONObject();
                    JsonUtil.putObject(signOnCondition, "searchFieldName", "objectType");
                    JsonUtil.putObject(signOnCondition, "searchFieldOperation", "ilike");
                    JsonUtil.putObject(signOnCondition, "searchFieldValue", 1);
                    JsonUtil.putObject(signOnCondition, "dbType", "java.lang.Integer");
                    intent.putExtra("searchCondition", signOnCondition.toString());
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.outside_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                OutsideRecordActivity.this.finish();
            }
        });
        findViewById(R.id.outside_backtext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                OutsideRecordActivity.this.finish();
            }
        });
    }

    /**
     * Opens the chooser for one field and remembers its index; the choice returns through
     * onActivityResult under REQUEST_CODE_FIELD_CHOOSE.
     */
    private void fieldViewClickEvent(OutsideRecordFieldModel fieldModel,int clickIndex){
        currentEditFieldIndex = clickIndex;
        switch (fieldModel.getXtype()){
            case SELECT_FIELD:
                Intent selecObjectIntent = new Intent(OutsideRecordActivity.this,
                        FieldEditActivity.class);
                selecObjectIntent.putExtra("fieldLabel",fieldModel.getTitle());
                selecObjectIntent.putExtra("fieldType", "selectfield");
                // Options travel as JSON strings because the intent carries a list of strings.
                ArrayList<String> fieldOptions = new ArrayList<>();

                for(JSONObject option:fieldModel.getOptions()){
                    fieldOptions.add(option.toString());
                }
                selecObjectIntent.putStringArrayListExtra("fieldOptions",
                        fieldOptions);
                startActivityForResult(selecObjectIntent, REQUEST_CODE_FIELD_CHOOSE);
                break;
            case SELECT_LIST_FIELD:
                // A list picker needs both a module id and a view id; if either is missing, a
                // message naming the field is shown and nothing opens.
                if(fieldModel.getModuleId().isEmpty()||fieldModel.getViewId().isEmpty()){
                    Global.showMessage("未配置"+fieldModel.getTitle()+"模块或视图");
                    break;
                }
                Intent selectObjectListIntent = Global.createIntent(fieldModel.getModuleId(),fieldModel.getViewId(),SelectListActivity.class,OutsideRecordActivity.this);
                if(selectObjectListIntent==null)break;
                // Initial search values get the dynamic values from other fields first and then
                // the field's fixed search parameters, so a fixed parameter with the same key
                // overwrites the dynamic one.
                JSONObject initSearchValues = new JSONObject();
                if(getDynamicParameter(fieldModel)!=null) {
                    Map<String, Object> paramter = getDynamicParameter(fieldModel);
                    for (String key : paramter.keySet()) {

                        JsonUtil.putObject(initSearchValues, key, paramter.get(key));
                    }
                }
                if(fieldModel.getSearchParamter().size()>0){
                    Map<String,Object> searchParamter = fieldModel.getSearchParamter();
                    for(String key:searchParamter.keySet()){
                        JsonUtil.putObject(initSearchValues,key,searchParamter.get(key));
                    }
                }

                selectObjectListIntent.putExtra("initSearchValues", initSearchValues.toString());

                // The extra search conditions are passed only when the array is non-empty.
                if(fieldModel.getSearchConditionAry().length()>0){
                    selectObjectListIntent.putExtra("searchConditionExtra",fieldModel.getSearchConditionAry().toString());
                }
                startActivityForResult(selectObjectListIntent, REQUEST_CODE_FIELD_CHOOSE);
                break;
            default:
                break;
        }
    }

    /**
     * For each dynamic key of the field, takes the value of the first field whose name starts with
     * that key plus a dot and whose value is non-empty. For example, the key "customer" matches
     * the field "customer.name", and if that field holds a value the map gets customer mapped to
     * it. Returns null when the field has no keys or nothing matched, so callers must check for
     * null.
     */
    private Map<String,Object> getDynamicParameter(OutsideRecordFieldModel fieldModel){
        if(fieldModel.getDynamicPamKeyAry().size()==0){
            return null;
        }
        Map<String,Object>paramter = new HashMap<String,Object>();
        for(String key:fieldModel.getDynamicPamKeyAry()){
            for(OutsideRecordFieldModel fModel:fieldModelArray){
                if(fModel.getName().startsWith(key+".")){
                    if(!fModel.getValue().isEmpty()){
                        paramter.put(key,fModel.getValue());
                        break;
                    }
                }
            }
        }
        if(paramter.size()==0)return null;
        return paramter;
    }

    /**
     * Maps each field's submit key to its current value. At the first required field that is empty
     * it shows a message naming that field and returns null, which makes sign abort. If two fields
     * share a submit key, the later value wins.
     */
    private Map<String,String> getSubmitFieldParameter(){
        Map<String,String>parameter = new HashMap<String, String>();
        for(OutsideRecordFieldModel fieldModel:fieldModelArray){

            if(fieldModel.getIsRequired()&&fieldModel.getValue().isEmpty()){
                Global.showMessage(fieldModel.getTitle()+"是必填字段");
                return null;
            }
            parameter.put(fieldModel.getSubmitKey(),fieldModel.getValue());
        }
        return parameter;
    }

    /**
     * Checks the location, builds url and params, then uploads the photos before posting; a
     * non-empty address is required.
     */
    private void sign(boolean signOn) {
        // Empty address text means no location has arrived yet; the progress dialog is not shown
        // in this case.
        if(ValueUtil.isEmpty(this.outsideLocation.getText().toString())){
            Global.showMessage("位置信息获取失败，请检查网络或者定位权限");
            return;
        }
        try {
            progressDialog = Global.showProgress(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);

            // Sign-on and sign-off use separate customer endpoints; custom-field mode replaces
            // both with the outsiteRecord add endpoint and sends the direction as actionKind.
            if(signOn){
                url = UrlUtil.getSignOnSubmitUrl("customer");
            }else{
                url = UrlUtil.getSignOutSubmitUrl("customer");
            }
            if(isCustomFields){
                url = UrlUtil.getAddSubmitUrl("outsiteRecord");
            }
            params = new JSONObject();
            params.put("location", this.outsideLocation.getText().toString());
            params.put("longtitude", this.mbdLocation.getLongitude());
            params.put("latitude", this.mbdLocation.getLatitude());
            params.put("remark", this.mContentEt.getText().toString());

            //自定义字段处理
            if(getSubmitFieldParameter()==null){
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }

            Map<String,String>submitFieldsParameter = getSubmitFieldParameter();
            for(String key:submitFieldsParameter.keySet()){
                params.put(key,submitFieldsParameter.get(key));
            }

            if(isCustomFields){
                // actionKind is 1 for sign-on and 2 for sign-off.
                int actionKind = 1;
                if(!signOn){
                    actionKind = 2;
                }
                params.put("actionKind",actionKind);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Global.showMessage("传输数据失败");
        }
        // Upload results go into one of two containers, depending on what the server returns:
        // docSeed ids go to paramsNum and are sent as repeated photos parameters; otherwise file
        // descriptors go to array and are sent as one extendDocFile1 JSON string.
        final List<Long>paramsNum = new ArrayList<Long>();
        final JSONArray array = new JSONArray();
        // One upload starts for each selected photo path, all at once; the post runs only from the
        // callback that brings numSize to zero, and with no photos it runs at once.
        if(mPhotosSnpl.getData().size()>0){
            numSize = mPhotosSnpl.getData().size();
            for (int i = 0; i < numSize; i++) {
                FileUtil.uploadFile(OutsideRecordActivity.this, mPhotosSnpl.getData().get(i), new HttpCallbackListener() {
                    @Override
                    public void onSuccess(JSONObject result, int status, String msg) {
                        try {
                            // Which doSign overload runs depends on the shape of the response from
                            // whichever upload finishes last.
                            if (result.has("docSeed")) {
                                paramsNum.add(result.getLong("docSeed"));
                                numSize--;
                                if (numSize == 0) {
                                    doSign(paramsNum);
                                }
                            } else {
                                String orgName = result.getString("orgName");
                                String serverFile = result.getString("serverFile");
                                JSONObject file = new JSONObject();
                                file.put("orgName", orgName);
                                file.put("name", serverFile);
                                // Each descriptor's id is the current time in milliseconds.
                                file.put("id", System.currentTimeMillis());
                                array.put(file);

                                numSize--;
                                if (numSize == 0) {
                                    doSign(array);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int status, String msg) {
                        // A failed upload closes the dialog and shows an error; numSize is not
                        // decremented for it, so the count never reaches zero and no post is sent
                        // for this attempt.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Global.showMessage("上传文件失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }

        }else{
            doSign(paramsNum);
        }

    }

    /**
     * Posts to the url chosen in sign. Each docSeed id is added as its own photos parameter, then
     * every params entry is added as a string query parameter; the reply reaches this activity's
     * onSuccess or onError through CommonHttpCallback.
     */
    private void doSign(List<Long> paramsNum) {
        CommonRequestParams params1;
        try {
            params1 = new CommonRequestParams(url);
            if (paramsNum.size()>0){
                for (int i = 0; i < paramsNum.size(); i++) {
                    params1.addQueryStringParameter("photos", String.valueOf(paramsNum.get(i)));
                }
            }

            Iterator<String> sIterator = params.keys();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                params1.addQueryStringParameter(key, params.getString(key));
                Log.e("params", key + params.getString(key));
            }
            x.http().post(params1, new CommonHttpCallback(this, 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Works like the list overload, but all uploaded-file descriptors go as a single JSON array
     * string under extendDocFile1.
     */
    private void doSign(JSONArray paramsNum) {
        CommonRequestParams params1;
        try {
            params1 = new CommonRequestParams(url);
            params1.addQueryStringParameter("extendDocFile1", paramsNum.toString());

            Iterator<String> sIterator = params.keys();
            while (sIterator.hasNext()) {
                String key = sIterator.next();
                params1.addQueryStringParameter(key, params.getString(key));
                Log.e("params", key + params.getString(key));
            }
            x.http().post(params1, new CommonHttpCallback(this, 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The plus tile opens either the camera or the gallery picker, depending on byCamera.
     */
    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        choicePhotoWrapper();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        mPhotosSnpl.removeItem(position);
    }

    /**
     * Tapping a thumbnail opens the preview with the current list as both the full and the
     * selected items; its result comes back under REQUEST_CODE_PHOTO_PREVIEW and replaces the grid
     * data.
     */
    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(this, mPhotosSnpl.getMaxItemCount(), models, models, position, false), REQUEST_CODE_PHOTO_PREVIEW);
    }

    /**
     * A new capture manager is created and stored on every call, because onActivityResult later
     * reads its current photo path or deletes the captured file.
     */
    private void choicePhotoWrapper() {
            File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");

            mImageCaptureManager = new BGAImageCaptureManager(this, takePhotoDir);
        if(byCamera){
            try {
                startActivityForResult(mImageCaptureManager.getTakePictureIntent(), REQUEST_CODE_TAKE_PHOTO);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // The gallery picker gets the current grid data as preselected items, and its result
            // replaces the grid.
            startActivityForResult(BGAPhotoPickerActivity.newIntent(this, takePhotoDir, mPhotosSnpl.getMaxItemCount(), mPhotosSnpl.getData(), false), REQUEST_CODE_CHOOSE_PHOTO);
        }

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branches are tested in order, so a REQUEST_CODE_PHOTO_PREVIEW result replaces the
        // grid whatever its result code, cancel included.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_PHOTO) {
            mPhotosSnpl.setData(BGAPhotoPickerActivity.getSelectedImages(data));
        } else if (requestCode == REQUEST_CODE_PHOTO_PREVIEW) {
            mPhotosSnpl.setData(BGAPhotoPickerPreviewActivity.getSelectedImages(data));
        }else if(resultCode==RESULT_OK&&requestCode==REQUEST_CODE_FIELD_CHOOSE){
            // There are two result shapes: a "data" JSON from the list picker or a "fieldValue"
            // string from the select-field editor; either one is stored in the model at
            // currentEditFieldIndex, and the row is bound again.
            if(data!=null&&data.getStringExtra("data")!=null) {
                JSONObject selectJson = JsonUtil.getJson(data.getStringExtra("data"));
                if(selectJson==null)return;
                if(fieldViewArray.size()>currentEditFieldIndex&&fieldViewArray.size()>currentEditFieldIndex){
                    OutsideRecordFieldModel fieldModel = fieldModelArray.get(currentEditFieldIndex);
                    fieldModel.setValue(selectJson);
                    OutsideRecordFieldView fieldView = fieldViewArray.get(currentEditFieldIndex);
                    fieldView.setModel(fieldModel);
                }
            }else if(data!=null&&data.getStringExtra("fieldValue")!=null){
                String fieldValue = data.getStringExtra("fieldValue");
                if(fieldValue==null)return;
                if(fieldViewArray.size()>currentEditFieldIndex&&fieldViewArray.size()>currentEditFieldIndex){
                    OutsideRecordFieldModel fieldModel = fieldModelArray.get(currentEditFieldIndex);
                    fieldModel.setValue(fieldValue);
                    OutsideRecordFieldView fieldView = fieldViewArray.get(currentEditFieldIndex);
                    fieldView.setModel(fieldModel);
                }
            }

        }
        //拍照返回
        else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PHOTO) {
            // Camera flow: the new photo goes to a one-item preview marked as coming from the
            // camera, and confirming it returns under REQUEST_CODE_PREVIEW.
            ArrayList<String> selectedImages = new ArrayList<String>();
            selectedImages.add(mImageCaptureManager.getCurrentPhotoPath());
            startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(this,1,selectedImages, selectedImages, 0, true), REQUEST_CODE_PREVIEW);
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PREVIEW) {
            // Camera photos are added to the gallery before the grid is replaced by the preview's
            // selection.
            if (BGAPhotoPickerPreviewActivity.getIsFromTakePhoto(data)) {
                // 从拍照预览界面返回
                mImageCaptureManager.refreshGallery();
            }
            mPhotosSnpl.setData(BGAPhotoPickerPreviewActivity.getSelectedImages(data));
        }else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CODE_PREVIEW) {
            // Cancelling the camera preview deletes the captured file.
            mImageCaptureManager.deletePhotoFile();
        }
    }



    @Override
    public void onReceiveLocation(BDLocation location) {
        // Updates stop once a non-empty address arrives; until then each fix overwrites the text
        // and the stored location, even when its address is empty.
        String addrStr = location.getAddrStr();
        if (!ValueUtil.isEmpty(addrStr)) {
            LocationUtil.stopLocation();
        }
        this.outsideLocation.setText(addrStr);
        this.mbdLocation = location;

    }

    /**
     * Restarts location when the screen returns without an address or a fix, so a failed earlier
     * attempt is retried.
     */
    protected void onResume() {
        super.onResume();
        if (ValueUtil.isEmpty(this.outsideLocation.getText().toString()) || this.mbdLocation == null)
            LocationUtil.startLocation(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates stop together with the screen.
        LocationUtil.stopLocation();
    }

    @Override
    public void onSuccess(JSONObject result, int status, String msg) {
        progressDialog.dismiss();
        if(result.has("msg")){
            try {
                Global.showMessage(result.getString("msg"));
                handler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        Global.showMessage("操作成功");
        handler.sendEmptyMessage(0);

    }

    @Override
    public void onError(int status, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Global.showMessage("操作失败");

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
