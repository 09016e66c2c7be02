package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import com.baidu.mapapi.map.MapView;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.bean.RuleBean;
import com.talvidor.crmv.bean.SelectBean;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.listener.ActionBarBtnCallback;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.LinkageMode;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ArabToChinese;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.BigatedField;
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
import com.talvidor.crmv.widget.SelectListMultiTextField;
import com.talvidor.crmv.widget.SelectListTextField;
import com.talvidor.crmv.widget.SignField;
import com.talvidor.crmv.widget.SplitterField;
import com.talvidor.crmv.widget.TextField;
import com.talvidor.crmv.widget.ToggleField;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import com.talvidor.crmv.widget.view.AlertDialog;
import com.talvidor.crmv.widget.view.PopupMenu;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Form screen built from the field set of a module view.
 *
 * Form screen for one record of a module. It builds action-bar menu entries from configured
 * operations and receives upload-finished callbacks from photo, sign and card fields.
 *
 * Form screen that collects its fields into a submit request and listens for photo, signature and
 * card uploads to finish.
 *
 * Form screen that also receives upload callbacks from photo, sign and card fields;
 * addDataIntoRequest stops a submit whenever one of those fields starts an upload.
 *
 * Form screen whose fields start other activities for input. Each result is routed by request code
 * to the field held in toSetField, or else triggers a server action on the shown record.
 */
@ContentView(R.layout.activity_form)
public class FormActivity extends AppCompatActivity implements
        PhotoFieldL.OnFinishedUploadListener, HttpCallbackListener,
        SignField.OnFinishedUploadListener, CardField.OnFinishedUploadListener {
    /**
     * Request codes for startActivityForResult. onActivityResult tells the returning picker or
     * sub-form apart by these values, so every value here differs from the rest and must also stay
     * apart from the PhotoFieldL and ListActivity codes that are checked there.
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
    /**
     * Title text of the editable top bar. initSet fills it from the "title" extra, or else from
     * the view's title; with neither it is left unchanged.
     */
    @ViewInject(R.id.form_tittle)
    protected TextView tittle;
    /**
     * Top bar used in editable mode. Read-only mode makes it invisible and shows toolbar as the
     * action bar instead, so the operation menu has somewhere to appear.
     */
    @ViewInject(R.id.formbar)
    protected RelativeLayout mTittleBar;
    /**
     * Action bar in read-only mode, and also the anchor under which showMenu opens the popup of
     * operation entries.
     */
    @ViewInject(R.id.form_toolbar)
    protected Toolbar toolbar;
    /**
     * Title of toolbar; it is set only in read-only mode, from the "title" extra first and the
     * view title second.
     */
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    /**
     * Submit button. The paths that stop a submit after a failed validation, a running location
     * lookup or a listener veto re-enable it, and submit re-enables it as soon as the request is
     * dispatched, not when the reply arrives.
     */
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;
    /**
     * Scroll container of the form; refresh keeps its vertical offset in scrollY before reloading,
     * and scrollTo restores it after the widgets have been refilled.
     */
    @ViewInject(R.id.form_scrollview)
    private ScrollView scroll;
	/**
	 * Holds the widgets. Its fields map links each placed non-splitter name to its widget, and its
	 * initName map links field names to the dotted paths used to fill them from a loaded related
	 * record.
	 */
	@ViewInject(R.id.form_fieldset)
	public FieldSet fieldset;// 字段容器对象
    // 实体数据
    /**
     * Record shown in this form. The add, update, copy and confirm menu actions read it when
     * clicked, not when the menu is built, so later changes to it reach them.
     *
     * This is the record shown on the form. Transfer, allocation and dispatch read its "id", and
     * they throw if it has none.
     */
    protected JSONObject data = new JSONObject();
    // 初始化数据
    private JSONObject initSearchValues = new JSONObject();
    /**
     * Submit progress dialog, created on the first confirmed submit and then reused; onSuccess and
     * onError hide it, and onDestroy dismisses it and drops the reference.
     */
    private WaitDialog waitDialog;
    /**
     * Photo widget whose upload interrupted the last submit; onBackPressed dismisses its progress
     * dialog if that dialog is still showing.
     */
    private PhotoFieldL photoField;                            // 照片字段
    /**
     * Location widget created last by createField, so a later location field replaces an earlier
     * one here. onResume asks it for a new fix from the second resume on, and onDestroy stops it.
     */
    private LocationField isLocationField;
    /**
     * Field that started the picker or sub-form whose result arrives next. Each onActivityResult
     * branch checks the widget type before writing, so a result whose code does not match the
     * waiting field's type is dropped.
     */
    public BaseField toSetField;
    /**
     * Endpoint used by submit; a null or empty value makes submit return at once, without any
     * request or message.
     */
    protected String submitUrl;                                // 当前submit
    /**
     * Row index sent in by a parent detail form; -1 means no row, and saveFormData passes it back
     * only when it is not -1.
     */
    private int detailIndex = -1;
    /**
     * -1 means no task type; initFields only reads data's "conditions" when this is set.
     *
     * initOperation handles taskType values -1, 1 and 2. taskTypeId is the id sent when claiming
     * and used as the comment list's taskId.
     */
    private int taskType = -1;
    /**
     * Sent as the only task id in the delegate requests.
     *
     * 审批类型id(目前审批，审核)
     */
    private int taskTypeId;
    // 是否只读模式
    protected boolean readOnly = false;
    private boolean isDetail = false;
    /**
     * 修改多条同一数据数据
     *
     * 是否是在批量修改页面
     */
    private boolean isManyEdit;
    private boolean isEdit;
    /**
     * Set for pick-list records; in a view form it limits the menu to the receivetask, refusetask
     * and transfer built-in buttons.
     */
    private boolean isPickModule;
    /**
     * Re-audit mode: submit shows a stronger warning in its confirmation dialog and posts
     * isReAudit=true along with the values.
     */
    private boolean isReaudit;
    /**
     * Review mode: submit sends module.moduleId instead of moduleId, and sends the record id as
     * linkId rather than id.
     */
    private boolean isReview;
    /**
     * Set when the user picks the draft entry in onButtonClick; submit then sends auditState 10
     * instead of 0 for modules with history versions.
     */
    private boolean isHistoryVerses;
    /**
     * Customer-transfer mode: ids go out as customerIds arrays, multi-select widgets are built
     * with this flag, and submit adds the value of the owner.name widget as owner.
     */
    private boolean isSubmitItemArray;
    private boolean notFirst;                               // 判断是否是第一次进入，若不是再进行GPS地理位置权限判断
    /**
     * Set in initSet when the module has a detail module and the view is an add, edit, view or
     * complete view; setValues then asks the server for the detail list.
     */
    private boolean hasDetail = false;
    /**
     * View id for the total-view menu entry; childPerigonViewId is tried when this is empty, and
     * module + "MperigonView" when both are empty.
     */
    private String perigonView;
    private String childPerigonViewId;
    /**
     * Extra body parameters from the "submitValues" extra, added to every submit; in many-edit
     * customer transfer only its "ids" value is sent, as customerIds.
     */
    private JSONObject submitValues = new JSONObject();
    /**
     * Map views whose lifecycle is forwarded from onResume, onPause and onDestroy; null entries in
     * the list are skipped in each of them.
     */
    public List<MapView> maps = new ArrayList();
    /**
     * Popup entries for the current menu build; initOperation and setSecondOperations replace the
     * list, and showMenu displays whatever it holds.
     */
    private ArrayList<MenuBean> menuItem;
    /**
     * Names in fieldset order, splitters excluded.
     *
     * Field names in submit order. addDataIntoRequest walks this list rather than the fieldset
     * map, so this order decides parameter order and which field stops a submit first.
     */
    public List<String> fieldName = new ArrayList<>();
    public String dataInParentForm;
    // 隐藏字段
    public Map<String, List<BaseField>> hideField = new HashMap<>();
    /**
     * Fields hidden behind the current "start" splitter; initFields starts a new list each time a
     * visible field is placed, so each label in hideField keeps its own list.
     */
    public List<BaseField> hideList = new ArrayList<>();
    /**
     * Operation keys passed in by the caller; when non-empty they, and not the module's whole
     * operation map, decide the read-only menu.
     */
    ArrayList<String> manyViewOperations = new ArrayList<>();
    /**
     * Scroll offset saved by refresh before a reload and restored after setValues has refilled the
     * widgets.
     */
    public int scrollY = 0;
    /**
     * Number and percent maps passed in by a parent detail form and exposed to the row widgets
     * through getDetailNumerMap and getDetailPercentValue.
     */
    private Map<String, Double> detailNumerMap;
    private Map<String, Double> detailPercentValue;
    private String detailDataArray;
    /**
     * Shared detail patches set by a row form through setArrayDetailShare; saveFormData returns
     * them as arrayDetailShare, and the parent applies them with updateDetail before adding or
     * updating the row.
     */
    private JSONArray arrayDetailShare;
    /**
     * Owner passed in by the parent form and handed out through getOwnerInFrom.
     */
    private String ownerInFrom;
    private boolean specialFareCliams;

    /**
     * Data-change request mode: initFields appends the dataModify add view's fields, and submit
     * builds a conditions list with addDataModityIntoRequest instead of sending plain body fields.
     */
    public boolean isdatamodify;
    /**
     * Condition groups of the operation checked last; dealWithPcOperation and dealWithLocOperation
     * overwrite it before each hasUserOption call.
     */
    private JSONArray userOptConditions = new JSONArray();
    /**
     * Id of the record the change request is about, sent as objectId by submit.
     */
    private String datamodifyid;
    /**
     * JSON of the record before the change; addDataModityIntoRequest reads each field's original
     * value from it.
     */
    private String datamodifydata;
    /**
     * Sum rules registered through setFormula, kept free of duplicates; setDetailData applies them
     * after each pulled row, and saveFormData hands them to the parent.
     */
    private List<SumTargetBean> beanList = new ArrayList<>();
    /**
     * Number of entries in the view's own fieldset, counted before the dataModify fields are
     * appended; it is set only when isdatamodify is true, and stays 0 otherwise.
     */
    private int fieldLength;
    /**
     * Fields whose index in fieldName is below this go into the "conditions" change list; the
     * others go straight into the request body.
     *
     * Count of view field names, excluding the appended dataModify ones.
     */
    private int splitFieldNameLength;

    /**
     * Module id from the intent; it keys ModuleUtil's module map and the StoreUtil stores and is
     * part of many URLs, and initSet reads it without a null check.
     */
    private String module;
    // 视图编号   模块编号
    private String viewId;
    private ModuleModel moduleSet;                          // 模块外貌
    private ViewModel viewSet;                              // 视图数据
    /**
     * Submit URL from the "submiturl" extra, which takes precedence over the view's own URL and
     * over the one derived from the view suffix.
     */
    private String stateUrl;
    /**
     * Last related id loaded per relation prefix, the part of a name before its first dot;
     * linkedMethod skips a reload when the same id comes in again, which also keeps fields that
     * point at each other from cascading without end.
     */
    private HashMap<String, String> linkedMap;

    public HashMap<String, String> fieldInFrom;

    /**
     * Add mode even when the view id does not end with MAdd; it switches on employee defaults,
     * pullDetail loading and the bill-code parameters on submit.
     */
    public boolean isAdd = false;

    /**
     * Operation key that is left out when the manyViewOperations list builds the menu.
     */
    private String manyViewAdd;
    /**
     * Card mode: CardField widgets take their value from the record's "card" key instead of the
     * key of their own name.
     */
    private boolean isCard;

    // City fields other than the province field, kept apart from the field set
    /**
     * City fields looked up by groupIndex when pairing a province with its city.
     *
     * Region fields by name, used so a grouped city field can also fill the other fields with the
     * same groupIndex.
     */
    private Map<String, BaseField> cityField = new HashMap<>();
    /**
     * When set, the complete-task submit leaves taskId out of the request.
     */
    private boolean manyTaskWf;
    /**
     * 是否是转明细
     */
    private boolean isTransDetail = false;

    /**
     * Adds the check entry, which opens the record a change request is about, to the task menu
     * built by setSecondOperations.
     */
    private boolean containsDatamodify;
    /**
     * Adds the update entry, which opens a change-request form prefilled with the requested
     * values, to the task menu.
     */
    private boolean isAllowModifyForm;
    // 判断当前是否第一次加载
    private boolean isCreat = true;

    /**
     * Builds the screen once: injection, then settings from the intent, then the widgets. Values
     * reach the widgets only later, in the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.initSystemBar(this);
        // Injection must come first, because initSet writes to the injected title bar, toolbar and
        // texts, and initFields fills the injected fieldset.
        x.view().inject(this);
        // initSet must come before initFields, since it sets viewSet, readOnly, isManyEdit,
        // isTransDetail and isdatamodify, which decide which widgets get built and how.
        initSet();
        initFields();
        // The linkage map is created after the widgets exist; linkedMethod only runs from
        // setValues and picker results, which both come after onCreate.
        linkedMap = new HashMap<>();
        new JSONObject();
    }

    /**
     * Reads every intent extra into fields, resolves the module and view, works out submitUrl and
     * parses the record and submitValues, then sets up whichever bar fits readOnly. It runs once
     * from onCreate, before any widget exists.
     */
    protected void initSet() {
        if (getIntent().getBooleanExtra("readOnly", false)) {
            readOnly = true;
        }
        if (getIntent().getBooleanExtra("isdetail", false)) {
            isDetail = true;
        }
        dataInParentForm = getIntent().getStringExtra("data_in_form");
        // Unchecked casts of serializable extras; both stay null when the caller sent nothing, and
        // row widgets read them through the getters.
        detailNumerMap = (Map<String, Double>) getIntent().getSerializableExtra("detailNumberMap");
        detailPercentValue = (Map<String, Double>) getIntent().getSerializableExtra("detailpercentvalue");
        detailDataArray = getIntent().getStringExtra("detaildata");
        ownerInFrom = getIntent().getStringExtra("owner");
        isdatamodify = getIntent().getBooleanExtra("isdatamodify", false);
        datamodifyid = getIntent().getStringExtra("datamodifyid");
        datamodifydata = getIntent().getStringExtra("datamodifydata");

        // A missing, empty or malformed extra leaves initSearchValues as an empty object; a parse
        // error is only printed.
        String initSearchText = getIntent().getStringExtra("initSearchValues");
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
        // Null when the extra is absent; initOperation checks for null before reading it.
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
        // Both default to -1: taskType -1 means no task menu, and a taskTypeId of -1 is sent as it
        // is in task requests.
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
        // The module must be present in ModuleUtil's map and viewId must be non-null, since both
        // are dereferenced below without checks.
        moduleSet = ModuleUtil.getModuleMap().get(module);
        // The suffixes are compared case-sensitively here, while the submit URL chain below
        // compares lowercased ids.
        if (moduleSet.getDetailModule() != null && (viewId.endsWith("MAdd") || viewId.endsWith("MEdit") || viewId.endsWith("MView") || viewId.endsWith("MComplete"))) {
            hasDetail = true;
        }
        // View keys in the module's map are lowercase ids, so viewId is lowercased for the lookup;
        // the result may be null.
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        // Submit url: intent extra first, then the view definition, then derived from the view suffix
        stateUrl = getIntent().getStringExtra("submiturl");
        if (stateUrl != null && !"".equals(stateUrl)) {
            submitUrl = stateUrl;
        } else if (viewSet.getSubmitUrl() != null && !"".equals(viewSet.getSubmitUrl())) {
            submitUrl = viewSet.getSubmitUrl();
        } else if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())) {
            if (viewId.toLowerCase().endsWith("detailmadd")) {
                // Detail modules drop their last six characters to reach the parent module, e.g.
                // "orderDetail" (11 characters) becomes "order" (5 characters), whose detail add
                // URL is then used.
                submitUrl = UrlUtil.getDetailAddSubmitUrl(module.substring(0, module.length() - 6));
            } else {
                // When Global.MODULESCONTRAL has an entry for the module, the mapped id replaces
                // the module in the URL; the same rule is applied for every suffix below.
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
            // No branch matched, so submitUrl is null and submit will send nothing.
            submitUrl = null;
        }
        // submitValues stays an empty object when the extra is missing, empty or not valid JSON.
        String submitValuesText = getIntent().getStringExtra("submitValues");
        if (submitValuesText != null && !"".equals(submitValuesText)) {
            try {
                submitValues = new JSONObject(submitValuesText);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, "submitValues\u975ejson\u683c\u5f0f");
            }
        }
        // Without a view nothing else is set up, so the record and the title stay as they are.
        if (viewSet == null) {
            return;
        }
        try {
            // data stays the empty object it was created with when the extra is missing or cannot
            // be parsed.
            if (getIntent().getStringExtra("data") != null) {
                data = new JSONObject(getIntent().getStringExtra("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read-only mode uses toolbar as the support action bar so the operation menu can show,
        // with a back arrow as navigation icon; the editable bar carries the OK button instead.
        if (readOnly) {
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
            if (getIntent().getStringExtra("title") != null) {
                tittle.setText(getIntent().getStringExtra("title"));
            } else if (viewSet.getTitle() != null && !"".equals(viewSet.getTitle())) {
                tittle.setText(viewSet.getTitle());
            }
        }
    }


    /**
     * Builds the widgets from the view's fieldset, with extra entries in detail-to-task,
     * task-condition and data-change modes, then wires linkage between fields; it must run after
     * initSet and before setValues. The first pass creates and places each widget and uses
     * splitters to hide field groups; the second pass, over the finished fields map, sets up
     * fieldFilters and dictionary linkage, which need every target field to exist first.
     */
    protected void initFields() {
        // Only the placed views are cleared; fieldName, hideField and fieldset.fields are not, so
        // a second run would add to them.
        fieldset.removeAllViews();
        JSONArray temp = viewSet.getFieldset();
        // A detail-to-task form gets a required "num" number field appended, and createField also
        // caps every number field at the record's num.
        if (isTransDetail) {
            JSONObject num = null;
            try {
                // Appends a required number field named "num" to a copy of the view's fieldset, so
                // the view's cached fieldset does not gain another one each time the form opens.
                num = new JSONObject("{'label':'\u6570\u91cf','name':'num','type':1,'xtype':'numberField','required':true}");
                temp = new JSONArray(temp.toString());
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
                if (jsonArray.length() > 0) {
                    try {
                        // The leading "start" splitter is added only when there is at least one
                        // change entry.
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

                    // Names combine the field name, the entry index and 0 for the original or 1
                    // for the requested value, e.g. entry 2 for "price" gives "price20" and
                    // "price21"; both texts are stored in data under those names so setValues
                    // shows them.
                    conditionObject1.put("name", fieldName + i + "0");
                    conditionObject2.put("name", fieldName + i + "1");
                    String fieldText = item.getString("fieldText");
                    conditionObject1.put("label", fieldText + "(\u539f\u59cb\u503c)");
                    conditionObject2.put("label", fieldText + "(\u7533\u8bf7\u503c)");
                    conditionObject1.put("xtype", "textfield");
                    conditionObject2.put("xtype", "textfield");
                    String originalText = item.getString("originalText");
                    String currentText = item.getString("currentText");
                    data.put(fieldName + i + "0", originalText);
                    data.put(fieldName + i + "1", currentText);

                    temp2.put(conditionObject1);
                    temp2.put(conditionObject2);

                }
                try {
                    // A second "start" splitter separates the change pairs from the view's fields,
                    // which are copied after it; temp is swapped for the new array only when this
                    // whole block succeeds.
                    temp2.put(new JSONObject("{'label':'\u6570\u636e\u53d8\u66f4','name':'start','xtype':'splitter'}"));
                    for (int i = 0; i < temp.length(); i++) {
                        temp2.put(temp.getJSONObject(i));
                    }
                    temp = temp2;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A view without a fieldset gets no widgets at all.
        if (temp == null)
            return;
        // Appends the dataModify add view's fields, behind a "start" splitter, after the view's
        // own fields, in a copy so that the view's cached fieldset keeps only its own fields.
        if (isdatamodify) {
            // fieldLength counts the entries already in temp, change pairs and splitters included,
            // so the loop below can tell where the appended dataModify fields start.
            fieldLength = temp.length();
            ModuleModel tempModule = ModuleUtil.getModuleMap().get("dataModify");
            if (tempModule != null) {
                ViewModel tempViewModel = tempModule.getView().get("dataModifyMAdd".toLowerCase());
                if (tempViewModel != null) {
                    JSONArray tempAryInFrom = tempViewModel.getFieldset();
                    if (tempAryInFrom.length() > 0) {
                        try {
                            temp = new JSONArray(temp.toString());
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
        // One LayoutParams object, with 5-pixel side margins, is shared by every placed view.
        layoutParams.setMargins(5, 0, 5, 0);
        // "start" splitters by label, used at the end to hide the arrows of groups with nothing
        // hidden.
        Map<String, BaseField> splitterlist = new HashMap<String, BaseField>();
        // Label of the last "start" splitter; hideField is keyed by it, and fields placed before
        // any such splitter are filed under "".
        String lastSplitName = "";
        // Index of the last non-"start" splitter; fields after it stay hidden until a "start" splitter follows
        int lastHasData = 0;
        // Index of the last "start" splitter; comparing it with lastHasData decides whether a
        // field is hidden.
        int index_splitterfield = 0;
        BaseField field;
        for (int k = 0; k < temp.length(); k++) {
            try {
                // An entry without a name, or one that cannot be read, throws here and is skipped
                // through the catch below.
                String key = temp.getJSONObject(k).getString("name");
                field = createField(temp.getJSONObject(k));
                // initName links this field to a dotted path such as "customer.phone";
                // linkedMethod and the RC_SELECTLIST result use it to fill the field from the
                // chosen related record.
                if (temp.getJSONObject(k).has("initName")) {
                    try {
                        String initValue = temp.getJSONObject(k).getString("initName");
                        fieldset.initName.put(key, initValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // createField returns null for an unknown xtype; such entries get no widget and no
                // name in fieldName.
                if (field != null) {
                    if (!(field instanceof SplitterField))
                        fieldName.add(key);
                    // When k reaches the last own entry, the names gathered so far are those
                    // addDataModityIntoRequest turns into change entries. Example: four fields
                    // plus one splitter give fieldLength 5, so at k = 4 fieldName holds 4 names
                    // and splitFieldNameLength becomes 4. Without isdatamodify fieldLength is 0
                    // and this never fires, nor does it when the last own entry makes no widget.
                    if (k == fieldLength - 1) {
                        splitFieldNameLength = fieldName.size();
                    }
                    if (field instanceof CityField) {
                        // Only the province field goes into the form directly
                        CityField item = ((CityField) field);
                        // Four fixed label texts mark the province widget. Other region widgets
                        // are kept only in cityField, never placed or put into fieldset.fields,
                        // although their names are already in fieldName; submit and setValues
                        // reach them through the province widget's groupIndex.
                        if (item.getLabelView().getText().toString().equals("*\u7701\u4efd") || item.getLabelView().getText().toString().equals("\u7701\u4efd") || item.getLabelView().getText().toString().equals("\u7701") || item.getLabelView().getText().toString().equals("*\u7701")) {
                            fieldset.addView(field, layoutParams);
                            fieldset.fields.put(key, field);
                        } else {
                            cityField.put(key, field);
                        }
                    } else if (!(field instanceof SplitterField)) {
                        fieldset.addView(field, layoutParams);
                        fieldset.fields.put(key, field);
                        // A non-"start" splitter after the last "start" splitter, seen as
                        // lastHasData above index_splitterfield, hides the fields that follow.
                        // Example: entries start A (0), f1 (1), splitter x (2), f2 (3), start B
                        // (4), f3 (5) give hideField A = [f2] with f2 gone, and B = []. A
                        // non-"start" splitter is itself never placed.
                        if (lastHasData > index_splitterfield) {
                            field.setVisibility(View.GONE);
                            hideList.add(field);
                        } else {

                            hideList = new ArrayList<>();
                        }
                        hideField.put(lastSplitName, hideList);
                    } else {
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
            // Groups that do hide fields keep their expand arrow; a splitter followed by no field
            // at all has no entry in hideField and also keeps its arrow.
            if (hideField.get(str).size() == 0) {
                SplitterField splitterfield = ((SplitterField) splitterlist.get(str));
                if (splitterfield != null)
                    splitterfield.splitterArrow.setVisibility(View.GONE);
            }

        }
        List<BaseField> list = new ArrayList<>();
        Map<String, BaseField> fields = fieldset.fields;
        // This pass runs only after every widget exists, because linkage names may point at fields
        // declared later in the fieldset.
        for (String key : fields.keySet()) {
            BaseField baseField = fields.get(key);
            JSONObject params = baseField.getParams();

            // Each fieldFilters entry becomes a SelectBean holding its linkage field, mode and
            // value, and the field receives them as one list.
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
            // dictLinkageRange names the select fields this field drives; each named target is
            // cast to SelectField, so it must be that widget type, while a name with no widget is
            // skipped.
            if (params.has("dictLinkageRange")) {
                List<LinkageMode> list1 = ValueUtil.getDictLinkageRange(baseField.getParams());
                String linkageFieldName = baseField.getName();
                for (int i = 0, len = list1.size(); i < len; i++) {
                    LinkageMode linkageMode = list1.get(i);
                    SelectField linkageField = (SelectField) fields.get(linkageMode.getLinkageFieldName());
                    if (linkageField != null) {
                        linkageField.setLinkField(linkageFieldName, linkageMode);
                    }
                }
            }
        }
    }


	/**
	 * Maps one fieldset entry to a widget by its xtype and applies the options that type reads.
	 * The xtype defaults to textfield and is compared lowercased, except provinceCityField, which
	 * must match in exact case, and an unknown xtype yields null. Every widget gets readOnly, and
	 * text, number, select, date and select-list widgets also get isManyEdit.
	 */
	private BaseField createField(JSONObject obj) {
		BaseField result = null;
		String xtype = "textfield";
		if (obj.has("xtype")) {
			try {
				xtype = obj.getString("xtype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * 文本框与隐藏域采用同一组件
		 */
		if ("textfield".equals(xtype.toLowerCase())
				|| "passwordfield".equals(xtype.toLowerCase())
				|| "emailfield".equals(xtype.toLowerCase())
				|| "phonefield".equals(xtype.toLowerCase())
				|| "hiddenfield".equals(xtype.toLowerCase())) {
			// Text, password, email, phone and hidden entries share one TextField; regexType and
			// the two shield flags are applied only when present, and an unreadable value is
			// printed and skipped.
			result = new TextField(this, obj, readOnly, isManyEdit);
			if (obj.has("regexType")) {
				try {
					int regexType = obj.getInt("regexType");
					result.setRegexType(regexType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 是否掩码
			if (obj.has("isFillShield")) {
				try {
					result.setIsFillShield(obj
							.getBoolean("isFillShield"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("isShield")) {
				try {
					result.setIsShield(obj.getBoolean("isShield"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("numberfield".equals(xtype.toLowerCase())) {
			// 数字输入框
			result = new NumField(this, obj, readOnly, isManyEdit);
			// formula and regexType are applied only when present; an unreadable value is printed
			// and skipped.
			if (obj.has("formula")) {
				try {
					result.setFormula(obj.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("regexType")) {
				try {
					int regexType = obj.getInt("regexType");
					result.setRegexType(regexType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// In detail-to-task mode every number field is capped at the record's num, the
			// remaining quantity that dealWithLocOperation put into the record.
			if (isTransDetail && data.has("num")) {
				double max;
				try {
					max = data.getDouble("num");
					((NumField) result).setMaxValue(max);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("selectfield".equals(xtype.toLowerCase())) {
			result = new SelectField(this, obj, readOnly, isManyEdit);
			// The mere presence of initHidden hides the select field and marks it unseen; its
			// value is not read.
			if (obj.has("initHidden")) {
				result.setVisibility(View.GONE);
				result.setIsSee(false);
			}
			if (obj.has("formula")) {
				try {
					result.setFormula(obj
							.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if ("timefield".equals(xtype.toLowerCase())
				|| "datefield".equals(xtype.toLowerCase())
				|| "datetimefield".equals(xtype.toLowerCase())) {
			// Date widgets also receive the fieldset, and are told their own name right after
			// creation.
			result = new DateField(this, obj, readOnly, fieldset, isManyEdit);
			if (obj.has("range")) {
				try {
					result.setRange(obj.getJSONArray("range"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				result.setFieldName(obj.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("photopanel".equals(xtype.toLowerCase())) {
			// 照片
			result = new PhotoFieldL(this, obj, readOnly);
		} else if ("cardfield".equals(xtype.toLowerCase())) {
			// 名片扫描图片组件
			result = new CardField(this, obj, readOnly);
		} else if ("selectlistfield".equals(xtype.toLowerCase())
				|| "selectlisttreefield".equals(xtype.toLowerCase())) {
			result = new SelectListField(this, obj, readOnly, isManyEdit);
			if (obj.has("paramName")) {
				try {
					result
							.setParamName(obj.getString("paramName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (obj.has("extraCondition")) {
				try {
					String extraCondition = obj
							.getString("extraCondition");
					((SelectListField) result).setExtraCondition(extraCondition);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Tree select lists use the same widget as plain select lists, with the tree flag set.
			if ("selectlisttreefield".equals(xtype.toLowerCase())) {
				((SelectListField) result).setIsTreeField(true);
			}
		} else if (("gridfield").equals(xtype.toLowerCase())
				|("grid").equals(xtype.toLowerCase())) {
			result = new DetailField(this, obj, readOnly, module);
			if (obj.has("formula")) {
				try {
					result.setFormula(obj
							.getJSONArray("formula"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("locationfield".equals(xtype.toLowerCase())) {
			// 位置感应
			result = new LocationField(this, obj, readOnly);
			// Only the last location field created is kept for resume and destroy handling.
			isLocationField = (LocationField) result;
		} else if ("multiselectfield".equals(xtype.toLowerCase())) {
			// Multi-select widgets take isSubmitItemArray in the place where other widgets take
			// isManyEdit.
			result = new MultiSelectField(this, obj, readOnly, isSubmitItemArray);
		} else if ("togglefield".equals(xtype.toLowerCase())) {
			result = new ToggleField(this, obj, readOnly);
		} else if ("textareafield".equals(xtype.toLowerCase())) {
			// Text areas use TextField without the regex or shield options applied above.
			result = new TextField(this, obj, readOnly, isManyEdit);
		} else if ("textbigareafield".equals(xtype.toLowerCase())) {
			// 文本域
			result = new BigatedField(this, obj, readOnly);
		} else if ("signfield".equals(xtype.toLowerCase())) {
			// 手写签名组件
			result = new SignField(this, obj, readOnly);
		}else if("provinceCityField".equals(xtype)){
			//省市联动
			result= new CityField(this, obj, readOnly);
		} else if ("splitter".equals(xtype.toLowerCase())) {
			// Only "start" splitters show their label as value; other splitters are created, but
			// initFields never places them.
			result = new SplitterField(this, obj, readOnly);
			if (obj.has("name")) {
				try {
					if (obj.getString("name").equals("start")) {
						if (obj.has("label")) {
							result.setValue(obj.getString("label"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if ("selectlisttextfield".equals(xtype.toLowerCase())) {
			result = new SelectListTextField(this, obj, readOnly);
		} else if ("selectlistmultifield".equals(xtype.toLowerCase())) {
			result = new SelectListMultiField(this, obj, readOnly);
		} else if ("selectlistmultitextfield".equals(xtype.toLowerCase())) {
			result = new SelectListMultiTextField(this, obj, readOnly);
		}

		return result;
	}

	/**
	 * Pours a record into the widgets, one entry of the fields map at a time, and starts follow-up
	 * loads; onResume calls it on first show and refresh calls it after reset. Dotted select lists
	 * read the related object under the first name segment and cascade through linkedMethod, while
	 * region, location, detail and card widgets have their own rules. Other widgets read the value
	 * under their own name unless isCoverRecordVal makes them use a default, and the order among
	 * fields follows the map, so it is not fixed.
	 */
	public void setValues(JSONObject obj) {
		for (String key : fieldset.fields.keySet()) {
			// Only select lists with a dotted name take this path; a select list named without a
			// dot goes to the generic branch at the end.
			if (fieldset.fields.get(key) instanceof SelectListField && key.contains(".")) {
				JSONObject object=null;
				// For sale-chance follow-ups the sale-chance field is filled from the record, and
				// the customer and contact fields from the record's saleChance object; that
				// customer or contact object is kept in object and drives the linkedMethod call at
				// the end.
				if("saleChanceFollow".equals(this.module) &&"saleChance".equals(key.split("\\.")[0]) ){
					if(!ValueUtil.isEmpty(ValueUtil.valueFromJSON(obj, key.split("\\.")[0])))
						fieldset.fields.get(key).setValue(ValueUtil.valueFromJSON(obj, key.split("\\.")[0]));
				}else if("saleChanceFollow".equals(this.module) &&"customer".equals(key.split("\\.")[0]) ){
					try {
						// getJSONObject throws when the key is missing; the catch then leaves the
						// field as it was.
						if(obj.has("saleChance") &&!ValueUtil.isEmpty(obj.getJSONObject("saleChance").getJSONObject("customer"))){
							object=obj.getJSONObject("saleChance").getJSONObject("customer");
							fieldset.fields.get(key).setValue(object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else if("saleChanceFollow".equals(this.module) &&"contact".equals(key.split("\\.")[0]) ){
					try {
						if(obj.has("saleChance")){
							object=obj.getJSONObject("saleChance").getJSONObject("contact");
							fieldset.fields.get(key).setValue(object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				BaseField baseField = fieldset.fields.get(key);
				boolean defaultval = ((SelectListField) baseField)
						.getDefaultFillVal();
				// Cover fields ignore the record: owner.name with default fill gets the signed-in
				// employee and cascades, any other cover select list is cleared, and continue
				// skips all record-based steps below.
				if (baseField.isCoverRecordVal && defaultval && key.equals("owner.name")) {
					try {
						JSONObject objt = new JSONObject();
						objt.put("name", Global.EMPLOYEE.getString("name"));
						objt.put("id", Global.EMPLOYEE.getInt("id"));
						baseField.setValue(objt);
						linkedMethod("owner.name", baseField, objt);
						continue;
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} else if (baseField.isCoverRecordVal) {
					baseField.setValue(null);
					continue;
				}
				
				// The value under the first name segment, e.g. "customer.name" reads the record's
				// "customer", is set only when non-empty, so an empty record value keeps whatever
				// the widget already held.
				if(!ValueUtil.isEmpty(ValueUtil.valueFromJSON(obj, key.split("\\.")[0])))
					fieldset.fields.get(key).setValue(ValueUtil.valueFromJSON(obj, key.split("\\.")[0]));
				
				// Add mode means a view id ending with MAdd, compared without case, or the isadd
				// extra.
				if (viewId.toLowerCase().endsWith("MAdd".toLowerCase()) || isAdd) {
					try {
						String type = ((SelectListField) baseField).getMoudle();
						
						boolean val = ((SelectListField) baseField).getDefaultFillVal();
						// An employee select list whose default-fill flag is false gets the
						// signed-in employee, overwriting the record value set just above; the
						// cascade then runs under the key "owner.name" whatever this field is
						// called.
						if (null != type && type.equals("employee") && !val) {
							JSONObject objt = new JSONObject();
							objt.put("name", Global.EMPLOYEE.getString("name"));
							objt.put("id", Global.EMPLOYEE.getInt("id"));
							baseField.setValue(objt);
							linkedMethod("owner.name", baseField, objt);
						}
						// pullDetail loads detail rows for the related object; with no value an
						// empty object is passed, and setDetailData then sends no request because
						// it finds no id.
						if (baseField.getParams().has("pullDetail")) {
							String tabRef = baseField.getParams().getString("pullDetail");
			
							Object vt =  ValueUtil.valueFromJSON(obj,key.split("\\.")[0]);
							
							JSONObject r = new JSONObject();
							if(!ValueUtil.isEmpty(vt)){
								r = (JSONObject) vt;
							}
							setDetailData(tabRef,r);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				Object valt =  ValueUtil.valueFromJSON(obj,key.split("\\.")[0]);
				
				// && binds tighter than ||, so this runs when the record value is an object or
				// when a sale-chance branch already chose object; that chosen object wins over the
				// record value.
				if(valt != null && valt instanceof JSONObject || object != null){
					if(object == null){
						object = (JSONObject) valt;
					}
					linkedMethod(key, baseField,object);
				}
			} else if(fieldset.fields.get(key) instanceof LocationField) {
				fieldset.fields.get(key).setValue(obj);
			} else if(fieldset.fields.get(key) instanceof DetailField){
				fieldset.fields.get(key).setValue(obj);
			} else if (fieldset.fields.get(key) instanceof CityField) {
				String province = "";
				int value = 0;
				if (obj.has("province")){
					try {
						province = obj.getString("province");
						if(!ValueUtil.isEmpty(province)) {
							String[] array = ((CityField) fieldset.fields.get(key)).stringArray1;
							for (int i = 0; i < array.length; i++) {
								if (array[i].equals(province)) {
									if (!province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
										((CityField) fieldset.fields.get(key)).valueField.setSelection(i);
									}
									value = i;
								}
							}
						}
						String city = "";
						if (obj.has("city")){
							city = obj.getString("city");
							if(!ValueUtil.isEmpty(city)) {
								String[] cityArray = getCityArray(province);
								for (int i = 0; i < cityArray.length; i++) {
									if (cityArray[i].equals(city)) {
										((CityField) fieldset.fields.get(key)).setCitySelection(i);
										// After the city is chosen, a province that already
										// matched is selected again by its index.
										if (province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
											((CityField) fieldset.fields.get(key)).valueField.setSelection(value);
										}
									}
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A region widget stores the province under its own name; city widgets sharing its
				// groupIndex are read from the record under each city widget's key, and the
				// matched city is applied to this province widget.
				if (obj.has(key)){
					province = String.valueOf(ValueUtil.valueFromJSON(obj,key));
					String[] array = ((CityField)fieldset.fields.get(key)).stringArray1;
					value = 0;
					for(int i=0;i<array.length;i++){
						if (array[i].equals(province)){
							if(!province.equals(((CityField) fieldset.fields.get(key)).getProvince())) {
								((CityField) fieldset.fields.get(key)).valueField.setSelection(i);
							}
							value=i;
						}
					}
					JSONObject param=fieldset.fields.get(key).getParams();
					if (param.has("groupIndex")){
						try {
							String groupIndex=param.get("groupIndex").toString();
							for (String cityKey: cityField.keySet()) {
								BaseField baseField=cityField.get(cityKey);
								if (baseField.getParams().has("groupIndex")&&baseField.getParams().get("groupIndex").toString().equals(groupIndex)){
									String v= String.valueOf(ValueUtil.valueFromJSON(obj,cityKey));
									if(!ValueUtil.isEmpty(v)){
										String[] cityArray=getCityArray(province);
										for (int i=0;i<cityArray.length;i++){
											if (cityArray[i].equals(v)){
												((CityField) fieldset.fields.get(key)).setCitySelection(i);
												if (province.equals(((CityField) fieldset.fields.get(key)).getProvince())){
													((CityField)fieldset.fields.get(key)).valueField.setSelection(value);}
											}

										}
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}


			}else if(fieldset.fields.get(key) instanceof CardField){
			    // In card mode the card image comes from the record's "card" key, whatever the
			    // widget is named.
			    if(isCard){
			    	fieldset.fields.get(key).setValue(ValueUtil.valueFromJSON(obj, "card"));
				}else{
					fieldset.fields.get(key).setValue(ValueUtil.valueFromJSON(obj, key));
				}
			} else{
						BaseField baseField = fieldset.fields.get(key);
						// Cover fields take defValue when it is configured, the current date when
						// isCurrentDate is present, and otherwise still the record value.
						if (baseField.isCoverRecordVal) {
							JSONObject params = baseField.getParams();
							if (params.has("defValue")) {
								try {
									baseField.setValue(params.get("defValue"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else if (params.has("isCurrentDate")) {
								baseField.setValue(new Date());
							} else {
								fieldset.fields.get(key).setValue(
										ValueUtil.valueFromJSON(obj, key));
							}
						} else {
							fieldset.fields.get(key).setValue(ValueUtil.valueFromJSON(obj, key));
						}


				// setDetailData writes such an isSelfMax list into the rows it pulls; each listed
				// number field here is also switched to type 1.
				if (baseField instanceof NumField) {
					// isSelfMax 中列出的字段以自身的值作为最大值
					if(obj.has("isSelfMax")){
						try {
							JSONArray ary = obj.getJSONArray("isSelfMax");
							for(int i=0; i<ary.length(); i++){
								if(key.equals(ary.getString(i))) {
									// The own value is parsed as a double, so a decimal such as
									// "12.5" caps the field as well as "12" does.
									String num = String.valueOf(ValueUtil.valueFromJSON(obj, key));
									((NumField) baseField).setMaxValue(Double.parseDouble(num));
									((NumField) baseField).setType(1);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		     	  }
		       }
	    
			// This check sits inside the loop, so selectDetail is called once for each field when
			// hasDetail is set.
			if(hasDetail){
				selectDetail();
			}
		}
	}

    /**
     * Cascades a related-record choice: it records the chosen id on the field, loads the full
     * related record through the store of the field's module, and copies values from it into other
     * fields by three rules, same relation prefix, initName paths and linkageCondition entries.
     * Select-list targets recurse into this method and, in add mode, also pull detail rows, while
     * linkedMap stops a repeat of the same id per prefix. The copying happens later, in the store
     * callback.
     */
    private void linkedMethod(final String key, final BaseField selectField, JSONObject objec) {
        // objec must be non-null; an object without an id does nothing.
        Log.e("objec", objec.toString());
        if (objec.has("id")) {
            try {
                String id = objec.getString("id");
                selectField.setFieldId(id);

                // The store is chosen from the widget found under key, which may differ from
                // selectField; when key names no select list, nothing is loaded.
                final BaseField selectedField = fieldset.fields.get(key);
                if (selectedField instanceof SelectListField) {
                    final BaseStore store = StoreUtil.getStore(((SelectListField) selectedField).getMoudle());
                    if (store == null)
                        return;
                    // The id is recorded per prefix before the empty-id check, e.g. key
                    // "customer.name" stores under "customer"; the same id arriving again returns
                    // here.
                    if (linkedMap.containsKey(key.split("\\.")[0])) {
                        if (linkedMap.get(key.split("\\.")[0]).equals(id)) {
                            return;
                        } else {
                            linkedMap.put(key.split("\\.")[0], id);
                        }
                    } else {
                        linkedMap.put(key.split("\\.")[0], id);
                    }

                    JSONObject tempObj = new JSONObject();
                    // Select lists that exclude employees pass isExcludeEmp to the store load.
                    if (((SelectListField) selectedField).getIsExcludeEmp()) {
                        tempObj.put("isExcludeEmp", true);
                    }
                    if (TextUtils.isEmpty(id))
                        return;
                    store.loadById(id, tempObj, new OnStoreLoadListener() {
                        @Override
                        public void onLoaded(boolean success) {
                            // Only the first loaded record is used; an empty result changes
                            // nothing.
                            if (store.datas.length() > 0) {
                                try {
                                    JSONObject valueObj = store.datas.getJSONObject(0);
                                    if (valueObj != null) {
                                        //根据别名找相同别名的字段
                                        Map<String, BaseField> fieldMap = fieldset.fields;
                                        if (selectField.getParams().has("name")) {
                                            String alsName = selectField.getParams().getString("name");
                                            String[] tempNames = alsName.split("\\.");
                                            String name1 = null;
                                            if (tempNames.length > 0)
                                                name1 = tempNames[0];
                                            else
                                                name1 = alsName;

                                            for (Map.Entry<String, BaseField> map : fieldMap.entrySet()) {
                                                BaseField myField = map.getValue();
                                                String keyName = myField.getName();
                                                // Matching is by substring, so with prefix
                                                // "customer" a field named "customerType.code" also
                                                // matches; the field itself is excluded by its full
                                                // name.
                                                if (name1 != null && keyName.contains(name1) && !alsName.equals(keyName)) {
                                                    String[] _splits = keyName.split("\\.");
                                                    // The second name segment picks the value, e.g.
                                                    // "customer.phone" gets the loaded record's "phone";
                                                    // select-list targets then cascade with the object
                                                    // under their own first segment.
                                                    if (_splits.length > 1 && valueObj.has(_splits[1])) {
                                                        myField.setValue(valueObj.getString(_splits[1]));
                                                        if (myField instanceof SelectListField) {
                                                            Object object = ValueUtil.valueFromJSON(valueObj, keyName.split("\\.")[0]);
                                                            if (null != object && object instanceof JSONObject) {
                                                                JSONObject _object = (JSONObject) object;
                                                                linkedMethod(keyName, myField, _object);
                                                                if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                        || isAdd) {
                                                                    if (myField.getParams().has("pullDetail")) {
                                                                        String valueDetail = myField.getParams().getString("pullDetail");
                                                                        setDetailData(valueDetail, _object);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        //根据初始化名称设置对应字段的值
                                        Map<String, String> initNames = fieldset.initName;
                                        if (initNames.size() > 0) {
                                            for (Map.Entry<String, String> a : initNames.entrySet()) {
                                                String _fieldname = a.getKey();
                                                String _init_name = a.getValue();
                                                BaseField myFieldx = fieldset.fields.get(_fieldname);
                                                // The path after the first segment is rebuilt, e.g.
                                                // "customer.contact.name" gives name1 "customer" and
                                                // _mysplit "contact.name"; the field is filled only
                                                // when the loaded record has "contact" and the
                                                // changed key contains "customer".
                                                String[] tempNames = _init_name.split("\\.");
                                                String name1 = tempNames[0];
                                                StringBuffer str = new StringBuffer();
                                                for (int iy = 0; iy < tempNames.length; iy++) {
                                                    if (iy > 0) {
                                                        if (iy < tempNames.length - 1) {
                                                            str.append(tempNames[iy]);
                                                            str.append(".");
                                                        } else {
                                                            str.append(tempNames[iy]);
                                                        }
                                                    }
                                                }
                                                String _mysplit = str.toString();
                                                // The first key of the rest, "contact" in that
                                                // example, must exist in the loaded record.
                                                if (valueObj.has(_mysplit.split("\\.")[0]) && null != myFieldx && key.contains(name1)) {
                                                    try {
                                                        if (myFieldx instanceof SelectListField) {
                                                            myFieldx.setValue(valueObj.get(_mysplit.split("\\.")[0]));
                                                            Object object = ValueUtil.valueFromJSON(valueObj, _mysplit.split("\\.")[0]);
                                                            if (null != object && object instanceof JSONObject) {
                                                                JSONObject _object = (JSONObject) object;
                                                                linkedMethod(_mysplit, myFieldx, _object);
                                                                if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                        || isAdd) {
                                                                    if (myFieldx.getParams().has("pullDetail")) {
                                                                        String valueDetail = myFieldx.getParams().getString("pullDetail");
                                                                        setDetailData(valueDetail, _object);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // A key that literally contains the dots is
                                                            // preferred. Otherwise the whole dotted name goes to
                                                            // ValueUtil.valueFromJSON.
                                                            if (valueObj.has(_mysplit))
                                                                myFieldx.setValue(valueObj.get(_mysplit));
                                                            else
                                                                myFieldx.setValue(ValueUtil.valueFromJSON(valueObj, _mysplit));
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        //根据linkageCondition字段查询字段名称设置值
                                        JSONObject params = selectField.getParams();
                                        // linkageCondition entries name a path in the loaded
                                        // record (fieldName) and a target widget
                                        // (linkageFieldName); select-list targets take the object
                                        // under the path's first segment and cascade, other
                                        // targets take the value at the whole path.
                                        if (params.has("linkageCondition")) {
                                            JSONArray arr = params.getJSONArray("linkageCondition");
                                            for (int i1 = 0; i1 < arr.length(); i1++) {
                                                JSONObject b = arr.getJSONObject(i1);
                                                String fieldName = b.getString("fieldName");
                                                Log.e("fieldName", fieldName);
                                                String linkageFieldName = b.getString("linkageFieldName");
                                                BaseField myField = fieldset.fields.get(linkageFieldName);
                                                if (null != myField) {
                                                    if (myField instanceof SelectListField) {
                                                        Object object = ValueUtil.valueFromJSON(valueObj, fieldName.split("\\.")[0]);
                                                        if (null != object && object instanceof JSONObject) {
                                                            JSONObject _object = (JSONObject) object;
                                                            myField.setValue(_object);
                                                            linkedMethod(linkageFieldName, myField, _object);
                                                            if (viewId.toLowerCase().endsWith("MAdd".toLowerCase())
                                                                    || isAdd) {
                                                                if (myField.getParams().has("pullDetail")) {
                                                                    String valueDetail = myField.getParams().getString("pullDetail");
                                                                    setDetailData(valueDetail, _object);
                                                                }
                                                            }

                                                        } else {
                                                            myField.setValue(object);
                                                        }
                                                    } else {
                                                        Object values = ValueUtil.valueFromJSON(valueObj, fieldName);
                                                        myField.setValue(values);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the initial entries; onPrepareOptionsMenu then clears and builds them again before
     * display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//创建执行
        initOperation(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {//自定义执行
        // The menu is cleared and rebuilt on each prepare, so invalidateOptionsMenu after refresh
        // shows entries that match the reloaded record, and no item is added twice.
        menu.clear();//去除那些又加的
        initOperation(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds menu entries for the current mode. Read-only forms without a task get a popup of the
     * record's permitted operations and a total-view entry; task forms of type 2 or 1 get the task
     * popup; the complete-task view gets an audit list entry. Operation entries go into menuItem,
     * and a single action item opens them through showMenu.
     */
    @Nullable
    private void initOperation(Menu menu) {
        if (readOnly) {
            if (-1 == taskType) {
                menuItem = new ArrayList<MenuBean>();
                //加载操作按钮
                if (data == null || data.length() <= 1) {
                    return;
                }
                // A view flagged to hide buttons also ends the whole method here.
                if (viewSet.isHiddenBtn()) return;
                // A shallow copy: the map is new, but its ActionBarBtnModel values are the same
                // objects as in Global.ACTIONBARBTNS.
                HashMap map = new HashMap<>(Global.ACTIONBARBTNS);

                if (manyViewOperations != null && manyViewOperations.size() > 0) {
                    for (int i = 0; i < manyViewOperations.size(); i++) {
                        // Keys are lowercased to match the module's operation map, and the
                        // caller's excluded add key is skipped.
                        String tempAction = manyViewOperations.get(i).toLowerCase();
                        if (!ValueUtil.isEmpty(manyViewAdd) && tempAction.equals(manyViewAdd)) {
                            continue;
                        }
                        OperationModel operation = moduleSet.getOperation().get(tempAction);
                        if (operation == null) {
                            continue;
                        }
                        // Operations enabled for mobile go through the configurable path; the rest
                        // have to be built-in buttons or special keys.
                        if (operation.getEnableMobile()) {
                            dealWithPcOperation(operation, menu, map, tempAction);
                        } else {
                            dealWithLocOperation(operation, menu, map, tempAction);
                        }
                    }
                } else if (viewId.endsWith("MView") || viewId.toLowerCase().endsWith("mviewday") ||
                        viewId.toLowerCase().endsWith("mviewweek") || viewId.toLowerCase().endsWith("mviewmonth")) {
                    if (isPickModule) {
                        Iterator itx = moduleSet.getOperation().keySet().iterator();
                        while (itx.hasNext()) {
                            String key = (String) itx.next();
                            if (key.equals("receivetask") || key.equals("refusetask") || key.equals("transfer")) {
                                dealWithLocOperation(null, menu, map, key);
                            }
                        }
                    } else {
                        Iterator<String> it = moduleSet.getOperation().keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            OperationModel operation = moduleSet.getOperation().get(key);
                            if (operation == null) {
                                continue;
                            }
                            if (operation.getEnableMobile()) {
                                dealWithPcOperation(operation, menu, map, key);
                            } else {
                                dealWithLocOperation(operation, menu, map, key);
                            }
                        }
                    }
                }

                // The entries are shown behind one always-visible action item; with no entries no
                // item is added.
                if (menuItem != null && menuItem.size() > 0) {
                    MenuItem item = menu.add(getString(R.string.menu));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.message_add);

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            showMenu();
                            return true;
                        }
                    });
                }
            }

            // The first non-empty of perigonView and childPerigonViewId decides, and the entry
            // appears only if the module has that view; the returns here end the method, skipping
            // the task entries below, when the module is unknown.
            if (!ValueUtil.isEmpty(perigonView)) {//TODO 判断在本地还是在远程
                if (ModuleUtil.getModuleMap().get(module) == null)
                    return;
                if (ModuleUtil.getModuleMap().get(module).getView().containsKey(perigonView.toLowerCase())) {
                    MenuItem item = menu.add(getString(R.string.totalview));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.mipmap.form_operation_correlation);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                            intent.putExtra("data", data.toString());
                            intent.putExtra("module", module);
                            intent.putExtra("viewId", perigonView.toLowerCase());
                            startActivity(intent);

                            return true;
                        }
                    });
                }
            } else if (!ValueUtil.isEmpty(childPerigonViewId)) {//TODO 判断在本地还是在远程
                if (ModuleUtil.getModuleMap().get(module) == null)
                    return;
                if (ModuleUtil.getModuleMap().get(module).getView().containsKey(childPerigonViewId.toLowerCase())) {
                    MenuItem item = menu.add(getString(R.string.totalview));
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.mipmap.form_operation_correlation);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                            intent.putExtra("data", data.toString());
                            intent.putExtra("module", module);
                            intent.putExtra("viewId", childPerigonViewId.toLowerCase());
                            startActivity(intent);

                            return true;
                        }
                    });
                }
            } else if (ModuleUtil.getModuleMap().get(module) != null
                    && ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MperigonView").toLowerCase())) {
                MenuItem item = menu.add(getString(R.string.totalview));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.mipmap.form_operation_correlation);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent(FormActivity.this, TotalActivity.class);
                        intent.putExtra("data", data.toString());
                        intent.putExtra("module", module);
                        intent.putExtra("viewId", (module + "MperigonView").toLowerCase());
                        startActivity(intent);

                        return true;
                    }
                });
            }
        }

        // Task-type entries are added whatever readOnly is.
        if (2 == taskType) {
            setSecondOperations();

            MenuItem item = menu.add(getString(R.string.menu));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.message_add);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showMenu();
                    return true;
                }
            });
        } else if (1 == taskType) {
            MenuBean item = new MenuBean();
            item.setTitle(getString(R.string.claim));
            item.setIconRes(R.mipmap.form_operation_claim_task);
            item.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                @Override
                public void onItemClick() {
                    // Claim sends the task id as a one-element JSON array and closes the form on
                    // success; errors are ignored silently.
                    CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/claimTasks"));
                    params.addQueryStringParameter("taskIds", "[" + taskTypeId + "]");
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            FormActivity.this.finish();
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
            });
            menuItem = new ArrayList<MenuBean>();
            menuItem.add(item);

            if (menuItem != null && menuItem.size() > 0) {
                MenuItem item1 = menu.add(getString(R.string.menu));
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item1.setIcon(R.drawable.message_add);

                item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        }
        // The complete-task view gets an entry that lists audit comments for this task.
        if ("myTaskWFMComplete".equals(viewId)) {
            MenuItem item = menu.add(getString(R.string.auditlist));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.mipmap.form_operation_comment_list);

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ModuleModel moduleModel = new ModuleModel();
                    // A local "comment" module is registered with the local view set so
                    // createIntent can resolve commentMlist; the contains check keeps it from
                    // being added to the service and local lists twice.
                    moduleModel.setView(Global.LOCVIEWSETS);
                    ModuleUtil.getModuleMap().put("comment", moduleModel);
                    if (!Global.MODULESSERVICE.contains("comment")) {
                        Global.MODULESSERVICE.add("comment");
                        Global.MODULESLOCAL.add("comment");
                    }
                    Intent intent = Global.createIntent("comment", "commentMlist",
                            ListActivity.class, FormActivity.this);
                    if (null == intent)
                        return true;
                    try {
                        // taskId is written into the shared initSearchValues object, which
                        // setSecondOperations also forwards to the audit form.
                        initSearchValues.put("taskId", taskTypeId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("initSearchValues", initSearchValues.toString());
                    intent.putExtra("title", "审核意见列表");
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Opens the popup of menuItem under the toolbar and dims the window to half opacity until the
     * popup is dismissed.
     */
    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(FormActivity.this, menuItem);
        popupMenu.showLocation(toolbar);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }


    /**
     * Builds a popup entry for an operation configured for mobile, when hasUserOption allows it.
     * Operations over many records and delete operations go to dealWithLocOperation; add, update,
     * copy and confirm get their own entries; any other optType adds nothing.
     */
    private void dealWithPcOperation(OperationModel operationModel, Menu menu, Map<String, ActionBarBtnModel> actionBarBtnMap, String row_op) {
        userOptConditions = operationModel.getUserOptConditions();
        if (hasUserOption(userOptConditions, data)) {
            String optType = operationModel.getOptType();
            String optRecords = operationModel.getOptRecords();
            // This check comes before optType, so a "many" operation of any type goes the built-in
            // way.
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
                    final JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(dataTemp)) {
                        String[] datas = dataTemp.split(";");
                        for (int i = 0; i < datas.length; i++) {
                            // Each "target:source" pair is read thus: a numeric source is stored
                            // literally; a source "id" or one containing ".id" becomes {"id":
                            // value} under target; a dotted target becomes a nested key; anything
                            // else copies the value. Example: "status:1;customer:customer.id"
                            // gives {"status":"1","customer":{"id": data's customer.id}}. A pair
                            // without a colon throws and is skipped by the catch.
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
                                        // A null value leaves the nested object empty, but the
                                        // empty object is still stored.
                                        Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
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
                                            Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject1.put(arr[1], objValue);

                                            }
                                            jsonObject.put(table, jsonObject1);
                                        } else {
                                            String table = temp[0];
                                            Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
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

                    // The operation's own pairs follow the same rules and run after the module's,
                    // so they win on a shared key.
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
                                        Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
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
                                            Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
                                            if (objValue != null) {
                                                jsonObject1.put(arr[1], objValue);

                                            }
                                            jsonObject.put(table, jsonObject1);
                                        } else {
                                            String table = temp[0];
                                            Object objValue = ValueUtil.valueFromJSON(data, temp[1]);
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

                    MenuBean menuEntity = new MenuBean();
                    menuEntity.setTitle(operationModel.getText());
                    // The prefilled object was computed when the menu was built; moduleId and
                    // mobileVw are both needed to open the target form.
                    menuEntity.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            if (!ValueUtil.isEmpty(operationModel.getModuleId()) && !ValueUtil.isEmpty(operationModel.getMobileVw())) {
                                Intent intent = Global.createIntent(ModuleUtil.transformModule(operationModel.getModuleId()), operationModel.getMobileVw(), FormActivity.class, FormActivity.this);
                                if (intent == null) {
                                    return;
                                }
                                // Data-change requests also need the dataModify add view, whose
                                // fields the target form appends; without it nothing opens.
                                if (row_op.equals("datamodifyrequest")) {
                                    if (Global.createIntent("dataModify", "dataModifyMAdd", FormActivity.class, FormActivity.this) == null) {
                                        return;
                                    }
                                }
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("isadd", true);
                                // An empty submit URL falls back to the dataModify insert endpoint
                                // for change requests and to the module's insert endpoint
                                // otherwise.
                                if (operationModel.getSubmitUrl().isEmpty()) {
                                    if (row_op.equals("datamodifyrequest")) {
                                        intent.putExtra("submiturl", Global.BASEURL + "dataModify/insert");
                                    } else {
                                        intent.putExtra("submiturl", Global.BASEURL + FormActivity.this.module + "/insert");
                                    }
                                } else {
                                    intent.putExtra("submiturl", url);
                                }
                                // A change request carries the shown record's id and JSON so the
                                // new form can post objectId and show original values.
                                if (row_op.equals("datamodifyrequest")) {
                                    intent.putExtra("isdatamodify", true);
                                    if (data.has("id")) {
                                        try {
                                            intent.putExtra("datamodifyid", data.getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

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
                                // Update passes the record as it is at click time, with the
                                // module's update endpoint as fallback; re-audit operations add
                                // the reaudit flag.
                                intent.putExtra("data", data.toString());
                                if (operationModel.getSubmitUrl().isEmpty()) {
                                    intent.putExtra("submiturl", Global.BASEURL + FormActivity.this.module + "/update");
                                } else {
                                    intent.putExtra("submiturl", url);
                                }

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
                                // The id is removed from data itself, not from a copy, so the new
                                // form inserts a fresh record; later actions on this screen see
                                // data without its id.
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
                    // Fallbacks are BASEURL + module + "/confirm" for the endpoint and a fixed
                    // prompt for the message.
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
                                        // Sends the record id, the module id and each updateField
                                        // entry as fieldName=fieldValue query parameters;
                                        // updateField must be a JSON array string, and a failure
                                        // to read it only prints the error.
                                        params.addQueryStringParameter("id", data.getString("id"));
                                        params.addQueryStringParameter("moduleId", ModuleUtil.transformModule(module));
                                        JSONArray array = new JSONArray(updateField);
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            params.addQueryStringParameter(object.getString("fieldName"), object.getString("fieldValue"));

                                        }
                                        x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {
                                            @Override
                                            public void onSuccess(JSONObject obj, int pages, String msg) {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                Global.showMessage("操作成功");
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


    /**
     * Adds an entry for a built-in or special operation key. Keys missing from the built-in button
     * map are handled only if they are one of five special keys, task on installOrderDetail,
     * datamodifyrequest, transportlocus, createfareclaims and linkview; any other unknown key adds
     * nothing. Known keys reuse the button model and its callback.
     */
    private void dealWithLocOperation(OperationModel operation, Menu menu,
                                      Map<String, ActionBarBtnModel> btnMap, String key) {
        if (!btnMap.containsKey(key)) {
            if (operation != null) {
                // A null operation, as in pick mode, skips the condition check here.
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
                        // The same "target:source" rules as in dealWithPcOperation build the new
                        // task's prefilled values.
                        String conditions[] = initCon.split(";");
                        for (int i = 0; i < conditions.length; i++) {
                            String split[] = conditions[i].split(":");
                            try {
                                if (ValueUtil.isNumber(split[1])) {
                                    object.put(split[0], split[1]);
                                } else if (split[1].equals("id") || split[1].contains(".id")) {
                                    String key_ = split[0];
                                    JSONObject jsonObject = new JSONObject();

                                    if (object.has(key_)) {
                                        jsonObject = object.getJSONObject(key_);
                                    }
                                    Object temp = ValueUtil.valueFromJSON(data, split[1]);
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
                                    Object temp = ValueUtil.valueFromJSON(data, split[1]);
                                    if (temp != null)
                                        jsonObject.put(temp2[1], temp);
                                    object.put(key_, jsonObject);
                                } else {
                                    String key_ = split[0];
                                    Object temp = ValueUtil.valueFromJSON(data, split[1]);
                                    if (temp != null)
                                        object.put(key_, temp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The new task's num is what is left of the order line, e.g. num 10 with
                    // yzazrwnum "4" gives 6; a missing or non-integer yzazrwnum counts as 0.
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
                            // The task form gets transdetail, so it appends the required num
                            // field, caps number fields at this remaining num and posts
                            // installOrderDetail.id.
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
                        // The dataModify add view is only checked for availability; intent2 itself
                        // is not started.
                        Intent intent2 = Global.createIntent("dataModify", "dataModifyMAdd",
                                FormActivity.class, FormActivity.this);
                        if (intent2 == null) return;
                        intent.putExtra("data", data.toString());
                        intent.putExtra("isadd", true);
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
                        // Track lookup fetches all points of this record, newest first and without
                        // paging, with the record id sent under a parameter named after the
                        // module; nothing is requested when the record has no id, and an empty
                        // result shows a message instead of the map.
                        String url = Global.BASEURL + "transportLocus/list";
                        CommonRequestParams params = new CommonRequestParams(url);
                        params.addQueryStringParameter("isPaging", "false");
                        params.addQueryStringParameter("mainModuleId", ModuleUtil.transformModule(module));
                        params.addQueryStringParameter("order", "DESC");
                        params.addQueryStringParameter("sort", "dateCreated");
                        params.addQueryStringParameter("isExcludeEmp", "true");
                        if (data.has("id")) {
                            try {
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
                        // The shown record becomes the single detail row of a new fare claim.
                        JSONArray jsonArray = new JSONArray();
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
                        // Both linkId and module.moduleId must be non-empty in the record, or
                        // nothing happens.
                        String linkId = JsonUtil.getString(data, "linkId");
                        String link_module_id = JsonUtil.getString(data, "module.moduleId");
                        if (linkId.isEmpty() || link_module_id.isEmpty()) return;
                        Map<String, Object> map = new HashMap<>();
                        map.put("moduleId", link_module_id);
                        map.put("id", linkId);
                        map.put("isMobile", true);

                        // Asks the server for the linked record's view id and data, then opens it
                        // read-only; a failed request or a reply without viewId or viewData does
                        // nothing.
                        HttpRequestHelper.INSTANCE.requestOfPost(UrlUtil.getViewAndDataUrl(), map, new Function2<Boolean, JSONObject, Unit>() {

                            @Override
                            public Unit invoke(Boolean success, JSONObject json) {
                                if (!success) return null;

                                String link_viewId = JsonUtil.getString(json, "viewId");
                                JSONObject viewData = JsonUtil.getOptJSON(json, "viewData");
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
            // Keys outside the built-in map stop here, whether or not an entry was added.
            return;
        }

        // Writes onto the shared model: text, module and view id are set on the object held in
        // Global.ACTIONBARBTNS.
        final ActionBarBtnModel itemBtn = btnMap.get(key);
        // The operation must exist in the module's map under this key.
        itemBtn.setText(moduleSet.getOperation().get(key).getText());
        itemBtn.setModule(module);
        itemBtn.setViewId(viewId);

        // Receive and refuse on these three task modules show only while taskState is 2 and the
        // owner is the signed-in employee; a record without an owner object throws inside the try,
        // and the catch lets the entry through.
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
        userOptConditions = curop.getUserOptConditions();
        // The operation's condition groups decide visibility again on this path.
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
                // The button's callback receives the current record, the model and this activity.
                excuteOperation(itemBtn.getCallback(), itemBtn);
            }
        });
        menuItem.add(menuBean);
    }


    /**
     * The toolbar's back arrow closes the form without the confirmation that beforeFinish asks
     * for.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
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
     * Called by photo, sign and card widgets when an upload ends; it restarts the interrupted save
     * or submit from the beginning, and whether that run gets past the uploaded field depends on
     * the widget's upload() returning false the next time.
     */
    @Override
    public void onFinish() {
        callBackSubmit();
    }

    /**
     * Row forms hand their values back to the parent; every other form posts them.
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
        // Steps run in this order: endpoint and network checks, fixed parameters, record id,
        // submitValues, field values (which may stop the submit), the many-edit array, owner, the
        // view's validation, and finally a confirmation dialog that sends the request with tag 1.
        // A missing endpoint stops silently; no network shows a message.
        if (submitUrl == null || "".equals(submitUrl))
            return;
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(x.app().getString(R.string.nonetwork));
            return;
        }
        final CommonRequestParams requestParams = new CommonRequestParams(
                submitUrl);

        // The complete-task form sends taskId instead of a module id, and leaves it out in
        // multi-task mode.
        if (!"myTaskWFMComplete".equals(viewId)) {
            if (isdatamodify) {
                // Change requests post to the dataModify module, carrying the target module and
                // objectId.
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
        // Modules with history versions send auditState 10 for a draft and 0 for a real submit.
        if (moduleSet != null && moduleSet.getIsHistoryVerses()) {
            if (isHistoryVerses) {
                requestParams.addBodyParameter("auditState", 10 + "");
            } else {
                requestParams.addBodyParameter("auditState", 0 + "");
            }
        }
        if (data != null) {
            try {
                // The record id goes out under a name that fits the mode: installOrderDetail.id
                // for detail-to-task, linkId for review, a customerIds array for a single customer
                // transfer, and id otherwise.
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
        // Plan summaries send type 1, 2 or 3 for day, week or month, read from the work-add
        // suffix.
        if (ModuleUtil.transformModule(module).equals("plan_summary")) {
            if (Global.SUFFIX_WORKADD.contains("MAddday")) {
                requestParams.addBodyParameter("type", "1");
            } else if (Global.SUFFIX_WORKADD.contains("MAddweek")) {
                requestParams.addBodyParameter("type", "2");
            } else if (Global.SUFFIX_WORKADD.contains("MAddmonth")) {
                requestParams.addBodyParameter("type", "3");
            }
        }


        // In many-edit customer transfer only the selected ids go out, as customerIds; otherwise
        // every submitValues key is sent as a string, and a read error stops the rest of them.
        if (submitValues != null) {
            try {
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

        // jarray collects the many-edit {fieldName, fieldValue} pairs gathered by
        // addDataIntoRequest.
        JSONArray jarray = new JSONArray();
        JSONArray jOpt = new JSONArray();
        if (isdatamodify) {
            // A true result means an upload started or a check failed; the request is dropped
            // here, and an upload resumes it through onFinish.
            if (addDataModityIntoRequest(requestParams)) return;
        } else {
            if (addDataIntoRequest(requestParams, jarray, jOpt)) return;
        }

        // Many-edit forms send their collected changes as one JSON array in "data", e.g.
        // [{"fieldName":"level","fieldValue":"2"}]; nothing is sent when no field changed.
        if (isManyEdit && jarray.length() > 0 && !isSubmitItemArray) {
            // 是编辑下的多条数据提交,并且他是一个数组
            requestParams.addBodyParameter("data", jarray.toString());
        }

        if (isSubmitItemArray) {
            // Customer transfer requires an owner.name widget; its submit value is sent as owner.
            requestParams.addBodyParameter("owner",
                    getfield().get("owner.name").getValue(true).toString());
        }

        // The view's submit listener can veto the submit; the button is then enabled again so the
        // user can retry.
        if (viewSet.getSubmitListener() != null) {
            if (viewSet.getSubmitListener().validate(fieldset.fields)) {

            } else {
                okBtn.setEnabled(true);
                return;
            }
        }

        String tips = getString(R.string.form_submit);
        // Re-audit swaps the prompt and tells the server to clear earlier audit records.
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
                if (waitDialog == null) {
                    waitDialog = new WaitDialog(FormActivity.this, "请稍后...");
                }
                waitDialog.show();
                x.http().post(requestParams,
                        new CommonHttpCallback(FormActivity.this, 1));
                // The button is enabled again right after dispatch; the reply arrives in onSuccess
                // or onError with tag 1.
                okBtn.setEnabled(true);
            }
        }).show();
    }


    /**
     * Returns a detail row to the parent form instead of posting it. Fields that are not submitted
     * or are empty are left out, and the first field that fails validation ends the method with no
     * result and the form still open. Dates use Global.UTCFORMAT here, while submit uses
     * Global.DATEFORMAT, and select lists are stored under their first name segment, e.g.
     * "product.name" as "product". The parent's RC_DETAILADD or RC_DETAILEDIT branch reads data,
     * id, detailindex, arrayDetailShare and afterSumTargetField.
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
            if (field instanceof DateField) {
                // 提交后台的日期格式和手机端显示的不一样，需要转换
                JsonUtil.putObject(json, name, Global.UTCFORMAT.format(value));
            } else if (field instanceof SelectListField) {
                String key_ = name.split("\\.")[0];
                JsonUtil.putObject(json, key_, value);
            } else {
                JsonUtil.putObject(json, name, value);
            }
        }
        Intent intent = new Intent();
        if (data != null) {
            // The row id travels as an int; the parent's RC_DETAILEDIT branch treats -1 as no id.
            if (data.has("id"))
                intent.putExtra("id", JsonUtil.getInt(data, "id"));
        }
        // The sum rules travel with the row so the parent can recalculate its totals.
        intent.putExtra("afterSumTargetField", (Serializable) getFormula());
        intent.putExtra("data", json.toString());
        if (arrayDetailShare != null) {
            intent.putExtra("arrayDetailShare", arrayDetailShare.toString());
        }
        if (detailIndex != -1) {
            intent.putExtra("detailindex", detailIndex);
        }
        setResult(RESULT_OK, intent);
        okBtn.setEnabled(true);
        finish();
    }


    /**
     * Builds a change request. Fields whose index in fieldName is below splitFieldNameLength
     * become entries in the "conditions" JSON array, each with fieldName, fieldText and current
     * and original value and text; the remaining, appended dataModify fields go straight into the
     * body. Hidden fields are skipped entirely, and a true result stops the submit.
     */
    private boolean addDataModityIntoRequest(CommonRequestParams params) {
        JSONArray ja = new JSONArray();
        JSONObject param;
        JSONObject jsobj=new JSONObject();
        try {
            // Originals come from the record JSON passed in; if it cannot be parsed, every
            // original is empty.
            jsobj=new JSONObject(datamodifydata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < fieldName.size(); i++) {
            String key = fieldName.get(i);
            param = new JSONObject();
            BaseField f = fieldset.fields.get(key);
            if (f != null && f.getIsSee()) {
                if (f.isSubmitValue()) {
                    // Validation is skipped for many-edit fields.
                    if (f.getIsSee()&&!f.isManyViewEdit) {
                        if (!f.validate()) {
                            okBtn.setEnabled(true);
                            return true;
                        }
                    }
                    if (i < splitFieldNameLength) {
                        // Text, number and date widgets use the same string as value and text,
                        // e.g. a current 12 and a stored 10 give currentValue "12" and
                        // originalValue "10".
                        if (f instanceof TextField || f instanceof NumField || f instanceof DateField) {
                            try {
                                param.put("fieldName", key);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue",f.getValue(true));
                                param.put("currentText",   f.getValue(true));
                                Object oldVal=ValueUtil.valueFromJSON(jsobj, key);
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
                                // Original select values are looked up in the widget's option
                                // list; an Integer original matches the option with the same
                                // string, e.g. 3 matches "3". Without a match the entry carries no
                                // original keys.
                                Object oldVal=ValueUtil.valueFromJSON(jsobj, key);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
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
                                        // A stored string of digits is turned into a number and
                                        // back, so "05" matches the option whose value is "5"; a
                                        // code that is no number is matched as it is. If no option
                                        // matches, the entry has no originalValue or originalText.
                                        String old = value;
                                        try {
                                            old = String.valueOf(Integer.parseInt(value));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            for (int index = 0; index < listData.size(); index++) {
                                                SelectionModel item=listData.get(index);
                                                if(item.getValue().equals(old)){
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
                                // Select lists are named by their first segment; a JSONObject
                                // original supplies id and name, and any other non-empty original
                                // leaves both out.
                                param.put("fieldName", f.getName().split("\\.")[0]);
                                param.put("fieldText", f.getLabel());
                                param.put("currentValue",f.getValue(true));
                                //只有单选存的是Name，界面上显示的是name
                                param.put("currentText", ((SelectListField) f).getValueText());
                                Object oldVal=ValueUtil.valueFromJSON(jsobj, key.split("\\.")[0]);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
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
                                Object oldVal=ValueUtil.valueFromJSON(jsobj, key);
                                if (ValueUtil.isEmpty(oldVal)) {
                                    param.put("originalValue","");
                                    param.put("originalText","");
                                }else{
                                    // A comma list of stored values is mapped to option labels,
                                    // e.g. "1,3" with options 1→A and 3→C gives "[A,C]"; ids
                                    // without an option are skipped, and when the last one has
                                    // none the text keeps a trailing comma, as in "[A,]".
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
                                // Other widget types among the record's own fields produce no
                                // entry.
                                ja.put(param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The appended fields follow the plain submit rules, starting with uploads
                        // that suspend the submit.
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
                        String fieldName = f.getName();
                            if (f instanceof SelectListField || f instanceof SelectListMultiField) {
                                if (f.getName().contains(".")) {
                                    fieldName = f.getName().split("\\.")[0];
                                }
                            }
                        /**
                         * 位置字段取值
                         */
                        if (f instanceof LocationField) {
                            if (((LocationField) f).isLocationing()) {
                                Toast.makeText(this, getString(R.string.gettinglocation), Toast.LENGTH_SHORT).show();
                                okBtn.setEnabled(true);
                                return true;
                            }
                            JSONObject jsonobJ = (JSONObject) f.getValue(true);
                            for (Iterator<String> it = jsonobJ.keys(); it.hasNext(); ) {
                                String key2 = it.next();
                                try {
                                    params.addBodyParameter(key2, jsonobJ.getString(key2));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (f.getValueType() == BaseField.VALUETYPEOFSTRING) {

                                if (f instanceof DetailField) {
                                    params.addBodyParameter(fieldName,intDetailSubmitValue(f.getValue(true).toString()));
                                    DetailField dt =(DetailField)f;
                                    if (dt.getDeletedIds()!=null&&dt.getDeletedIds().length()>0){
                                        params.addBodyParameter("dels", dt.getDeletedIds().toString());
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
                                            // submit already adds objectId, and the record id when
                                            // there is one, so form fields with those names are
                                            // not sent.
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

                            }else if (f.getValueType() == BaseField.VALUETYPEOFFLOAT) {
                                params.addBodyParameter(fieldName, f.getValue(true).toString());

                            } else if (f.getValueType() == BaseField.VALUETYPEOFJSONARRAY) {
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

                            } else if (f.getValueType() == BaseField.VALUETYPEOFJSONOBJECT) {
                                params.addBodyParameter(fieldName, f.getValue(true).toString());

                            } else if (f.getValueType() == BaseField.VALUETYPEOFINTEGER) {
                                if (f instanceof CityField) {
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
                            } else if (f.getValueType() == BaseField.VALUETYPEOFDATE) {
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
        // conditions is sent whenever the walk completes, as "[]" when no field produced an entry.
        params.addBodyParameter("conditions", ja.toString());
        return false;
    }

    /** 明细行提交前的转换：对象值替换为其 id，product/parts 保留 ".id" 后缀，去掉 isSelfMax */
    public String intDetailSubmitValue(String o) {
        // Example: the row
        // {"product":{"id":7,"name":"A"},"unit.id":3,"unit.name":"kg","qty":2,"isSelfMax":["qty"]}
        // becomes {"product.id":7,"unit":3,"qty":2}. Objects without an id and dotted keys whose
        // second part is not "id" are dropped, keys starting with a dot stay as they are, and
        // input that is not a JSON array of objects yields "".
        try {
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
                rstJs.put(rstI);
            }

            return rstJs.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 将表单的数据添加到ajax请求对象内
     * @param params 正常请求对象
     * @param fieldJ 与多元模块相关请求对象
     * @param olduploadj
     * @return true 表示提交需要中止（上传中、验证失败或正在定位）
     */
    private boolean addDataIntoRequest(CommonRequestParams params, JSONArray fieldJ, JSONArray olduploadj) {

        // Walks fieldName so the submit order follows the fieldset; region fields kept only in
        // cityField have a name here but no widget in the map and are skipped.
        for (int i = 0; i < fieldName.size(); i++) {
            String key = fieldName.get(i);
            BaseField field = fieldset.fields.get(key);
            if(field == null){
                continue;
            }
            // Uploads are checked before visibility, so a hidden photo, card or sign widget can
            // still start an upload; the photo widget is remembered for onBackPressed.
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

            // Only visible, submit-enabled fields are validated and sent, and many-edit fields
            // skip validation.
            if (field.getIsSee() && field.isSubmitValue()) {
                if ((field.getIsSee() && !field.isManyViewEdit) && !field.validate()) {
                    okBtn.setEnabled(true);
                    return true;
                }
                // Parameter name: a dotted select list uses its first segment ("customer.name" →
                // "customer"), a linked multi-select uses the part before the first underscore
                // ("tags_name" → "tags"), and another multi-select its first dot segment.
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
                // A location field sends each key of its value object as its own parameter and
                // ignores key1; while it is still locating, the submit stops with a message.
                if (field instanceof LocationField) {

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

                } else	if (field.getValueType() == BaseField.VALUETYPEOFSTRING) {
                    // Detail rows are reduced by intDetailSubmitValue, and the ids of deleted rows
                    // go out as dels.
                    if (field instanceof DetailField) {
                        String s = intDetailSubmitValue(field.getValue(true).toString());
                        params.addBodyParameter(key1, s);
                        DetailField f = (DetailField) field;
                        if (f.getDeletedIds() != null && f.getDeletedIds().length() > 0) {
                            params.addBodyParameter("dels", f.getDeletedIds().toString());
                        }
                    } else if (field instanceof TextField) {
                        TextField field1 = (TextField) field;
                        // Bill-code fields in add mode send the entered code, its prefix, its
                        // serial number and the joined non-empty stage codes.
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

                                // Many-edit fields report changes into fieldJ instead of the body:
                                // a cleared field sends the text "null", and an empty, untouched
                                // field sends nothing.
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
                                    // A text field named id is not sent from the form; submit
                                    // takes the record id from data instead.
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
                        // Fields flagged isSubmitItemArray wrap the value in brackets, e.g. "12"
                        // becomes "[12]".
                        if(field.isSubmitItemArray){
                            params.addBodyParameter(key1, "[" +field.getValue(true).toString() + "]");
                        }else {
                            params.addBodyParameter(key1, field.getValue(true).toString());
                        }
                    }
                } else if (field.getValueType() == BaseField.VALUETYPEOFFLOAT) {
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
                } else if (field.getValueType() == BaseField.VALUETYPEOFJSONARRAY) {
                    // An array value sends one parameter per element under the same name, e.g.
                    // tags=1 and tags=2; an empty array sends tags="".
                    Object obj = field.getValue(true);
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

                } else if (field.getValueType() == BaseField.VALUETYPEOFJSONOBJECT) {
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

                } else if (field.getValueType() == BaseField.VALUETYPEOFINTEGER) {
                    // The province widget sends province and, when a province is chosen, city; a
                    // widget with another name sends the province under its name plus the city
                    // under each cityField key with the same groupIndex, e.g. regionProvince and
                    // regionCity.
                    if (field instanceof CityField) {
                        if ("province".equals(key1)) {
                            CityField cityField = (CityField) field;
                            params.addBodyParameter(key1, cityField.getProvince());
                            if (!"".equals(cityField.getProvince())) {
                                params.addBodyParameter("city", cityField.getCity());

                            }
                        } else if ("city".equals(key1)) {
                            params.addBodyParameter(key1, ((CityField) field).getCity());
                        } else {
                            params.addBodyParameter(key1, ((CityField) field).getProvince());
                            if (field.getParams().has("groupIndex")) {
                                try {
                                    String groupIndex = field.getParams().get("groupIndex").toString();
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
                        if (field.getValue(true) != null) {
                            params.addBodyParameter(key1, field.getValue(true).toString());
                        } else {
                            params.addBodyParameter(key1, "");
                        }
                    }
                } else if (field.getValueType() == BaseField.VALUETYPEOFDATE) {
                    if (field.isManyViewEdit) {
                        JSONObject childJ = new JSONObject();
                        try {
                            if (field.isManyViewButtonClicked) {
                                childJ.put("fieldName", key1);
                                childJ.put("fieldValue", "null");
                                fieldJ.put(childJ);
                            } else {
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
                        if (!ValueUtil.isEmpty(field.getValue(true).toString())) {
                            params.addBodyParameter(key1, Global.DATEFORMAT.format(field.getValue(true)));
                        } else {
                            params.addBodyParameter(key1, "");
                        }
                    }

                }
            }
        }
        // false lets submit carry on with the request.
        return false;
    }

    /**
     * Dispatches results of pickers and sub-forms by request code; only RESULT_OK results are
     * acted on, and super is always called. Field results go to toSetField after a type check,
     * while transfer, delegation and allocation codes post a server action on the shown record,
     * whose id must be present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // 记录上的扫名片（InitCustom camcard：3 客户、4 联系人）不是选择或明细的结果
            if (data != null && data.hasExtra("result_vcf")) {
                MainActivity.scanCard(this, data, requestCode == ListActivity.RC_SCANCARD_CUSTOMER);
                return;
            }
            // The photo codes belong to PhotoFieldL; picker and preview results add to the
            // widget's images.
            if (requestCode == PhotoFieldL.REQUEST_CODE_CHOOSE_PHOTO) {
                //添加选择图片
                if (toSetField instanceof PhotoFieldL) {
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(BGAPhotoPickerActivity.getSelectedImages(data));
                }
            } else if (requestCode == PhotoFieldL.REQUEST_CODE_PHOTO_PREVIEW) {
                //点击图片
                if (toSetField instanceof PhotoFieldL) {
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(BGAPhotoPickerPreviewActivity.getSelectedImages(data));
                }
            } else if (requestCode == PhotoFieldL.REQUEST_CODE_EDIT_PHOTO) {
                //点击拍照
                if (toSetField instanceof PhotoFieldL) {
                    ((PhotoFieldL) toSetField).onEdited.run();
                    // The edited image replaces the one at the stored position, e.g. images [a, b,
                    // c] with position 1 become [a, edited, c].
                    String photoPath = data.getStringExtra("extra_output");
                    Log.e("PhotoPath", photoPath);
                    ArrayList<String> selectedImages = ((PhotoFieldL) toSetField).getImageList();
                    int position = ((PhotoFieldL) toSetField).getImagePosition();
                    ArrayList<String> photopath = new ArrayList<>();
                    for (int i = 0; i < selectedImages.size(); i++) {
                        String path = selectedImages.get(i);
                        if (i == position) {
                            //重新选择图片
                            photopath.add(photoPath);
                        } else {
                            photopath.add(path);
                        }
                    }
                    ((PhotoFieldL) toSetField).mPhotosSnpl.setData(photopath);
                }

            } else if (requestCode == PhotoFieldL.REQUEST_CODE_TAKE_PHOTO) {
                //点击相机图标
                if (toSetField instanceof PhotoFieldL) {
                    // The camera's output path was stored on the widget before the camera opened.
                    ArrayList<String> photopath = new ArrayList<>();
                    photopath.add(((PhotoFieldL) toSetField).mCurrentPhotoPath);
                    ((PhotoFieldL) toSetField).mPhotosSnpl.addMoreData(photopath);
                }

            } else if (requestCode == RC_SELECTLIST) {
                // A chosen related record: the field takes it, sibling fields are filled from it
                // directly by prefix, initName, linkageCondition and toSet, and in add mode detail
                // rows are pulled. An empty result changes nothing.
                if (toSetField instanceof SelectListField) {
                    try {
                        String content = data.getStringExtra("data");
                        if (ValueUtil.isEmpty(content)) {
                            return;
                        }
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
                                // The same substring prefix matching as linkedMethod, but values
                                // are read from the chosen record itself rather than from a
                                // reload.
                                if (textFieldName != null && filedName.contains(textFieldName) && !valueToConame.equals(filedName)) {
                                    String[] values = filedName.split("\\.");
                                    if (values.length > 1 && p.has(values[1])) {//提取同一模块ParentID id
                                        String idStr = p.getString(values[1]);
                                        fi.setValue(idStr);
                                        Object subObj = ValueUtil.valueFromJSON(p, filedName.split("\\.")[0]);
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
                                if (p.has(substrS.split("\\.")[0])) {
                                    //为 item | item.name
                                    if (bf != null) {
                                        if (toSetFieldName.contains(firstStr)) {
                                            // A select-list target takes the whole value under the
                                            // first key of the rest and cascades through
                                            // linkedMethod. Any other target takes the leaf: it
                                            // uses the literal dotted key when p has one, and
                                            // ValueUtil.valueFromJSON otherwise.
                                            if (bf instanceof SelectListField) {
                                                bf.setValue(p.get(substrS.split("\\.")[0]));
                                                Object subObj = ValueUtil.valueFromJSON(p, substrS.split("\\.")[0]);
                                                if (subObj != null && subObj instanceof JSONObject) {
                                                    linkedMethod(substrS, bf, (JSONObject) subObj);
                                                }
                                            } else {
                                                if (p.has(substrS)) {
                                                    bf.setValue(p.get(substrS));
                                                } else {
                                                    bf.setValue(ValueUtil.valueFromJSON(p, substrS));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        JSONObject params = toSetField.getParams();
                        if (params.has("linkageCondition")) {
                            JSONArray array = params.getJSONArray("linkageCondition");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject object = array.getJSONObject(j);
                                String fieldName = object.getString("fieldName");
                                Log.e("fieldName", fieldName);
                                String linkageFieldName = object.getString("linkageFieldName");
                                BaseField bf = fieldset.fields.get(linkageFieldName);
                                if (bf != null) {
                                    if (bf instanceof SelectListField) {
                                        Object subObj = ValueUtil.valueFromJSON(p, fieldName.split("\\.")[0]);
                                        if (subObj != null && subObj instanceof JSONObject) {
                                            bf.setValue((JSONObject) subObj);
                                            linkedMethod(linkageFieldName, bf, (JSONObject) subObj);
                                        } else {
                                            bf.setValue(subObj);
                                        }

                                    } else {
                                        bf.setValue(ValueUtil.valueFromJSON(p, fieldName));
                                    }
                                }

                            }
                        }
                        // toSet is a JSON array string of {"from","to"} pairs, e.g.
                        // [{"from":"phone","to":"contactPhone"}] copies the chosen record's phone
                        // into contactPhone; pairs whose target widget or source key is missing
                        // are skipped.
                        if (toSetField.getParams().has("toSet")) {
                            JSONArray array = new JSONArray(toSetField.getParams().getString("toSet"));
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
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
                            if (viewId.toLowerCase().endsWith("MAdd".toLowerCase()) || isAdd) {
                                setDetailData(value, p);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == RC_SELECTLISTTEXT) {
                // The field's value is read from the chosen record at getSelectValueField; an
                // empty one shows a message and clears the field.
                if (toSetField instanceof SelectListTextField) {
                    String content = data.getStringExtra("data");
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Object s = ValueUtil.valueFromJSON(jsonObject, ((SelectListTextField) toSetField).
                                getSelectValueField());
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
                        if (ValueUtil.isEmpty(extraValue)) {
                            return;
                        }
                        // extraValue lists "target:source" pairs separated by commas, with any ";"
                        // removed, e.g. "phone:mobile,addr:address" sets phone and addr from the
                        // record's mobile and address.
                        String[] vs = extraValue.split(",");
                        for (String v : vs) {
                            String[] va = v.replace(";", "").split(":");
                            if (ValueUtil.isEmpty(va[0]) || ValueUtil.isEmpty(va[1])) {
                                continue;
                            }
                            Object value2 = ValueUtil.valueFromJSON(jsonObject, va[1]);
                            BaseField field = getfield().get(va[0]);
                            if (field != null) {
                                field.setValue(value2);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else if (requestCode == RC_SELECTLIST_TRANSFER_OWNER) {
                // Owner transfer posts the record id and the chosen employee id, then closes the
                // form; on error a generic message appears only when the server sent none.
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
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
            } else if (requestCode == RC_SELECTLIST_TRANSFER_OWNER_CUSTOMER) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    // Customers are transferred through a one-element customerIds array instead of
                    // id.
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
            } else if (requestCode == RC_SELECTLIST_TRANSFER_TEAMMEMBER) {
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getTransferSubmitUrl(getModule()));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    if (getModule().equals("customer")) {
                        params.addQueryStringParameter("customerIds", "[" + this.data.getString("id") + "]");
                    } else {
                        params.addQueryStringParameter("id", this.data.getString("id"));
                    }
                    // Team-member pickers return a membership row, so the owner id is read from
                    // its member object; customers again use customerIds.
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
            } else if (requestCode == RC_DETAILADD) {
                // A new row from a child row form: shared patches are applied first, then the row
                // is added and each returned sum rule recalculates its total.
                if (toSetField instanceof DetailField) {
                    try {
                        List<SumTargetBean> sumTargetBeen = (List<SumTargetBean>) data.getSerializableExtra("afterSumTargetField");
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        String detailShareData = data.getStringExtra("arrayDetailShare");
                        if (!ValueUtil.isEmpty(detailShareData)) {
                            JSONArray shares = new JSONArray(detailShareData);
                            ((DetailField) toSetField).updateDetail(shares);
                        }
                        ((DetailField) toSetField).addDetail(p);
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
            } else if (requestCode == RC_DETAILADDSELECT) {
                if (toSetField instanceof DetailField) {
                    try {
                        List<SumTargetBean> sumTargetBeen = (List<SumTargetBean>) data.getSerializableExtra("afterSumTargetField");
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        // Rows picked from a selection list are mapped into detail form by the
                        // widget's selectValues rule before they are added.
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
            } else if (requestCode == RC_DETAILEDIT) {
                if (toSetField instanceof DetailField) {
                    try {
                        String content = data.getStringExtra("data");
                        JSONObject p = new JSONObject(content);
                        // The child sends the row index and id; an index of -1 leaves the table
                        // alone, and an id of -1 leaves the row without one.
                        int index = data.getIntExtra("detailindex", -1);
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
            } else if (requestCode == RC_TASKWF_ALLOCATE) {
                // Joint review delegates the task to the chosen employee with type 1; the transfer
                // branch below uses type 2.
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/delegateTasks"));
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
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
            } else if (requestCode == RC_TASKWF_TRANSFER_OWNER) {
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
            } else if (requestCode == RC_SELECTLIST_ALLOCATE) {
                // Dispatch posts to the module's allocate endpoint with the module id, the record
                // id and the new owner.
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
            } else if (requestCode == RC_SIGN_PHOTO) {
                // The returned signature URL becomes the field value.
                if (toSetField instanceof SignField && data.getStringExtra("url") != null) {
                    String signature = data.getStringExtra("url");
                    if (signature != null) {
                        toSetField.setValue(signature);
                    }
                }
            } else if (requestCode == RC_MULTISELECTFIELD) {
                if (toSetField instanceof MultiSelectField && data.getStringExtra("data") != null) {
                    String value = data.getStringExtra("data");
                    toSetField.setValue(value);
                }
            } else if (requestCode == RC_TEXTFIELD_PrefixCode) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("content");
                    ((TextField) toSetField).setPrefixCode(content);
                    ((TextField) toSetField).setRuleValue(((TextField) toSetField).getRuleList());
                }
            } else if (requestCode == RC_TEXTFIELD_SCAN) {
                if (toSetField instanceof TextField) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    toSetField.setValue(scanResult);
                }
            } else if (requestCode == RC_TEXTFIELD) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("content");
                    toSetField.setValue(content);
                }
            } else if (requestCode == RC_TEXTFIELD_KUAIDI) {
                if (toSetField instanceof TextField) {
                    String content = data.getStringExtra("CourierNumber");
                    toSetField.setValue(content);
                }
            } else if (requestCode == RC_NUMFIELD) {
                if (toSetField instanceof NumField) {
                    String content = data.getStringExtra("content");
                    toSetField.setValue(content);
                }
            } else if (requestCode == RC_SELECTLIST_ALLOCATION_PUBLIC) {
                // Public-customer allocation refreshes the form on success instead of closing it.
                CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/allocation");
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("ownerId", p.getString("id"));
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

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == RC_SELECTLIST_ALLOCATION_DEPT) {
                try {
                    String content = data.getStringExtra("data");
                    final JSONObject obj = new JSONObject(content);
                    // The limit check runs first; a non-empty data string in the reply shows that
                    // the customer was recovered within recoverDays, so the user must confirm
                    // before the same allocation request is sent, and otherwise it is sent at
                    // once.
                    CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit");
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("ownerId", obj.getString("id"));
                    x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject result, int tag, String msg) {
                            try {
                                String data = result.getString("data");
                                int days = result.getInt("recoverDays");
                                Log.e("module", module);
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

            } else if (requestCode == RC_SELECTLIST_ALLOCATION_DEPT_TRANSFER) {
                CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "deptCustomer/transfer");
                try {
                    String content = data.getStringExtra("data");
                    JSONObject p = new JSONObject(content);
                    params.addBodyParameter("customers", "[" + this.data.getString("id") + "]");
                    params.addBodyParameter("deptId", p.getString("id"));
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

            } else if (requestCode == RC_FORMACTIVITY_MYTASK) {
                // The audit form opened by setSecondOperations returned OK, so this task form
                // closes as well.
                finish();
            } else if (requestCode == RC_MAP) {
                // The map picker returns the address as JSON, which is set on whatever field is
                // waiting.
                String data1 = data.getStringExtra("address");
                if (!ValueUtil.isEmpty(data1)) {
                    try {
                        JSONObject json = new JSONObject(data1);
                        if (toSetField != null) {
                            toSetField.setValue(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == RC_MULTI_SELECTLIST) {
                // Each chosen object contributes its property named by the second segment of the
                // field name, plus its id. Example: field "tags.name" with
                // [{"id":1,"name":"A"},{"id":2,"name":"B"}] gets the value "A,B" and the id array
                // [1,2]. Linked widgets split the name on "_" and may take ids from
                // preservebField; ids are read as ints.
                if (toSetField instanceof SelectListMultiField) {
                    try {
                        JSONArray array = new JSONArray(data.getStringExtra("data"));
                        StringBuilder value = new StringBuilder();
                        String name = toSetField.getName();
                        String[] names = name.split("\\.");
                        String fieldId = "id";
                        boolean isLink = ((SelectListMultiField) toSetField).isLink;
                        String preservebField = ((SelectListMultiField) toSetField).preservebField;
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
            } else if (requestCode == RC_MULTI_SELECTTEXTLIST) {
                if (toSetField instanceof SelectListMultiTextField) {
                    try {
                        JSONArray array = new JSONArray(data.getStringExtra("data"));
                        StringBuilder value = new StringBuilder();
                        String valueField = ((SelectListMultiTextField) toSetField).getValueField();
                        // Values are joined with commas as in the branch above, but each one is
                        // read at valueField through ValueUtil.valueFromJSON. Empty values are
                        // skipped, and no id array is kept.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Object valuetmp = null;
                                if (i == array.length() - 1) {
                                    valuetmp = ValueUtil.valueFromJSON(object, valueField);
                                    if (!ValueUtil.isEmpty(valuetmp)) {
                                        value.append(valuetmp);
                                    }
                                } else {
                                    valuetmp = ValueUtil.valueFromJSON(object, valueField);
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
            } else if (requestCode == RC_SELECTFIELD_SELECTED) {//选择类型的字段
                // Single-select picker result, passed to the widget with false as the second
                // argument.
                String fileldValue = data.getStringExtra("fieldValue");
                if (toSetField instanceof SelectField) {
                    ((SelectField) toSetField).selectedFieldValue(fileldValue, false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pulls detail rows for a chosen related record into a detail table. detailStr is a JSON array
     * of pull rules; for each rule with a url, the rows for object_id = the record's id are
     * fetched, mapped by pullDetailMatch, computed with the target's formulas, filtered by
     * zeroFieldName and put into the targetDetail widget, replacing its rows. Without an id in the
     * object nothing is requested.
     */
    private void setDetailData(String detailStr, final JSONObject object) {
        // One condition array serves all rules, so a later rule's request also carries the
        // conditions of earlier rules.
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
                    // pullDetailMatch is required; if it is missing, the exception ends the loop,
                    // so later rules are not run.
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
                    if (!ValueUtil.isEmpty(url) && mainObjectId != 0) {
                        CommonRequestParams keParams = new CommonRequestParams(Global.BASEURL + url);
                        keParams.addQueryStringParameter("object_id", "" + mainObjectId);
                        if (searchConditionArray.length() > 0) {
                            keParams.addQueryStringParameter("searchCondition", searchConditionArray.toString());
                        }
                        if (pullDetail.has("fixedParams")) {
                            String params = pullDetail.getString("fixedParams");
                            if (!ValueUtil.isEmpty(params)) {
                                // fixedParams holds "name:value" pairs split by ";", e.g.
                                // "type:1;state:2" adds type=1 and state=2.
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
                                        // The target must be a field of the form; its jisuan flag
                                        // and formulaList supply the per-row formulas.
                                        field = getfield().get(targetDetail);
                                        JSONObject params = field.getParams();
                                        if (params.has("jisuan") && params.getBoolean("jisuan") && params.has("formulaList")) {
                                            jisuanList = params.getJSONArray("formulaList");
                                        }
                                    }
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
                                            Object value = ValueUtil.valueFromJSON(jsonObject, sourceName);
                                            String targetFieldName = match.getString("targetFieldName");
                                            boolean matchAll = match.getBoolean("isMatchAll");
                                            // A match-all rule with a dotted source copies the
                                            // whole related object under its first segment, e.g.
                                            // source "product.name" puts the row's entire product
                                            // object under "product" and ignores the target name;
                                            // an undotted source is copied to the target name.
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
                                                // Other rules write into a dotted target by nesting,
                                                // e.g. target "product.id" with value 7 gives
                                                // {"product":{"id":7}}, keeping keys already put
                                                // under product.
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
                                        // Each formula has its parameters substituted as text and
                                        // is evaluated by the "rhino" script engine. Example:
                                        // formula "price*qty" with params "price,qty", price 2.5
                                        // and qty 4 evaluates "2.5*4" to 10; an empty parameter
                                        // becomes 0 and a non-numeric one skips the formula.
                                        // Substitution replaces every occurrence, so a parameter
                                        // name inside another name is replaced too.
                                        ScriptEngineManager manager = new ScriptEngineManager();
                                        ScriptEngine engine = manager.getEngineByName("rhino");
                                        for (int l = 0; l < jisuanList.length(); l++) {
                                            JSONObject jisuanObject = jisuanList.getJSONObject(l);
                                            String formulaParams = jisuanObject.getString("formulaParams");
                                            String formula = jisuanObject.getString("formula");
                                            String[] param = formulaParams.split(",");
                                            String equation = "";
                                            for (int k = 0; k < param.length; k++) {
                                                Object value = ValueUtil.valueFromJSON(detail, param[k]);
                                                if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                                    String numberText = String.valueOf(value).trim();
                                                    if (!isNumber(numberText)) {
                                                        equation = "";
                                                        break;
                                                    }
                                                    equation = formula.replace(param[k], numberText);
                                                } else {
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
                                                        // The result is written only into target keys the
                                                        // row already has; targets flagged isSelfMaxValue
                                                        // are listed under isSelfMax, the list setValues
                                                        // uses to cap number fields at their own value.
                                                        if (detail.has(targetFormula)) {
                                                            detail.put(targetFormula, formulaResult);
                                                            if (isSelfMax) {
                                                                selfArray.put(targetFormula);
                                                            }
                                                        }
                                                    }
                                                    detail.put("isSelfMax", selfArray);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // With zeroFieldName set, rows whose value there is the
                                        // text "0" are dropped; "0.0" or a missing key keeps the
                                        // row.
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
                                    // The table is cleared before the new rows go in, and all
                                    // registered sum rules run again after each row is added.
                                    if (field != null) {
                                        if (field instanceof DetailField) {
                                            ((DetailField) field).resetData();
                                            ((DetailField) field).setAddButton(isHideAddBtn);
                                            for (int q = 0; q < matchArray.length(); q++) {
                                                JSONObject matchObject = matchArray.getJSONObject(q);
                                                ((DetailField) field).addDetail(matchObject);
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
     * True when BigDecimal accepts the text, e.g. "12.5" or "1E3"; "" and "12a" give false.
     */
    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Renames the keys of each configured condition to the search names the list request expects;
     * an entry missing any of its four keys is skipped.
     */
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

    /**
     * Handles replies tagged by CommonHttpCallback; only tag 1, the form submit, acts. The view's
     * submit listener, when present, takes over instead of closing; otherwise the form closes, and
     * the complete-task form also sets shouldFinish so its parent task form closes too.
     */
    @Override
    public void onSuccess(JSONObject options, int method, String module) {
        if (method == 1) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.hide();
            }
            Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
            if (viewSet.getSubmitListener() != null) {
                viewSet.getSubmitListener().afterSubmit(this);
            } else {
                if ("myTaskWFMComplete".equals(viewId)) {
                    Intent intent = new Intent();
                    intent.putExtra("shouldFinish", true);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    /**
     * The second value is only tested for emptiness; when it is empty, a generic request-failure
     * message is shown.
     */
    @Override
    public void onError(int method, String module) {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.hide();
        }
        if (ValueUtil.isEmpty(module)) {
            Global.showMessage("网络请求失败");
        }
    }

    /**
     * Requests the detail list of the shown record with tag 6; a record without an id stops in the
     * catch.
     */
    private void selectDetail() {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getDetailListUrl(module));
        try {
            params.addQueryStringParameter("object_id", data.getString("id"));
            x.http().post(params, new CommonHttpCallback(this, 6));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every field's uniqueness result before a new attempt. Row forms save; modules with
     * history versions, when adding or when auditState is "10", offer submit or draft; all other
     * forms submit.
     */
    public void onButtonClick(View v) {
        if (v.getId() == R.id.okbtn) {
            Map<String, BaseField> fields = fieldset.fields;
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
                        isHistoryVerses = true;
                        submit();
                    }
                }).show();
            } else {
                submit();
            }
        } else if (v.getId() == R.id.backbtn) {
            // The back button asks through beforeFinish.
            beforeFinish();
        }
    }

    /**
     * Reloads the shown record by id, and by dataCode when present, through the module's store,
     * then resets the widgets, replaces data, refills, rebuilds the menu and restores the scroll
     * offset. No store, no data or no id leaves the form as it is, and so does an empty load
     * result.
     */
    public void refresh() {
        final BaseStore store = StoreUtil.getStore(module);
        if (store == null) {
            return;
        }
        if (data == null) {
            return;
        }
        try {
            this.scrollY = scroll.getScrollY();
            store.loadById(data.getString("id"), data.has("dataCode") ? data.getString("dataCode") : null, null, new OnStoreLoadListener() {
                @Override
                public void onLoaded(boolean success) {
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
     * Sums the target column of a detail widget's rows into the field named name, e.g. amounts
     * "10", "2.5" and "" give 12.5, set as "12.5", or converted by ArabToChinese.transArab2Chinese
     * when isCapital is set. field must be a DetailField, and rows without the column are skipped.
     */
    public void calculate(BaseField field, String name, String target, boolean isCapital) {
        BaseField targetField = getfield().get(name); //汇总合计的数据
        ValueUtil.valueFromJSON(data, name);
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
            if(isCapital){
                targetField.setValue(ArabToChinese.transArab2Chinese(sum));
            }else {
                targetField.setValue(sum + "");
            }
        }
    }

    /**
     * After a field changes, recomputes each configured calculation whose result is another field;
     * results go only into TextField widgets, through setValueWithoutCalculate, and a calculation
     * whose result is the changed field itself is skipped.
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
     * Evaluates one calculation tree. num1 and num2 are field names or nested calculations, and a
     * missing field or non-numeric value counts as 0. Example:
     * {"num1":"price","num2":"qty","operation":"*"} with 3 and 4 gives 12. With isSum,
     * calculateDetail runs on each row of detailField and the results are added; an unknown
     * operation gives 0, and division by zero follows double rules.
     */
    private double calculate(JSONObject operation) {
        double result = 0f;
        if (operation.has("num1") && operation.has("num2") && operation.has("operation")) {
            try {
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


	/**
	 * The same tree rules over one detail row's keys. Example:
	 * {"num1":{"num1":"a","num2":"b","operation":"+"},"num2":"c","operation":"*"} on a=1, b=2, c=3
	 * gives 9; a key missing from the row or not numeric counts as 0.
	 */
	private double calculateDetail(JSONObject condition, JSONObject opdata) {
		double d = 0;
		if (condition.has("num1") && condition.has("num2")
				&& condition.has("operation")) {
			try {
				double num1;
				double num2;
				String operation;
				if (condition.get("num1") instanceof JSONObject) {
					num1 = calculateDetail(condition.getJSONObject("num1"),
							opdata);
				} else {
					if (opdata.has(condition.getString("num1"))) {
						try {
							num1 = opdata.getDouble(condition.getString("num1"));
						} catch (NumberFormatException e) {
							num1 = 0;
							e.printStackTrace();
						} catch (JSONException e) {
							num1 = 0;
							e.printStackTrace();
						}
					} else {
						num1 = 0;
					}
				}
				if (condition.get("num2") instanceof JSONObject) {
					num2 = calculateDetail(condition.getJSONObject("num2"),
							opdata);
				} else {
					if (opdata.has(condition.getString("num2"))) {
						try {
							num2 = opdata.getDouble(condition.getString("num2"));
						} catch (NumberFormatException e) {
							num2 = 0;
							e.printStackTrace();
						} catch (JSONException e) {
							num2 = 0;
							e.printStackTrace();
						}
					} else {
						num2 = 0;
					}
				}
				operation = condition.getString("operation");
				if ("+".equals(operation)) {
					d = num1 + num2;
				} else if ("-".equals(operation)) {
					d = num1 - num2;
				} else if ("*".equals(operation)) {
					d = num1 * num2;
				} else if ("/".equals(operation)) {
					d = num1 / num2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	/**
	 * Read-only forms close; an open upload progress dialog is dismissed; beforeFinish then asks
	 * before closing an editable form.
	 */
	@Override
	public void onBackPressed() {
		if (readOnly) {
			finish();
		}
		if (photoField != null && photoField.progressDialog != null
				&& photoField.progressDialog.isShowing()) {
			photoField.progressDialog.dismiss();
		}
		beforeFinish();
	}

	/**
	 * Posted to the main thread so the scroll runs after the current main-thread task instead of
	 * inside it.
	 */
	public void scrollTo(final int y) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, y);
			}
		});
	}

	/**
	 * Editable forms ask before closing; choosing cancel keeps the form open.
	 */
	private void beforeFinish() {
		if (readOnly) {
			finish();
			return;
		}
		new AlertDialog(this).builder()
				.setMsg(getString(R.string.back_pop_content))
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				})
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				}).show();

	}

	/**
	 * Fills menuItem for a task the user holds: audit, joint review, transfer and cancel claim,
	 * plus check and update entries for change requests when the caller allowed them.
	 */
	private void setSecondOperations() {
		menuItem = new ArrayList<>();
		// One intent is built per menu build and reused on each audit click; its extras are put
		// again each time.
		final Intent finalIntent = new Intent(this, FormActivity.class);
		MenuBean bean = new MenuBean();
		bean.setTitle(getString(R.string.audit));
		bean.setIconRes(R.mipmap.form_operation_complete_task);
		bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				// Audit first fetches the task's conditions and rollback targets, writes them as
				// options into the complete view's fieldset, then opens that view for the task;
				// the result comes back as RC_FORMACTIVITY_MYTASK.
				CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/fetchAuditCondition"));
				requestParams.addQueryStringParameter("taskId", taskTypeId + "");
				x.http().post(requestParams, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String s) {
						try {
							JSONObject jsonObject = new JSONObject(s);
							getTaskTypeData(jsonObject);
							finalIntent.putExtra("module", "myTaskWF");
							finalIntent.putExtra("viewId", "myTaskWFMComplete");
							finalIntent.putExtra(
									"submiturl",
									UrlUtil.getUrl("myTaskWF/completeTask"));
							finalIntent.putExtra("data", jsonObject.toString());
							finalIntent.putExtra("initSearchValues", initSearchValues.toString());
							finalIntent.putExtra("id", taskTypeId);
							finalIntent.putExtra("readOnly", false);
							startActivityForResult(finalIntent, RC_FORMACTIVITY_MYTASK);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(Throwable throwable, boolean b) {

					}

					@Override
					public void onCancelled(Callback.CancelledException e) {

					}

					@Override
					public void onFinished() {

					}
				});

			}
		});
		menuItem.add(bean);

		MenuBean bean2 = new MenuBean();
		bean2.setTitle(getString(R.string.came));
		bean2.setIconRes(R.mipmap.form_operation_join_check_task);
		bean2.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				// Joint review and transfer pick an employee with isExcludeEmp set in the search
				// values, and finish in onActivityResult.
				Intent intent = Global.createIntent("employee",
						"employeeSelectList", SelectListActivity.class,
						FormActivity.this);
				if (intent == null)
					return;
				intent.putExtra("initSearchValues",
						"{\"isExcludeEmp\":true}");
				startActivityForResult(intent, RC_TASKWF_ALLOCATE);
			}
		});
		menuItem.add(bean2);
		MenuBean bean3 = new MenuBean();
		bean3.setTitle(getString(R.string.complaint));
		bean3.setIconRes(R.mipmap.form_operation_transfer_handle_task);
		bean3.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				Intent intent = Global.createIntent("employee",
						"employeeSelectList", SelectListActivity.class,
						FormActivity.this);
				if (intent == null)
					return;
				intent.putExtra("initSearchValues",
						"{\"isExcludeEmp\":true}");
				startActivityForResult(intent, RC_TASKWF_TRANSFER_OWNER);
			}
		});
		menuItem.add(bean3);
		MenuBean bean4 = new MenuBean();
		bean4.setTitle(getString(R.string.claim_cancle));
		bean4.setIconRes(R.mipmap.form_operation_cancle_claim_task);
		bean4.setOnItemClickListener(new MenuBean.OnItemClickListener() {
			@Override
			public void onItemClick() {
				CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/unClaimTasks"));
				// Cancel claim sends the bare id, while claim wraps it in brackets.
				requestParams.addQueryStringParameter("taskIds", taskTypeId + "");
				x.http().post(requestParams, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String s) {
						finish();
					}

					@Override
					public void onError(Throwable throwable, boolean b) {

					}

					@Override
					public void onCancelled(Callback.CancelledException e) {

					}

					@Override
					public void onFinished() {

					}
				});

			}
		});
		menuItem.add(bean4);

		if (containsDatamodify) {
			MenuBean bean5 = new MenuBean();
			bean5.setTitle(getString(R.string.claim_check));
			menuItem.add(bean5);
			bean5.setOnItemClickListener(new MenuBean.OnItemClickListener() {
				@Override
				public void onItemClick() {
					// Check loads the changed record by objectId from its module's store and opens
					// that module's MView.
					if (data.has("module")) {
						try {
							final String moduleId = data.getJSONObject("module")
									.getString("moduleId");
							final BaseStore store = StoreUtil.getStore(Global
									.transformModule(moduleId));
							if (store == null) {
								return;
							}
							if (data.has("objectId")) {
								store.loadById(data.getInt("objectId") + "", new OnStoreLoadListener() {
									@Override
									public void onLoaded(boolean success) {
										if (success) {
											JSONObject object = new JSONObject();
											try {
												object = store.datas
														.getJSONObject(0);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
											Intent intent = Global
													.createIntent(
															Global.transformModule(moduleId),
															Global.transformModule(moduleId)
																	+ "MView",
															FormActivity.class,
															FormActivity.this);
											if (intent == null)
												return;

											intent.putExtra("data",
													object.toString());
											startActivity(intent);
										}

									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		if (isAllowModifyForm) {
			MenuBean bean6 = new MenuBean();
			bean6.setTitle(getString(R.string.claim_update));
			bean6.setOnItemClickListener(new MenuBean.OnItemClickListener() {
				@Override
				public void onItemClick() {
					// With a module in the record, the server names the mobile view for that
					// module and a change-request form is opened in it, prefilled from the
					// request's conditions; without one, the module's own MEdit view is opened.
					if (data.has("module")) {
						try {
							final String moduleId = data.getJSONObject("module")
									.getString("moduleId");
							CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl("dataModify/getViewId"));
							requestParams.addQueryStringParameter("moduleId", moduleId);
							requestParams.addQueryStringParameter("clientType", "mobile");
							x.http().post(requestParams, new Callback.CommonCallback<String>() {
								@Override
								public void onSuccess(String s) {
									try {
										JSONObject jsonObject = new JSONObject(s);
										String viewId = jsonObject.getString("viewId");
										Intent intent = Global
												.createIntent(
														ModuleUtil
																.transformModule(moduleId),
														viewId
														,
														FormActivity.class,
														FormActivity.this);
										if (intent == null)
											return;

										Intent intent2 = Global.createIntent(
												"dataModify", "dataModifyMAdd",
												FormActivity.class,
												FormActivity.this);
										if (intent2 == null)
											return;
										intent.putExtra("submiturl",
												Global.BASEURL
														+ "dataModify/insert");
										intent.putExtra("isdatamodify", true);
										if (data.has("id")) {
											String dataModifyId = null;
											try {
												dataModifyId = data
														.getString("objectId");
												intent.putExtra("datamodifyid",
														dataModifyId);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}

										}

										if (data.has("conditions")) {
											String dataModifyString = data
													.getString("conditions");
											JSONArray dataModifyArray = new JSONArray(
													dataModifyString);
											JSONArray fieldsetArray = ModuleUtil
													.getModuleMap()
													.get(ModuleUtil.transformModule(moduleId))
													.getView()
													.get(viewId.toLowerCase())
													.getFieldset();
											JSONObject modifyData = new JSONObject();
											// For each view entry, every condition is written into
											// modifyData, as an {id, name} object when the entry
											// is a selectListField labelled like the condition and
											// as the plain current value otherwise; the entry
											// handled last decides what each key finally holds.
											for (int i = 0; i < fieldsetArray.length(); i++) {
												JSONObject fieldObject = fieldsetArray
														.getJSONObject(i);
												String xtype = fieldObject
														.getString("xtype");

												String label = "";
												if (xtype
														.equals("selectListField")) {
													label = fieldObject
															.getString("label");
												}
												for (int j = 0; j < dataModifyArray
														.length(); j++) {
													JSONObject dataModifyObject = dataModifyArray
															.getJSONObject(j);
													String fieldName = dataModifyObject
															.getString("fieldName");
													String fieldText = dataModifyObject
															.getString("fieldText");
													String currentValue = dataModifyObject
															.getString("currentValue");
													String currentText = dataModifyObject
															.getString("currentText");

													if (!ValueUtil.isEmpty(label)
															&& fieldText
															.equals(label)) {
														JSONObject data1 = new JSONObject();
														data1.put("id",
																currentValue);
														data1.put("name",
																currentText);
														modifyData.put(fieldName,
																data1);
													} else {
														modifyData.put(fieldName,
																currentValue);
													}
												}

											}
											intent.putExtra("data",
													modifyData.toString());
											intent.putExtra(
													"datamodifydata",
													modifyData
															.toString());
										}
										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onError(Throwable throwable, boolean b) {

								}

								@Override
								public void onCancelled(Callback.CancelledException e) {

								}

								@Override
								public void onFinished() {

								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						Intent intent = Global.createIntent(module, module
										+ "MEdit", FormActivity.class,
								FormActivity.this);
						if (intent == null)
							return;
						intent.putExtra("data", data.toString());
						intent.putExtra("submiturl", Global.BASEURL + module + "/update");
						intent.putExtra("readOnly", false);
						startActivity(intent);
					}
				}
			});
			menuItem.add(bean6);

		}
	}

	/**
	 * Turns the server's condition and rollback lists into select options on the first and second
	 * entries of the cached myTaskWFMComplete fieldset, which the opened form then reads. Each
	 * list starts with an empty option at index 0; a server pair [value, text] at i goes to i + 1,
	 * and a pair of another length leaves that index null.
	 */
	private void getTaskTypeData(JSONObject jsonObject) {
		try {
			JSONArray conditionArray = jsonObject.getJSONArray("condition");
			JSONArray taskArray = jsonObject.getJSONArray("rollBackUserTasks");
			JSONArray conditionOptions = new JSONArray();
			JSONObject option = new JSONObject();//添加一个空
			option.put("text", "");//显示给用户，汉字
			option.put("value", "");//真实值
			conditionOptions.put(0, option);

			JSONArray taskOptions = new JSONArray();
			JSONObject taskOption = new JSONObject();//添加一个空
			taskOption.put("text", "");//显示给用户，汉字
			taskOption.put("value", "");//真实值
			taskOptions.put(0, taskOption);

			JSONArray fieldsetArray = (ModuleUtil
					.getModuleMap().get("myTaskWF").getView()
					.get("myTaskWFMComplete".toLowerCase()).getFieldset());
			JSONObject conditionField = fieldsetArray.getJSONObject(0);
			JSONObject taskField = fieldsetArray.getJSONObject(1);
			if (conditionArray.length() > 0) {
				for (int i = 0; i < conditionArray.length(); i++) {
					JSONObject summeryItem = new JSONObject();
					JSONArray summeryOption = (JSONArray) conditionArray.get(i);
					if (2 == summeryOption.length()) {
						summeryItem.put("value", (String) summeryOption.get(0));
						summeryItem.put("text", (String) summeryOption.get(1));
						conditionOptions.put(i + 1, summeryItem);
					}
				}
			}
			conditionField.put("options", conditionOptions);
			// The condition field drives rollBackActivityId through a fixed linkage filter with
			// mode "3".
			JSONArray fieldFilters = new JSONArray();
			JSONObject fieldFilter = new JSONObject();
			fieldFilter.put("linkageField", "rollBackActivityId");
			fieldFilter.put("mode", "3");
			fieldFilter.put("value", "fixedRollBack" + "_" + "回退");
			fieldFilters.put(0, fieldFilter);
			conditionField.put("fieldFilters", fieldFilters);

			if (taskArray.length() > 0) {
				for (int i = 0; i < taskArray.length(); i++) {
					JSONObject summeryItem = new JSONObject();
					JSONArray summeryOption = (JSONArray) taskArray.get(i);
					if (2 == summeryOption.length()) {
						summeryItem.put("value", (String) summeryOption.get(0));
						summeryItem.put("text", (String) summeryOption.get(1));
						taskOptions.put(i + 1, summeryItem);
					}
				}
			}
			taskField.put("options", taskOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Condition groups hide operations: the result is true only when every group has a failing
	 * check, and for an empty array. Example: two groups where the first fails and the second
	 * passes give falseSize 1 < 2, so false. A group without details, or one that cannot be read,
	 * counts as passing.
	 */
	public boolean hasUserOption(JSONArray dataModifyArray2, JSONObject curObject) {
		int falseSize = 0;
		for (int i = 0; i < dataModifyArray2.length(); i++) {
			try {
				JSONObject userOptionObject = dataModifyArray2.getJSONObject(i);
				String userOptionName = userOptionObject.getString("name");
				if (userOptionObject.has("userOptConditionDetail")) {
					JSONArray detailArray = userOptionObject.getJSONArray("userOptConditionDetail");
					for (int j = 0; j < detailArray.length(); j++) {
						JSONObject detailJsonObject = detailArray.getJSONObject(j);
						// Checks missing any of the four keys are ignored.
						if (detailJsonObject.has("fieldName") && detailJsonObject.has("operator") && detailJsonObject.has("value") && detailJsonObject.has("dbType")) {
							String fieldName = detailJsonObject.getString("fieldName");
							String operator = detailJsonObject.getString("operator");
							String value = detailJsonObject.getString("value");
							String dbType = detailJsonObject.getString("dbType");
							Object fieldValue = ValueUtil.valueFromJSON(curObject, fieldName);
							boolean result = compare(operator, value, fieldValue, dbType, detailJsonObject);
							if (!result) {
								falseSize++;
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (falseSize >= dataModifyArray2.length()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Tests one check against a record value. emptyType 1 or 2 tests emptiness and any other
	 * emptyType gives false; "me" compares relation ids with the signed-in employee; dates compare
	 * as times; otherwise in, notin or a string comparison. Example: value "1,2" with operator in
	 * and field value 2 gives true.
	 */
	protected boolean compare(String operator, String value, Object fieldValue, String dbType, JSONObject jsonObject) {
		String fieldType = "";
		if (jsonObject.has("emptyType")) {
			try {
				fieldType = jsonObject.getString("emptyType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ValueUtil.isEmpty(fieldType)) {
			// emptyType must be an integer string.
			switch (Integer.parseInt(fieldType)) {
				case 1:
					if (ValueUtil.isEmpty(fieldValue)) {
						return true;
					}
					return false;
				case 2:
					if (!ValueUtil.isEmpty(fieldValue)) {
						return true;
					}
					return false;
			}
			return false;
		}
		if (fieldValue instanceof JSONObject) {
			if (value.equals("me")) {
				try {
					Boolean isMulti = jsonObject.getBoolean("toMany");
					if (!isMulti) {
						long employeeId = Global.EMPLOYEE_ID;
						// A single relation compares its id with the employee id through
						// evalExpression; toMany must be false here.
						return ValueUtil.evalExpression(Long.parseLong(((JSONObject) fieldValue).getString("id")), employeeId, operator);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (fieldValue instanceof JSONArray) {
			if (value.equals("me")) {
				try {
					Boolean isMulti = jsonObject.getBoolean("toMany");
					if (isMulti) {
						long employeeId = Global.EMPLOYEE_ID;
						List<String> keys = new ArrayList<String>();
						for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
							String id = ((JSONArray) fieldValue).getJSONObject(i).getString("id");
							keys.add(id);
						}
						// For a to-many relation, in or == passes when any id matches, and notin
						// or != when none does.
						if (operator.equals("in") || operator.equals("==")) {
							for (int i = 0; i < keys.size(); i++) {
								if (keys.get(i).equals(String.valueOf(employeeId))) {
									return true;
								}
							}
						} else if (operator.equals("notin") || operator.equals("!=")) {
							int count = 0;
							for (int i = 0; i < keys.size(); i++) {
								if (!keys.get(i).equals(String.valueOf(employeeId))) {
									count++;
								}

							}
							if (count == keys.size()) {
								return true;
							}
						}
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {//单select combox，string
			if (ValueUtil.isEmpty(fieldValue)) {
				return false;
			}

			if (dbType.equals("java.util.Date")) {//条件值是时间
				// The check value is parsed as local "yyyy-MM-dd HH:mm:ss" and the record value
				// with Global.UTCFORMAT; a parse failure gives false.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date startDate;
				try {
					startDate = simpleDateFormat.parse(value);
					Date fieldDate = Global.UTCFORMAT.parse((String) fieldValue);
					return ValueUtil.evalExpression(fieldDate.getTime(), startDate.getTime(), operator);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				String[] valueStrings;
				if (value.contains(",")) {
					valueStrings = value.split(",");
				} else {
					valueStrings = new String[]{value};
				}
				if (operator.equals("in")) {
					for (int i = 0; i < valueStrings.length; i++) {
						if (valueStrings[i].equals(String.valueOf(fieldValue))) {
							return true;
						}
					}
				} else if (operator.equals("notin")) {
					int count = 0;
					for (int i = 0; i < valueStrings.length; i++) {
						if (!valueStrings[i].equals(String.valueOf(fieldValue))) {
							count++;
						}

					}
					if (count == valueStrings.length) {
						return true;
					}
				} else {
					if (fieldValue == null || TextUtils.isEmpty(value))
						return false;
					return ValueUtil.compareString(fieldValue.toString(),
							value.toString(), operator);
				}
			}
		}
		return false;
	}


    @Override
    public Resources getResources() {//还原字体大小
        Resources resources = super.getResources();
        // A default Configuration has fontScale 1, so the system font size setting does not scale
        // this form's text; it is applied on each call.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }


    /**
     * The first resume fills the widgets built in onCreate, from the server when the refresh extra
     * is set and the record has an id; read-only views flagged for refresh also reload on every
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isCreat) {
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
        for (MapView mapView : maps) {
            if(mapView!=null){
                mapView.onResume();
            }
        }

        if (readOnly && viewSet.isRefresh()) {
            refresh();
        }
        Log.e("time5", System.currentTimeMillis() + "");
        // The first resume only sets notFirst; later resumes ask the location field for a fix
        // again when permission has been granted.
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

    /**
     * Map views and the location lookup are stopped, and the wait dialog is dismissed before this
     * activity is removed from ExitAppUtils' list.
     */
    @Override
    protected void onDestroy() {
        for (MapView mapView : maps) {
            if(mapView!=null){
                mapView.onDestroy();
            }
        }
        if (isLocationField != null) {
            isLocationField.stopLocation();
        }
        super.onDestroy();
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        ExitAppUtils.getInstance().delActivity(this);
    }

    public void reset() {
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
        // Registers a sum rule unless one with the same formula target and sum target is already
        // present, e.g. adding (amount, total) twice keeps one entry.
        String formulaTargetField = bean.getFormulaTargetField();
        String afterSumTargetField = bean.getAfterSumTargetField();
        boolean isLegal = true;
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
        return beanList;
    }

    /**
     * 获取隐藏字段
     */
    public Map<String, List<BaseField>> getHideField() {
        return hideField;
    }

    /**
     * 根据省份返回相对应的城市列表
     */
    private String[] getCityArray(String pro) {
        // Unknown province names fall back to the def array.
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
        this.photoField = (PhotoFieldL) photoField;
    }

    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    /**
     * Replaces the record without refilling the widgets.
     */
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

    /**
     * Shows the given dialog, or a new one when the argument is null.
     */
    public void showWaitDialog(WaitDialog waitDialog) {
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this, "请稍后...");
        }
        waitDialog.show();
    }

    public void hideWaitDialog(WaitDialog waitDialog) {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
    }
}
