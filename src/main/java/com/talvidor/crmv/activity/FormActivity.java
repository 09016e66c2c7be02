package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.LinkageMode;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.CardField;
import com.talvidor.crmv.widget.CityField;
import com.talvidor.crmv.widget.FieldSet;
import com.talvidor.crmv.widget.LocationField;
import com.talvidor.crmv.widget.PhotoFieldL;
import com.talvidor.crmv.widget.SelectField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.SplitterField;
import com.talvidor.crmv.widget.WaitDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Form screen built from the field set of a module view.
 */
@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements
        PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener,
        SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {
    /**
     * Request codes use the values 1 to 30, each exactly once, so a new code must not reuse one of
     * these numbers.
     */
    public static final int RC_DETAILADD = 4;
    public static final int RC_DETAILADDSELECT = 25;
    public static final int RC_DETAILEDIT = 5;
    public static final int RC_DETAILLIST = 6;
    public static final int RC_FORMACTIVITY_MYTASK = 23;
    public static final int RC_MAP = 27;
    public static final int RC_MULTISELECTFIELD = 14;
    public static final int RC_MULTI_SELECTLIST = 28;
    public static final int RC_MULTI_SELECTTEXTLIST = 29;
    public static final int RC_NUMFIELD = 16;
    public static final int RC_OUTSIDESELECT = 10;
    public static final int RC_SELECTFIELD_SELECTED = 30;
    public static final int RC_SELECTLIST = 3;
    public static final int RC_SELECTLISTTEXT = 24;
    public static final int RC_SELECTLIST_ALLOCATE = 8;
    public static final int RC_SELECTLIST_ALLOCATION_DEPT = 19;
    public static final int RC_SELECTLIST_ALLOCATION_DEPT_TRANSFER = 21;
    public static final int RC_SELECTLIST_ALLOCATION_PUBLIC = 20;
    public static final int RC_SELECTLIST_TRANSFER_OWNER = 7;
    public static final int RC_SELECTLIST_TRANSFER_OWNER_CUSTOMER = 22;
    public static final int RC_SELECTLIST_TRANSFER_TEAMMEMBER = 9;
    public static final int RC_SIGN_PHOTO = 13;
    public static final int RC_SUBMIT = 1;
    public static final int RC_TACKPHOTO = 2;
    public static final int RC_TASKWF_ALLOCATE = 11;
    public static final int RC_TASKWF_TRANSFER_OWNER = 12;
    public static final int RC_TEXTFIELD = 15;
    public static final int RC_TEXTFIELD_KUAIDI = 26;
    public static final int RC_TEXTFIELD_PrefixCode = 18;
    public static final int RC_TEXTFIELD_SCAN = 17;
    private final String TAG = "FormActivity";
    @ViewInject(R.id.form_tittle)
    protected TextView tittle;
    @ViewInject(R.id.formbar)
    protected RelativeLayout mTittleBar;
    @ViewInject(R.id.form_toolbar)
    protected Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;
    @ViewInject(R.id.form_scrollview)
    private ScrollView scroll;
    @ViewInject(R.id.form_fieldset)
    public FieldSet fieldset;
    protected JSONObject data = new JSONObject();
    private JSONObject initSearchValues = new JSONObject();
    private WaitDialog waitDialog;
    private PhotoFieldL photoField;
    private LocationField isLocationField;
    public BaseField toSetField;
    protected String submitUrl;
    /**
     * -1 is the default when the intent has no "detailindex".
     */
    private int detailIndex = -1;
    /**
     * -1 means no task type; initFields only reads data's "conditions" when this is set.
     */
    private int taskType = -1;
    private int taskTypeId;
    protected boolean readOnly = false;
    private boolean isDetail = false;
    private boolean isManyEdit;
    private boolean isEdit;
    private boolean isPickModule;
    private boolean isReaudit;
    private boolean isReview;
    private boolean isHistoryVerses;
    private boolean isSubmitItemArray;
    private boolean notFirst;
    private boolean hasDetail = false;
    private String perigonView;
    private String childPerigonViewId;
    private JSONObject submitValues = new JSONObject();
    public List<MapView> maps = new ArrayList();
    private ArrayList<MenuBean> menuItem;
    /**
     * Names in fieldset order, splitters excluded.
     */
    public List<String> fieldName = new ArrayList<>();
    public String dataInParentForm;
    /**
     * Start-splitter label mapped to the fields hidden under it.
     */
    public Map<String, List<BaseField>> hideField = new HashMap<>();
    public List<BaseField> hideList = new ArrayList<>();
    ArrayList<String> manyViewOperations = new ArrayList<>();
    public int scrollY = 0;
    private Map<String, Double> detailNumerMap;
    private Map<String, Double> detailPercentValue;
    private String detailDataArray;
    private JSONArray arrayDetailShare;
    private String ownerInFrom;
    private boolean specialFareCliams;

    public boolean isdatamodify;
    private JSONArray userOptConditions = new JSONArray();
    private String datamodifyid;
    private String datamodifydata;
    private List<SumTargetBean> beanList = new ArrayList<>();
    /**
     * Field count of the view before dataModify fields are appended; stays 0 otherwise.
     */
    private int fieldLength;
    /**
     * Count of view field names, excluding the appended dataModify ones.
     */
    private int splitFieldNameLength;

    private String module;
    private String viewId;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private String stateUrl;
    private HashMap<String, String> linkedMap;

    public HashMap<String, String> fieldInFrom;

    public boolean isAdd = false;

    private String manyViewAdd;
    private boolean isCard;

    // City fields other than the province field, kept apart from the field set
    private Map<String, BaseField> cityField = new HashMap<>();
    private boolean manyTaskWf;
    private boolean isTransDetail = false;

    private boolean containsDatamodify;
    private boolean isAllowModifyForm;
    private boolean isCreat = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are injected before initSet, which sets titles and the toolbar. initSet runs
        // before initFields, which needs viewSet and data. linkedMap is only created after
        // initFields, so initFields must not touch it.
        super.onCreate(savedInstanceState);

        Global.initSystemBar(this);
        x.view().inject(this);
        initSet();
        initFields();
        linkedMap = new HashMap<>();
        new JSONObject();
    }

    protected void initSet() {
        if (getIntent().getBooleanExtra("readOnly", false)) {
            readOnly = true;
        }
        if (getIntent().getBooleanExtra("isdetail", false)) {
            isDetail = true;
        }
        dataInParentForm = getIntent().getStringExtra("data_in_form");
        detailNumerMap = (Map<String, Double>) getIntent().getSerializableExtra("detailNumberMap");
        detailPercentValue = (Map<String, Double>) getIntent().getSerializableExtra("detailpercentvalue");
        detailDataArray = getIntent().getStringExtra("detaildata");
        ownerInFrom = getIntent().getStringExtra("owner");
        isdatamodify = getIntent().getBooleanExtra("isdatamodify", false);
        datamodifyid = getIntent().getStringExtra("datamodifyid");
        datamodifydata = getIntent().getStringExtra("datamodifydata");

        String initSearchText = getIntent().getStringExtra("initSearchValues");
        // Invalid JSON leaves initSearchValues as an empty object.
        if (initSearchText != null && !"".equals(initSearchText)) {
            try {
                initSearchValues = new JSONObject(initSearchText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        isCard = getIntent().getBooleanExtra("isCard", false);
        isReaudit = getIntent().getBooleanExtra("reaudit", false);
        isReview = getIntent().getBooleanExtra("review", false);
        manyViewOperations = getIntent().getStringArrayListExtra("operationlist");
        manyViewAdd = getIntent().getStringExtra("manyviewAdd");
        perigonView = getIntent().getStringExtra("perigonView");
        childPerigonViewId = getIntent().getStringExtra("childPerigonViewId");
        isPickModule = getIntent().getBooleanExtra("ispick", false);
        isManyEdit = getIntent().getBooleanExtra("ismanyedit", false);
        isTransDetail = getIntent().getBooleanExtra("transdetail", false);
        isAdd = getIntent().getBooleanExtra("isadd", false);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        detailIndex = getIntent().getIntExtra("detailindex", -1);
        taskType = getIntent().getIntExtra("taskType", -1);
        taskTypeId = getIntent().getIntExtra("id", -1);
        isAllowModifyForm = getIntent().getBooleanExtra("isAllowModifyForm", false);
        containsDatamodify = getIntent().getBooleanExtra("containsDatamodify", false);
        manyTaskWf = getIntent().getBooleanExtra("many_task_wf", false);
        isSubmitItemArray = getIntent().getBooleanExtra("customer_transfer", false);
        specialFareCliams = getIntent().getBooleanExtra("special_fare_claims", false);
        module = getIntent().getStringExtra("module");
        viewId = getIntent().getStringExtra("viewId");
        Log.e("moduleId", module);
        Log.e("viewId", viewId);
        moduleSet = (ModuleModel) ModuleUtil.getModuleMap().get(module);
        // This check is case-sensitive, unlike the lowercased suffix checks used for the submit
        // url. hasDetail needs both a detail module and one of these four suffixes.
        if (moduleSet.getDetailModule() != null && (viewId.endsWith("MAdd") || viewId.endsWith("MEdit") || viewId.endsWith("MView") || viewId.endsWith("MComplete"))) {
            hasDetail = true;
        }
        // The view map is keyed by lowercased view id.
        viewSet = (ViewModel) moduleSet.getView().get(viewId.toLowerCase());
        // Submit url: intent extra first, then the view definition, then derived from the view suffix
        stateUrl = getIntent().getStringExtra("submiturl");
        if (stateUrl != null && !"".equals(stateUrl)) {
            submitUrl = stateUrl;
        } else if (viewSet.getSubmitUrl() != null && !"".equals(viewSet.getSubmitUrl())) {
            submitUrl = viewSet.getSubmitUrl();
        } else if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())) {
            if (viewId.toLowerCase().endsWith("detailmadd")) {
                // A detail module name loses its last six characters to give the parent module,
                // e.g. "orderDetail" (11 characters) becomes "order". The module name must
                // therefore be at least six characters long.
                submitUrl = UrlUtil.getDetailAddSubmitUrl(module.substring(0, module.length() - 6));
            } else {
                // When MODULESCONTRAL has an entry, its mapped name is used to build the url;
                // otherwise the module name itself is used.
                if (Global.MODULESCONTRAL.containsKey(module)) {
                    submitUrl = UrlUtil.getAddSubmitUrl(Global.MODULESCONTRAL.get(module));
                } else {
                    submitUrl = UrlUtil.getAddSubmitUrl(module);
                }
            }
        } else if (viewId.toLowerCase().endsWith("MEdit".toLowerCase())) {
            if (viewId.toLowerCase().endsWith("detailmedit")) {
                submitUrl = UrlUtil.getDetailSubmitUrl(module.substring(0, module.length() - 6));
            } else {
                if (Global.MODULESCONTRAL.containsKey(module)) {
                    submitUrl = UrlUtil.getEditSubmitUrl(Global.MODULESCONTRAL.get(module));
                } else {
                    submitUrl = UrlUtil.getEditSubmitUrl(module);
                }
            }
        } else if (viewId.toLowerCase().endsWith("SignOn".toLowerCase())) {
            if (Global.MODULESCONTRAL.containsKey(module)) {
                submitUrl = UrlUtil.getSignOnSubmitUrl(Global.MODULESCONTRAL.get(module));
            } else {
                submitUrl = UrlUtil.getSignOnSubmitUrl(module);
            }
        } else if (viewId.toLowerCase().endsWith("SignOut".toLowerCase())) {
            if (Global.MODULESCONTRAL.containsKey(module)) {
                submitUrl = UrlUtil.getSignOutSubmitUrl(Global.MODULESCONTRAL.get(module));
            } else {
                submitUrl = UrlUtil.getSignOutSubmitUrl(module);
            }
        } else if (viewId.toLowerCase().endsWith("Photo".toLowerCase())) {
            if (Global.MODULESCONTRAL.containsKey(module)) {
                submitUrl = UrlUtil.getPhotoSubmitUrl(Global.MODULESCONTRAL.get(module));
            } else {
                submitUrl = UrlUtil.getPhotoSubmitUrl(module);
            }
        } else if (viewId.toLowerCase().endsWith(Global.SUFFIX_WORKADD.toLowerCase())) {
            if (Global.MODULESCONTRAL.containsKey(module)) {
                submitUrl = UrlUtil.getAddSubmitUrl(Global.MODULESCONTRAL.get(module));
            } else {
                submitUrl = UrlUtil.getAddSubmitUrl(module);
            }
        } else {
            // Any other view suffix leaves the form with no submit url.
            submitUrl = null;
        }
        // If the extra is not valid JSON, submitValues stays an empty object.
        String submitValuesText = getIntent().getStringExtra("submitValues");
        if (submitValuesText != null && !"".equals(submitValuesText)) {
            try {
                submitValues = new JSONObject(submitValuesText);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, "submitValues\u975ejson\u683c\u5f0f");
            }
        }
        if (viewSet == null) {
            return;
        }
        try {
            // data is replaced only when the extra is present. If the extra is not valid JSON,
            // data stays an empty object.
            if (getIntent().getStringExtra("data") != null) {
                data = new JSONObject(getIntent().getStringExtra("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (readOnly) {
            // INVISIBLE keeps the title bar's space while the toolbar takes over as the action
            // bar.
            mTittleBar.setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);
            if (getIntent().getStringExtra("title") != null) {
                toolbarTitle.setText(getIntent().getStringExtra("title"));
            } else if (viewSet.getTitle() != null && !"".equals(viewSet.getTitle())) {
                toolbarTitle.setText(viewSet.getTitle());
            }
        } else {
            mTittleBar.setVisibility(View.VISIBLE);
            // A title from the intent wins even when empty. A view title is used only when
            // non-empty; otherwise the layout's text stays.
            if (getIntent().getStringExtra("title") != null) {
                tittle.setText(getIntent().getStringExtra("title"));
            } else if (viewSet.getTitle() != null && !"".equals(viewSet.getTitle())) {
                tittle.setText(viewSet.getTitle());
            }
        }
    }


    protected void initFields() {
        // Clears earlier children so a rebuild does not add the fields twice.
        fieldset.removeAllViews();
        JSONArray temp = viewSet.getFieldset();
        if (isTransDetail) {
            JSONObject num = null;
            try {
                // Appends a required number field named "num" to the view's fieldset.
                num = new JSONObject("{'label':'\u6570\u91cf','name':'num','type':1,'xtype':'numberField','required':true}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            temp.put(num);
        } else if (taskType != -1 && data.has("conditions")) {
            // Show each requested change as an original/requested value pair ahead of the view's fields
            try {
                JSONArray temp2 = new JSONArray();
                String strTempAryay = data.getString("conditions");
                JSONArray jsonArray = new JSONArray(strTempAryay);
                // The leading splitter is added only when there is at least one condition. The
                // splitter before the view's own fields is always added.
                if (jsonArray.length() > 0) {
                    try {
                        temp2.put(new JSONObject("{'label':'\u53d8\u66f4\u7533\u8bf7','name':'start','xtype':'splitter'}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    JSONObject conditionObject1 = new JSONObject();
                    JSONObject conditionObject2 = new JSONObject();
                    String fieldName = item.getString("fieldName");

                    // The condition's index and a 0/1 suffix keep repeated field names apart. For
                    // example, "amount" at index 2 gives "amount20" for the original value and
                    // "amount21" for the requested value.
                    conditionObject1.put("name", fieldName + i + "0");
                    conditionObject2.put("name", fieldName + i + "1");
                    String fieldText = item.getString("fieldText");
                    conditionObject1.put("label", fieldText + "(\u539f\u59cb\u503c)");
                    conditionObject2.put("label", fieldText + "(\u7533\u8bf7\u503c)");
                    conditionObject1.put("xtype", "textfield");
                    conditionObject2.put("xtype", "textfield");
                    String originalText = item.getString("originalText");
                    String currentText = item.getString("currentText");
                    // The values go into data under the generated names, so the text fields built
                    // from these entries can display them.
                    data.put(fieldName + i + "0", originalText);
                    data.put(fieldName + i + "1", currentText);

                    temp2.put(conditionObject1);
                    temp2.put(conditionObject2);

                }
                try {
                    temp2.put(new JSONObject("{'label':'\u6570\u636e\u53d8\u66f4','name':'start','xtype':'splitter'}"));
                    for (int i = 0; i < temp.length(); i++) {
                        temp2.put(temp.getJSONObject(i));
                    }
                    // temp is replaced only after every view field has been copied behind the
                    // condition entries. If a copy fails, the view's fieldset is used unchanged.
                    temp = temp2;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (temp == null)
            return;
        // Appends the dataModify add view's fields, behind a "start" splitter, after the view's
        // own fields.
        if (isdatamodify) {
            fieldLength = temp.length();
            ModuleModel tempModule = (ModuleModel) ModuleUtil.getModuleMap().get("dataModify");
            if (tempModule != null) {
                // View ids are looked up in lowercase.
                ViewModel tempViewModel = (ViewModel) tempModule.getView().get("dataModifyMAdd".toLowerCase());
                if (tempViewModel != null) {
                    JSONArray tempAryInFrom = tempViewModel.getFieldset();
                    if (tempAryInFrom.length() > 0) {
                        try {
                            temp.put(new JSONObject("{'label':'\u6570\u636e\u53d8\u66f4','name':'start','xtype':'splitter'}"));
                            for (int i = 0; i < tempAryInFrom.length(); i++) {
                                temp.put(tempAryInFrom.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 5, 0);
        // Start splitters keyed by label, used below to hide arrows.
        Map<String, BaseField> splitterlist = new HashMap<String, BaseField>();
        String lastSplitName = "";
        // Index of the last non-"start" splitter; fields after it stay hidden until a "start" splitter follows
        int lastHasData = 0;
        int index_splitterfield = 0;
        BaseField field;
        for (int k = 0; k < temp.length(); k++) {
            try {
                String key = temp.getJSONObject(k).getString("name");
                field = createField(temp.getJSONObject(k));
                if (temp.getJSONObject(k).has("initName")) {
                    try {
                        String initValue = temp.getJSONObject(k).getString("initName");
                        fieldset.initName.put(key, initValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (field != null) {
                    // Splitters never get an entry in fieldName.
                    if (!(field instanceof SplitterField))
                        fieldName.add(key);
                    // fieldLength is the view's own field count, taken before the dataModify
                    // fields are appended. So splitFieldNameLength is the number of non-splitter
                    // names that belong to the view itself. When isdatamodify is false,
                    // fieldLength stays 0, this index is never reached, and splitFieldNameLength
                    // stays 0.
                    if (k == fieldLength - 1) {
                        splitFieldNameLength = fieldName.size();
                    }
                    if (field instanceof CityField) {
                        // Only the province field goes into the form directly
                        CityField item = ((CityField) field);
                        // Matching is by exact label text, with or without a leading asterisk. Any
                        // other city field is built but never added to the layout or to
                        // fieldset.fields.
                        if (item.getLabelView().getText().toString().equals("*\u7701\u4efd") || item.getLabelView().getText().toString().equals("\u7701\u4efd") || item.getLabelView().getText().toString().equals("\u7701") || item.getLabelView().getText().toString().equals("*\u7701")) {
                            fieldset.addView(field, layoutParams);
                            fieldset.fields.put(key, field);
                        } else {
                            cityField.put(key, field);
                        }
                    } else if (!(field instanceof SplitterField)) {
                        fieldset.addView(field, layoutParams);
                        fieldset.fields.put(key, field);
                        // A field is hidden when a non-"start" splitter came after the most recent
                        // "start" splitter. Hidden fields are collected in hideList and filed
                        // under that start splitter's label.
                        if (lastHasData > index_splitterfield) {
                            field.setVisibility(View.GONE);
                            hideList.add(field);
                        } else {

                            // A visible field replaces the list with an empty one, so the entry
                            // for the current label only keeps hidden fields added after the last
                            // visible one.
                            hideList = new ArrayList<>();
                        }
                        hideField.put(lastSplitName, hideList);
                    } else {
                        // Non-"start" splitters are never added to the layout; they only mark
                        // where hiding begins. "start" splitters are shown and registered by
                        // label, so two start splitters with the same label share one entry.
                        if (!key.equals("start")) {
                            lastHasData = k;
                        } else {
                            lastSplitName = field.getLabel();
                            fieldset.addView(field, layoutParams);
                            splitterlist.put(lastSplitName, field);
                            index_splitterfield = k;
                        }


                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Splitters without hidden fields need no expand arrow
        for (String str : hideField.keySet()) {
            // A label whose list is empty had no hidden fields after its last visible one.
            if (hideField.get(str).size() == 0) {
                SplitterField splitterfield = ((SplitterField) splitterlist.get(str));
                if (splitterfield != null)
                    splitterfield.splitterArrow.setVisibility(View.GONE);
            }

        }
        List<BaseField> list = new ArrayList<>();
        Map<String, BaseField> fields = fieldset.fields;
        // This runs as a second pass so that linkage targets can be found whatever their position
        // in the fieldset. City fields kept out of fieldset.fields cannot be targets.
        for (String key : fields.keySet()) {
            BaseField baseField = fields.get(key);
            JSONObject params = baseField.getParams();

            // Each fieldFilters entry becomes a SelectBean carrying linkageField, mode and value.
            List<JSONObject> filterList = JsonUtil.getJSONList(params, "fieldFilters");
            if (!filterList.isEmpty()) {
                List<SelectBean> selectList = new ArrayList<>();
                for (JSONObject filterObject : filterList) {
                    SelectBean bean = new SelectBean();
                    bean.setLinkageField(JsonUtil.getString(filterObject, "linkageField"));
                    bean.setMode(JsonUtil.getInt(filterObject, "mode"));
                    bean.setValue(JsonUtil.getString(filterObject, "value"));
                    selectList.add(bean);
                }
                baseField.setLinkage(selectList);
            }
            if (params.has("dictLinkageRange")) {
                List<LinkageMode> list1 = ValueUtil.getDictLinkageRange(baseField.getParams());
                String linkageFieldName = baseField.getName();
                for (int i = 0, len = list1.size(); i < len; i++) {
                    LinkageMode linkageMode = list1.get(i);
                    // A linkage target must be a SelectField, or the cast throws
                    // ClassCastException. Targets that don't exist are skipped.
                    SelectField linkageField = (SelectField) fields.get(linkageMode.getLinkageFieldName());
                    if (linkageField != null) {
                        linkageField.setLinkField(linkageFieldName, linkageMode);
                    }
                }
            }
        }
    }
}
