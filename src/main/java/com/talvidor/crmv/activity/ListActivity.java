package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.CheckAdapter;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.adapter.ListPopDateGridAdapter;
import com.talvidor.crmv.adapter.ListPopGridAdapter;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnDatePickerOkListener;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.MenuModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.util.VcfReader;
import com.talvidor.crmv.widget.CirclePageIndicator;
import com.talvidor.crmv.widget.DatePicker;
import com.talvidor.crmv.widget.DrawClickEditText;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.MyViewPager;
import com.talvidor.crmv.widget.RefreshLayout;
import com.talvidor.crmv.widget.view.AlertDialog;
import com.talvidor.crmv.widget.view.PopupMenu;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_list)
public class ListActivity extends AppCompatActivity implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
		OnStoreLoadListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener,
		AdapterView.OnItemClickListener, HttpCallbackListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request codes passed to startActivityForResult or to the card recognizer and matched again
	 * in onActivityResult; RC_SCAN is the barcode capture from the device menu entries.
	 */
	public static final int RC_SCAN = 1;//扫码标示
	/**
	 * Card scan started from a customer list: the result searches existing customers by company
	 * name before choosing between the match screen and the add form.
	 */
	public static final int RC_SCANCARD_CUSTOMER = 3;
	/**
	 * Card scan started from a contact list: handled like the customer case except that the match
	 * screen receives isCustomer false.
	 */
	public static final int RC_SCANCARD_CONTACT = 4;
	/**
	 * Card scan started in total-view mode: the result goes straight to a contact add form, with
	 * the customer data nested inside it.
	 */
	public static final int RC_SCANCARD_TOTALVIEW = 5;

	/**
	 * Holds whichever popup content was inflated last: first the tab popup, then the grid filter,
	 * then the search box. initSearchBar attaches its date-picker dismissal touch listener to
	 * whatever this holds at the time it runs.
	 */
	protected View popView;                    // 筛选弹出框
	@ViewInject(R.id.list_listview)
	protected ListView mListView;           // 列表框，空表框，刷新控件
	@ViewInject(R.id.list_emptyview)
	protected RefreshLayout emptyView;
	@ViewInject(R.id.list_refreshlayout)
	protected RefreshLayout mRefreshLayout;
	@ViewInject(R.id.list_toolbar)
	protected Toolbar toolbar;
	@ViewInject(R.id.toolbar_title)
	protected TextView toolbarTitle;
	@ViewInject(R.id.radiobtn_all)
	protected MyRadioButton btnAll;         // PopuWindow弹出框
	@ViewInject(R.id.radiobtn_filter)
	protected MyRadioButton btnFilter;      // PopuWindow弹出框
	@ViewInject(R.id.radiobtn_install)
	protected MyRadioButton radioButtonInstall;      // PopuWindow弹出框
	@ViewInject(R.id.radiobtn_repair)
	protected MyRadioButton radioButtonRepair;      // PopuWindow弹出框
	@ViewInject(R.id.radiobtn_search)
	protected MyRadioButton btnSearch;      // PopuWindow弹出框
	@ViewInject(R.id.list_divider)
	protected View divider;
	@ViewInject(R.id.list_all)
	protected RelativeLayout listAll;
	@ViewInject(R.id.backbtn)
	protected TextView backBtn;//批量导航
	@ViewInject(R.id.okbtn)
	protected TextView okBtn;//批量确定
	@ViewInject(R.id.formbar)
	protected RelativeLayout formBar;//批量菜单栏
	@ViewInject(R.id.form_tittle)
	protected TextView operationTittle;//批量tittle
	@ViewInject(R.id.mainlayout)
	protected RelativeLayout mainlayout;//批量
	@ViewInject(R.id.tabbar_order)
	protected LinearLayout tabBarOrder;//tab
	@ViewInject(R.id.tabbar)
	protected LinearLayout tabBar;//tab
	/**
	 * Pager container for the summary pages built by initHeadViewPager; shown only when
	 * store.summary has entries.
	 */
	protected RelativeLayout headViewPager;
	/**
	 * Single header showing only store.total; used when the store returns no summary.
	 */
	protected RelativeLayout mHeadViewSingle;//没有分页头布局
	/**
	 * Page dots for the summary pager; hidden when only one page exists.
	 */
	protected CirclePageIndicator mIndicatorView;//分页的小圆点
	/**
	 * Radio group inside mPopupWindow, holding one button per tab item; its checked changes go to
	 * onCheckedChanged(RadioGroup, int).
	 */
	protected RadioGroup listPopGroup;//pop上边的tab
	/**
	 * Entries of the popup menu that showMenu displays; initOperation rebuilds the list every time
	 * the options menu is prepared.
	 */
	protected ArrayList<MenuBean> menuItem;//工具栏菜单项
	//筛选页面
	protected PopupWindow mPopupWindow;
	/**
	 * Advanced filter popup; its OK button copies grid selections into selectedMap and reloads.
	 */
	protected PopupWindow mPopupWindowGrid;
	/**
	 * Search popup; its content depends on whether the module is customerCheck.
	 */
	protected PopupWindow mPopupWindowSearch;
	/**
	 * Menu-entry switcher under the toolbar title; created only when the module has more than one
	 * menu entry, total view is off and pick mode is off, otherwise null.
	 */
	protected PopupWindow mPopupWindowToolBar;
	protected LinearLayout popWindowLinear;
	/**
	 * Maps a dictionary field name to the grid adapter of its selectField row, so managerOk can
	 * read back the chosen cells; recreated by initSearchBar.
	 */
	protected HashMap<String, ListPopGridAdapter> selectMap;
	/**
	 * Maps a timeField name to the preset label chosen for it; a field is absent when nothing is
	 * chosen, and getSearchValues turns every entry into a date condition.
	 */
	protected HashMap<String, String> selectDateMap;//pop中的时间的map
	/**
	 * Free-text input of the search popup; getSearchValues reads it on every load.
	 */
	protected EditText searchText;
	/**
	 * Field-picker list of the customerCheck search popup; null for other modules, hence the null
	 * check in the dismiss listener.
	 */
	protected LinearLayout searchRecordsLl;

	/**
	 * Paging data source; after a load, its datas, total and summary fields feed the list and the
	 * header.
	 */
	protected BaseStore store;
	// 初始化参数
	public JSONObject submitValues = new JSONObject();
	/**
	 * Base of every query. getSearchValues copies it through toString before merging, so the
	 * merged values never write back into it.
	 */
	protected JSONObject initSearchValues = new JSONObject();//初始搜索条件
	/**
	 * Replaced wholesale on each tab selection; its values are merged over initSearchValues.
	 */
	protected JSONObject tabSearchValues = new JSONObject();//tableview切换出来实例数据
	/**
	 * Merged last, so it overrides tab and base values; onRefresh resets it to an empty object.
	 */
	protected JSONObject scanSearchValues = new JSONObject();
	/**
	 * Either an object holding a searchCondition array, whose items are appended to every query,
	 * or a single condition that is appended as it is.
	 */
	protected JSONObject initSearchCondition = new JSONObject();
	/**
	 * Extra conditions from the intent, appended after initSearchCondition on every query.
	 */
	protected JSONArray initSearchConditionExtra = new JSONArray();

	// 页面状态变量
	protected int currentPage = 1;//当前页码
	/**
	 * Scratch array that managerOk rebuilds for each field before storing it in selectedMap.
	 */
	protected JSONArray selectArray;
	/**
	 * Maps a select field name to its chosen options as {value,text}; getSearchValues turns each
	 * non-empty array into an "in" condition.
	 */
	protected Map<String, JSONArray> selectedMap = new HashMap<>();
	/**
	 * Rows currently shown by the tree expansion in onClick, or store.datas after a TreeStore
	 * load.
	 */
	protected JSONArray data = new JSONArray();
	protected View listFooter;
	/**
	 * Raw initSearchValues extra string, kept so resetListAndForm can rebuild the base search
	 * before applying a new menu entry.
	 */
	protected String searchValue;//搜索字符
	/**
	 * Label chosen in the customerCheck field picker; checkDate maps it to the field name that is
	 * searched.
	 */
	protected String searchLabel;
	/**
	 * JSON string used as prefill data for add forms; when it is empty, add forms fall back to
	 * manyViewInitData or an empty object.
	 */
	protected String initValues;
	public JSONObject operationWithData = new JSONObject();

	// 界面设置变量
	protected String module;                                // 模块名
	/**
	 * Defaults to module + "MList" when the extra is absent.
	 */
	protected String viewId;                                // 列表ID
	/**
	 * Configuration of the module from ModuleUtil's map; onCreate closes the screen when it is
	 * null.
	 */
	protected ModuleModel moduleSet;
	/**
	 * View configuration looked up by lowercased view id; menu entries can replace it.
	 */
	protected ViewModel viewSet;
	/**
	 * When true, no tab buttons are built even if the view defines tab items.
	 */
	protected boolean noTab;
	/**
	 * Adds a take-photo action to the options menu.
	 */
	protected boolean isPhoto;
	/**
	 * Explicit store key from the intent; it takes precedence over the module-based store lookup.
	 */
	private String storeKey;
	/**
	 * Makes the automatic jump to the photo form for an empty PhotoList happen only once per
	 * screen.
	 */
	protected boolean notFirst;
	/**
	 * Pages of the summary pager. pagerAdapter reads this field on every call, so assigning a new
	 * list and notifying is enough to swap pages.
	 */
	protected ArrayList<View> views = new ArrayList<>();
	/**
	 * Adapter created by initheadView; initHeadViewPager notifies it after rebuilding views.
	 */
	protected PagerAdapter pagerAdapter;
	/**
	 * Custom range start per timeField name, in Global.DATEFORMAT; set to "" when a preset is
	 * chosen instead.
	 */
	protected HashMap<String, String> startTimeSubmit = new HashMap<>();
	/**
	 * Custom range end per timeField name, kept the same way as startTimeSubmit.
	 */
	protected HashMap<String, String> endTimeSubmit = new HashMap<>();
	/**
	 * Maps textField labels to field names for the customerCheck field picker.
	 */
	protected Map<String, String> checkDate;

	/**
	 * Row adapter. resetListAndForm sets it to null, and onLoaded or onClick create a new one when
	 * it is null.
	 */
	protected ListAdapter adapter;

	/**
	 * View id of the form opened from a row once a menu entry is applied; defaults to module +
	 * "MView".
	 */
	private String manyViewView;//多视图进入form的viewId
	/**
	 * Key of the last custom add operation registered by initOperation; forwarded to forms opened
	 * from rows.
	 */
	protected String manyviewAdd;//多视图的新增操作
	protected String opreationModule;//批量操作进入的moduleId(有可能跟module不一样)
	protected String operationViewId;//批量操作执行的viewId
	protected String operationUrl;//批量操作的url(例：/customer/transfer)
	/**
	 * Menu entry chosen by the caller, or -1 when the extra is absent; a matching entry is applied
	 * in initSet.
	 */
	private long menuId;//菜单id
	/**
	 * Switches the store URL to the custom user portal list endpoint.
	 */
	private boolean isCustomPortal;
	private boolean isMainFragment;
	/**
	 * Form view id used for rows in total-view mode; defaults to module + "MView" when empty.
	 */
	private String childMobileViewId;//菜单中添加的全景查看的mView
	/**
	 * Passed to the total-view form as childPerigonViewId when it is set.
	 */
	private String childPerigonViewId;//全景查看时的周边视图
	/**
	 * Row position that other code stores through setPosition and reads back through getPosition.
	 */
	protected int clickPosition;
	/**
	 * Used as the time of the last normal row click, so that clicks less than 1000 ms apart are
	 * ignored.
	 */
	protected long backKeyDownTime = 0L;
	/**
	 * True only when the batch operation chosen has the id customer_transfer; it routes okBtn to
	 * the customer transfer form.
	 */
	private boolean manyCustomerTransfer;//客户的批量转移的flag
	/**
	 * Set by the createfareclaims operation: okBtn then sends whole rows as detail instead of ids.
	 */
	private boolean isSpecialFareClaims;//费用申请跟普通的混在一块需特殊标识
	protected boolean isManyConfirm = false;//多选中的删除功能
	protected boolean isManyEdit;//多选中的编辑更改功能
	/**
	 * true means normal clicking and false means multi-select. Entering and leaving both flip it
	 * instead of setting it, so each entry must be paired with exactly one resetChevkBoxData.
	 */
	protected boolean isManyClick = true;//为false时处于多选状态
	/**
	 * Indexes into adapter.list of the checked rows, in click order; a second click on a row
	 * removes it, so there are no duplicates.
	 */
	protected List<Integer> selectCheckBox = new ArrayList<>();
	/**
	 * One checked flag per adapter row, handed to the adapter so it can draw the check boxes.
	 */
	protected List<Boolean> checkBoxData = new ArrayList<>();
	/**
	 * Conditions of the batch operation in progress; okBtn skips every selected row that fails
	 * hasUserOption against them.
	 */
	protected JSONArray userOptConditions = new JSONArray();
	/**
	 * Set once a menu entry has been applied; row clicks then open manyViewView with the entry's
	 * operations.
	 */
	private boolean isManyView = false;
	/**
	 * The view id and module from the intent, kept before any menu entry changes them.
	 */
	private String defaultViewId;//默认的viewID
	private String defaultModule;//默认的model
	/**
	 * Lowercased operation keys. When non-empty, initOperation builds the menu only from these
	 * instead of from every module operation.
	 */
	protected ArrayList<String> manyViewOperations = new ArrayList<>();
	/**
	 * Conditions parsed from the applied menu entry's rule; appended last to every query's
	 * searchCondition.
	 */
	private JSONArray manyViewSearchConditon=new JSONArray();
	/**
	 * Two-element array [key, object]; when isSelectListField is set, add forms get data[key] =
	 * object.
	 */
	protected JSONArray jsonObjectInitData;
	private String jsonObjectInit;
	protected boolean isSelectListField;
	/**
	 * First visible row and its top offset, saved in onPause and zeroed in onRefresh.
	 */
	protected int currentPosition;
	protected int currentPositionTop;
	protected boolean isPickModule = false;//用来标记uiview的toolsbar中是否有子菜单。
	protected boolean totalViewFlag;//用来标记总览的
	/**
	 * Field values of the "eq" rule conditions, used as add-form prefill when initValues is empty;
	 * resetModule and resetListAndForm add to it.
	 */
	protected JSONObject manyViewInitData=new JSONObject();
	/**
	 * Set after a barcode scan so that onResume does not reload over the scan result.
	 */
	private boolean isScan=false;
	/**
	 * Perigon view of the applied menu entry, forwarded to the row form when it is not empty.
	 */
	private String perigonView;
	/**
	 * Builds the screen in dependency order: inject the views, read the configuration, then create
	 * listeners, list, tabs and filters. When initSet leaves moduleSet or viewSet null, the screen
	 * closes without building anything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.initSystemBar(this);
		// Must run before anything touches injected views; initSet already writes to toolbarTitle.
		x.view().inject(this);
		setSupportActionBar(toolbar);
		// The title is drawn by the toolbarTitle TextView, so the action bar's own title is turned
		// off.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);

		// finish() inside initSet only schedules closing and does not stop onCreate, which is why
		// the null check below is still needed.
		initSet();
		if (moduleSet != null && viewSet != null) {
			// initListener must come first: it creates listPopGroup, the popups and searchText,
			// which initView fills with tabs and initSearchBar fills with hints and filter rows.
			initListener();
			initView();
			initSearchBar();
			// Registered with ExitAppUtils and removed again in onDestroy.
			ExitAppUtils.getInstance().addActivity(this);
		} else {
			finish();
		}
	}

	/**
	 * Reads every intent extra into fields, resolves the module, view and store, and applies a
	 * menu entry when menuId is given. Malformed JSON extras are only logged, and the matching
	 * field keeps its default.
	 */
	protected void initSet() {
		// Total-view mode changes the options menu and the row-click targets.
		totalViewFlag = getIntent().getBooleanExtra("TOTALVIEW", false);
		initValues = getIntent().getStringExtra("initValues");
		childMobileViewId = getIntent().getStringExtra("childMobileViewId");
		childPerigonViewId = getIntent().getStringExtra("childPerigonViewId");
		// The passed operation list replaces the default empty list only when it has items, which
		// turns initOperation to menu-driven mode.
		ArrayList<String> totalViewOperations = getIntent().getStringArrayListExtra("totalViewOperations");
		if (totalViewOperations != null && totalViewOperations.size() > 0) {
			manyViewOperations = totalViewOperations;
		}

		jsonObjectInit = getIntent().getStringExtra("JsonObjectInit");
		isSelectListField = getIntent().getBooleanExtra("isSelectListField", false);
		// On a parse failure jsonObjectInitData stays null, and the add forms then skip the extra
		// key.
		if (!ValueUtil.isEmpty(jsonObjectInit)) {
			try {
				jsonObjectInitData = new JSONArray(jsonObjectInit);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		noTab = getIntent().getBooleanExtra("NOTAB", false);
		isPhoto = getIntent().getBooleanExtra("isPhoto", false);
		module = getIntent().getStringExtra("module");
		Log.e("module",module);
		viewId = getIntent().getStringExtra("viewId");
		Log.e("viewId",String.valueOf(viewId));
		defaultModule = module;
		defaultViewId = viewId;
		// Pick mode suppresses the toolbar menu switcher and is forwarded to row forms as ispick.
		isPickModule = getIntent().getBooleanExtra("ispick",false);
		menuId = getIntent().getLongExtra("menuId", -1);
		// Example: module "customer" with no viewId extra gives "customerMList".
		if (viewId == null) {
			viewId = module + "MList";
		}

		// An unknown module ends the screen; returning here leaves moduleSet null, so onCreate
		// skips building the UI.
		if (ModuleUtil.getModuleMap().containsKey(module)) {
			moduleSet = ModuleUtil.getModuleMap().get(module);
		} else {
			finish();
			return;
		}

		// Kept as a string in searchValue so resetListAndForm can parse it again later.
		searchValue = getIntent().getStringExtra("initSearchValues");
		String searchCondition = getIntent().getStringExtra("searchCondition");
		String searchConditionExtra = getIntent().getStringExtra("searchConditionExtra");
		if (!ValueUtil.isEmpty(searchValue)) {
			try {
				initSearchValues = new JSONObject(searchValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ValueUtil.isEmpty(searchCondition)) {
			try {
				initSearchCondition = new JSONObject(searchCondition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!ValueUtil.isEmpty(searchConditionExtra)) {
			try {
				initSearchConditionExtra = new JSONArray(searchConditionExtra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// View keys are stored lowercased, so "customerMList" is looked up as "customermlist".
		viewSet = moduleSet.getView().get(viewId.toLowerCase());

		// No matching view: return with viewSet null so onCreate closes the screen.
		if (viewSet == null)
			return;

		viewSet.setModule(module);

		// An explicit title extra wins over the view's own title; an empty view title leaves the
		// layout text.
		if (getSupportActionBar() != null && getIntent().getStringExtra("title") != null) {
			toolbarTitle.setText(getIntent().getStringExtra("title"));
		} else {
			if (getSupportActionBar() != null && viewSet.getTitle() != null && !"".equals(viewSet.getTitle())) {
				toolbarTitle.setText(viewSet.getTitle());
			}
		}
		isCustomPortal = getIntent().getBooleanExtra("customPortal", false);
		isMainFragment = getIntent().getBooleanExtra("mainFragment", false);
		// Store choice: an explicit store key, a plain BaseStore for courseDetail, a mapped key
		// from MODULESCONTRAL, or else the module name itself.
		storeKey = getIntent().getStringExtra("store");
		if (storeKey == null) {
			if (module.equals("courseDetail")) {
				store = new BaseStore(module);
			} else if (Global.MODULESCONTRAL.containsKey(module)) {
				store = StoreUtil.getStore(Global.MODULESCONTRAL.get(module));//转换
			} else {
				store = StoreUtil.getStore(module);
			}
			// Custom portal screens keep the chosen store but load from the portal list endpoint.
			if (isCustomPortal && store != null) {
				store.setUrl(Global.BASEURL + "customUserPortal/commonList");
			}
		} else {
			store = StoreUtil.getStore(storeKey);
		}

		// A missing store ends the screen.
		if (store == null) {
			finish();
		}

		// An empty or absent extra keeps the empty submitValues object.
		String submitValuesJson = getIntent().getStringExtra("submitValues");
		if (submitValuesJson != null && !"".equals(submitValuesJson)) {
			try {
				submitValues = new JSONObject(submitValuesJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String operationWithDataJson = getIntent().getStringExtra("operationwithdata");
		if (operationWithDataJson != null) {
			try {
				operationWithData = new JSONObject(operationWithDataJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Passes the view's default sort field to the store when one is set.
		String defSortField = viewSet.getDefSortField();
		if (!ValueUtil.isEmpty(defSortField)) {
			store.setDefSortField(defSortField);
		}

		// installTask tab definitions are fixed here; onCheckedChanged merges each tab's
		// searchValues into the query.
		if ("installTask".equals(module)) {
			try {
				viewSet.setTabItems(new JSONArray(
						"[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Applies every menu entry whose id equals menuId, visiting them in the menu map's order.
		if (menuId != -1 && moduleSet != null) {
			Map<String, MenuModel> menu = moduleSet.getMenu();
			if (menu.size() > 0) {
				Set<String> keys = menu.keySet();
				for (String key : keys) {
					MenuModel menuModel = menu.get(key);
					if (menuModel.getId() == menuId) {
						resetModule(menuModel);
					}
				}
			}
		}
	}
	/**
	 * Applies a menu entry at start-up: it adds the entry's fixed parameters and flags to
	 * initSearchValues, stores its rule conditions, and replaces the dictionary fields, operations
	 * and view. Unlike resetListAndForm, it neither resets the base search nor reloads.
	 */
	private void resetModule(MenuModel menuModel) {
		// Makes row clicks open manyViewView together with this entry's operations.
		isManyView = true;
		String mobileViewId = menuModel.getMobileViewId();
		manyViewView=menuModel.getMobileViewView();
		// Without a configured form view, the default module's MView form is used.
		if (ValueUtil.isEmpty(manyViewView)) {
			manyViewView = defaultModule+ "MView";
		}
		// Without a configured list view, the current viewId is kept.
		if (ValueUtil.isEmpty(mobileViewId)) {
			mobileViewId = viewId;
		}
		perigonView=menuModel.getPerigonView();
		JSONArray dicFields = menuModel.getDicFields();
		JSONArray operationIds = menuModel.getOperationIds();
		boolean excludeEmp = menuModel.isExcludeEmp();
		boolean isViewAllDeptData = menuModel.getIsViewAllDeptData();
		boolean onlySearchOwner = menuModel.isOnlySearchOwner();
		String empUpperAndLowerFields = menuModel.getEmpUpperAndLowerFields();
		String relEmpRangeSearchFieldName = menuModel.getRelEmpRangeSearchFieldName();
		String empRangeFieldName = menuModel.getEmpRangeFieldName();
		String fixedParams = menuModel.getFixedParams();
		String rule = menuModel.getRule();
		try {
			// fixedParams has the form "k1:v1;k2:v2". Example: "status:1;type:2" puts status="1"
			// and type="2", so values are always stored as strings.
			if (!ValueUtil.isEmpty(fixedParams)) {
				String[] split = fixedParams.split(";");
				for (int j = 0; j < split.length; j++) {
					// The -1 limit keeps a trailing empty value, so "flag:" puts flag="".
					String[] split1 = split[j].split(":", -1);
					initSearchValues.put(split1[0], split1[1]);
				}
			}
			// Each flag is added only when true, so a false flag leaves its key absent rather than
			// false.
			if (onlySearchOwner) {
				initSearchValues.put("onlySearchOwner", onlySearchOwner);
			}
			if (excludeEmp) {
				initSearchValues.put("isExcludeEmp", excludeEmp);
			}
			if (isViewAllDeptData) {
				initSearchValues.put("isViewAllDeptData", isViewAllDeptData);
			}
			if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
				try {
					initSearchValues.put("empUpperAndLowerFields", empUpperAndLowerFields);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!ValueUtil.isEmpty(relEmpRangeSearchFieldName)) {
				JsonUtil.putObject(initSearchValues, "relEmpRangeSearchFieldName", relEmpRangeSearchFieldName);
			}
			if (!ValueUtil.isEmpty(empRangeFieldName)) {
				JsonUtil.putObject(initSearchValues, "empRangeFieldName", empRangeFieldName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// rule is a JSON array of search conditions, appended later to every query by
			// getSearchValues.
			if (!ValueUtil.isEmpty(rule)) {
				manyViewSearchConditon = new JSONArray(rule);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only "eq" conditions with both a name and a value become add-form prefill. Example:
		// {searchFieldName:"status",searchFieldOperation:"eq",searchFieldValue:"2"} puts
		// status="2" into manyViewInitData.
		if (manyViewSearchConditon.length() > 0) {
			int length = manyViewSearchConditon.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonObject = manyViewSearchConditon.getJSONObject(i);
					if (jsonObject.has("searchFieldOperation")) {
						if (jsonObject.getString("searchFieldOperation").equals("eq")) {
							if (jsonObject.has("searchFieldName") && jsonObject.has("searchFieldValue")) {
								String searchFieldValue = jsonObject.getString("searchFieldValue");
								String searchFieldName = jsonObject.getString("searchFieldName");
								manyViewInitData.put(searchFieldName, searchFieldValue);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A LinkedHashMap keeps the order of dicFields, which becomes the order of the filter rows
		// in initSearchBar.
		Map<String, JSONObject> dictFieldsList = new LinkedHashMap<>();
		// Replaces any operations passed in the intent, so the menu then shows only this entry's
		// operations.
		manyViewOperations = new ArrayList<>();
		try {
			for (int j = 0; j < dicFields.length(); j++) {
				dictFieldsList.put(dicFields.getJSONObject(j).getString("name"), dicFields.getJSONObject(j));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for (int j = 0; j < operationIds.length(); j++) {
				String operationType = operationIds.getString(j);
				// The transformed module id and every underscore are removed, then the rest is
				// lowercased: an id made of that module id, "_" and "Transfer" becomes "transfer",
				// matching the keys of moduleSet.getOperation().
				String tempStr = operationType.replace(Global.transformModule(module), "");
				tempStr = tempStr.replace("_", "");
				operationType = tempStr.toLowerCase();
				manyViewOperations.add(operationType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These fields become the filter rows of the grid popup when initSearchBar runs.
		moduleSet.setDictFields(dictFieldsList);
		// Can leave viewSet null when the entry names an unknown view, and onCreate then closes
		// the screen.
		viewSet = moduleSet.getView().get(mobileViewId.toLowerCase());

	}
	/**
	 * Creates the list adapter and header, attaches the refresh callbacks, adds the fixed tab sets
	 * of a few modules, and builds the tab buttons. Checking the first tab is what starts the
	 * first tab-filtered load.
	 */
	protected void initView() {
		if (viewSet == null) {
			viewSet = moduleSet.getView().get(viewId.toLowerCase());
			viewSet.setModule(module);
		}

		// 列表框分割线设置
		if (viewSet.getDividerHeight() != -1) {
			mListView.setDividerHeight(viewSet.getDividerHeight());
		}


		// Both layouts report to this activity: pulling calls onRefresh and scrolling to the end
		// calls onLoad.
		mRefreshLayout.setListView(mListView);
		mRefreshLayout.setOnListLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		emptyView.setOnListLoadListener(this);
		emptyView.setOnRefreshListener(this);
		// The adapter starts with no rows; onLoaded later swaps store.datas in.
		adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this, viewSet.getListItemRes(),
				viewSet.getSetListItem());
			// The header must be added before setAdapter. Its item id is -1, which onItemClick
			// uses to ignore taps on it.
			View headView = LayoutInflater.from(ListActivity.this).inflate(R.layout.layout_headview, null);
			headViewPager = (RelativeLayout) headView.findViewById(R.id.headview_relative);
			mHeadViewSingle = (RelativeLayout) headView.findViewById(R.id.headview);
			initheadView(headViewPager);
			mListView.addHeaderView(headView);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// planSummary tabs are plain strings, which the String branch of onCheckedChanged turns
		// into planSummaryType and the form suffixes.
		if ("planSummary".equals(module)) {
			JSONArray array = new JSONArray();
			try {
				array.put(0, "日报");
				array.put(1, "周报");
				array.put(2, "月报");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			viewSet.setTabItems(array);
		}

		if ("customer".equals(module)) {
			try {
				viewSet.setTabItems(
						new JSONArray("[{text:'全部',searchValues:{}},{text:'待跟进',searchValues:{following:today}},{text:'已逾期',searchValues:{overdue:today}}]"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if ("customerShare".equals(module)) {
			try {
				viewSet.setTabItems(new JSONArray(
						"[{text:'全部',searchValues:{shareType:1}},{text:'我的共享',searchValues:{shareType:2}},{text:'共享给我',searchValues:{shareType:3}}]"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if ("myTaskWF".equals(module)) {
			try {
				viewSet.setTabItems(new JSONArray(
						"[{text:'待审任务',searchValues:{taskType:2}},{text:'待领任务',searchValues:{taskType:1}},{text:'已派任务',searchValues:{taskType:3}},{text:'已逾期',searchValues:{taskType:4}}]"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Tabs are built only when the view defines at least one item and NOTAB is off; otherwise
		// the tab strip is hidden.
		if (viewSet.getTabItems() != null && viewSet.getTabItems().length() != 0 && !noTab) {
			// The listener is attached before the buttons are added, so checking the first button
			// fires onCheckedChanged, which applies that tab and calls onRefresh.
			listPopGroup.setOnCheckedChangeListener(this);
			for (int i = 0; i < viewSet.getTabItems().length(); i++) {
				try {
					if (viewSet.getTabItems().get(i) instanceof JSONObject) {
						JSONObject jo = viewSet.getTabItems().getJSONObject(i);
						RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
						rb.setText(jo.getString("text"));
						// The tab definition itself is the tag, and onCheckedChanged reads its
						// text and searchValues back from it.
						rb.setTag(jo);
						// Fills the group's width and height with weight 1.
						RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(-1, -1, 1);
						listPopGroup.addView(rb, p);

						if (i == 0)
							rb.setChecked(true);
					} else if (viewSet.getTabItems().get(i) instanceof String) {
						String item = (String) viewSet.getTabItems().get(i);
						RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
						rb.setText(item);
						rb.setTag(item);
						final RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(-1, -1, 1);
						listPopGroup.addView(rb, p);

						if (i == 0)
							rb.setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Without tabs the whole filter strip is hidden.
			listAll.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the toolbar menu-entry switcher when the module has more than one menu entry, then
	 * wires every other click target through clickListener.
	 */
	protected void initListener() {
		if (moduleSet != null) {
			// The switcher is not shown in total-view or pick mode.
			if (!totalViewFlag) {
				Map<String, MenuModel> menu = moduleSet.getMenu();
				if (menu.size() > 1) {
					if (!isPickModule) {
					View view = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
					RadioGroup rg = (RadioGroup) view.findViewById(R.id.list_pop);
					// Focusable popup filling the screen width and sized to its content.
					mPopupWindowToolBar = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
					mPopupWindowToolBar.setTouchable(true);
					mPopupWindowToolBar.setFocusable(true);
					mPopupWindowToolBar.setOutsideTouchable(true);
					// Color value 0 is fully transparent; setting a background drawable lets the
					// popup close on outside touches.
					ColorDrawable dw = new ColorDrawable(0000);
					mPopupWindowToolBar.setBackgroundDrawable(dw);
					// When the popup closes, the window brightness and the down arrow next to the
					// title come back.
					mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							WindowManager.LayoutParams lp = getWindow().getAttributes();
							lp.alpha = 1;
							getWindow().setAttributes(lp);
							Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
							drawable.setBounds(0, 0, 40, 40);
							toolbarTitle.setCompoundDrawables(null, null, drawable, null);
							toolbarTitle.setCompoundDrawablePadding(4);
						}
					});
					// One radio button per menu entry, tagged with its MenuModel.
					Set<String> set = menu.keySet();
					for (String key : set) {
						MenuModel menuModel = menu.get(key);
						String title = menuModel.getTitle();
						RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
						rb.setText(title);
						rb.setTag(menuModel);
						RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(-1, -1, 1);
						rg.addView(rb, p);
						// The entry whose title matches the current title is checked before the
						// listener is attached, so this does not trigger resetListAndForm.
						if (title.equals(toolbarTitle.getText())) {
							rg.check(rb.getId());
						}
					}
					// Choosing an entry shows its title, closes the popup and applies the entry
					// through resetListAndForm, which reloads the list.
					rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							RadioButton rb = (RadioButton) group.findViewById(checkedId);
							MenuModel tag = (MenuModel) rb.getTag();
							toolbarTitle.setText(tag.getTitle());
							disMissPopUpWindow(mPopupWindowToolBar);
							isManyView=true;
							resetListAndForm(tag);
						}
					});
					// A 40x40 down arrow after the title marks it as a dropdown.
					Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
					drawable.setBounds(0, 0, 40, 40);
					toolbarTitle.setCompoundDrawables(null, null, drawable, null);
					toolbarTitle.setCompoundDrawablePadding(4);
					}
				}
			}

		}
		// Runs whether or not the switcher was created.
		clickListener();
	}

	/**
	 * Wires the title, the multi-select bar, the tab popup, the grid filter popup and the search
	 * popup. popView ends up holding the search popup content.
	 */
	protected void clickListener() {
		// Opens or closes the switcher, dimming the window to 0.7 and flipping the arrow; it does
		// nothing when no switcher exists.
		toolbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindowToolBar != null) {
					if (!mPopupWindowToolBar.isShowing()) {
						mPopupWindowToolBar.showAsDropDown(toolbar);
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 0.7f;
						getWindow().setAttributes(lp);
						Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_top_blue);
						drawable.setBounds(0, 0, 40, 40);
						toolbarTitle.setCompoundDrawables(null, null, drawable, null);
						toolbarTitle.setCompoundDrawablePadding(4);
					} else {
						disMissPopUpWindow(mPopupWindowToolBar);
						Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
						drawable.setBounds(0, 0, 40, 40);
						toolbarTitle.setCompoundDrawables(null, null, drawable, null);
						toolbarTitle.setCompoundDrawablePadding(4);
					}
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetChevkBoxData();
			}
		});
		// okBtn acts on selectCheckBox, which holds indexes into adapter.list.
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// Delete flow: confirm, then post the ids of the allowed rows.
				if (isManyConfirm) {
					AlertDialog builder = new AlertDialog(ListActivity.this).builder().setMsg(getString(R.string.delete_pop_content)).setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Posts ids as a JSON array string, for example "[12,15]", with the
							// transformed module id; success and error alike leave multi-select
							// and reload.
							String item = UrlUtil.getDeleteSubmitUrl(module);
							JSONArray jsonArray = new JSONArray();
							try {
								// Selected rows that fail hasUserOption are left out of the
								// request.
								for (int i = 0; i < selectCheckBox.size(); i++) {
									Integer integer = selectCheckBox.get(i);
									JSONObject data = adapter.list.getJSONObject(integer);
									if (hasUserOption(userOptConditions, data)) {
										long id = data.getLong("id");
										jsonArray.put(id);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// When every selected row is disallowed, nothing is posted and a
							// message is shown instead.
							if (jsonArray.length() == 0) {
								Global.showMessage("当前所选不能操作");
								return;
							}
							CommonRequestParams crp = new CommonRequestParams(item);
							crp.addQueryStringParameter("ids", jsonArray.toString());
							crp.addQueryStringParameter("moduleId", Global.transformModule(module));
							x.http().post(crp, new CommonHttpCallback(new HttpCallbackListener() {
								@Override
								public void onSuccess(JSONObject result, int status, String message) {
									resetChevkBoxData();
									refresh();
								}

								@Override
								public void onError(int error, String msg) {
									resetChevkBoxData();
									refresh();
								}

								@Override
								public void onCancelled(Callback.CancelledException cex) {

								}

								@Override
								public void onFinished() {

								}
							}, 0));

						}
					});
					builder.show();
				} else {
					// Target form: batch audit for myTaskWF, the customer transfer form, or the
					// module and view that the chosen menu operation stored.
					if ("myTaskWF".equals(module)) {
						intent = new Intent(ListActivity.this, FormActivity.class);
						intent.putExtra("module", opreationModule);
						intent.putExtra("viewId", operationViewId);
						intent.putExtra("many_task_wf", true);
						intent.putExtra("readOnly", false);
					} else if (manyCustomerTransfer) {
						intent = new Intent(ListActivity.this, FormActivity.class);
						intent.putExtra("module", "customer");
						intent.putExtra("viewId", "customerMTransfer");
						intent.putExtra("customer_transfer", true);
					} else {
						intent = Global
								.createIntent(opreationModule, operationViewId, FormActivity.class, ListActivity.this);
					}
					// Global.createIntent can return null, for example when the target view cannot
					// be resolved, and then nothing opens.
					if (intent == null) {
						return;
					}
					try {
						JSONObject submitValueObj = new JSONObject();//用来往里边放id
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < selectCheckBox.size(); i++) {
							Integer integer = selectCheckBox.get(i);
							JSONObject data = adapter.list.getJSONObject(integer);
							if (hasUserOption(userOptConditions, data)) {
								long id = data.getLong("id");
								// Fare claims need the whole rows, while other operations send ids
								// only.
								if (isSpecialFareClaims) {
									jsonArray.put(data);
								} else {
									jsonArray.put(id);
								}
							}
						}
						if (jsonArray.length() == 0) {
							Global.showMessage("当前所选不能操作");
							return;
						}
						// The key holding the id array depends on the module: taskIds for tasks,
						// ids for everything else.
						if ("myTaskWF".equals(module)) {
							submitValueObj.put("taskIds", jsonArray.toString());
						} else {
							submitValueObj.put("ids", jsonArray.toString());//将所选择的id放入提交参数
						}
						JSONObject dataObj = new JSONObject();

						// Fare claims send rows as "detail" in data and send no submitValues; the
						// other operations send their ids through submitValues.
						if (isSpecialFareClaims) {
							dataObj.put("detail", jsonArray);
						} else {
							intent.putExtra("submitValues", submitValueObj.toString());
						}
						// Customer transfer has a fixed submit URL; every other operation uses
						// operationUrl as set by its menu entry.
						if (manyCustomerTransfer) {
							intent.putExtra("submiturl", Global.BASEURL + "customer/transfer");//客户转移的提交地址
						} else {
							intent.putExtra("submiturl", operationUrl);//批量操作的url
						}
						intent.putExtra("data", dataObj.toString());
						// Fare claims open as an editable add form, and batch edits open editable
						// with ismanyedit; the task module relies on the flags set above.
						if (!"myTaskWF".equals(module)) {
							if (isSpecialFareClaims) {
								intent.putExtra("readOnly", false);
								intent.putExtra("isadd", true);
								intent.putExtra("special_fare_claims", true);
							} else if (isManyEdit) {
								intent.putExtra("readOnly", false);
								intent.putExtra("ismanyedit", true);
							}
						}
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// popView now holds the tab popup content, whose radio group initView fills.
		popView = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
		listPopGroup = (RadioGroup) popView.findViewById(R.id.list_pop);
		//自定义筛选菜单
		mPopupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// The popup is touchable, focusable, and closes on outside touch.
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// Closing the popup only restores the window brightness.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1;
				getWindow().setAttributes(lp);
			}
		});

		// The change listener opens the popup on first check; the click listener reopens it when
		// the button is already checked, because tapping a checked radio button fires no change.
		btnAll.setOnCheckedChangeListener(this);
		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null && !mPopupWindow.isShowing()) {
					mPopupWindow.showAsDropDown(divider);
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 0.7f;
					getWindow().setAttributes(lp);
				}
			}
		});

		//高级筛选菜单
		popView = getLayoutInflater().inflate(R.layout.layout_list_grid, null);
		popWindowLinear = (LinearLayout) popView.findViewById(R.id.list_linear);
		Button managerOk = (Button) popView.findViewById(R.id.manager_ok);
		Button maangerCancle = (Button) popView.findViewById(R.id.manager_cancle);

		// Turns the chosen cells of every select row into option objects in selectedMap, reloads,
		// and closes the popup.
		managerOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectMap is null until initSearchBar has built at least one select row.
				if (selectMap == null)
					return;
				for (Map.Entry<String, ListPopGridAdapter> entry : selectMap.entrySet()) {
					ListPopGridAdapter value = entry.getValue();
					String key = entry.getKey();//这个属于选中控件的name；
					List<String> list = value.getList();
					Map<Integer, Integer> selectList = value.getSelectList();
					// Each field starts with an empty array, so a field with nothing chosen maps
					// to [] and getSearchValues drops it.
					selectArray = new JSONArray();
					for (Map.Entry<Integer, Integer> entry1 : selectList.entrySet()) {
						JSONObject jo = new JSONObject();
						final String statu = list.get(entry1.getValue());
						// Matching by text works because grid positions index the filtered text
						// list, not the options array. Example: options
						// [{text:"A",value:1},{text:"B",value:2}] with cell 1 chosen gives
						// list[1]="B" and stores {value:2,text:"B"}.
						JSONObject jsonObject = moduleSet.getDictFields().get(key);//得到选中控件dictFields中实例数据
						try {
							JSONArray options = jsonObject.getJSONArray("options");
							for (int i = 0; i < options.length(); i++) {
								JSONObject jsonObject1 = options.getJSONObject(i);
								if (jsonObject1.getString("text").equals(statu)) {
									jo.put("value", jsonObject1.get("value"));
									jo.put("text", statu);
									selectArray.put(jo);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					selectedMap.put(key, selectArray);
				}
				// refresh keeps currentPage as it is instead of resetting it to 1.
				refresh();
				disMissPopUpWindow(mPopupWindowGrid);
			}
		});

		maangerCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disMissPopUpWindow(mPopupWindowGrid);
			}
		});

		// Same popup settings as the tab popup.
		mPopupWindowGrid = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mPopupWindowGrid.setTouchable(true);
		mPopupWindowGrid.setFocusable(true);
		mPopupWindowGrid.setOutsideTouchable(true);

		mPopupWindowGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1;
				getWindow().setAttributes(lp);
			}
		});

		// Same pairing of change and click listeners as btnAll.
		btnFilter.setOnCheckedChangeListener(this);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopupWindowGrid != null && !mPopupWindowGrid.isShowing()) {
					mPopupWindowGrid.showAsDropDown(divider);
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 0.7f;
					getWindow().setAttributes(lp);
				}
			}
		});

		//快速筛选菜单
		if (module.equals("customerCheck")) {
			// customerCheck search lets the user choose which field the text searches.
			popView = getLayoutInflater().inflate(R.layout.layout_list_search_customer_check, null);
			searchText = (EditText) popView.findViewById(R.id.searchView);
			searchRecordsLl = (LinearLayout) popView.findViewById(R.id.search_records_list_layout);
			ListView recordsList = (ListView) popView.findViewById(R.id.search_records_lv);
			// The first item is the joined fuzzy fields; each further item is the label of a
			// textField dictionary field, recorded in checkDate.
			final List<String> checkItems = new ArrayList<>();
			checkDate = new HashMap<>();
			try {
				JSONArray mohu = moduleSet.getMohu().get("mohu");
				StringBuilder sb = new StringBuilder();
				// Joins the fuzzy field names with commas, for example ["name","phone"] gives
				// "name,phone".
				for (int i = 0; i < mohu.length(); i++) {
					try {
						String field = (String) mohu.get(i);
						if (i < mohu.length() - 1) {
							sb.append(field).append(",");
						} else {
							sb.append(field);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!ValueUtil.isEmpty(sb.toString())) {//添加模糊查找的字段
					checkItems.add(sb.toString());
				}
				Map<String, JSONObject> dictFields = moduleSet.getDictFields();
				for (Map.Entry<String, JSONObject> entry : dictFields.entrySet()) {
					JSONObject jsonObject = entry.getValue();
					String xtype = jsonObject.getString("xtype");
					// Only text fields can be chosen as a targeted search field.
					if (xtype.equals("textField")) {
						String label = jsonObject.getString("label");
						String name = jsonObject.getString("name");
						checkDate.put(label, name);
						checkItems.add(label);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			final CheckAdapter checkAdpater = new CheckAdapter(this, checkItems);
			recordsList.setAdapter(checkAdpater);
			recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen label drives getSearchValues: a label found in checkDate searches
					// that field with ilike, and any other label sends a plain searchValue.
					searchLabel = checkItems.get(position);
					searchRecordsLl.setVisibility(View.GONE);
					checkAdpater.setSelection(position);
					searchText.setHint(checkItems.get(position));
					checkAdpater.notifyDataSetChanged();
				}
			});

			((DrawClickEditText) searchText).setOnDrawableLeftListener(new DrawClickEditText.OnDrawableLeftListener() {
				@Override
				public void onDrawableLeftClick(View view) {
					searchRecordsLl.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// Other modules get a plain search box that always sends searchValue.
			popView = getLayoutInflater().inflate(R.layout.layout_list_search, null);
			searchText = (EditText) popView.findViewById(R.id.searchView);

		}

		// The quick button only closes the popup, and its dismiss listener does not reload; the
		// keyboard search action is what reloads.
		TextView searchBtn = (TextView) popView.findViewById(R.id.btn_quick);

		mPopupWindowSearch = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mPopupWindowSearch.setFocusable(true);
		mPopupWindowSearch.setOutsideTouchable(true);
		mPopupWindowSearch.setTouchable(true);
		// Closing restores brightness and hides the customerCheck field picker if one exists.
		mPopupWindowSearch.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1;
				getWindow().setAttributes(lp);
				if (searchRecordsLl != null) {
					searchRecordsLl.setVisibility(View.GONE);
				}
			}
		});

		btnSearch.setOnCheckedChangeListener(this);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forces the soft keyboard up and shows the search popup at the top of the window.
				if (mPopupWindowSearch != null && !mPopupWindowSearch.isShowing()) {
					searchText.setFocusable(true);
					//  强制显示键盘
					InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 0.7f;
					getWindow().setAttributes(lp);
				}
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disMissPopUpWindow(mPopupWindowSearch);
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 3 is EditorInfo.IME_ACTION_SEARCH: the keyboard's search key reloads with the
				// current text and closes the popup.
				if (actionId == 3) {
					refresh();
					disMissPopUpWindow(mPopupWindowSearch);
				}
				// Returning false leaves the default editor action handling in place.
				return false;
			}
		});
	}

	//重置List和form
	private void resetListAndForm(MenuModel menuModel) {
		// Applies a menu entry chosen in the switcher. Unlike resetModule, it rebuilds the base
		// search from the original extra, clears the previous rule, rebuilds filters and menu, and
		// reloads from page 1.
		String mobileViewId = menuModel.getMobileViewId();
		if (ValueUtil.isEmpty(mobileViewId)) {
			mobileViewId = viewId;
		}
		manyViewView=menuModel.getMobileViewView();
		if (ValueUtil.isEmpty(manyViewView)) {
			manyViewView = module+ "MView";
		}
		perigonView=menuModel.getPerigonView();
		JSONArray dicFields = menuModel.getDicFields();
		JSONArray operationIds = menuModel.getOperationIds();
		boolean excludeEmp = menuModel.isExcludeEmp();
		boolean isViewAllDeptData = menuModel.getIsViewAllDeptData();
		boolean onlySearchOwner = menuModel.isOnlySearchOwner();
		String empUpperAndLowerFields = menuModel.getEmpUpperAndLowerFields();
		String relEmpRangeSearchFieldName = menuModel.getRelEmpRangeSearchFieldName();
		String empRangeFieldName = menuModel.getEmpRangeFieldName();
		String fixedParams = menuModel.getFixedParams();
		String rule = menuModel.getRule();
		try {
			// Restores the base search from the intent before adding entry parameters; when that
			// extra was empty, initSearchValues is not reset here.
			if (!ValueUtil.isEmpty(searchValue)) {
				initSearchValues = new JSONObject(searchValue);
			}
			// Entry parameters are applied only when the screen was opened with a menuId.
			if (menuId != -1) {
				if (!ValueUtil.isEmpty(fixedParams)) {
					String[] split = fixedParams.split(";");
					for (int j = 0; j < split.length; j++) {
						String[] split1 = split[j].split(":", -1);
						initSearchValues.put(split1[0], split1[1]);
					}
				}
				if (onlySearchOwner) {
					initSearchValues.put("onlySearchOwner", onlySearchOwner);
				}
				if (excludeEmp) {
					initSearchValues.put("isExcludeEmp", excludeEmp);
				}
				if (isViewAllDeptData) {
					initSearchValues.put("isViewAllDeptData", isViewAllDeptData);
				}
				if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
					try {
						initSearchValues.put("empUpperAndLowerFields", empUpperAndLowerFields);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!ValueUtil.isEmpty(relEmpRangeSearchFieldName)) {
					JsonUtil.putObject(initSearchValues, "relEmpRangeSearchFieldName", relEmpRangeSearchFieldName);
				}
				if (!ValueUtil.isEmpty(empRangeFieldName)) {
					JsonUtil.putObject(initSearchValues, "empRangeFieldName", empRangeFieldName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Reset first, so an entry without a rule drops the previous entry's conditions.
			manyViewSearchConditon = new JSONArray();
			if (!ValueUtil.isEmpty(rule)) {
				manyViewSearchConditon = new JSONArray(rule);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same "eq" prefill rule as in resetModule, for example status="2".
		if (manyViewSearchConditon.length() > 0) {
			int length = manyViewSearchConditon.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonObject = manyViewSearchConditon.getJSONObject(i);
					if (jsonObject.has("searchFieldOperation")) {
						if (jsonObject.getString("searchFieldOperation").equals("eq")) {
							if (jsonObject.has("searchFieldName") && jsonObject.has("searchFieldValue")) {
								String searchFieldValue = jsonObject.getString("searchFieldValue");
								String searchFieldName = jsonObject.getString("searchFieldName");
								manyViewInitData.put(searchFieldName, searchFieldValue);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Order is kept so the filter rows appear in dicFields order.
		Map<String, JSONObject> dictFieldsList = new LinkedHashMap<>();
		manyViewOperations = new ArrayList<>();
		try {
			for (int j = 0; j < dicFields.length(); j++) {
				dictFieldsList.put(dicFields.getJSONObject(j).getString("name"), dicFields.getJSONObject(j));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for (int j = 0; j < operationIds.length(); j++) {
				String operationType = operationIds.getString(j);
				String tempStr = operationType.replace(Global.transformModule(module), "");
				tempStr = tempStr.replace("_", "");
				// As in resetModule, the result is lowercased to match the operation keys.
				operationType = tempStr.toLowerCase();
				manyViewOperations.add(operationType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// initSearchBar below turns these fields into new filter rows.
		moduleSet.setDictFields(dictFieldsList);
		// Unlike resetModule, this falls back to the current viewId rather than closing the
		// screen.
		viewSet = moduleSet.getView().get(mobileViewId.toLowerCase());
		// A null adapter makes onLoaded build a new ListAdapter with the new viewSet.
		adapter=null;
		// Rebuilds filter rows for the new dictionary fields and clears earlier selections.
		initSearchBar();
		// onPrepareOptionsMenu then rebuilds the menu from the new operations.
		invalidateOptionsMenu();
		// Starts again from page 1 with the new search values.
		onRefresh();
	}

	// 恢复Radio状态
	private void resetRadio() {
		// Unchecks all three filter buttons; onCheckedChanged calls this and then checks the
		// tapped one again.
		btnAll.setChecked(false);
		btnFilter.setChecked(false);
		btnSearch.setChecked(false);
	}

	/**
	 * Builds one advanced-filter row per dictionary field: selectField becomes a multi-select grid
	 * and timeField a period grid with custom start and end. This needs getFields() non-null and
	 * at least one dictionary field; otherwise only the search hint is set. Rows of an earlier
	 * call (another menu entry or tab) are removed first.
	 */
	protected void initSearchBar() {
		// Rows are rebuilt from moduleSet's current dictionary fields on every call.
		popWindowLinear.removeAllViews();
		if (moduleSet.getFields() != null && moduleSet.getDictFields().size() > 0) {
			// Search hint: the fuzzy field names joined with commas, or a generic prompt when that
			// list is empty.
			if (moduleSet.getMohu() != null) {
				JSONArray mohu = moduleSet.getMohu().get("mohu");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mohu.length(); i++) {
					try {
						String field = (String) mohu.get(i);
						if (i < mohu.length() - 1) {
							sb.append(field).append(",");
						} else {
							sb.append(field);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!ValueUtil.isEmpty(sb.toString())) {
					searchText.setHint(sb.toString());
				} else {
					searchText.setHint("请输入...");
				}
			}
			// The chosen filters are cleared because the rows showing them are rebuilt.
			selectedMap = new HashMap<>();
			selectDateMap = new HashMap<>();
			selectMap = new HashMap<>();
			for (String key : moduleSet.getDictFields().keySet()) {
				try {
					JSONObject jsonObject = moduleSet.getDictFields().get(key);
					JSONArray array = new JSONArray();
					// Dictionary fields without an xtype get no row.
					if (!jsonObject.has("xtype"))
						continue;
					final String xtype = jsonObject.getString("xtype");
					final String name = jsonObject.getString("name");
					final String label = jsonObject.getString("label");
					if (xtype.equals("selectField")) {
						View v = getLayoutInflater().inflate(R.layout.list_popupwindow, null);
						TextView tittle = (TextView) v.findViewById(R.id.list_tittle);
						MyGridView myGridView = (MyGridView) v.findViewById(R.id.list_pop_grids);
						if (jsonObject.has("options")) {
							array = jsonObject.getJSONArray("options");
						}
						// Empty option texts are skipped, so grid positions index this list and
						// not the options array.
						final List<String> list = new ArrayList<>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject1 = array.getJSONObject(i);
							String text = jsonObject1.getString("text");
							if (!ValueUtil.isEmpty(text)) {
								list.add(text);
							}
						}

						// Registered under the field name so managerOk can read the chosen cells
						// back.
						final ListPopGridAdapter adapter = new ListPopGridAdapter(this, list);
						myGridView.setAdapter(adapter);
						// -1 means no single highlighted cell; multiple choices are tracked
						// through the select list.
						adapter.setSelection(-1);
						selectMap.put(key, adapter);
						// This local map shadows the selectMap field; it maps chosen position to
						// itself and is shared with the adapter through setSelectList.
						final Map<Integer, Integer> selectMap = new HashMap<Integer, Integer>();
						myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Tapping a chosen cell removes it and tapping another adds it.
								// Example: {0,2} with a tap on 2 gives {0}, and a tap on 3 gives
								// {0,3}.
								if (selectMap.containsValue(position)) {
									Map<Integer, Integer> map = new HashMap<Integer, Integer>();
									Iterator iterator = selectMap.entrySet().iterator();
									while (iterator.hasNext()) {
										Map.Entry entry = (Map.Entry) iterator.next();
										Integer value = (Integer) entry.getValue();
										if (value != position) {
											map.put(value, value);
										}
									}
									selectMap.clear();
									selectMap.putAll(map);
								} else {
									selectMap.put(position, position);
								}
								// Hands over the same map each time, which managerOk later reads
								// through getSelectList.
								adapter.setSelectList(selectMap);
								adapter.notifyDataSetChanged();
							}
						});

						tittle.setText(jsonObject.getString("label"));
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2, 1);
						popWindowLinear.addView(v, p);
					} else if (xtype.equals("timeField")) {
						View v = getLayoutInflater().inflate(R.layout.list_popupwindow_date, null);
						TextView tittle = (TextView) v.findViewById(R.id.list_tittle);
						final TextView startTime = (TextView) v.findViewById(R.id.starttime);
						final TextView endTime = (TextView) v.findViewById(R.id.endtime);
						// The pick is shown in day format and stored in Global.DATEFORMAT under
						// the field name, for use in the CUSTOM condition.
						final DatePicker startPiker = new DatePicker(this, new OnDatePickerOkListener() {
							@Override
							public void OnDatePickerOk(Date date) {
								String timeText = Global.DATEFORMATDAY.format(date);
								String timeSubmit = Global.DATEFORMAT.format(date);
								startTimeSubmit.put(name, timeSubmit);
								startTime.setText(timeText);
							}
						}, "datetimefield");

						// Both pickers open on the current date.
						startPiker.setValue(new Date());
						startTime.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startPiker.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							}
						});
						final DatePicker endPiker = new DatePicker(this, new OnDatePickerOkListener() {
							@Override
							public void OnDatePickerOk(Date date) {
								String timeText = Global.DATEFORMATDAY.format(date);
								String timeSubmit = Global.DATEFORMAT.format(date);
								endTimeSubmit.put(name, timeSubmit);
								endTime.setText(timeText);
							}
						}, "datetimefield");

						endPiker.setValue(new Date());
						endTime.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								endPiker.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							}
						});

						// Any touch-down on the popup content closes open pickers. Each timeField
						// row replaces this listener, so only the last row's pickers are closed
						// this way.
						popView.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									if (startPiker.isShowing())
										startPiker.dismiss();
									if (endPiker.isShowing()) {
										endPiker.dismiss();
									}
								}
								return false;
							}
						});

						tittle.setText(label);
						MyGridView myGridView = (MyGridView) v.findViewById(R.id.list_pop_grids);
						final List<String> list = new ArrayList<>();
						// Twelve presets; getSearchValues maps each label to a keyword, with the
						// first mapped to TODAY, and the last one is the custom range.
						list.add("今天");
						list.add("本周");
						list.add("本月");
						list.add("本年");
						list.add("明天");
						list.add("下周");
						list.add("下月");
						list.add("昨天");
						list.add("上周");
						list.add("上月");
						list.add("去年");
						list.add("自定义");
						// Single choice: setSelection highlights one cell, or none with -1.
						final ListPopDateGridAdapter adapter = new ListPopDateGridAdapter(this, list);
						myGridView.setAdapter(adapter);
						adapter.setSelection(-1);
						// Start and end stay locked until the custom cell is chosen.
						startTime.setClickable(false);
						endTime.setClickable(false);
						myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Log.e("点击事件", position + "");
								// The last cell unlocks the pickers; any other cell locks them and
								// clears both the text and the stored range for this field.
								if (position == list.size() - 1) {
									startTime.setClickable(true);
									endTime.setClickable(true);
								} else {
									startTime.setClickable(false);
									endTime.setClickable(false);
									startTime.setText("");
									endTime.setText("");
									endTimeSubmit.put(name, "");
									startTimeSubmit.put(name, "");
								}
								// Tapping the chosen preset again removes the field from
								// selectDateMap, which drops its date condition.
								if (list.get(position).equals(selectDateMap.get(name))) {
									selectDateMap.remove(name);
									adapter.setSelection(-1);
								} else {
									selectDateMap.put(name, list.get(position));
									adapter.setSelection(position);
								}
								adapter.notifyDataSetChanged();

							}
						});
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2, 1);
						popWindowLinear.addView(v, p);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (moduleSet.getMohu() != null) {
			// Without dictionary fields only the search hint is set, using the same joining rule.
			JSONArray mohu = moduleSet.getMohu().get("mohu");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mohu.length(); i++) {
				try {
					String field = (String) mohu.get(i);
					if (i < mohu.length() - 1) {
						sb.append(field).append(",");
					} else {
						sb.append(field);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!ValueUtil.isEmpty(sb.toString())) {
				searchText.setHint(sb.toString());
			} else {
				searchText.setHint("请输入...");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's back arrow closes the screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In multi-select mode a tap toggles the row; otherwise it opens the row's form, chosen by
	 * view handler, module, menu entry or total view in that order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header taps report id -1 and are ignored; any other id is used as the index into
		// adapter.list.
		int clickPostion = (int) parent.getItemIdAtPosition(position);
		if (clickPostion == -1) {// 点击list头部跳过)
			return;
		}
		// Multi-select: toggle the index, then rebuild every flag from selectCheckBox.
		if (!isManyClick) {
			int length = adapter.list.length();
			checkBoxData = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				checkBoxData.add(i, false);
			}
			// position2 reaches size only when the index was not found. Example: with [3,7], a tap
			// on 7 removes it at i=1 and leaves position2 at 1, while a tap on 5 runs the loop out
			// to position2=2 and appends 5.
			int size = selectCheckBox.size();
			int position2 = 0;
			for (int i = 0; i < size; i++) {
				if (clickPostion == selectCheckBox.get(i)) {
					selectCheckBox.remove(i);
					break;
				}
				position2++;
			}
			if (position2 == size) {
				selectCheckBox.add(clickPostion);
			}
			// Every selected index is set back to true on a freshly cleared flag list.
			for (int i = 0; i < selectCheckBox.size(); i++) {
				Integer integer = selectCheckBox.get(i);
				Log.e("被选择的positon", integer + "");
				checkBoxData.set(integer, true);
			}
			adapter.setCheckBoxData(checkBoxData);
			adapter.notifyDataSetChanged();
		} else {
			// Taps less than 1000 ms after the previous accepted tap are dropped.
			if (System.currentTimeMillis() - backKeyDownTime < 1000L)
				return;
			backKeyDownTime = System.currentTimeMillis();

			// A handler defined by the view takes over, except in total-view mode.
			OnListItemClick listener = viewSet.getOnListItemClick();
			if (listener != null && !totalViewFlag) {
				try {
					listener.onItemClick(view, adapter.list.getJSONObject(clickPostion), this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("planSummary".equals(module)) {
				// The form view comes from Global.SUFFIX_WORKVIEW, which the planSummary tabs set.
				Intent intent = new Intent(this, FormActivity.class);
				try {
					intent.putExtra("module", module);
					intent.putExtra("viewId", module + Global.SUFFIX_WORKVIEW);
					intent.putExtra("data", adapter.list.getString(clickPostion));
					intent.putExtra("initSearchValues", initSearchValues.toString());
					intent.putExtra("readOnly", true);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("myTaskWF".equals(module)) {
				final Intent intent = new Intent(this, FormActivity.class);

				try {
					// Tab values are stored as strings, hence the string compare; getInt still
					// parses "2" because org.json coerces numeric strings. Overdue tasks (4) open
					// locally with the row's own data.
					if ("4".equals(getSearchValues().getString("taskType"))) {
						intent.putExtra("module", module);
						intent.putExtra("viewId", module + "MView");
						intent.putExtra("data", adapter.list.getString(clickPostion));
						intent.putExtra("initSearchValues", initSearchValues.toString());
						intent.putExtra("readOnly", true);
						intent.putExtra("taskType", (getSearchValues().getInt("taskType")));//待办任务类型

						startActivity(intent);
					} else if ("3".equals(getSearchValues().getString("taskType"))) {

						// Other task types ask the server which module and data belong to the
						// task, then open that module's MView read-only.
						try {
							int taskId = ((JSONObject) adapter.list.get(clickPostion)).getInt("id");
							CommonRequestParams params = new CommonRequestParams(
									UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
							params.addQueryStringParameter("taskId", taskId + "");
							// Each of these task-type branches makes the same request and differs
							// only in how a missing module is handled.
							x.http().post(params, new Callback.CommonCallback<String>() {

								@Override
								public void onCancelled(CancelledException arg0) {

								}

								@Override
								public void onError(Throwable arg0, boolean arg1) {
									showMessage("网络错误");
								}

								@Override
								public void onFinished() {

								}

								@Override
								public void onSuccess(String arg0) {
									try {
										JSONObject jo = new JSONObject(arg0);
										String moduleId = jo.getString("moduleId");
										JSONObject viewData = jo.getJSONObject("viewData");
										// 这是转换后的module
										String _module = ModuleUtil.transformModule(moduleId);
										// Unknown module: returns without opening anything or
										// showing a message.
										if (!ModuleUtil.hadModuleSet(_module)) {
											return;
										}
										ModuleModel moduleModel = ModuleUtil.getModuleMap().get(
												_module);
										if (!moduleModel.getView().containsKey((_module + "MView").toLowerCase())) {
											showMessage(x.app().getString(R.string.unknowview));
											return;
										} else {
											intent.putExtra("module", _module);
											intent.putExtra("viewId", _module + "MView");
											intent.putExtra("data", viewData.toString());
											intent.putExtra("initSearchValues", initSearchValues.toString());
											intent.putExtra("readOnly", true);
											// data_modify tasks are flagged so the form can treat
											// them apart.
											if (moduleId.equals("data_modify")) {
												intent.putExtra("containsDatamodify", true);
											}
											// Forwards isAllowModifyForm from processNodeSet when
											// present; a read failure only skips the flag.
											if (jo.has("processNodeSet")) {

												try {
													boolean isAllowModifyForm = jo.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
													intent.putExtra("isAllowModifyForm", isAllowModifyForm);

												} catch (Exception e1) {
													e1.printStackTrace();
												}
											}
											// The task id travels with the intent so the form can
											// act on the task.
											intent.putExtra("id", taskId);
											intent.putExtra("taskType", (getSearchValues().getInt("taskType")));//待办任务类型

											startActivity(intent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (2 == getSearchValues().getInt("taskType")) {

						// Pending-review tasks (2): same request as the branch above.
						try {
							int taskId = ((JSONObject) adapter.list.get(clickPostion)).getInt("id");
							CommonRequestParams params = new CommonRequestParams(
									UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
							params.addQueryStringParameter("taskId", taskId + "");
							x.http().post(params, new Callback.CommonCallback<String>() {

								@Override
								public void onCancelled(CancelledException arg0) {

								}

								@Override
								public void onError(Throwable arg0, boolean arg1) {
									showMessage("网络错误");
								}

								@Override
								public void onFinished() {

								}

								@Override
								public void onSuccess(String arg0) {
									try {
										JSONObject jo = new JSONObject(arg0);
										String moduleId = jo.getString("moduleId");
										JSONObject viewData = jo.getJSONObject("viewData");
										String _module = ModuleUtil.transformModule(moduleId);
										if (!ModuleUtil.hadModuleSet(_module)) {
											// For this type, a missing module is requested from
											// Global and a message is shown; the form does not
											// open on this tap.
											Global.getModuleSet(_module);
											showMessage(x.app().getString(R.string.unknowmodule));
											return;
										}
										ModuleModel moduleModel = ModuleUtil.getModuleMap().get(
												_module);
										if (!moduleModel.getView().containsKey((_module + "MView").toLowerCase())) {
											showMessage(x.app().getString(R.string.unknowview));
											return;
										} else {
											intent.putExtra("module", _module);
											intent.putExtra("viewId", _module + "MView");
											intent.putExtra("data", viewData.toString());
											intent.putExtra("initSearchValues", initSearchValues.toString());
											intent.putExtra("readOnly", true);
											intent.putExtra("id", taskId);
											if (moduleId.equals("data_modify")) {
												intent.putExtra("containsDatamodify", true);
											}
											if (jo.has("processNodeSet")) {

												try {
													boolean isAllowModifyForm = jo.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
													intent.putExtra("isAllowModifyForm", isAllowModifyForm);

												} catch (Exception e1) {
													e1.printStackTrace();
												}
											}
											intent.putExtra("taskType", (getSearchValues().getInt("taskType")));//待办任务类型
											startActivity(intent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ("1".equals(getSearchValues().getString("taskType"))) {
						// Claimable tasks (1): same request; a missing module returns silently.
						try {
							int taskId = ((JSONObject) adapter.list.get(clickPostion)).getInt("id");
							CommonRequestParams params = new CommonRequestParams(
									UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
							params.addQueryStringParameter("taskId", taskId + "");
							x.http().post(params, new Callback.CommonCallback<String>() {

								@Override
								public void onCancelled(CancelledException arg0) {

								}

								@Override
								public void onError(Throwable arg0, boolean arg1) {
									showMessage("网络错误");
								}

								@Override
								public void onFinished() {

								}

								@Override
								public void onSuccess(String arg0) {
									try {
										JSONObject jo = new JSONObject(arg0);
										String moduleId = jo.getString("moduleId");
										JSONObject viewData = jo.getJSONObject("viewData");
										String _module = ModuleUtil.transformModule(moduleId);
										if (!ModuleUtil.hadModuleSet(_module)) {
											return;
										}
										ModuleModel moduleModel = ModuleUtil.getModuleMap().get(
												_module);
										if (!moduleModel.getView().containsKey((_module + "MView").toLowerCase())) {
											showMessage(x.app().getString(R.string.unknowview));
											return;
										} else {
											intent.putExtra("module", _module);
											intent.putExtra("viewId", _module + "MView");
											intent.putExtra("data", viewData.toString());
											intent.putExtra("initSearchValues", initSearchValues.toString());
											intent.putExtra("readOnly", true);
											intent.putExtra("id", taskId);
											if (moduleId.equals("data_modify")) {
												intent.putExtra("containsDatamodify", true);
											}
											if (jo.has("processNodeSet")) {

												try {
													boolean isAllowModifyForm = jo.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
													intent.putExtra("isAllowModifyForm", isAllowModifyForm);

												} catch (Exception e1) {
													e1.printStackTrace();
												}
											}
											intent.putExtra("taskType", (getSearchValues().getInt("taskType")));//待办任务类型
											startActivity(intent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Intent intent;
				// With a menu entry applied, rows open the entry's form view with its operations
				// and optional perigon view.
				if (isManyView) {
					intent = Global
							.createIntent(module, manyViewView, FormActivity.class, this);
					if (intent != null) {
						if (!ValueUtil.isEmpty(perigonView)) {
							intent.putExtra("perigonView", perigonView);
						}
						intent.putStringArrayListExtra("operationlist", manyViewOperations);
						if (!ValueUtil.isEmpty(manyviewAdd)) {
							intent.putExtra("manyviewAdd", manyviewAdd);
						}
						intent.putExtra("readOnly", true);
					}
				} else if (totalViewFlag) {
					// Total-view rows open the child view, or module + "MView" when none was
					// given.
					String viewIdTemp = childMobileViewId;
					if (ValueUtil.isEmpty(viewIdTemp)) {
						viewIdTemp = module + "MView";
					}
					intent = Global.createIntent(module, viewIdTemp, FormActivity.class, this);
					if (intent == null) {
						return;
					}
					intent.putExtra("readOnly", true);
					intent.putStringArrayListExtra("operationlist", manyViewOperations);
					if (!ValueUtil.isEmpty(manyviewAdd)) {
						intent.putExtra("manyviewAdd", manyviewAdd);
					}
					if (!ValueUtil.isEmpty(childPerigonViewId)) {
						intent.putExtra("childPerigonViewId", childPerigonViewId);
					}
				} else {
					// Default: the module's MView form.
					intent = Global
							.createIntent(module, module + "MView", FormActivity.class, this);
				}
				if (intent == null) {
					return;
				}
				try {
					// The row travels as a JSON string, together with the base search values and
					// the pick flag.
					intent.putExtra("data", adapter.list.getString(clickPostion));
					intent.putExtra("initSearchValues", initSearchValues.toString());
					intent.putExtra("ispick", isPickModule);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Built here and rebuilt in onPrepareOptionsMenu, which clears the menu first so entries are
	 * not added twice.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		initOperation(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only operations marked for many records get an entry. Delete switches to multi-select with
	 * isManyConfirm set; the other keys go through getOperationData to choose okBtn's target form
	 * and URL.
	 */
	protected void dealWithPcOperation(final OperationModel operationModel, Menu menu, final String key) {
		String optRecords = operationModel.getOptRecords();
		if (!TextUtils.isEmpty(optRecords)) {
			if (optRecords.equals("many")) {
				MenuBean mb = new MenuBean();
				mb.setTitle(operationModel.getText());
				if (key.equals("delete")) {
					mb.setIconRes(R.mipmap.form_operation_delete);
					mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
						@Override
						public void onItemClick() {
							adapter.setVisisble(true);
							// Flips from normal clicking to multi-select; resetChevkBoxData flips
							// it back.
							isManyClick = !isManyClick;
							operationTittle.setText(operationModel.getText());
							// Makes okBtn post a delete instead of opening a form.
							isManyConfirm = true;
							userOptConditions = operationModel.getUserOptConditions();
							tabBar.setVisibility(View.INVISIBLE);
							ActionBar actionBar = getSupportActionBar();
							if (actionBar != null) {
								getSupportActionBar().hide();
							}
							formBar.setVisibility(View.VISIBLE);
							mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
							adapter.notifyDataSetChanged();
						}
					});
					// Added to the popup list, not directly to the options menu.
					menuItem.add(mb);
				} else {
					mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
						@Override
						public void onItemClick() {
							adapter.setVisisble(true);
							isManyClick = !isManyClick;
							operationTittle.setText(operationModel.getText());
							// Records the target module, view and URL for okBtn.
							getOperationData(key);
							userOptConditions = operationModel.getUserOptConditions();
							tabBar.setVisibility(View.INVISIBLE);
							ActionBar actionBar = getSupportActionBar();
							if (actionBar != null) {
								getSupportActionBar().hide();
							}
							formBar.setVisibility(View.VISIBLE);
							mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
							adapter.notifyDataSetChanged();
						}
					});
					menuItem.add(mb);
				}
			}
		}
	}

	/**
	 * Maps a fixed operation key to the form module, view id and submit URL that okBtn uses; an
	 * unmatched key leaves the previous values.
	 */
	public void getOperationData(String key) {//这个是pc操作业务
		if (key.equals("depart")) {
			opreationModule = "outsiteRecord";
			operationViewId = "outsiteRecordDepart";
			operationUrl = UrlUtil.getDepartSubmitUrl(module);
		} else if (key.equals("reach")) {
			opreationModule = "outsiteRecord";
			operationViewId = "outsiteRecordReach";
			operationUrl = UrlUtil.getReachSubmitUrl(module);
		} else if (key.equals("sign")) {
			opreationModule = "outsiteRecord";
			operationViewId = "outsiteRecordSignOn";
			operationUrl = UrlUtil.getSignOnSubmitUrl(module);
		} else if (key.equals("signout")) {
			opreationModule = "outsiteRecord";
			operationViewId = "outsiteRecordSignOut";
			operationUrl = UrlUtil.getSignOutSubmitUrl(module);
		} else if (key.equals("createfareclaims")) {
			opreationModule = "fareClaims";
			operationViewId = "fareClaimsMAdd";
			// Makes okBtn send whole rows as detail and open the form as an add.
			isSpecialFareClaims = true;
			operationUrl = Global.BASEURL + "fareClaims/insert";
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {//请求菜单点的时候
		// Clearing first keeps entries from piling up when the menu is prepared again after
		// invalidateOptionsMenu.
		menu.clear();//清空菜单项 要重新加载
		initOperation(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Fills menuItem and the options menu. With manyViewOperations non-empty, only those
	 * operations are offered; otherwise the module's operations plus module-specific scan, add,
	 * audit, photo and view-button entries.
	 */
	protected void initOperation(final Menu menu) {
		// Menu-driven mode, used after a menu entry or a total-view operation list.
		if (manyViewOperations.size() > 0) {
			menuItem = new ArrayList<>();
			for (int i = 0; i < manyViewOperations.size(); i++) {
				final String key = manyViewOperations.get(i);
				// Keys are lowercased in resetModule and resetListAndForm so they match this map.
				Map<String, OperationModel> operation = moduleSet.getOperation();
				if (operation != null) {
					final OperationModel operationModel = operation.get(key);
					if (operationModel != null) {
						// Six fixed keys go through dealWithPcOperation; the rest count as custom
						// operations.
						if (key.equals("depart") || key.equals("reach") || key.equals("sign") || key.equals("signout") || key
								.equals("delete") || key.equals("createfareclaims")) {//pc操作
							dealWithPcOperation(operationModel, menu, key);
						} else {//自定义操作
							// Custom add operations that are not auto-disabled open an add form.
							if (operationModel.isCustom() && !operationModel.isAutodisabled() && operationModel
									.getOptType().equals("add")) {
								final MenuBean mb = new MenuBean();
								mb.setTitle(operationModel.getText());
								mb.setIconRes(R.mipmap.list_operation_add);
								final ListActivity me = this;
								final String moduleId = operationModel.getModuleId();
								final String viewId = operationModel.getMobileVw();
								// The operation's submit URL, normalized; it is used only when the
								// raw URL is not empty.
								final String url = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
								// With both a module and a view the operation's own form opens;
								// otherwise the module's MAdd form is used.
								if (!ValueUtil.isEmpty(moduleId) && !ValueUtil.isEmpty(viewId)) {
									mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
										@Override
										public void onItemClick() {
											Intent intent = Global.createIntent(ModuleUtil
													.transformModule(moduleId), viewId, FormActivity.class, ListActivity.this);

											if (intent == null) {
												return;
											}
											// An empty submit URL falls back to the module's
											// insert endpoint.
											if (!(operationModel.getSubmitUrl().isEmpty())) {
												intent.putExtra("submiturl", url);
											} else {
												intent.putExtra("submiturl", Global.BASEURL + module + "/insert");
											}
											try {
												JSONObject object;
												// Prefill is initValues when set, or else
												// manyViewInitData itself, so the put below also
												// writes into that shared object.
												if (!TextUtils.isEmpty(initValues)) {
													object = new JSONObject(initValues);
												} else {
													object = manyViewInitData;
												}
												// Adds the key and object pair from JsonObjectInit
												// when the screen was opened for picking a list
												// field.
												if (isSelectListField) {
													if (jsonObjectInitData != null) {
														try {
															object.put(jsonObjectInitData.getString(0), jsonObjectInitData.getJSONObject(1));
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
												intent.putExtra("isadd", true);
												intent.putExtra("data", object.toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											startActivity(intent);
										}
									});
								} else {//申请实例的模块跑这里
									mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

										@Override
										public void onItemClick() {
											Intent intent = Global.createIntent(module, module + "MAdd", FormActivity.class, me);
											try {
												JSONObject object;
												if (!TextUtils.isEmpty(initValues)) {
													object = new JSONObject(initValues);
												} else {
													object = manyViewInitData;
												}
												if (isSelectListField) {
													if (jsonObjectInitData != null) {
														try {
															object.put(jsonObjectInitData.getString(0), jsonObjectInitData.getJSONObject(1));
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
												if (intent == null) {
													return;
												}
												intent.putExtra("isadd", true);
												intent.putExtra("data", object.toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											startActivity(intent);
										}
									});
								}
								// Remembers which add operation exists so row forms can offer it.
								manyviewAdd = key;
								menuItem.add(mb);
							} else if (operationModel.isCustom() && operationModel.isAuto() && operationModel
									.isShowWin() && operationModel.getOptRecords().equals("many")) {  //批量修改
								// Batch edit: a custom, auto, windowed operation on many records
								// switches to multi-select and routes okBtn to the operation's
								// form.
								final MenuBean mb = new MenuBean();
								mb.setTitle(operationModel.getText());
								mb.setIconRes(R.mipmap.form_operation_update);
								String moduleId = operationModel.getModuleId();
								String viewId = operationModel.getMobileVw();
								// Used when the operation's submit URL is empty.
								final String url = Global.BASEURL + "base/batchEdit";
								mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
									@Override
									public void onItemClick() {
										// Only the transfer operation routes okBtn to the transfer form.
										manyCustomerTransfer = operationModel.getId().equals("customer_transfer");
										adapter.setVisisble(true);
										isManyClick = !isManyClick;
										isManyEdit = true;
										operationTittle.setText(operationModel.getText());//批量操作的Title;
										if (!ValueUtil.isEmpty(moduleId)) {//批量操作有的情况下需要moduleId
											opreationModule = ModuleUtil.transformModule(moduleId);//批量操作进入的moduleId(有可能跟module不一样)
										} else {
											opreationModule = module;
										}
										operationViewId = viewId;//批量操作执行的viewId(不一样)
										String normalUrl = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
										// An empty submit URL falls back to the generic batch edit
										// endpoint.
										operationUrl = operationModel.getSubmitUrl().isEmpty() ? url : normalUrl;//批量操作的url
										userOptConditions = operationModel.getUserOptConditions();
										tabBar.setVisibility(View.INVISIBLE);
										ActionBar actionBar = getSupportActionBar();
										if (actionBar != null) {
											getSupportActionBar().hide();
										}
										formBar.setVisibility(View.VISIBLE);
										mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
										adapter.notifyDataSetChanged();
									}
								});
								menuItem.add(mb);
							}
						}
					}
				}
			}
			// Device modules always get a barcode scan entry, answered in onActivityResult with
			// RC_SCAN.
			if ("deviceArchive".equals(module) || "repairTask".equals(module) || "maintainTask".equals(module) || "serialNo".equals(module)) {
				final MenuBean mb = new MenuBean();
				mb.setTitle("扫一扫");
				mb.setIconRes(R.mipmap.list_operation_scan);
				mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
					@Override
					public void onItemClick() {
						Intent intent = new Intent(ListActivity.this, CaptureActivity.class);
						startActivityForResult(intent, RC_SCAN);
					}
				});
				menuItem.add(mb);
			}
			// One overflow action opens the popup list of every entry.
			if (menuItem != null && menuItem.size() > 0) {
				MenuItem add = menu.add(getString(R.string.menu));//添加弹出
				add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				add.setIcon(R.drawable.message_add);
				add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showMenu();
						return true;
					}
				});
			}
		} else {
			// Module-wide mode: every operation of the module is considered.
			menuItem = new ArrayList<>();
			if (moduleSet != null && moduleSet.getOperation() != null) {
				// An add operation opens the MAdd form, prefilled with initValues or an empty
				// object plus the optional pair.
				if (moduleSet.getOperation().containsKey("add")) {
					MenuBean mb = new MenuBean();
					mb.setTitle(getString(R.string.add));
					mb.setIconRes(R.mipmap.list_operation_add);
					final ListActivity me = this;
					mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

						@Override
						public void onItemClick() {
							Intent intent = Global.createIntent(module, module + "MAdd", FormActivity.class, me);

							try {
								JSONObject object;
								if (!TextUtils.isEmpty(initValues)) {
									object = new JSONObject(initValues);
								} else {
									object = new JSONObject();
								}
								if (isSelectListField) {
									if (jsonObjectInitData != null) {
										try {
											object.put(jsonObjectInitData.getString(0), jsonObjectInitData.getJSONObject(1));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								if (intent == null) {
									return;
								}
								intent.putExtra("isadd", true);
								intent.putExtra("data", object.toString());
								Log.e("data", object.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							startActivity(intent);
						}
					});
					menuItem.add(mb);
				}
				// Same split as the menu-driven mode, except that custom add operations are not
				// offered here.
				for (String key : moduleSet.getOperation().keySet()) {
					final OperationModel operationModel = moduleSet.getOperation().get(key);
					if (operationModel == null) {
						continue;
					}
					if (key.equals("depart") || key.equals("reach") || key.equals("sign") || key.equals("signout") || key
							.equals("delete") || key.equals("createfareclaims")) {//pc操作
						dealWithPcOperation(operationModel, menu, key);
					} else {//自定义操作
						if (operationModel.isCustom() && operationModel.isAuto() && operationModel.isShowWin()
								&& operationModel.getOptRecords().equals("many")) {  //批量修改
							MenuBean mb = new MenuBean();
							mb.setTitle(operationModel.getText());
							mb.setIconRes(R.mipmap.form_operation_update);
							String moduleId = operationModel.getModuleId();
							String viewId = operationModel.getMobileVw();
							final String url = Global.BASEURL + "base/batchEdit";
							mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
								@Override
								public void onItemClick() {
									// Only the customer_transfer operation routes okBtn to the
									// transfer form.
									manyCustomerTransfer = operationModel.getId().equals("customer_transfer");
									adapter.setVisisble(true);
									isManyClick = !isManyClick;
									isManyEdit = true;
									operationTittle.setText(operationModel.getText());//批量操作的Title;
									if (!ValueUtil.isEmpty(moduleId)) {
										opreationModule = ModuleUtil.transformModule(moduleId);//批量操作进入的moduleId(有可能跟module不一样)
									} else {
										opreationModule = module;
									}
									operationViewId = viewId;//批量操作执行的viewId(不一样)
									String normalUrl = UrlUtil.getNormalUrl(operationModel.getSubmitUrl());
									operationUrl = operationModel.getSubmitUrl().isEmpty() ? url : normalUrl;//批量操作的url
									userOptConditions = operationModel.getUserOptConditions();
									tabBar.setVisibility(View.INVISIBLE);
									ActionBar actionBar = getSupportActionBar();
									if (actionBar != null) {
										getSupportActionBar().hide();
									}
									formBar.setVisibility(View.VISIBLE);
									mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
									adapter.notifyDataSetChanged();
								}
							});
							menuItem.add(mb);
						}
					}
				}
			}

			// Card scanning is offered only when the work menu data holds an entry whose moduleId
			// is scan_card.
			if (totalViewFlag) {
				if (module.equals("contact")) {
					for (int i = 0; i < Global.MenuData_work.length(); i++) {
						try {
							if ("scan_card".equals(Global.MenuData_work.getJSONObject(i).getString("moduleId"))) {
								MenuBean mb = new MenuBean();
								mb.setTitle("扫一扫");
								mb.setIconRes(R.mipmap.list_operation_scan);
								mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
									@Override
									public void onItemClick() {

										// The recognizer is reached through its open API and
										// reports back with RC_SCANCARD_TOTALVIEW; when it is not
										// installed, a message is shown instead.
										OpenApi api = OpenApi.instance(Global.CAMCARDAPIKEY);
										if (api.isCamCardInstalled(ListActivity.this) && api.isExistAppSupportOpenApi(ListActivity.this)) {
											// The initializer block sets the recognition language
											// and asks for the cropped card image.
											OpenApiParams openApiParams = new OpenApiParams() {
												{
													setRecognizeLanguage("");
													setReturnCropImage(true);
												}
											};
											api.recognizeCardByCapture(ListActivity.this, RC_SCANCARD_TOTALVIEW, openApiParams);
										} else {
											Global.showMessage("未下载名片全能王，请下载。。");
										}
									}
								});
								if (menuItem == null) {
									menuItem = new ArrayList<>();
									menuItem.add(mb);
									MenuItem add = menu.add(getString(R.string.menu));//添加弹出
									add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
									add.setIcon(R.drawable.message_add);
									add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											showMenu();
											return true;
										}
									});
								} else {
									menuItem.add(mb);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (module.equals("customer") || module.equals("contact")) {
				// Customer and contact lists get a card scan entry whose request code depends on
				// the module.
				for (int i = 0; i < Global.MenuData_work.length(); i++) {
					try {
						if ("scan_card".equals(Global.MenuData_work.getJSONObject(i).getString("moduleId"))) {
							MenuBean mb = new MenuBean();
							mb.setTitle("扫一扫");
							mb.setIconRes(R.mipmap.list_operation_scan);
							mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
								@Override
								public void onItemClick() {
									// customer gives 3 and contact gives 4; onActivityResult uses
									// the code to choose the flow.
									int eventID = "customer".equals(module) ? RC_SCANCARD_CUSTOMER : "contact".equals(module) ? RC_SCANCARD_CONTACT : 0;

									OpenApi api = OpenApi.instance(Global.CAMCARDAPIKEY);
									if (api.isCamCardInstalled(ListActivity.this) && api.isExistAppSupportOpenApi(ListActivity.this)) {
										OpenApiParams openApiParams = new OpenApiParams() {
											{
												setRecognizeLanguage("");
												setReturnCropImage(true);
											}
										};
										api.recognizeCardByCapture(ListActivity.this, eventID, openApiParams);
									} else {
										Global.showMessage("未下载名片全能王，请下载。。");
									}
								}
							});
							if (menuItem == null) {
								menuItem = new ArrayList<>();
								menuItem.add(mb);
								MenuItem add = menu.add(getString(R.string.menu));//添加弹出
								add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								add.setIcon(R.drawable.message_add);
								add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										showMenu();
										return true;
									}
								});
							} else {
								menuItem.add(mb);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Same barcode entry as in the menu-driven mode.
			if ("deviceArchive".equals(module) || "repairTask".equals(module) || "maintainTask".equals(module) || "serialNo".equals(module)) {
				final MenuBean mb = new MenuBean();
				mb.setTitle("扫一扫");
				mb.setIconRes(R.mipmap.list_operation_scan);
				mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
					@Override
					public void onItemClick() {
						Intent intent = new Intent(ListActivity.this, CaptureActivity.class);
						startActivityForResult(intent, RC_SCAN);
					}
				});
				if (menuItem == null) {
					menuItem = new ArrayList<>();
					menuItem.add(mb);
					MenuItem add = menu.add(getString(R.string.menu));//添加弹出
					add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					add.setIcon(R.drawable.message_add);
					add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							showMenu();
							return true;
						}
					});
				} else {
					menuItem.add(mb);
				}
			}

			// planSummary add opens the form named by the suffix that the day, week or month tab
			// set.
			if ("planSummary".equals(module)) {
				MenuBean mb = new MenuBean();
				mb.setTitle(getString(R.string.add));
				mb.setIconRes(R.mipmap.list_operation_add);
				final ListActivity me = this;
				mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {

					@Override
					public void onItemClick() {
						Intent intent = Global
								.createIntent(module, module + Global.SUFFIX_WORKADD, FormActivity.class, me);
						if (intent == null) {
							return;
						}
						intent.putExtra("isadd", true);
						startActivity(intent);
					}
				});
				if (menuItem == null) {
					menuItem = new ArrayList<>();
					menuItem.add(mb);
					MenuItem add = menu.add(getString(R.string.menu));//添加弹出
					add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					add.setIcon(R.drawable.message_add);
					add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							showMenu();
							return true;
						}
					});
				} else {
					menuItem.add(mb);
				}
			}

			// 待办任务菜单项
			if ("myTaskWF".equals(module)) {
				// Batch audit: enter multi-select, and before that give the audit view's first
				// field three options.
				MenuBean mb = new MenuBean();
				mb.setTitle("批量审核");
				mb.setIconRes(R.mipmap.form_operation_complete_task);
				final String url = Global.BASEURL + "myTaskWF/batchAudit";
				mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
					@Override
					public void onItemClick() {
						adapter.setVisisble(true);
						isManyClick = !isManyClick;
						isManyEdit = true;
						operationTittle.setText("批量审核");
						opreationModule = "myTaskWF";
						operationViewId = "myTaskWFMCompleteMany";
						// Options are blank, pass with "1" and fail with "0", written into the
						// myTaskWF module's audit view configuration.
						try {
							ModuleModel moduleModel = ModuleUtil.getModuleMap().get("myTaskWF");
							ViewModel viewModel = moduleModel.getView().get("myTaskWFMCompleteMany".toLowerCase());
							JSONObject jsonObject = viewModel.getFieldset().getJSONObject(0);
							JSONArray array2 = new JSONArray();
							JSONObject jo1 = new JSONObject();
							jo1.put("text", "");
							jo1.put("value", "");
							array2.put(jo1);
							JSONObject jo2 = new JSONObject();
							jo2.put("text", "通过");
							jo2.put("value", "1");
							array2.put(jo2);
							JSONObject jo3 = new JSONObject();
							jo3.put("text", "不通过");
							jo3.put("value", "0");
							array2.put(jo3);
							jsonObject.put("options", array2);
						} catch (Exception e) {
							e.printStackTrace();
						}

						operationUrl = url;//批量操作的url
						tabBar.setVisibility(View.INVISIBLE);
						ActionBar actionBar = getSupportActionBar();
						if (actionBar != null) {
							getSupportActionBar().hide();
						}
						formBar.setVisibility(View.VISIBLE);
						mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
						adapter.notifyDataSetChanged();
					}
				});
				if (menuItem == null) {
					menuItem = new ArrayList<>();
					menuItem.add(mb);
					MenuItem add = menu.add(getString(R.string.menu));//添加弹出
					add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					add.setIcon(R.drawable.message_add);
					add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							showMenu();
							return true;
						}
					});
				} else {
					menuItem.add(mb);
				}
			}

			// 拍照上传
			if (isPhoto) {
				// A direct toolbar action rather than a popup entry; it appears only when there is
				// room.
				MenuItem temp = menu.add(getString(R.string.takephoto));
				temp.setIcon(R.mipmap.list_operation_add_photo);// 设置拍照图标
				temp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				temp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = Global.createIntent(module, module + "Photo", FormActivity.class, ListActivity.this);
						if (intent == null) {
							return false;
						}
						intent.putExtra("submitValues", submitValues.toString());
						// The URL comes from the first key of submitValues.
						intent.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues.keys().next()));

						startActivity(intent);
						return false;
					}
				});
			}

			// Toolbar从mview传递过来按钮的展示
			if (viewSet != null) {
				// A scan button declared by the view runs its own callback with an empty JSON
				// object.
				if (viewSet.buttons.containsKey("scan")) {
					final ActionBarBtnModel btn = viewSet.buttons.get("scan");
					MenuBean mb = new MenuBean();
					mb.setTitle(btn.getText());
					mb.setIconRes(btn.getRes());
					mb.setOnItemClickListener(new MenuBean.OnItemClickListener() {
						@Override
						public void onItemClick() {
							JSONObject json = new JSONObject();
							btn.getCallback().callback(json, btn, ListActivity.this);
						}
					});
					if (menuItem == null) {
						menuItem = new ArrayList<>();
						menuItem.add(mb);
						MenuItem add = menu.add(getString(R.string.menu));//添加弹出
						add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						add.setIcon(R.drawable.message_add);
						add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								showMenu();
								return true;
							}
						});
					} else {
						menuItem.add(mb);
					}
				}
			}

			// The overflow action appears only when at least one entry was collected.
			if (menuItem != null && menuItem.size() > 0) {
				MenuItem add = menu.add(getString(R.string.menu));//添加弹出
				add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				add.setIcon(R.drawable.message_add);
				add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showMenu();
						return true;
					}
				});
			}
		}
	}

	/**
	 * Shows menuItem below the toolbar and dims the window to 0.5 until the popup closes.
	 */
	protected void showMenu() {
		PopupMenu pMenu = new PopupMenu(this, menuItem);
		pMenu.showLocation(toolbar);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		pMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1;
				getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Reloads each time the screen comes back, except after a barcode scan, and leaves
	 * multi-select mode if it was active.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		if (!isScan) {
			refresh();
		}
		// resetChevkBoxData flips isManyClick, so it is only called here while in multi-select.
		if (!isManyClick) {
			resetChevkBoxData();
		}
	}

	/**
	 * Keeps the first visible row and its pixel offset; onRefresh zeroes both.
	 */
	@Override
	public void onPause() {
		currentPosition = mListView.getFirstVisiblePosition(); //position
		View v = mListView.getChildAt(0);
		currentPositionTop = (v == null) ? 0 : v.getTop();  //top
		super.onPause();
	}

	// 初始化参数
	private JSONObject getSearchValues() {
		// Builds one query from the base, tab and scan values plus the search text. customerCheck
		// adds only a field-targeted text condition, while other modules add the grid, date,
		// intent and menu-rule conditions.
		if (module.equals("customerCheck")) {
			JSONObject params = null;
			try {
				// A copy through toString, so the merge never changes initSearchValues.
				params = new JSONObject(initSearchValues.toString());
				Iterator<String> iterator = tabSearchValues.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// getString coerces values, so a tab value shareType:1 arrives as "1".
					String value = tabSearchValues.getString(key);
					params.put(key, value);
				}

				// Scan values are merged last and win over tab values on the same key.
				Iterator<String> iterator1 = scanSearchValues.keys();
				while (iterator1.hasNext()) {
					String key = iterator1.next();
					String value = scanSearchValues.getString(key);
					params.put(key, value);
				}

				// A chosen label that names a text field searches that field with ilike; otherwise
				// the text goes out as searchValue.
				if (!ValueUtil.isEmpty(searchLabel) && checkDate.containsKey(searchLabel)) {
					JSONArray conditions = new JSONArray();
					JSONObject jo = new JSONObject();
					jo.put("searchFieldName", checkDate.get(searchLabel));
					jo.put("dbType", "java.lang.String");
					jo.put("searchFieldOperation", "ilike");
					jo.put("searchFieldValue", searchText.getText());
					conditions.put(jo);
					if (conditions.length() > 0) {
						params.put("searchCondition", conditions);
					}
				} else {
					params.put("searchValue", searchText.getText());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return params;
		} else {
			JSONObject params = null;
			try {
				// Same copy-then-merge order as above: base, then tab values, then scan values.
				params = new JSONObject(initSearchValues.toString());

				Iterator<String> iterator = tabSearchValues.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = tabSearchValues.getString(key);
					params.put(key, value);
				}

				Iterator<String> iterator1 = scanSearchValues.keys();
				while (iterator1.hasNext()) {
					String key = iterator1.next();
					String value = scanSearchValues.getString(key);
					params.put(key, value);
				}

				// 模糊查询
				if (!"".equals(searchText.getText().toString())) {
					// Only non-empty text adds searchValue.
					params.put("searchValue", searchText.getText());
				}

				// 下拉列表查询
				JSONArray conditions = new JSONArray();
				// Example: status with chosen values 1 and 3 gives
				// {searchFieldName:"status",dbType:"java.lang.Integer",searchFieldOperation:"in",searchFieldValue:[1,3]}.
				if (selectedMap != null) {
					for (String key : selectedMap.keySet()) {
						JSONObject jo = new JSONObject();
						jo.put("searchFieldName", key);
						jo.put("dbType", "java.lang.Integer");
						jo.put("searchFieldOperation", "in");

						final JSONArray searchFieldValue = new JSONArray();
						JsonUtil.eachJSONArray(selectedMap.get(key), new OnJSONArrayEachListener() {
							@Override
							public boolean onEach(JSONObject option, int i) {
								try {
									searchFieldValue.put(option.getInt("value"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return false;
							}
						});
						jo.put("searchFieldValue", searchFieldValue);
						// Fields with no chosen option add no condition.
						if (searchFieldValue.length() != 0) {
							conditions.put(jo);
						}
					}
				}
				// One date condition per field with a chosen preset.
				if (selectDateMap != null && selectDateMap.size() > 0) {
					for (String key : selectDateMap.keySet()) {
						JSONObject jo = new JSONObject();
						String dateSting = selectDateMap.get(key);
						// The custom preset sends CUSTOM together with the stored start and end
						// strings of that field.
						if (dateSting.equals("自定义")) {
							jo.put("searchFieldName", key);
							jo.put("dbType", "java.util.Date");//接口参数所接受的值 String   Date
							jo.put("searchFieldOperation", "ilike");
							jo.put("searchFieldValue", "CUSTOM");
							jo.put("startDateFieldValue", startTimeSubmit.get(key));
							jo.put("endDateFieldValue", endTimeSubmit.get(key));
						} else {
							// Every other preset sends its keyword, for example the first label
							// gives TODAY.
							String value = "TODAY";
							switch (dateSting) {
							case "今天":
								value = "TODAY";
								break;
							case "本周":
								value = "THIS_WEEK";
								break;
							case "本月":
								value = "THIS_MONTH";
								break;
							case "本年":
								value = "THIS_YEAR";
								break;
							case "明天":
								value = "TOMORROW";
								break;
							case "下周":
								value = "NEXT_WEEK";
								break;
							case "下月":
								value = "NEXT_MONTH";
								break;
							case "昨天":
								value = "YESTERDAY";
								break;
							case "上周":
								value = "LAST_WEEK";
								break;
							case "上月":
								value = "LAST_MONTH";
								break;
							case "去年":
								value = "LAST_YEAR";
								break;
							}
							jo.put("searchFieldName", key);
							jo.put("dbType", "java.util.Date");
							jo.put("searchFieldOperation", "ilike");
							jo.put("searchFieldValue", value);
						}

						conditions.put(jo);
					}
				}
				if (conditions.length() > 0) {
					params.put("searchCondition", conditions);
				}
				// toString never returns null, so only the "{}" test matters: any non-empty object
				// is appended after the grid and date conditions.
				if (initSearchCondition.toString() != null && !"{}".equals(initSearchCondition.toString())) {
					JSONArray searchCondition = new JSONArray();
					if (params.has("searchCondition")) {
						searchCondition = params.getJSONArray("searchCondition");
					}
					// A searchCondition array contributes its items; any other object counts as a
					// single condition.
					if (initSearchCondition.has("searchCondition")) {
						JSONArray jsonArray = initSearchCondition.getJSONArray("searchCondition");
						for (int i = 0; i < jsonArray.length(); i++) {
							searchCondition.put(jsonArray.getJSONObject(i));
						}
					} else {
						// The object itself is treated as one condition.
						searchCondition.put(initSearchCondition);
					}
					params.put("searchCondition", searchCondition);
				}

				// Intent extra conditions are appended next, then the menu rule conditions.
				if (initSearchConditionExtra.toString() != null && !"[]".equals(initSearchConditionExtra.toString())) {
					JSONArray searchCondition = new JSONArray();
					if (params.has("searchCondition")) {
						searchCondition = params.getJSONArray("searchCondition");
					}
					for (int i = 0; i < initSearchConditionExtra.length(); i++) {
						searchCondition.put(initSearchConditionExtra.getJSONObject(i));
					}
					params.put("searchCondition", searchCondition);
				}
				// Menu rule conditions come last, so they apply on every load while the entry is
				// active.
				if(manyViewSearchConditon.length() > 0){
					JSONArray searchConditon = new JSONArray();
					if (params.has("searchCondition")) {
						searchConditon = params.getJSONArray("searchCondition");
					}
					for (int i = 0; i < manyViewSearchConditon.length(); i++) {
						searchConditon.put(manyViewSearchConditon.getJSONObject(i));
					}
					params.put("searchCondition", searchConditon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.e("params", params.toString());
			return params;
		}
	}

	/**
	 * Pull-to-refresh: back to page 1, spinners on, scan values cleared, then a reload.
	 */
	@Override
	public void onRefresh() {       // 下拉刷新
		currentPosition=0;
		currentPositionTop=0;
		currentPage = 1;
		mRefreshLayout.setLoading(true);
		mRefreshLayout.setRefreshing(true);
		emptyView.setLoading(true);
		// Clears values left over from a barcode scan so the normal query applies again.
		scanSearchValues = new JSONObject();
		refresh();
	}

	/**
	 * Loads currentPage with the merged values and isLoadingMore false; the store answers through
	 * onLoaded.
	 */
	public void refresh() {
		if (store instanceof TreeStore) {
			store.load(currentPage, getSearchValues(), false, this);
		} else
			store.load(currentPage, getSearchValues(), false, this);
	}

	/**
	 * Load-more: asks for the next page only when the store reports one and no refresh is running;
	 * otherwise it just stops the spinners.
	 */
	@Override
	public void onLoad() {          // 加载更多
		// The page is increased before loading; the true flag marks the request as load-more.
		if (store.hasNextPage(currentPage) && !mRefreshLayout.isRefreshing() && !emptyView.isRefreshing()) {
			currentPage++;
			store.load(currentPage, getSearchValues(), true, this);
		} else {
			mRefreshLayout.setLoading(false);
			emptyView.setLoading(false);
		}
	}

	/**
	 * Pushes store data into the adapter only when the callback reports isLoadingMore true, then
	 * in every case stops all four spinners.
	 */
	@Override
	public void onLoaded(boolean isLoadingMore) {  // 加载完成
		// A TreeStore result replaces the list with store.datas without touching the check flags.
		if (store instanceof TreeStore & isLoadingMore) {
			data = store.datas;

			if (adapter == null) {
				adapter = new ListAdapter(data, viewSet, moduleSet, this);  // this是因为用到onClick事件时可以调用这里的方法
				mListView.setAdapter(adapter);
			} else {
				adapter.list = data;
				initHeadViewPager();
				adapter.notifyDataSetChanged();
			}

		} else if (isLoadingMore) {
			// An adapter missing after resetListAndForm is created here with the current viewSet.
			if (adapter == null) {//适配器从来没有初始化过
				adapter = new ListAdapter(store.datas, viewSet, moduleSet, this);
				initHeadViewPager();
				mListView.setAdapter(adapter);
			} else {
				// The header is rebuilt from the new summary along with the rows.
				adapter.list = store.datas;
				initHeadViewPager();
				int length = adapter.list.length();
				// This local list shadows the field: new rows get false, and the flags of existing
				// rows are copied over.
				List<Boolean> checkBoxData = new ArrayList<>();
				for (int i = 0; i < length; i++) {
					if (checkBoxData.size() <= i) {
						checkBoxData.add(i, false);
					}
				}
				// Example: 20 flags and 40 rows gives the first 20 copied and 20 more false; when
				// the rows do not outnumber the flags, the old list is kept.
				if (checkBoxData.size() > this.checkBoxData.size()) {
					for (int i = 0; i < this.checkBoxData.size(); i++) {
						checkBoxData.set(i, this.checkBoxData.get(i));
					}
					adapter.setCheckBoxData(checkBoxData);
				} else {
					adapter.setCheckBoxData(this.checkBoxData);
				}
				adapter.notifyDataSetChanged();
				// An empty PhotoList that is not read-only opens the photo form once per screen,
				// guarded by notFirst.
				if (store.datas.length() == 0 && viewId.endsWith("PhotoList") && !notFirst && !getIntent()
						.getBooleanExtra("readOnly", false)) {
					notFirst = true;
					Intent intent = Global.createIntent(module, module + "Photo", FormActivity.class, this);
					if (intent == null) {
						return;
					}
					intent.putExtra("submitValues", submitValues.toString());
					intent.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues.keys().next()));
					startActivity(intent);
				}
			}
		}

		// The empty view is set only after a load, so it does not show before the first data
		// arrives.
		if (mListView.getEmptyView() == null) {
			mListView.setEmptyView(emptyView);
		}
		mRefreshLayout.setLoading(false);
		mRefreshLayout.setRefreshing(false);
		emptyView.setLoading(false);
		emptyView.setRefreshing(false);
	}

	/**
	 * Rebuilds the summary pager from store.summary (n entries). Page 0 shows store.total and
	 * summary[0]. When n is odd, page i shows the pair summary[2i-1] and summary[2i]: n=3 gives
	 * pages {total,s0} and {s1,s2}, and n=5 adds {s3,s4}. When n is even, page i shows
	 * summary[2i-1] and summary[2i] while both exist: n=2 gives {total,s0} and {s1}, and n=4
	 * gives {total,s0}, {s1,s2} and {s3}. With no summary only the single total header is shown.
	 */
	public void initHeadViewPager() {//初始化Head页面viewpager
		mHeadViewSingle.setVisibility(View.GONE);
		headViewPager.setVisibility(View.GONE);
		// A fresh list; pagerAdapter reads the field on each call.
		views = new ArrayList<>();
		if (store.summary != null && store.summary.length() != 0) {
			// length is the number of full pairs and lengthS is 1 when the count is odd.
			int length = store.summary.length() / 2;
			int lengthS = store.summary.length() % 2;
			if (length > 0) {
				// length + 1 pages: page 0 for the total, then one per pair or remainder.
				for (int i = 0; i < length + 1; i++) {
					View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
					TextView total = (TextView) view.findViewById(R.id.headview_text_total);
					ImageView imageTotal = (ImageView) view.findViewById(R.id.headview_total);
					TextView totalName = (TextView) view.findViewById(R.id.headview_totalname);
					TextView shouldName = (TextView) view.findViewById(R.id.headview_shouldname);
					TextView shouldTotal = (TextView) view.findViewById(R.id.headview_text_should);
					RelativeLayout right = (RelativeLayout) view.findViewById(R.id.headview_right);
					// Page 0: record total on the left, first summary on the right with its field
					// label.
					if (i == 0) {//总数量
						total.setText(String.valueOf(store.total));
						totalName.setText("总记录");
						imageTotal.setImageResource(R.mipmap.list_summary_total);
						try {
							//右边字段

							Map<String, JSONObject> field = moduleSet.getFields();
							JSONObject jsonObject = (JSONObject) store.summary.get(0);
							String rightFieldName = jsonObject.getString("fieldName");
							if (field != null && rightFieldName != null) {
								JSONObject object = field.get(rightFieldName.toLowerCase());
								if (object != null)
									shouldName.setText(object.getString("text"));
							}
							//右边值
							double right1 = jsonObject.getDouble("summary");
							// Values under 10000 show with two decimals and larger ones are
							// divided by 10000 with the suffix 万: 987.654 gives 987.65 and
							// 12345.678 gives 1.23万.
							if (right1 < 10000) {
								BigDecimal bigDecimal = new BigDecimal(right1);
								double right1Str = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								shouldTotal.setText(String.valueOf(right1Str));
							} else {
								double pre = right1 / 10000;
								BigDecimal bigDecimal = new BigDecimal(pre);
								double preTotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								shouldTotal.setText(String.valueOf(preTotal) + "万");
							}
							views.add(view);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (lengthS != 0) {
						// Odd count: page i pairs entries 2i-1 and 2i; with n=3 and i=1 that is
						// entries 1 and 2.
						JSONArray json = store.summary;
						Map<String, JSONObject> field = moduleSet.getFields();
						int temp = i * 2;
						try {
							JSONObject jsonObject = (JSONObject) json.get(temp - 1);
							String leftName = jsonObject.getString("fieldName");
							// An empty field name ends the whole rebuild, and both headers stay
							// hidden.
							if (TextUtils.isEmpty(leftName))
								return;
							String text = field.get(leftName.toLowerCase()).getString("text");
							double left = jsonObject.getDouble("summary");
							if (left < 10000) {
								BigDecimal bigDecimal = new BigDecimal(left);
								double lefttotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								total.setText(String.valueOf(lefttotal));
							} else {
								double pre = left / 10000;
								BigDecimal bigDecimal = new BigDecimal(pre);
								double preTotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								total.setText(String.valueOf(preTotal) + "万");
							}
							totalName.setText(text);
							JSONObject jsonObject1 = (JSONObject) json.get(temp);
							String rightName = jsonObject1.getString("fieldName");
							if (TextUtils.isEmpty(rightName))
								return;
							String text1 = field.get(rightName.toLowerCase()).getString("text");
							double right2 = jsonObject1.getDouble("summary");
							if (right2 < 10000) {
								BigDecimal bigDecimal = new BigDecimal(right2);
								double total1 = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								shouldTotal.setText(String.valueOf(total1));
							} else {
								double pre = right2 / 10000;
								BigDecimal bigDecimal = new BigDecimal(pre);
								double preTotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								shouldTotal.setText(String.valueOf(preTotal) + "万");
							}
							shouldName.setText(text1);
							views.add(view);
						} catch (JSONException e) {
							e.printStackTrace();
						}


					} else {
						JSONArray json = store.summary;
						Map<String, JSONObject> field = moduleSet.getFields();
						// Even count: page i starts at entry 2i-1; with n=2 and i=1 that is entry
						// 1, and since 2 is not less than 2 the right half is hidden.
						int temp = i * 2 - 1;
						try {
							JSONObject jsonObject = (JSONObject) json.get(temp);
							String leftName = jsonObject.getString("fieldName");
							if (TextUtils.isEmpty(leftName))
								return;
							String text = field.get(leftName.toLowerCase()).getString("text");
							double left = jsonObject.getDouble("summary");
							if (left < 10000) {
								BigDecimal bigDecimal = new BigDecimal(left);
								double total1 = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								total.setText(String.valueOf(total1));
							} else {
								double pre = left / 10000;
								BigDecimal bigDecimal = new BigDecimal(pre);
								double preTotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
								total.setText(String.valueOf(preTotal) + "万");
							}

							totalName.setText(text);
							// The right half is filled only when the next entry exists.
							if (temp + 1 < json.length()) {
								JSONObject jsonObject1 = (JSONObject) json.get(temp + 1);
								shouldName.setText(field.get(jsonObject1.getString("fieldName").toLowerCase()).getString("text"));
								double right2 = jsonObject1.getDouble("summary");
								shouldTotal.setText(right2 < 10000
										? String.valueOf(new BigDecimal(right2).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue())
										: new BigDecimal(right2 / 10000).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "万");
							} else {
								right.setVisibility(View.INVISIBLE);
							}
							views.add(view);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// A single page needs no dots.
				if (views.size() == 1) {
					mIndicatorView.setVisibility(View.GONE);
				}
				headViewPager.setVisibility(View.VISIBLE);
				// The adapter returns POSITION_NONE, so notifying makes the pager rebuild every
				// page.
				pagerAdapter.notifyDataSetChanged();
				mIndicatorView.notifyDataSetChanged();
			} else if (length == 0) {
				// Exactly one summary entry: one page with the total and that entry, and no dots.
				if (lengthS > 0) {
					View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
					TextView total = (TextView) view.findViewById(R.id.headview_text_total);
					ImageView imageTotal = (ImageView) view.findViewById(R.id.headview_should);
					TextView totalName = (TextView) view.findViewById(R.id.headview_totalname);
					TextView shouldName = (TextView) view.findViewById(R.id.headview_shouldname);
					TextView shouldTotal = (TextView) view.findViewById(R.id.headview_text_should);
					total.setText(String.valueOf(store.total));
					totalName.setText("总记录");
					imageTotal.setImageResource(R.mipmap.list_summary_total);
					try {
						//右边字段

						Map<String, JSONObject> field = moduleSet.getFields();
						JSONObject jsonObject = (JSONObject) store.summary.get(0);
						String rightFieldName = jsonObject.getString("fieldName");
						if (field != null && rightFieldName != null) {
							JSONObject object = field.get(rightFieldName.toLowerCase());
							if (object != null)
								shouldName.setText(object.getString("text"));
						}
						//右边值
						double right1 = jsonObject.getDouble("summary");
						if (right1 < 10000) {
							BigDecimal bigDecimal = new BigDecimal(right1);
							double right1Str = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							shouldTotal.setText(String.valueOf(right1Str));
						} else {
							double pre = right1 / 10000;
							BigDecimal bigDecimal = new BigDecimal(pre);
							double preTotal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
							shouldTotal.setText(String.valueOf(preTotal) + "万");
						}
						views.add(view);
						mIndicatorView.setVisibility(View.GONE);
						headViewPager.setVisibility(View.VISIBLE);
						pagerAdapter.notifyDataSetChanged();
						mIndicatorView.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			} else {
				mHeadViewSingle.setVisibility(View.VISIBLE);
				TextView totalView = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
				totalView.setText(String.valueOf(store.total));
			}

		} else if (store.summary == null || store.summary.length() == 0) {
			mHeadViewSingle.setVisibility(View.VISIBLE);
			TextView totalView = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
			totalView.setText(String.valueOf(store.total));
		}
	}

	/**
	 * Reacts only to a button becoming checked: it leaves that button as the only checked one and
	 * opens its popup with the window dimmed to 0.7.
	 */
	@Override
	public void onCheckedChanged(CompoundButton id, boolean checked) {
		if (checked) {//点击选中的radiobutton
			resetRadio();
			//弹出tablayout 消失不需要管 点击会自动消失
			((RadioButton) id).setChecked(true);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			switch (id.getId()) {
			case R.id.radiobtn_all:
				mPopupWindow.showAsDropDown(divider);
				lp.alpha = 0.7f;
				getWindow().setAttributes(lp);
				break;
			case R.id.radiobtn_filter:
				mPopupWindowGrid.showAsDropDown(divider);
				lp.alpha = 0.7f;
				getWindow().setAttributes(lp);
				break;

			case R.id.radiobtn_search:
				mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
				lp.alpha = 0.7f;
				getWindow().setAttributes(lp);
				// Focuses the search box so typing can begin at once.
				searchText.requestFocus();
				break;
			}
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

	public int getCurrentPage() {
		return currentPage;
	}

	public BaseStore getStore() {
		return store;
	}

	/**
	 * Returns the live object, so changes made by callers affect every later query.
	 */
	public JSONObject getInitSearchValues() {
		return initSearchValues;
	}

	/**
	 * Tab selection. Object tags replace tabSearchValues with the tab's values as strings and
	 * reload from page 1. String tags are the planSummary day, week and month tabs.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		if (rb.getTag() instanceof JSONObject) {
			JSONObject tag = (JSONObject) rb.getTag();
			try {
				JSONObject searchValues = tag.getJSONObject("searchValues");
				String text = tag.getString("text");
				Log.e("text", text);
				btnAll.setText(text);
				Iterator<String> iterator = searchValues.keys();
				// Replaced, so the previous tab's keys are dropped.
				tabSearchValues = new JSONObject();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = searchValues.getString(key);
					tabSearchValues.put(key, value);
				}
				// Reloads from page 1 before closing the popup.
				onRefresh();
				disMissPopUpWindow(mPopupWindow);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// String tabs set planSummaryType 1, 2 or 3, plus the global view and add suffixes
			// used by row clicks and the add entry.
			String tag = (String) rb.getTag();
			btnAll.setText(tag);
			if ("日报".equals(tag)) {
				try {
					tabSearchValues.put("planSummaryType", 1);
					// These suffixes are global, so later planSummary forms anywhere use the last
					// tab chosen.
					Global.SUFFIX_WORKVIEW = "MViewday";
					Global.SUFFIX_WORKADD = "MAddday";
					btnAll.setText("日报");
					onRefresh();
					disMissPopUpWindow(mPopupWindow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("周报".equals(tag)) {
				try {
					tabSearchValues.put("planSummaryType", 2);
					Global.SUFFIX_WORKVIEW = "MViewweek";
					Global.SUFFIX_WORKADD = "MAddweek";
					btnAll.setText("周报");
					onRefresh();
					disMissPopUpWindow(mPopupWindow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ("月报".equals(tag)) {
				try {
					tabSearchValues.put("planSummaryType", 3);
					Global.SUFFIX_WORKVIEW = "MViewmonth";
					Global.SUFFIX_WORKADD = "MAddmonth";
					btnAll.setText("月报");
					onRefresh();
					disMissPopUpWindow(mPopupWindow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tree expansion: the expand button of a row carries the node as its tag; a non-leaf node with
	 * children replaces the shown rows with those children.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof ImageButton) {
			ImageButton imageButton = (ImageButton) v;
			if (imageButton.getId() == R.id.listitem_expanded) {
				JSONObject tag = (JSONObject) imageButton.getTag();
				if (tag.has("children")) {
					try {
						// Leaf nodes do not expand.
						if (tag.getBoolean("leaf"))
							return;
						data = tag.getJSONArray("children");
						if (adapter == null) {  // this是因为用到onClick事件时可以调用这里的方法
							adapter = new ListAdapter(data, viewSet, moduleSet, this);
							mListView.setAdapter(adapter);
						} else {
							adapter.list = data;
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Handles results of card and barcode scans; cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Customer card: turn the vCard into customer fields with a nested contact, then look
			// for existing customers by company name.
			if (requestCode == RC_SCANCARD_CUSTOMER) {

				// No data means nothing to handle.
				if (data == null) {
					return;
				}

				String result = data.getStringExtra("result_vcf");
				String imgPath = data.getStringExtra("result_trimed_image");

				// 200 为识别成功，300 为用户取消
				int errCode = data.getIntExtra("error-code", 200);
				String errMsg = data.getStringExtra("error-message");

				if (errCode == 200) {
					// VcfReader turns the vCard text into a JSON object with keys such as cname
					// and mobile1, which are mapped below.
					JSONObject object = VcfReader.vcfToJson(result);
					try {
						object.put("logo", imgPath);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					final JSONObject customer = new JSONObject();
					final JSONObject contact = new JSONObject();
					// The same card value lands under different keys for customer and contact:
					// phone becomes phone for the customer and phone1 for the contact.
					try {
						if (object.has("cname")) {
							customer.put("name", object.getString("cname"));
						}
						if (object.has("mobile1")) {
							customer.put("mobile", object.getString("mobile1"));
							contact.put("mobile1", object.getString("mobile1"));
						}
						if (object.has("address")) {
							customer.put("address", object.getString("address"));
							contact.put("address", object.getString("address"));
						}
						if (object.has("website")) {
							customer.put("webUrl", object.getString("website"));
							contact.put("webUrl", object.getString("website"));
						}
						if (object.has("phone")) {
							customer.put("phone", object.getString("phone"));
							contact.put("phone1", object.getString("phone"));
						}
						if (object.has("email")) {
							customer.put("email", object.getString("email"));
							contact.put("email1", object.getString("email"));
						}
						if (object.has("fax")) {
							customer.put("fax", object.getString("fax"));
							contact.put("fax", object.getString("fax"));
						}
						if (object.has("name")) {
							customer.put("contactName", object.getString("name"));
							contact.put("name", object.getString("name"));
						}
						if (object.has("role")) {
							customer.put("appellAtion", object.getString("role"));
							contact.put("appellAtion", object.getString("role"));
						}
						if (object.has("ailas")) {
							customer.put("alias", object.getString("ailas"));
							contact.put("alias", object.getString("ailas"));
						}
						customer.put("card", imgPath);
						contact.put("card", imgPath);
						customer.put("contact", contact);
						// When the card has no company name, getString throws and the catch below
						// ends the flow without opening anything.
						final JSONObject search = new JSONObject();
						search.put("searchValue", object.getString("cname"));
						// A separate customer store, so the list's own store and rows stay
						// untouched.
						final BaseStore store = new BaseStore("customer");
						store.load(0, search, false, new OnStoreLoadListener() {
							@Override
							public void onLoaded(boolean isLoadingMore) {
								// Any match opens the match screen with the prefill; no match
								// opens the customer add form with the card data.
								if (store.datas.length() > 0) {
									Intent intent1 = Global.createIntent("customer", "customermlist", SweepActivity.class, ListActivity.this);
									if (intent1 == null) {
										return;
									}
									intent1.putExtra("searchCondition", search.toString());
									intent1.putExtra("data", customer.toString());
									intent1.putExtra("initValues", contact.toString());
									intent1.putExtra("isCustomer", true);
									startActivity(intent1);
								} else {
									Intent intent1 = Global.createIntent("customer", "customerMAdd", FormActivity.class, ListActivity.this);
									if (intent1 == null) {
										return;
									}
									intent1.putExtra("data", customer.toString());
									intent1.putExtra("isCard", true);
									startActivity(intent1);
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (errCode != 300) {
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == RC_SCANCARD_CONTACT) {
				// Contact card: the same flow as the customer card, except that isCustomer is
				// false.
				if (data == null) {
					return;
				}

				String result = data.getStringExtra("result_vcf");
				String imgPath = data.getStringExtra("result_trimed_image");

				int errCode = data.getIntExtra("error-code", 200);
				String errMsg = data.getStringExtra("error-message");

				if (errCode == 200) {
					JSONObject object = VcfReader.vcfToJson(result);
					try {
						object.put("logo", imgPath);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					final JSONObject customer = new JSONObject();
					final JSONObject contact = new JSONObject();
					try {
						if (object.has("cname")) {
							customer.put("name", object.getString("cname"));
						}
						if (object.has("mobile1")) {
							customer.put("mobile", object.getString("mobile1"));
							contact.put("mobile1", object.getString("mobile1"));
						}
						if (object.has("address")) {
							customer.put("address", object.getString("address"));
							contact.put("address", object.getString("address"));
						}
						if (object.has("website")) {
							customer.put("webUrl", object.getString("website"));
							contact.put("webUrl", object.getString("website"));
						}
						if (object.has("phone")) {
							customer.put("phone", object.getString("phone"));
							contact.put("phone1", object.getString("phone"));
						}
						if (object.has("email")) {
							customer.put("email", object.getString("email"));
							contact.put("email1", object.getString("email"));
						}
						if (object.has("fax")) {
							customer.put("fax", object.getString("fax"));
							contact.put("fax", object.getString("fax"));
						}
						if (object.has("name")) {
							customer.put("contactName", object.getString("name"));
							contact.put("name", object.getString("name"));
						}
						if (object.has("role")) {
							customer.put("appellAtion", object.getString("role"));
							contact.put("appellAtion", object.getString("role"));
						}
						if (object.has("ailas")) {
							customer.put("alias", object.getString("ailas"));
							contact.put("alias", object.getString("ailas"));
						}
						customer.put("card", imgPath);
						contact.put("card", imgPath);
						customer.put("contact", contact);
						final JSONObject search = new JSONObject();
						search.put("searchValue", object.getString("cname"));
						final BaseStore store = new BaseStore("customer");
						store.load(0, search, false, new OnStoreLoadListener() {
							@Override
							public void onLoaded(boolean isLoadingMore) {
								if (store.datas.length() > 0) {
									Intent intent1 = Global.createIntent("customer", "customermlist", SweepActivity.class, ListActivity.this);
									if (intent1 == null) {
										return;
									}
									intent1.putExtra("searchCondition", search.toString());
									intent1.putExtra("data", customer.toString());
									intent1.putExtra("initValues", contact.toString());
									intent1.putExtra("isCustomer", false);
									startActivity(intent1);
								} else {
									Intent intent1 = Global.createIntent("customer", "customerMAdd", FormActivity.class, ListActivity.this);
									if (intent1 == null) {
										return;
									}
									intent1.putExtra("data", customer.toString());
									intent1.putExtra("isCard", true);
									startActivity(intent1);
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (errCode != 300) {
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == RC_SCANCARD_TOTALVIEW) {
				// Total-view card: opens the contact add form directly, with the customer nested
				// under "customer".
				if (data == null) {
					return;
				}

				String result = data.getStringExtra("result_vcf");
				String imgPath = data.getStringExtra("result_trimed_image");

				int errCode = data.getIntExtra("error-code", 200);
				String errMsg = data.getStringExtra("error-message");

				if (errCode == 200) {
					JSONObject object = VcfReader.vcfToJson(result);
					try {
						object.put("logo", imgPath);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						final JSONObject customerJson = new JSONObject();
						final JSONObject contactJson = new JSONObject();
						if (object.has("cname")) {
							customerJson.put("name", object.getString("cname"));
						}
						if (object.has("mobile1")) {
							contactJson.put("mobile1", object.getString("mobile1"));
						}
						if (object.has("address")) {
							contactJson.put("address", object.getString("address"));
						}
						if (object.has("website")) {
							customerJson.put("webUrl", object.getString("website"));
							contactJson.put("webUrl", object.getString("website"));
						}
						if (object.has("phone")) {
							contactJson.put("phone1", object.getString("phone"));
						}
						if (object.has("email")) {
							contactJson.put("email1", object.getString("email"));
						}
						if (object.has("fax")) {
							contactJson.put("fax", object.getString("fax"));
						}
						if (object.has("name")) {
							contactJson.put("name", object.getString("name"));
						}
						if (object.has("role")) {
							contactJson.put("appellAtion", object.getString("role"));
						}
						if (object.has("ailas")) {
							contactJson.put("alias", object.getString("ailas"));
						}
						customerJson.put("card", imgPath);
						contactJson.put("card", imgPath);
						contactJson.put("customer", customerJson);

						final Intent intent1 = Global.createIntent("contact", "contactMAdd", FormActivity.class, this);
						if (intent1 == null) {
							return;
						}
						intent1.putExtra("data", contactJson.toString());
						intent1.putExtra("isCard", true);
						startActivity(intent1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (errCode != 300) {
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == RC_SCAN) {
				// Barcode result: load page 1 filtered by encyDeviceNo only, replacing the rows,
				// and turn pull-to-refresh off.
				String deviceNo = data.getExtras().getString("result");
				JSONObject searchValue = new JSONObject();
				try {
					searchValue.put("encyDeviceNo", deviceNo);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Keeps onResume from reloading the normal list over this result.
				isScan=true;
				store.load(1, searchValue, false, new OnStoreLoadListener() {
					@Override
					public void onLoaded(boolean isLoadingMore) {
						adapter.list = store.datas;
						if (adapter.list.length() < 1) {
							Toast.makeText(ListActivity.this, "设备不存在", Toast.LENGTH_SHORT).show();
						}
						initHeadViewPager();
						adapter.notifyDataSetChanged();

						if (mListView.getEmptyView() == null) {
							mListView.setEmptyView(emptyView);
						}
						mRefreshLayout.setLoading(false);
						mRefreshLayout.setRefreshing(false);
						// Pull-to-refresh stays disabled after a scan; the shown code never
						// enables it again.
						mRefreshLayout.setEnabled(false);
						emptyView.setLoading(false);
						emptyView.setRefreshing(false);
					}
				});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(JSONObject result, int status, String message) {
		try {
			// Status 0 with a non-empty data array shows the customer-exists message.
			if (status == 0 && result.getJSONArray("data").length() > 0) {
				Global.showMessage(getString(R.string.customerexist));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(int status, String message) {

	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {

	}

	@Override
	public void onFinished() {

	}

	/**
	 * Creates the pager adapter over the views field and attaches the page dots; initHeadViewPager
	 * later fills views and notifies.
	 */
	private void initheadView(RelativeLayout headviewPager) {//listhead的头部处理
		views = new ArrayList<>();
		MyViewPager viewPager = (MyViewPager) headviewPager.findViewById(R.id.listhead_viewpager);
		mIndicatorView = (CirclePageIndicator) headviewPager.findViewById(R.id.listhead_indicatorview);
		// Pages are the views themselves: instantiateItem adds the view at the position and
		// destroyItem removes it.
		pagerAdapter = new PagerAdapter() {//自定义适配器对象

			@Override
			public int getCount() {
				return views.size() == 0 ? 0 : views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(views.get(position));

				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			// POSITION_NONE makes every notify rebuild all pages, which is needed because views is
			// replaced as a whole.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		};
		viewPager.setAdapter(pagerAdapter);
		mIndicatorView.setViewPager(viewPager);
	}

	/**
	 * Static and built on the application context from x.app(), so the network callbacks can call
	 * it without an activity reference.
	 */
	public static void showMessage(String msg) {
		Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Accepts null and popups that are not showing.
	 */
	public void disMissPopUpWindow(PopupWindow popupWindow) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void setPosition(int position) {
		clickPosition = position;
	}

	public int getPosition() {
		return clickPosition;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * In multi-select mode, back leaves the mode instead of closing the screen.
	 */
	@Override
	public void onBackPressed() {
		if (!isManyClick)
			resetChevkBoxData();
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Leaves multi-select mode: bars back, flags and selection cleared, check boxes hidden. It
	 * flips isManyClick, so it must only run while multi-select is active.
	 */
	protected void resetChevkBoxData() {
		tabBar.setVisibility(View.VISIBLE);
		isManyConfirm = false;
		isManyEdit = false;
		isSpecialFareClaims = false;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			getSupportActionBar().show();
		}
		formBar.setVisibility(View.GONE);
		selectCheckBox.clear();
		// The same 20dp top padding as when the mode starts.
		mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
		adapter.setVisisble(false);
		isManyClick = !isManyClick;
		// Every row gets a false flag again.
		int length = adapter.list.length();
		checkBoxData = new ArrayList<>();
		for (int i = 0; i < length; i++) {
			checkBoxData.add(i, false);
		}
		adapter.setCheckBoxData(checkBoxData);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A row passes when every condition group holds at least one detail that compares false, so no
	 * group fully matches the row. An empty array passes every row because 0 >= 0. Example: two
	 * groups where group A has a false detail and group B is all true give failedGroups 1, and 1 < 2
	 * fails the row.
	 */
	public boolean hasUserOption(JSONArray userOptConditions, JSONObject data) {

		// Counts the groups with a false detail; details missing any of fieldName, operator, value
		// or dbType are skipped, so a group with no comparable detail never counts.
		int failedGroups = 0;
		for (int i = 0; i < userOptConditions.length(); i++) {
			JSONObject object;
			try {
				object = userOptConditions.getJSONObject(i);
				// Only checks that "name" exists. A group without it throws, is not counted in
				// failedGroups, and so fails the row.
				object.getString("name");
				if (object.has("userOptConditionDetail")) {
					JSONArray userOptConditionDetail = object.getJSONArray("userOptConditionDetail");
					for (int j = 0; j < userOptConditionDetail.length(); j++) {
						JSONObject jsonObject = userOptConditionDetail.getJSONObject(j);
						if (jsonObject.has("fieldName") && jsonObject.has("operator") && jsonObject.has("value") && jsonObject.has("dbType")) {

							String fieldName = jsonObject.getString("fieldName");
							String operator = jsonObject.getString("operator");
							String value = jsonObject.getString("value");
							String dbType = jsonObject.getString("dbType");
							// The row's value for the field goes through ValueUtil.valueFromJSON
							// before the comparison.
							boolean compare = compare(operator, value, ValueUtil.valueFromJSON(data, fieldName), dbType, jsonObject);
							if (!compare) {
								failedGroups++;
								break;
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// failedGroups counts groups, not details. The break above stops at the first false detail so a
		// group adds at most 1.
		return failedGroups >= userOptConditions.length();

	}

	/**
	 * Tests one condition detail against a row value: emptiness checks first, then the current
	 * employee for object or array fields, then dates, comma lists, and plain comparisons. Any
	 * case not matched returns false.
	 */
	protected boolean compare(String operator, String value, Object fieldValue, String
			dbType, JSONObject jsonObject) {
		// With emptyType set, only the empty check runs and the operator is ignored.
		String emptyType = "";

		if (jsonObject.has("emptyType")) {
			try {
				emptyType = jsonObject.getString("emptyType");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 1 is true when the field is empty, 2 is true when it is not, and any other number or
		// unmet case is false.
		if (!ValueUtil.isEmpty(emptyType)) {
			switch (Integer.parseInt(emptyType)) {
			case 1:
				if (ValueUtil.isEmpty(fieldValue))
					return true;
				break;
			case 2:
				if (!ValueUtil.isEmpty(fieldValue))
					return true;
				break;
			default:
				break;
			}
			return false;
		}
		// An object field compared to "me" with toMany false checks the object's id against the
		// current employee id with the operator.
		if (fieldValue instanceof JSONObject) {
			if (value.equals("me")) {
				try {
					boolean toMany = jsonObject.getBoolean("toMany");
					long employeeId = Global.EMPLOYEE_ID;
					if (!toMany) {
						return ValueUtil.evalExpression(
								Long.parseLong(((JSONObject) fieldValue).getString("id")),
								employeeId, operator);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (fieldValue instanceof JSONArray) {
			// An array field compared to "me" with toMany true tests the ids of its items.
			if (value.equals("me")) {
				try {
					boolean toMany = jsonObject.getBoolean("toMany");
					long employeeId = Global.EMPLOYEE_ID;
					List<String> list = new ArrayList<>();
					if (toMany) {//to-Many关系的处理
						for (int i = 0; i < ((JSONArray) fieldValue).length(); i++) {
							list.add(((JSONArray) fieldValue).getJSONObject(i).getString("id"));
						}
						// Example: ids ["5","9"] with employee 9: "in" is true, while "notin"
						// counts 1 mismatch of 2 and so is false.
						if (operator.equals("in") || operator.equals("==")) {
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).equals(String.valueOf(employeeId))) {
									return true;
								}
							}
						} else if (operator.equals("notin") || operator.equals("!=")) {
							int mismatches = 0;
							for (int i = 0; i < list.size(); i++) {
								if (!list.get(i).equals(String.valueOf(employeeId))) {
									mismatches++;
								}
							}
							if (mismatches == list.size()) {
								return true;
							}
						}
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if (fieldValue == null) {
			// A null field never passes.
			return false;
		} else if (dbType.equals("java.util.Date"))//请注意这里，date的fieldValue是 UTC格式
		{
			// The condition value is read as local "yyyy-MM-dd HH:mm:ss" and the field through
			// Global.UTCFORMAT; their milliseconds are compared with the operator.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			try {
				Date parse = format.parse(value);
				return ValueUtil.evalExpression(
						Global.UTCFORMAT.parse((String) fieldValue).getTime(),
						parse.getTime(), operator);
			} catch (ParseException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// Comma lists split into choices: value "1,3" with field 2 makes "in" false and
			// "notin" true, since there are 2 mismatches of 2.
			String[] strings;
			if (value.contains(",")) {
				strings = value.split(",");
			} else {
				strings = new String[]{value};
			}

			if (operator.equals("in")) {
				for (int i = 0; i < strings.length; i++) {
					if (strings[i].equals(String.valueOf(fieldValue))) {
						return true;
					}
				}

			} else if (operator.equals("notin")) {
				int mismatches = 0;
				for (int i = 0; i < strings.length; i++) {
					if (!strings[i].equals(String.valueOf(fieldValue))) {
						mismatches++;
					}
				}
				if (mismatches == strings.length) {
					return true;
				}
			} else if (fieldValue != null && !TextUtils.isEmpty(value)) {
				// Every other operator compares strings through ValueUtil when the value is not
				// empty.
				return ValueUtil.compareString(fieldValue.toString(), value.toString(), operator);
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate.
		ExitAppUtils.getInstance().delActivity(this);

	}

	/**
	 * Resetting the configuration to defaults on every call keeps the font scale at 1.0 whatever
	 * the system setting.
	 */
	@Override
	public Resources getResources() {//禁止字体放大
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	public ListActivity getInstance() {
		return this;
	}

	/**
	 * Row-click handler a view can supply; it gets the row view, the row's JSON and this activity,
	 * and replaces the default row navigation.
	 */
	public interface OnListItemClick {
		void onItemClick(View view, JSONObject data, ListActivity activity);
	}
}
