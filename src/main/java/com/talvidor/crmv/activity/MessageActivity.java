/*
 * Shows the "notify" module's messages in a pull-to-refresh list that pages as the user scrolls,
 * with a summary pager in the list header and three popups for tabs, a dictionary filter and a
 * keyword search. Every kind of reload goes through store.load with the shared tabSearchValues
 * object. Each load reports back to onLoaded, which either appends the store's JSON to messageData
 * or replaces it, depending on isResume, and then updates the adapter and the header. Tapping a
 * message opens a FormActivity for the message's target module and then posts a toRead call with
 * the message id. onCreate must call initListener before initView and initSearchBar, because those
 * two use listPopGroup, popWindowLinear and searchText, which initListener creates.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListPopGridAdapter;
import com.talvidor.crmv.adapter.MessageListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.MessageModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.CirclePageIndicator;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.MyViewPager;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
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
 * The ViewInject fields below are filled by xUtils view injection, so onCreate touches them only
 * after super.onCreate has returned.
 */
@ContentView(R.layout.activity_message)
public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OnListLoadListener,
        RadioGroup.OnCheckedChangeListener,OnStoreLoadListener,CompoundButton.OnCheckedChangeListener{

    /**
     * The page number, counted from 1. onRefresh sets it back to 1, onLoad adds one for each extra
     * page, and onResume and the filter and search reloads fetch whatever page it holds at that
     * moment.
     */
    private int currentPage = 1;
    /**
     * onPause records the list's first visible row here and the pixel offset of its top in
     * currentPositionTop; onRefresh sets both back to zero.
     */
    private int currentPositionTop;
    private int currentPosition;
    /**
     * The config of the "notify" module. It supplies the fields used for summary labels, the
     * dictionary fields that make up the filter grids, and the mohu list used as the search hint.
     */
    private ModuleModel moduleSet;
    /**
     * The "notifymlist" view of that module; its tab items become the radio buttons in the tab
     * popup.
     */
    private ViewModel viewSet;
    private MessageListAdapter adapter;
    private RelativeLayout headViewPager;
    private CirclePageIndicator mIndicatorView;
    private PagerAdapter pagerAdapter;
    /**
     * Becomes true once initHeadViewPager has built pages from a non-empty summary, so the pager
     * is filled only once for the life of the activity and later loads leave those pages
     * unchanged.
     */
    private boolean isAdd;
    /**
     * Parameters sent with every store load. A tab replaces the whole object but keeps the
     * caller's condition; the filter sets "searchCondition" and the search sets "searchValue" on it.
     */
    private JSONObject tabSearchValues = new JSONObject();
    /**
     * The caller's searchCondition extra as read in initView, or null when none was passed.
     */
    private JSONArray callerCondition;
    /**
     * The list that MessageListAdapter displays. It is changed in place and never replaced, so a
     * call to notifyDataSetChanged is enough for the adapter to show the new contents.
     */
    private List<MessageModel.DataBean> messageData = new ArrayList<>();
    private Gson gson = new Gson();
    private EditText searchText;
    protected RadioGroup listPopGroup;
    private PopupWindow mPopupWindow;
    private PopupWindow mPopupWindowGrid, mPopupWindowSearch;
    /**
     * For each dictionary field key, the options picked in the filter grid, stored as an array of
     * {value, text} objects. The OK button rebuilds it from the grids each time it is pressed.
     */
    private Map<String, JSONArray> selectedMap = new HashMap();
    private LinearLayout popWindowLinear;
    /**
     * A scratch array that the OK handler creates afresh for each dictionary field.
     */
    private JSONArray selectArray;
    /**
     * Maps each dictionary field key to its grid adapter. The OK handler reads the current
     * selection of every field from these adapters.
     */
    private HashMap<String, ListPopGridAdapter> selectMap = new HashMap<>();
    /**
     * The views that back the header pager, one per summary page. initheadView replaces this list,
     * and initHeadViewPager adds pages to it.
     */
    private ArrayList<View> views = new ArrayList<>();
    /**
     * The store for "notify". After a load, this class reads its json, summary, total, datas and
     * pageSize().
     */
    private BaseStore store;
    private RelativeLayout mHeadViewSingle;
    /**
     * When this is true, the next onLoaded replaces messageData with the page that was just
     * fetched; when it is false, the page is appended to the list.
     */
    private boolean isResume = false;
    @ViewInject(R.id.list_refreshlayout)
    private RefreshLayout mRefreshLayout;
    @ViewInject(R.id.radiobtn_filter)
    private MyRadioButton btnFilter;
    @ViewInject(R.id.radiobtn_search)
    private MyRadioButton btnSearch;
    @ViewInject(R.id.list_all)
    private RelativeLayout listAll;
    @ViewInject(R.id.radiobtn_all)
    protected MyRadioButton btnAll;
    @ViewInject(R.id.list_listview)
    private ListView mListView;
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout emptyView;
    @ViewInject(R.id.list_divider)
    protected View divider;

    /**
     * super.onCreate runs first so that the layout and the injected views exist. After that,
     * initListener builds the popups, initView wires the list and tabs into them, and
     * initSearchBar fills the filter popup.
     */
    @Nullable
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initListener();
        initView();
        initSearchBar();
    }

    /**
     * Sets up the list, its header, the caller's condition and the tabs. It issues no load itself,
     * because onResume triggers the first load after onCreate.
     */
    private void initView() {
        getActionBar().setTitle(getString(R.string.message_title));
        moduleSet = ModuleUtil.getModuleMap().get("notify");
        viewSet = moduleSet.getView().get("notifymlist");
        adapter = new MessageListAdapter(this,messageData);
        store = StoreUtil.getStore("notify");
        // The caller's filter goes with every load: one condition object (TodayTodo's unread
        // tile) or several under "searchCondition", as ListActivity reads the same extra.
        String searchCondition = getIntent().getStringExtra("searchCondition");
        if (!ValueUtil.isEmpty(searchCondition)) {
            try {
                JSONObject condition = new JSONObject(searchCondition);
                // For example, an extra of the form {"searchFieldName":...} is wrapped into a
                // one-element array, while {"searchCondition":[a,b]} has its array used exactly as
                // given.
                callerCondition = condition.has("searchCondition")
                        ? condition.getJSONArray("searchCondition") : new JSONArray().put(condition);
                tabSearchValues.put("searchCondition", callerCondition);
            } catch (JSONException e) {
                // If the extra is not valid JSON, the error is only logged; callerCondition stays
                // null and loads go out without a caller condition.
                e.printStackTrace();
            }
        }
        // Both RefreshLayouts get the same listeners, so pulling down or loading more also works
        // while the empty view is the one on screen.
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        emptyView.setOnListLoadListener(this);
        emptyView.setOnRefreshListener(this);
        // The header holds both the summary pager layout and a single-total layout.
        // initHeadViewPager makes one of them visible, depending on the summary.
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_headview,null,false);
        headViewPager = (RelativeLayout) headView.findViewById(R.id.headview_relative);
        mHeadViewSingle= (RelativeLayout) headView.findViewById(R.id.headview);
        initheadView(headViewPager);
        // The header is added before setAdapter, as ListView requires on older platform versions.
        mListView.addHeaderView(headView);
        mListView.setAdapter(adapter);
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Because of the header, ListView wraps the adapter in a
                    // HeaderViewListAdapter. It reports -1 as the id of the header row, and for
                    // other rows it returns the adapter's id, which is then used as the index into
                    // messageData.
                    int realPos = (int)parent.getItemIdAtPosition(position);
                    if (realPos == -1) {
                        return;
                    }
                    MessageModel.DataBean dataBean = messageData.get(realPos);
                    // The bean is turned into JSON with Gson and then parsed into a JSONObject, so
                    // that jumpToMessage can read its fields with org.json.
                    String mes = gson.toJson(dataBean);
                    JSONObject object = new JSONObject(mes);
                    jumpToMessage(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The tab row is hidden when the view defines no tabs or when the caller passes
        // showlisttab=false.
        if (viewSet.getTabItems() == null
                || viewSet.getTabItems().length() == 0 || !getIntent().getBooleanExtra("showlisttab", true)) {
            listAll.setVisibility(View.GONE);
        } else {
            // The listener is attached before any check() call, so checking the initial object tab
            // fires onCheckedChanged, which applies that tab's searchValues and reloads.
            listPopGroup.setOnCheckedChangeListener(this);
            for (int i = 0; i < viewSet.getTabItems().length(); i++) {
                JSONObject jsonObject;
                try {
                    // A tab item is either an object with "text" and "searchValues", whose tag
                    // onCheckedChanged acts on, or a plain string, whose tag onCheckedChanged
                    // ignores.
                    if (viewSet.getTabItems().get(i) instanceof JSONObject) {
                        jsonObject = viewSet.getTabItems().getJSONObject(i);
                        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        radioButton.setText(jsonObject.getString("text"));
                        radioButton.setTag(jsonObject);
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1f);
                        listPopGroup.addView(radioButton, params);
                        // An object tab is pre-checked only when it sits at index 1, and a string
                        // tab only when it sits at index 0.
                        if (i == 1) {
                            listPopGroup.check(radioButton.getId());
                        }
                    } else if (viewSet.getTabItems().get(i) instanceof String) {
                        String str = (String) viewSet.getTabItems().get(i);
                        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        radioButton.setText(str);
                        radioButton.setTag(str);
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1f);
                        listPopGroup.addView(radioButton, params);
                        if (i == 0) {
                            listPopGroup.check(radioButton.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Chooses where a tapped message leads. The module comes from module.moduleId after
     * ModuleUtil.transformModule, and is "notify" when that id is absent. Workflow tasks are
     * resolved on the server first. Any other module either loads its record by objectId or opens
     * with the message itself as the form data.
     */
    private void jumpToMessage(JSONObject object){
        try {
            Log.e("object",object.toString());
            String module = "notify";
            if (object.has("module") && object.getJSONObject("module").has("moduleId")) {
                module = ModuleUtil.transformModule(object.getJSONObject("module").getString("moduleId"));
            }
            // For a workflow task, the server maps the task id to the module and view data that
            // the form needs.
            if (module.equals("myTaskWF")) {
                Intent intent = new Intent(this, FormActivity.class);
                if (object.has("objectId")) {
                    // getInt throws when objectId is not numeric. The outer catch then logs the
                    // error and nothing opens.
                    int taskId = object.getInt("objectId");
                    CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
                    params.addQueryStringParameter("taskId", taskId + "");
                    params.addQueryStringParameter("searchTaskType", "true");
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            try {
                                JSONObject respones = new JSONObject(s);
                                // A reply that lacks moduleId or viewData means the task no longer
                                // resolves. The else branch then shows a notice, marks the message
                                // read and reloads the list.
                                if (respones.has("moduleId") && respones.has("viewData")) {
                                    String moduleId = respones.getString("moduleId");
                                    JSONObject viewData = respones.getJSONObject("viewData");
                                    // taskType is required too. If it is missing, the
                                    // JSONException is caught below and no form opens.
                                    int taskType = respones.getInt("taskType");
                                    String taskModule = ModuleUtil.transformModule(moduleId);
                                    // When the task's module has no config loaded,
                                    // Global.getModuleSet is called for it and a message is shown,
                                    // and the method returns without opening a form or marking the
                                    // message read.
                                    if (!ModuleUtil.hadModuleSet(taskModule)) {
                                        Global.getModuleSet(taskModule);
                                        Global.showMessage(x.app().getString(R.string.unknowmodule));
                                        return;
                                    }
                                    ModuleModel taskModuleModel = ModuleUtil.getModuleMap().get(taskModule);
                                    String mview = taskModule + "MView";
                                    // The view map is keyed in lower case. For example, a module
                                    // "leave" gives the extra viewId "leaveMView", but the lookup
                                    // checks for "leavemview".
                                    if (taskModuleModel.getView().containsKey(mview.toLowerCase())) {
                                        intent.putExtra("module", taskModule);
                                        intent.putExtra("viewId", taskModule + "MView");
                                        intent.putExtra("data", viewData.toString());
                                        // Task forms open read-only, with the task id and the task
                                        // type passed along.
                                        intent.putExtra("readOnly", true);
                                        intent.putExtra("id", taskId);
                                        intent.putExtra("taskType", taskType);
                                        startActivity(intent);
                                        // The message is marked read only after startActivity. The
                                        // ids parameter is a one-element JSON array as text, so an
                                        // id of 42 is sent as "[42]". The reply is ignored.
                                        CommonRequestParams toRead = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                        toRead.addQueryStringParameter("ids", "[" + object.getString("id") + "]");
                                        x.http().post(toRead, new CommonHttpCallback(new HttpCallbackListener() {
                                            @Override
                                            public void onSuccess(JSONObject result, int requestType, String url) {

                                            }

                                            @Override
                                            public void onError(int requestType, String url) {

                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException cex) {

                                            }

                                            @Override
                                            public void onFinished() {

                                            }
                                        }, 0));
                                    } else {
                                        Global.showMessage(x.app().getString(R.string.unknowview));
                                        return;
                                    }
                                } else {
                                    // Shows a fixed notice, then marks the message read.
                                    Global.showMessage("该消息已被处理");
                                    CommonRequestParams toRead = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                    toRead.addQueryStringParameter("ids", "[" + object.getString("id") + "]");
                                    x.http().post(toRead, new CommonHttpCallback(new HttpCallbackListener() {
                                        @Override
                                        public void onSuccess(JSONObject result, int requestType, String url) {
                                            // isResume is set so that the reload replaces the list
                                            // with a fresh copy of the current page instead of
                                            // appending duplicate rows.
                                            isResume = true;
                                            store.load(currentPage, tabSearchValues, false, MessageActivity.this);
                                        }

                                        @Override
                                        public void onError(int requestType, String url) {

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
                        public void onError(Throwable throwable, boolean b) {
                            // A request failure only shows a message; nothing is opened and
                            // nothing is marked read.
                            Global.showMessage("数据请求失败");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                } else {
                    // A task message without objectId cannot be looked up, so only a notice is
                    // shown.
                    Global.showMessage("数据加载失败");
                }
            } else {
                // Other modules open the view named module + "MView". When Global.createIntent
                // returns null, the method returns with nothing opened and nothing marked read.
                String mview = module + "MView";
                Intent intent = Global.createIntent(module, mview, FormActivity.class, this);
                if (intent == null) return;
                // If no store exists for the module, nothing happens at all.
                final BaseStore store2 = StoreUtil.getStore(module);
                if (store2 != null) {
                    if (object.has("objectId")) {
                        // The record is fetched by id. onLoaded ignores isSuccess and only checks
                        // whether datas holds anything; when it is empty, no form opens and the
                        // message stays unread.
                        store2.loadById(object.getString("objectId"), new OnStoreLoadListener() {
                            @Override
                            public void onLoaded(boolean isSuccess) {
                                try {
                                    if (store2.datas.length() > 0) {
                                        Object jsonObject = store2.datas.get(0);
                                        // The first loaded record becomes the form's data, and
                                        // refresh=true is passed with it.
                                        intent.putExtra("data", jsonObject.toString());
                                        intent.putExtra("refresh", true);
                                        startActivity(intent);
                                        CommonRequestParams toRead = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                        toRead.addQueryStringParameter("ids", "[" + object.getString("id") + "]");
                                        x.http().post(toRead, new CommonHttpCallback(new HttpCallbackListener() {
                                            @Override
                                            public void onSuccess(JSONObject result, int requestType, String url) {

                                            }

                                            @Override
                                            public void onError(int requestType, String url) {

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
                        });
                    } else {
                        // Without an objectId, the message object itself is handed to the form.
                        intent.putExtra("data", object.toString());
                        intent.putExtra("refresh", true);
                        startActivity(intent);
                        CommonRequestParams toRead = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                        toRead.addQueryStringParameter("ids", "[" + object.getString("id") + "]");
                        x.http().post(toRead, new CommonHttpCallback(new HttpCallbackListener() {
                            @Override
                            public void onSuccess(JSONObject result, int requestType, String url) {

                            }

                            @Override
                            public void onError(int requestType, String url) {

                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        }, 0));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException on any path above ends the tap silently, apart from the logged stack
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * Called on pull-down and after a tab change. It goes back to page 1, turns on the loading
     * indicators of both layouts and reloads.
     */
    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        emptyView.setLoading(true);
        refresh();
    }

    /**
     * Clears the list before loading and sets isResume to false, so onLoaded appends the fetched
     * page into an empty list. It uses currentPage as it stands; unlike onRefresh, the filter and
     * search handlers do not reset it before calling this.
     */
    public void refresh(){
        messageData.clear();
        isResume = false;
        store.load(currentPage,tabSearchValues,false,this);
    }

    /**
     * Handles the result of every store.load issued by this class. On success, store.json is
     * parsed into MessageModel. For example, if page 1 shows 20 rows and onLoad fetches page 2
     * with isResume false, the list grows to 40 rows; with isResume true it holds only the rows of
     * the page just fetched.
     */
    @Override
    public void onLoaded(boolean isSuccess) {

        if (isSuccess){
            MessageModel model = gson.fromJson(store.json,MessageModel.class);
            List<MessageModel.DataBean> data = model.getData();
            if (isResume){
                messageData.clear();
                messageData.addAll(data);
            }else {
                messageData.addAll(data);
            }
            // The header is built after the data because it reads store.summary and store.total
            // from the same load.
            initHeadViewPager();
            adapter.notifyDataSetChanged();
        }
        // The empty view is attached on the first callback, so it cannot appear before the first
        // load has answered.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }
        // The indicators are switched off whether the load succeeded or failed.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
    }

    /**
     * Fetches the next page while more rows remain and no refresh is running. For example, with
     * pageSize 20 and currentPage 2, a total of 45 gives 40 < 45 and page 3 is loaded, but a total
     * of 40 stops here.
     */
    @Override
    public void onLoad() {
        if (store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !emptyView.isRefreshing()) {
            ++currentPage;
            isResume = false;
            // The third argument is true only here, marking a load-more request as opposed to a
            // first-page or replacing load.
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            mRefreshLayout.setLoading(false);
            emptyView.setLoading(false);
        }
    }

    /**
     * Runs after onCreate and whenever the user returns, for example from a form opened by a tap.
     * It reloads page currentPage with isResume set, so the list is replaced by that page.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        store.load(currentPage, tabSearchValues, false, this);
    }
    @Override
    public void onPause(){
        currentPosition = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        // getChildAt(0) is null when the list shows no rows, and the offset then counts as 0.
        currentPositionTop = view == null ? 0 : view.getTop();;
        super.onPause();
    }
    /**
     * Applies a tab picked in the tab popup. Only object tags take effect. A missing
     * "searchValues" or "text" throws before tabSearchValues is touched, so the previous state is
     * kept.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
        if (radioButton.getTag() instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) radioButton.getTag();
            try {
                JSONObject searchValue = jsonObject.getJSONObject("searchValues");
                Iterator iterator = searchValue.keys();
                String text = jsonObject.getString("text");
                // The "All" button shows the name of the chosen tab.
                btnAll.setText(text);
                // A new object drops any filter searchCondition and search searchValue; the
                // caller's condition is put back. All tab values are stored as strings.
                tabSearchValues = new JSONObject();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    tabSearchValues.put(key, searchValue.getString(key));
                }
                if (callerCondition != null) {
                    tabSearchValues.put("searchCondition", callerCondition);
                }
                // Reloads from page 1 with the new values, then closes the tab popup.
                onRefresh();
                disMissPopUpWindow(mPopupWindow);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Builds the tab, filter and search popups and wires the three buttons that open them. Each
     * popup dims the window to alpha 0.7 while it is shown, and its dismiss listener restores
     * alpha 1.
     */
    private void initListener() {
        View popView = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        listPopGroup = (RadioGroup) popView.findViewById(R.id.list_pop);
        // Passing true makes the popup focusable, and together with setOutsideTouchable a tap
        // outside it dismisses it, which runs the dismiss listener and undims the window.
        mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                MessageActivity.this.getWindow().setAttributes(lp);
            }
        });

        // For a RadioButton, the first tap checks it and onCheckedChanged shows the popup before
        // onClick runs; onClick then sees the popup is already showing. A later tap on the already
        // checked button does not toggle it, so only onClick opens the popup again.
        btnAll.setOnCheckedChangeListener(this);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow != null && !mPopupWindow.isShowing()) {
                    mPopupWindow.showAsDropDown(divider);
                    WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    MessageActivity.this.getWindow().setAttributes(lp);
                }
            }
        });

        View manager = getLayoutInflater().inflate(R.layout.layout_list_grid, null);
        // popWindowLinear stays empty here; initSearchBar adds one grid to it per dictionary
        // field.
        popWindowLinear = (LinearLayout) manager.findViewById(R.id.list_linear);

        Button managerOK = (Button) manager.findViewById(R.id.manager_ok);
        Button managerCancle = (Button) manager.findViewById(R.id.manager_cancle);

        // Turns the grid selections into query conditions. Each selected grid position gives an
        // option text, and the text is matched against the field's options to get the stored
        // value.
        managerOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Iterator iterator = selectMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ListPopGridAdapter adapter1 = (ListPopGridAdapter) entry.getValue();
                    String key = (String) entry.getKey();
                    List<String> list = adapter1.getList();
                    // The selection map holds each selected position as both key and value, and
                    // the value is used as the index into the grid's text list.
                    Map<Integer, Integer> selectLis = adapter1.getSelectList();
                    Iterator iterator1 = selectLis.entrySet().iterator();
                    selectArray = new JSONArray();
                    while (iterator1.hasNext()) {
                        JSONObject values = new JSONObject();
                        Map.Entry entry1 = (Map.Entry) iterator1.next();

                        String s = list.get((int) entry1.getValue());
                        JSONObject jsonObject = moduleSet.getDictFields().get(key);
                        try {
                            JSONArray options = jsonObject.getJSONArray("options");
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject jsonObject1 = options.getJSONObject(i);
                                // Matching is done by text, so every option whose text equals the
                                // selected one is added, and options with empty text never match
                                // because the grid left them out.
                                if (jsonObject1.getString("text").equals(s)) {
                                    values = new JSONObject();
                                    values.put("value", jsonObject1.get("value"));
                                    values.put("text", s);
                                    selectArray.put(values);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // A field whose grid has nothing selected is stored with an empty array.
                    selectedMap.put(key, selectArray);
                }
                // For example, field "status" with values 1 and 3 selected becomes
                // {"searchFieldName":"status","dbType":"java.lang.Integer","searchFieldOperation":"in","searchFieldValue":[1,3]}.
                JSONArray searchCondition = new JSONArray();
                if (selectedMap != null) {
                    Iterator iterator1 = selectedMap.keySet().iterator();
                    while (iterator1.hasNext()) {
                        String key = (String) iterator1.next();
                        JSONObject singleSearchMap = new JSONObject();
                        try {
                            singleSearchMap.put("searchFieldName", key);
                            singleSearchMap.put("dbType", "java.lang.Integer");
                            singleSearchMap.put("searchFieldOperation", "in");

                            final JSONArray searchFieldValue = new JSONArray();
                            JsonUtil.eachJSONArray(selectedMap.get(key), new OnJSONArrayEachListener() {
                                @Override
                                public boolean onEach(JSONObject json, int index) {
                                    try {
                                        // getInt throws for a value that cannot be read as an int;
                                        // that value is logged and left out.
                                        searchFieldValue.put(json.getInt("value"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            singleSearchMap.put("searchFieldValue", searchFieldValue);
                            // Fields with no values produce no condition at all.
                            if (searchFieldValue.length() != 0) {
                                searchCondition.put(singleSearchMap);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                try {
                    if (searchCondition.length() > 0) {
                        tabSearchValues.put("searchCondition", searchCondition);
                    } else {
                        // With nothing selected, the key is set to an empty string rather than
                        // removed.
                        tabSearchValues.put("searchCondition", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("tabSearchValues", tabSearchValues.toString());
                // Reloads without closing the popup first, then dismisses it.
                refresh();
                disMissPopUpWindow(mPopupWindowGrid);
            }
        });

        managerCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the popup; the marks in the grids stay as they are and apply
                // at the next OK.
                disMissPopUpWindow(mPopupWindowGrid);
            }
        });
        mPopupWindowGrid = new PopupWindow(manager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowGrid.setTouchable(true);
        mPopupWindowGrid.setFocusable(true);
        mPopupWindowGrid.setOutsideTouchable(true);
        mPopupWindowGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                MessageActivity.this.getWindow().setAttributes(lp);
            }
        });
        btnFilter.setOnCheckedChangeListener(this);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindowGrid != null && !mPopupWindowGrid.isShowing()) {
                    mPopupWindowGrid.showAsDropDown(divider);
                    WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    MessageActivity.this.getWindow().setAttributes(lp);
                }
            }
        });

        // The search popup is shown at the top of the window instead of dropping down from the
        // divider.
        View search = getLayoutInflater().inflate(R.layout.layout_list_search, null);
        searchText = (EditText) search.findViewById(R.id.searchView);
        TextView quick = (TextView) search.findViewById(R.id.btn_quick);
        mPopupWindowSearch = new PopupWindow(search, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowSearch.setTouchable(true);
        mPopupWindowSearch.setFocusable(true);
        mPopupWindowSearch.setOutsideTouchable(true);
        mPopupWindowSearch.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                lp.alpha = 1f;
                MessageActivity.this.getWindow().setAttributes(lp);
            }
        });
        btnSearch.setOnCheckedChangeListener(this);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindowSearch != null && !mPopupWindowSearch.isShowing()) {
                    // Focus is requested before showing, so the field has the cursor when the
                    // popup opens.
                    searchText.requestFocus();
                    mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    WindowManager.LayoutParams lp = MessageActivity.this.getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    MessageActivity.this.getWindow().setAttributes(lp);
                }
            }
        });

        quick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button only closes the popup; it changes no search value.
                disMissPopUpWindow(mPopupWindowSearch);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the IME search action reads the text. An empty field sets searchValue to
                // "", and the text stays in tabSearchValues for later loads until the next search
                // or tab change.
                switch (i) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        try {
                            tabSearchValues.put("searchValue", searchText.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refresh();
                        disMissPopUpWindow(mPopupWindowSearch);
                        break;
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            }
        });
    }

    /**
     * Unchecks all three buttons so that only the button just checked stays checked. Each uncheck
     * calls onCheckedChanged with false, which does nothing.
     */
    private void resetRadio() {
        btnAll.setChecked(false);
        btnFilter.setChecked(false);
        btnSearch.setChecked(false);
    }

    /**
     * Sets the search hint and builds the filter grids. The mohu entries are joined with commas,
     * so ["name","phone"] gives the hint "name,phone", and an empty result falls back to a fixed
     * hint. Grids are built only when fields is non-null and dictFields is not empty.
     */
    protected void initSearchBar() {

        Map<String, JSONObject> fields = moduleSet.getFields();
        if (fields != null && moduleSet.getDictFields().size() > 0) {
            if (moduleSet.getMohu() != null) {
                JSONArray mohu = moduleSet.getMohu().get("mohu");
                StringBuilder hit = new StringBuilder();

                for (int i = 0; i < mohu.length(); i++) {
                    try {
                        String s = (String) mohu.get(i);
                        if (i < mohu.length() - 1) {
                            hit.append(s);
                            hit.append(",");
                        } else {
                            hit.append(s);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!ValueUtil.isEmpty(hit.toString())) {
                    searchText.setHint(hit.toString());
                } else {
                    searchText.setHint("请输入...");
                }
            }
            // Both maps are replaced, so the OK handler sees only the grids built here.
            selectedMap = new HashMap();
            selectMap = new HashMap<>();
            Iterator it = moduleSet.getDictFields().keySet().iterator();
            while (it.hasNext()) {
                String next = (String) it.next();
                View inflate = getLayoutInflater().inflate(R.layout.list_popupwindow, null);
                TextView title = (TextView) inflate.findViewById(R.id.list_tittle);
                MyGridView pop = (MyGridView) inflate.findViewById(R.id.list_pop_grids);
                try {
                    JSONObject jsonObject = moduleSet.getDictFields().get(next);
                    List<String> list = new ArrayList<>();
                    // Options with empty text are skipped, so grid positions may not line up with
                    // option indices; this is why the OK handler matches by text and not by
                    // position.
                    if (jsonObject.has("options")) {
                        JSONArray options = jsonObject.getJSONArray("options");
                        for (int i = 0; i < options.length(); i++) {
                            JSONObject jsonObject1 = options.getJSONObject(i);
                            String text = jsonObject1.getString("text");
                            if (!ValueUtil.isEmpty(text)) {
                                list.add(text);
                            }
                        }
                    }

                    final ListPopGridAdapter adapter = new ListPopGridAdapter(this, list);
                    pop.setAdapter(adapter);
                    adapter.setSelection(-1);
                    selectMap.put(next, adapter);
                    // Each grid has its own selection map of position to position, which the
                    // adapter receives through setSelectList.
                    final Map selectList = new HashMap();

                    pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A tap toggles one position. For example, with {0, 2} selected,
                            // tapping 2 leaves {0}, and tapping 1 then gives {0, 1}.
                            if (selectList.containsValue(position)) {
                                Map newLis = new HashMap();
                                Iterator iterator = selectList.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iterator.next();
                                    Integer value = entry.getValue();
                                    // value is unboxed here, so this compares numbers and not
                                    // Integer references.
                                    if (value != position) {
                                        newLis.put(value, value);
                                    }
                                }
                                selectList.clear();
                                selectList.putAll(newLis);
                            } else {
                                selectList.put(position, position);
                            }
                            adapter.setSelectList(selectList);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Each grid's title is the dictionary field's label; a missing label throws
                    // and that grid is not added.
                    title.setText(jsonObject.getString("label"));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    popWindowLinear.addView(inflate, layoutParams);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (moduleSet.getMohu() != null) {
            // Without dictionary fields, only the search hint is set, and the filter popup stays
            // empty.
            JSONArray mohu = moduleSet.getMohu().get("mohu");
            StringBuilder hit = new StringBuilder();
            for (int i = 0; i < mohu.length(); i++) {
                try {
                    String s = (String) mohu.get(i);
                    if (i < mohu.length() - 1) {
                        hit.append(s);
                        hit.append(",");
                    } else {
                        hit.append(s);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!ValueUtil.isEmpty(hit.toString())) {
                searchText.setHint(hit.toString());
            } else {
                searchText.setHint("请输入...");
            }
        }
    }

    /**
     * Handles checking one of the three bar buttons. The nested setChecked calls on the button
     * being reported do not call this listener again, because CompoundButton skips broadcasting
     * while it is already broadcasting; the other two buttons report false, which is ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            resetRadio();
            ((RadioButton) compoundButton).setChecked(true);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            // Each button opens its own popup and dims the window; the search popup also takes
            // focus for typing.
            switch (compoundButton.getId()){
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
                    searchText.requestFocus();
                    break;
            }
        }
    }
    /**
     * Does nothing when the popup is null or already hidden.
     */
    public void disMissPopUpWindow(PopupWindow popUpWindow){
        if (popUpWindow != null && popUpWindow.isShowing()){
            popUpWindow.dismiss();
        }
    }
    /**
     * Builds the summary pages from store.summary. Page 0 shows the total and summary[0], and page
     * i > 0 shows summary[2i-1] on the left and summary[2i] on the right. With no summary, only
     * the single-total layout is shown.
     */
    public void initHeadViewPager() {
        if (store.summary != null && store.summary.length() != 0) {
            if (!isAdd) {
                // viewNum + 1 pages are built. A length of 3 gives pages 0 and 1, with page 1
                // showing entries 1 and 2; a length of 4 gives pages 0 to 2, and page 2 has only
                // entry 3.
                int viewNum = store.summary.length() / 2;
                int mod = store.summary.length() % 2;
                if (viewNum > 0) {
                    for (int i = 0; i < viewNum + 1; i++) {
                        View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                        TextView total = (TextView) view.findViewById(R.id.headview_text_total);
                        ImageView should = (ImageView) view.findViewById(R.id.headview_should);
                        TextView totalName = (TextView) view.findViewById(R.id.headview_totalname);
                        TextView shouldName = (TextView) view.findViewById(R.id.headview_shouldname);
                        TextView shouldText = (TextView) view.findViewById(R.id.headview_text_should);
                        RelativeLayout rightLayout = (RelativeLayout) view.findViewById(R.id.headview_right);
                        // The label of summary[0] is set only when the field is known; its value
                        // is shown either way.
                        if (i == 0) {
                            total.setText(String.valueOf(store.total));
                            totalName.setText("总记录");
                            should.setImageResource(R.mipmap.list_summary_total);
                            try {
                                Map<String, JSONObject> fields = moduleSet.getFields();
                                JSONObject jsonObject1 = (JSONObject) store.summary.get(0);
                                String fieldName1 = jsonObject1.getString("fieldName");
                                if (fields != null && fieldName1 != null) {
                                    JSONObject jsonObject = fields.get(fieldName1.toLowerCase());
                                    if (jsonObject != null) {
                                        shouldName.setText(jsonObject.getString("text"));
                                    }
                                }
                                shouldText.setText(String.valueOf(jsonObject1.getDouble("summary")));
                                views.add(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (mod != 0) {
                            JSONArray summary = store.summary;
                            Map<String, JSONObject> fields = moduleSet.getFields();
                            try {
                                JSONObject jsonObject1 = (JSONObject) summary.get(i * 2 - 1);
                                String fieldName1 = fields.get(jsonObject1.getString("fieldName").toLowerCase()).getString("text");
                                total.setText(String.valueOf(jsonObject1.getDouble("summary")));
                                totalName.setText(fieldName1);

                                JSONObject jsonObject2 = (JSONObject) summary.get(2 * i);
                                String fieldName2 = fields.get(jsonObject2.getString("fieldName").toLowerCase()).getString("text");
                                shouldText.setText(String.valueOf(jsonObject2.getDouble("summary")));
                                shouldName.setText(fieldName2);
                                views.add(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JSONArray summary = store.summary;
                            Map<String, JSONObject> fields = moduleSet.getFields();
                            try {
                                JSONObject jsonObject1 = (JSONObject) summary.get(i * 2 - 1);
                                String fieldName1 = fields.get(jsonObject1.getString("fieldName").toLowerCase()).getString("text");
                                total.setText(String.valueOf(jsonObject1.getDouble("summary")));
                                totalName.setText(fieldName1);
                                if (2 * i < summary.length()) {
                                    JSONObject jsonObject2 = (JSONObject) summary.get(2 * i);
                                    String fieldName2 = fields.get(jsonObject2.getString("fieldName").toLowerCase()).getString("text");
                                    shouldText.setText(String.valueOf(jsonObject2.getDouble("summary")));
                                    shouldName.setText(fieldName2);
                                } else {
                                    rightLayout.setVisibility(View.INVISIBLE);
                                }
                                views.add(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A single page needs no indicator.
                    if (views.size() == 1) {
                        mIndicatorView.setVisibility(View.GONE);
                    }
                    headViewPager.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                    mIndicatorView.notifyDataSetChanged();
                } else if (viewNum == 0 && mod > 0) {
                    View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                    TextView total = (TextView) view.findViewById(R.id.headview_text_total);
                    ImageView should = (ImageView) view.findViewById(R.id.headview_should);
                    TextView totalName = (TextView) view.findViewById(R.id.headview_totalname);
                    TextView shouldName = (TextView) view.findViewById(R.id.headview_shouldname);
                    TextView shouldText = (TextView) view.findViewById(R.id.headview_text_should);
                    total.setText(String.valueOf(store.total));
                    totalName.setText("总记录");
                    should.setImageResource(R.mipmap.list_summary_total);
                    try {
                        Map<String, JSONObject> fields = moduleSet.getFields();
                        JSONObject jsonObject1 = (JSONObject) store.summary.get(0);
                        String fieldName1 = jsonObject1.getString("fieldName");
                        if (fields != null && fieldName1 != null) {
                            JSONObject jsonObject = fields.get(fieldName1.toLowerCase());
                            if (jsonObject != null) {
                                shouldName.setText(jsonObject.getString("text"));
                            }
                        }
                        shouldText.setText(String.valueOf(jsonObject1.getDouble("summary")));
                        views.add(view);
                        mIndicatorView.setVisibility(View.GONE);
                        headViewPager.setVisibility(View.VISIBLE);
                        pagerAdapter.notifyDataSetChanged();
                        mIndicatorView.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mHeadViewSingle.setVisibility(View.VISIBLE);
                    TextView total = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
                    total.setText(String.valueOf(store.total));
                }
                // isAdd is set only on this path, so the single-total fallback below keeps
                // updating on every load while the pages never change again.
                isAdd = true;
            }
        } else if (store.summary == null || store.summary.length() == 0) {
            // With no summary, the plain total is shown and updated on every load.
            mHeadViewSingle.setVisibility(View.VISIBLE);
            TextView total = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
            total.setText(String.valueOf(store.total));
        }
    }
    /**
     * Creates a new views list and binds the pager and its indicator to it. The adapter reads the
     * views field on each call, so pages that initHeadViewPager adds show up after
     * notifyDataSetChanged.
     */
    private void initheadView(RelativeLayout headViewPager) {
        views = new ArrayList<>();
        MyViewPager mPagerview = (MyViewPager) headViewPager.findViewById(R.id.listhead_viewpager);
        mIndicatorView = (CirclePageIndicator) headViewPager.findViewById(R.id.listhead_indicatorview);
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size() == 0 ? 0 : views.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(views.get(position));
                // The page view itself is returned as the key object, which isViewFromObject
                // compares by identity.
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        mPagerview.setAdapter(pagerAdapter);
        // The indicator follows the pager, and initHeadViewPager notifies it together with the
        // adapter.
        mIndicatorView.setViewPager(mPagerview);
    }

}
