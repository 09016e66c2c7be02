/*
 * Shows a paged list of task records from a store, backed by one of two modules ("installTask" or
 * "repairTask") that the user switches between with two radio buttons. onCreate reads the intent
 * extras into the module, view and store settings. onResume and pull-to-refresh ask the store to
 * load a page, and onLoaded copies store.datas into the adapter. On the first load, onLoaded
 * checks one radio button, which swaps the module and store and reloads. A "transfer" menu item
 * enters a selection mode (isManyClick false), where row clicks toggle indexes in selectCheckBox
 * and the OK button either posts a delete or opens FormActivity with the chosen ids.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.RefreshLayout;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 列表界面
 */

@ContentView(R.layout.activity_list)
public class GetOrderListHActivity extends AppCompatActivity implements
        OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
        OnStoreLoadListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Key into ModuleUtil.getModuleMap and StoreUtil; set from the "module" extra, then replaced
     * by "installTask" or "repairTask" in onCheckedChanged.
     */
    protected String module;
    /**
     * Looked up lowercased in moduleSet.getView().
     */
    protected String viewId;
    protected ModuleModel moduleSet;
    protected ViewModel viewSet;

    /**
     * Parsed from the "initSearchValues" extra; getSearchValues hands the store a fresh copy on
     * each load, and item clicks forward it to FormActivity.
     */
    protected JSONObject initSearchValues = new JSONObject();
    protected JSONObject tabSearchValues = new JSONObject();
    protected JSONObject scanSearchValues = new JSONObject();

    /**
     * One-based page counter: reset to 1 by onRefresh, and raised by onLoad only when the store
     * reports another page.
     */
    protected int currentPage = 1;

    /**
     * Source of the rows; after each load, its datas array becomes the adapter's list.
     */
    protected BaseStore store;

    protected JSONArray data = new JSONArray();
    protected ArrayList<View> views = new ArrayList<>();

    @ViewInject(R.id.list_divider)
    protected View divider;

    @ViewInject(R.id.list_listview)
    protected ListView mListView;

    @ViewInject(R.id.list_refreshlayout)
    protected RefreshLayout mRefreshLayout;

    /**
     * A second refresh layout, installed as the list's empty view on the first onLoaded and wired
     * to the same listeners, so pulling on an empty screen also reloads.
     */
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout emptyView;

    @ViewInject(R.id.backbtn)
    protected TextView backBtn;

    @ViewInject(R.id.okbtn)
    protected TextView okBtn;

    @ViewInject(R.id.form_tittle)
    protected TextView operationTittle;

    @ViewInject(R.id.formbar)
    protected RelativeLayout formBar;

    /**
     * Each radio button selects one module in onCheckedChanged.
     */
    @ViewInject(R.id.radiobtn_install)
    protected MyRadioButton radioButtonInstall;
    @ViewInject(R.id.radiobtn_repair)
    protected MyRadioButton radioButtonRepair;

    @ViewInject(R.id.tabbar_order)
    protected LinearLayout tabBarOrder;

    @ViewInject(R.id.tabbar)
    protected LinearLayout tabBar;
    protected ListAdapter adapter;
    protected int currentPosition;
    protected int currentPositionTop;
    /**
     * Holds the time of the last row click that opened a form; clicks within 1000 ms of it are
     * ignored.
     */
    protected long backKeyDownTime = 0;
    protected int clickPosition;
    /**
     * operationUrl, operationViewId and opreationModule are recorded by the transfer menu item and
     * read by the OK button to build the FormActivity intent.
     */
    protected String operationUrl;
    protected String operationViewId;
    protected String opreationModule;
    /**
     * Set once the transfer menu item is chosen; adds the "readOnly" false and "ismanyedit" true
     * extras to the form intent.
     */
    protected boolean isManyEdit;
    /**
     * True in normal mode, where row clicks open a form; false in selection mode, where they
     * toggle checkboxes. The menu handler and resetChevkBoxData flip it.
     */
    protected boolean isManyClick = true;
    /**
     * Row indexes into adapter.list currently selected; onItemClick removes an index before it
     * could be added twice, so entries stay unique.
     */
    protected List<Integer> selectCheckBox = new ArrayList<>();
    /**
     * One flag per adapter row, handed to the adapter to draw checkbox states.
     */
    protected List<Boolean> checkBoxData = new ArrayList<>();
    /**
     * Condition groups checked by hasUserOption; while it is empty, hasUserOption returns true for
     * every row.
     */
    protected JSONArray userOptConditions = new JSONArray();
    /**
     * When true, the OK button deletes the selected rows instead of opening a form;
     * resetChevkBoxData clears it.
     */
    protected boolean isManyConfirm = false;
    protected boolean isPickModule = false;

    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;

    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;

    @ViewInject(R.id.mainlayout)
    protected RelativeLayout mainlayout;
    private boolean isSimpleManyEdit = false;
    /**
     * Ensures the automatic radio-button choice in onLoaded happens only once.
     */
    private boolean isFirstLoaded = true;
    /**
     * From the "HASONEPICK" extra: hides both tab bars and skips the automatic radio-button
     * choice.
     */
    private boolean isPickOne = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.initSystemBar(this);
        // Injection must run before any injected view is used, starting with the toolbar on the
        // next line.
        x.view().inject(this);
        setSupportActionBar(toolbar);
        // The title is shown in the injected toolbarTitle view instead of the action bar's own
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);
        // initSet fills moduleSet and viewSet, which initView needs to build the adapter, so it
        // must run first.
        initSet();
        initListener();
        initView();
        // Registered here and removed in onDestroy.
        ExitAppUtils.getInstance().addActivity(this);
    }

    private void initSet() {
        module = getIntent().getStringExtra("module");
        viewId = getIntent().getStringExtra("viewId");
        isPickModule = getIntent().getBooleanExtra("ispick", false);
        isPickOne = getIntent().getBooleanExtra("HASONEPICK", false);
        // The "module" extra must name a key in the module map, and "viewId" must be present, or
        // these lookups throw NullPointerException.
        moduleSet = ModuleUtil.getModuleMap().get(module);
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        viewSet.setModule(module);
        // Title precedence: an explicit "title" extra wins; otherwise a non-empty view title is
        // used; otherwise the layout's text stays.
        if (getSupportActionBar() != null
                && getIntent().getStringExtra("title") != null)
            toolbarTitle.setText(getIntent().getStringExtra("title"));
        else if (getSupportActionBar() != null && viewSet.getTitle() != null
                && !"".equals(viewSet.getTitle()))
            toolbarTitle.setText(viewSet.getTitle());
        store = StoreUtil.getStore(module);
        String searchValue = getIntent().getStringExtra("initSearchValues");
        // Malformed JSON is only logged, leaving initSearchValues as an empty object.
        if (!ValueUtil.isEmpty(searchValue)) {
            try {
                initSearchValues = new JSONObject(searchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button on the form bar leaves selection mode.
                resetChevkBoxData();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isManyConfirm) {
                    new AlertDialog(GetOrderListHActivity.this)
                            .builder()
                            .setMsg(getString(R.string.delete_pop_content))
                            .setNegativeButton("取消", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            }).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only selected rows that pass hasUserOption contribute their "id";
                            // each index in selectCheckBox is a position in adapter.list.
                            String deleteUrl = UrlUtil.getDeleteSubmitUrl(module);
                            JSONArray idArr = new JSONArray();
                            try {

                                for (int i = 0; i < selectCheckBox.size(); i++) {
                                    Integer index = selectCheckBox.get(i);
                                    JSONObject jsonObject = adapter.list.getJSONObject(index);
                                    if (hasUserOption(userOptConditions, jsonObject))
                                        idArr.put(jsonObject.getLong("id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If no selected row qualifies, a message is shown and no request is
                            // sent.
                            if (idArr.length() == 0) {
                                Global.showMessage("当前所选不能操作");
                                return;
                            }
                            CommonRequestParams params = new CommonRequestParams(deleteUrl);
                            // The ids go out as a JSON array string, e.g. "[12,15]".
                            params.addQueryStringParameter("ids", idArr.toString());
                            params.addQueryStringParameter("moduleId", Global.transformModule(module));
                            x.http().post(params, new CommonHttpCallback(new HttpCallbackListener() {

                                @Override
                                public void onFinished() {
                                }

                                @Override
                                public void onError(int statusCode, String data) {
                                    // Both failure and success leave selection mode and reload, so
                                    // the list matches the server's current state.
                                    resetChevkBoxData();
                                    refresh();
                                }

                                @Override
                                public void onSuccess(JSONObject jsonObject,
                                                      int statusCode, String text) {
                                    resetChevkBoxData();
                                    refresh();
                                }

                                @Override
                                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                                }
                            }, 0));
                        }
                    }).show();

                } else {
                    // The form is built for the module and view recorded by the transfer menu
                    // item; if createIntent returns null, nothing happens.
                    Intent intent = Global.createIntent(opreationModule,
                            operationViewId, FormActivity.class,
                            GetOrderListHActivity.this);
                    if (intent == null)
                        return;
                    try {
                        JSONObject valus = new JSONObject();
                        JSONArray ids = new JSONArray();
                        for (int i = 0; i < selectCheckBox.size(); i++) {
                            Integer index = selectCheckBox.get(i);
                            JSONObject jsonObject = adapter.list.getJSONObject(index);
                            if (hasUserOption(userOptConditions, jsonObject))
                                ids.put(jsonObject.getLong("id"));
                        }
                        if (ids.length() == 0) {
                            Global.showMessage("当前所选不能操作");
                            return;
                        }
                        // The ids are nested as a string, so the extra reads like
                        // {"ids":"[12,15]"}.
                        valus.put("ids", ids.toString());
                        JSONObject data = new JSONObject();
                        intent.putExtra("submitValues", valus.toString());
                        intent.putExtra("submiturl", operationUrl);
                        // The form receives an empty record, "{}", as its "data".
                        intent.putExtra("data", data.toString());
                        if (isManyEdit) {
                            intent.putExtra("readOnly", false);
                            intent.putExtra("ismanyedit", true);
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Both buttons share onCheckedChanged, which keeps them mutually exclusive.
        radioButtonInstall.setOnCheckedChangeListener(this);
        radioButtonRepair.setOnCheckedChangeListener(this);

    }

    private void initView() {
        // initSet normally sets viewSet already; this repeats the lookup only when it is null.
        if (viewSet == null) {
            viewSet = moduleSet.getView().get(viewId.toLowerCase());
            viewSet.setModule(module);
        }
        // -1 keeps the divider height from the layout.
        if (viewSet.getDividerHeight() != -1) {
            mListView.setDividerHeight(viewSet.getDividerHeight());
        }
        // The refresh layout needs the list to detect scrolling to the end and trigger onLoad.
        mRefreshLayout.setListView(mListView);

        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        emptyView.setOnListLoadListener(this);
        emptyView.setOnRefreshListener(this);
        // Starts with an empty array; the real rows arrive in onLoaded.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet,
                GetOrderListHActivity.this, viewSet.getListItemRes(), viewSet.getSetListItem());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // GONE removes both bars and their space; otherwise tabBar stays INVISIBLE (space kept)
        // while the order bar with the radio buttons shows.
        if (isPickOne) {
            tabBar.setVisibility(View.GONE);
            tabBarOrder.setVisibility(View.GONE);
        } else {
            tabBar.setVisibility(View.INVISIBLE);
            tabBarOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        initOrderMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps items from piling up on each prepare, and after
        // invalidateOptionsMenu it rebuilds the menu for the newly selected module.
        menu.clear();
        initOrderMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void initOrderMenu(Menu menu) {
        // Only the module's "transfer" operation becomes a menu item; without it the menu stays
        // empty.
        if (moduleSet == null  || moduleSet.getOperation() == null
                || !moduleSet.getOperation().containsKey("transfer")) {
            return;
        }
        dealOperation(menu, moduleSet.getOperation().get("transfer"));
    }

    private void dealOperation(Menu menu,
                               final OperationModel operationModel) {
        if (operationModel == null) {
            return;
        }
        final MenuItem item;
        // An item is added only for a custom, auto operation that shows a window and applies to
        // "many" records.
        if (operationModel.isCustom() && operationModel.isAuto()) {
            if (operationModel.isShowWin()
                    && operationModel.getOptRecords().equals("many")) {
                item = menu.add(operationModel.getText());
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setIcon(R.mipmap.form_operation_transfer);
                final String moduleId = operationModel.getModuleId();
                final String viewId = operationModel.getMobileVw();
                final String url = Global.BASEURL + "base/batchEdit";

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Enters selection mode: checkboxes become visible and isManyClick flips
                        // from true to false. isManyConfirm stays false, so OK takes the form
                        // path.
                        adapter.setVisisble(true);
                        isManyClick = !isManyClick;
                        isManyEdit = true;
                        operationTittle.setText(operationModel.getText());
                        // A non-empty operation moduleId is converted to a module name; otherwise
                        // the current module is the target.
                        if (!ValueUtil.isEmpty(moduleId)) {
                            opreationModule = ModuleUtil
                                    .transformModule(moduleId);
                        } else {
                            opreationModule = module;
                        }
                        operationViewId = viewId;
                        operationUrl = url;
                        if (!isPickOne) {
                            tabBarOrder.setVisibility(View.INVISIBLE);
                        } else {
                            tabBar.setVisibility(View.INVISIBLE);
                        }
                        // The action bar is hidden while the form bar with back/OK is shown.
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                        formBar.setVisibility(View.VISIBLE);
                        // Keeps a 20 dp top padding, the same value resetChevkBoxData restores.
                        mainlayout.setPadding(0,Global.dip2px(getApplicationContext(), 20),0,0);
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });

            }


        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Icons in the overflow menu are hidden by default; this turns them on each time the menu
        // opens.
        setOverflowIconVisible(menu);
        return super.onMenuOpened(featureId, menu);
    }

    public static void setOverflowIconVisible(Menu menu) {
        if (menu != null) {
            try {
                // Only a menu class whose simple name is "MenuBuilder" is handled; any other class
                // returns without changes.
                if (!menu.getClass().getSimpleName().equals("MenuBuilder")) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                // Calls the non-public setOptionalIconsVisible(true) by reflection; any failure is
                // swallowed, and the menu then just shows without icons.
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current page whenever the screen returns, e.g. after FormActivity, and then
        // leaves selection mode if it was active.
        refresh();
        if (!isManyClick) {
            resetChevkBoxData();
        }
    }

    @Override
    public void onPause() {
        // Saves the first visible row and its top offset; onRefresh zeroes both.
        currentPosition = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        currentPositionTop = view == null ? 0 : view.getTop();
        super.onPause();
    }

    private JSONObject getSearchValues() {
        JSONObject searchV = null;
        try {
            // Round-tripping through a string yields a separate object, so the store can alter its
            // search values without touching initSearchValues; on failure this returns null.
            searchV = new JSONObject(initSearchValues.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return searchV;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        {
            // The returned id is used as the row index into adapter.list and checkBoxData; -1 is
            // ignored.
            int itemId = (int) parent.getItemIdAtPosition(position);
            if (itemId == -1) {
                return;
            }
            if (!isManyClick) {
                // Selection mode: rebuilds all flags as false, sized to the current rows, then
                // toggles itemId.
                int dataSize = adapter.list.length();
                checkBoxData = new ArrayList<>();
                for (int j = 0; j < dataSize; j++) {
                    checkBoxData.add(false);
                }
                int size = selectCheckBox.size();
                int index = 0;
                // index ends below size only when a match was found and removed. Example:
                // selection [2,5], click 5 gives [2]; click 7 gives [2,5,7].
                for (int i = 0; i < size; i++) {
                    if (itemId == selectCheckBox.get(i)) {
                        selectCheckBox.remove(i);
                        break;
                    }
                    index++;
                }
                if (index == size) {
                    selectCheckBox.add(itemId);
                }
                // Marks every selected index true, so flags match selectCheckBox exactly.
                int option = 0;
                while (option < selectCheckBox.size()) {
                    Integer integer = selectCheckBox.get(option);
                    checkBoxData.set(integer, true);

                    option++;
                }
                adapter.setCheckBoxData(checkBoxData);
                adapter.notifyDataSetChanged();
            } else {
                // Normal mode: debounces double taps, then opens the module's "<module>MView"
                // view, e.g. "installTaskMView", with the clicked row's JSON as "data".
                if (System.currentTimeMillis() - backKeyDownTime < 1000) {
                    return;
                }
                backKeyDownTime = System.currentTimeMillis();
                Intent intent = Global.createIntent(module, module
                        + "MView", FormActivity.class, this);
                if (intent == null)
                    return;
                try {

                    intent.putExtra("data", adapter.list.getString(itemId));
                    intent.putExtra("initSearchValues",
                            initSearchValues.toString());
                    intent.putExtra("ispick", isPickModule);

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoad() {
        // Loads the next page only if the store has one and neither layout is mid-refresh;
        // otherwise it just clears the loading indicators.
        if (store.hasNextPage(currentPage)
                && !mRefreshLayout.isRefreshing() && !emptyView.isRefreshing()) {
            currentPage = currentPage + 1;
            // Passes true where refresh passes false; results come back through onLoaded.
            store.load(currentPage, getSearchValues(), true, this);
        } else {
            mRefreshLayout.setLoading(false);
            emptyView.setLoading(false);
        }
    }

    @Override
    public void onLoaded(boolean isSucces) {
        if (isSucces) {
            // The adapter is null right after a module switch, so a new one is built for the new
            // view.
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet,
                        GetOrderListHActivity.this);
                mListView.setAdapter(adapter);
            } else {
                // The whole store array replaces the list, and checkbox flags are resized to match
                // it.
                adapter.list = store.datas;
                int size = adapter.list.length();
                List<Boolean> mList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    mList.add(false);
                }
                // When rows grew, e.g. from 20 to 40 after a page append, the first 20 old flags
                // are copied into the new 40-entry list so selections survive; otherwise
                // checkBoxData is reused as is.
                if (mList.size() > checkBoxData.size()) {
                    for (int i = 0; i < checkBoxData.size(); i++) {
                        mList.set(i, checkBoxData.get(i));
                    }
                    adapter.setCheckBoxData(mList);
                } else {
                    adapter.setCheckBoxData(checkBoxData);
                }
                adapter.notifyDataSetChanged();
            }
        }


        // Set only after the first load, so the empty placeholder does not show before any data
        // arrives.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }
        // Indicators are cleared whether or not the load succeeded.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);

        // On the first load, an empty install list selects repair and a non-empty one selects
        // install; checking a button fires onCheckedChanged, which swaps the module and reloads.
        if (isFirstLoaded && !isPickOne) {
            if (store.datas.length() <= 0) {
                radioButtonRepair.setChecked(true);
            } else {
                radioButtonInstall.setChecked(true);
            }
            isFirstLoaded = false;
        }

    }

    public static void showMessage(String msg) {
        // Uses the application context, so it works without an activity reference.
        Toast.makeText(x.app(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh restarts at page 1 from the top and clears any scan search values
        // before reloading.
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        emptyView.setLoading(true);
        scanSearchValues = new JSONObject();
        refresh();

    }

    public void refresh() {

        if (store instanceof TreeStore) {
            // Loads currentPage with a fresh copy of the search values; this activity receives the
            // result in onLoaded.
            store.load(currentPage, getSearchValues(), false, this);
        } else {
            store.load(currentPage, getSearchValues(), false, this);
        }
    }

    /**
     * Returns true when the number of condition groups with at least one failing detail is at
     * least the number of groups. With an empty array, count 0 >= 0 gives true.
     */
    protected boolean hasUserOption(JSONArray userOptConditions,
                                    JSONObject jsonObject) {
        boolean flag = true;
        int count = 0;
        for (int i = 0; i < userOptConditions.length(); i++) {
            try {
                JSONObject jsonObject2 = userOptConditions.getJSONObject(i);
                // Details missing any of fieldName, operator, value or dbType are skipped and
                // count neither way.
                if (jsonObject2.has("userOptConditionDetail")) {
                    JSONArray jsonArray = jsonObject2
                            .getJSONArray("userOptConditionDetail");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject3 = jsonArray.getJSONObject(j);
                        if (jsonObject3.has("fieldName")
                                && jsonObject3.has("operator")
                                && jsonObject3.has("value")
                                && jsonObject3.has("dbType")) {
                            String field = jsonObject3.getString("fieldName");
                            String operator = jsonObject3.getString("operator");
                            String value = jsonObject3.getString("value");
                            String dbType = jsonObject3.getString("dbType");
                            Object fildValue = ValueUtil.valueFromJSON(
                                    jsonObject, field);
                            // The first failing detail counts its group once and stops scanning
                            // that group. Example: two groups where only the first has a failing
                            // detail gives count 1 < 2, so false.
                            if (!compare(operator, value, fildValue, dbType,
                                    jsonObject3)) {
                                count++;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (count >= userOptConditions.length()) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    protected boolean compare(String operator, String value, Object fildValue,
                              String dbType, JSONObject jsonObject) {
        // The outcome depends on the field value's type: a single reference object, an array of
        // references, or a plain value.
        boolean flag = false;
        long id;
        if (fildValue instanceof JSONObject) {
            // For a single reference, only the "me" value is handled: when the condition's toMany
            // is false, the referenced "id" is compared with Global.EMPLOYEE_ID using the
            // operator.
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    if (!toMany) {
                        flag = ValueUtil.evalExpression(
                                Long.parseLong(((JSONObject) fildValue)
                                        .getString("id")), employeeId,
                                operator);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (fildValue instanceof JSONArray) {
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    List<String> list = new ArrayList<>();
                    // For a to-many reference, "in" or "==" is true if any referenced id equals
                    // the employee id; "notin" or "!=" is true if none does, including an empty
                    // array, where j and size are both 0.
                    if (toMany) {
                        JSONArray jsonArray = (JSONArray) fildValue;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            list.add(jsonObject2.getString("id"));
                        }
                        if (operator.equals("in") || operator.equals("==")) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).equals(String.valueOf(employeeId))) {
                                    flag = true;
                                    return flag;
                                }
                            }
                        } else if (operator.equals("notin")
                                || operator.equals("!=")) {
                            int j = 0;
                            for (int i = 0; i < list.size(); i++) {
                                if (!list.get(i).equals(String.valueOf(employeeId))) {
                                    j++;
                                }
                            }
                            if (j == list.size()) {
                                flag = true;
                                return flag;
                            }
                        }
                        if (fildValue instanceof JSONObject) {
                            id = Long.parseLong(((JSONObject) fildValue).getString("id"));
                            flag = ValueUtil.evalExpression(id, employeeId,
                                    operator);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Dates: the condition value is parsed as "yyyy-MM-dd HH:mm:ss" and the field with
            // Global.UTCFORMAT, then compared in milliseconds with the field as the left operand;
            // a parse failure yields false.
            if (dbType.equals("java.util.Date")) {
                SimpleDateFormat df = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                try {
                    Date dateValue = df.parse(value);
                    Date fieldDate = Global.UTCFORMAT.parse((String) fildValue);
                    flag = ValueUtil.evalExpression(fieldDate.getTime(),
                            dateValue.getTime(), operator);
                } catch (ParseException e) {
                    e.printStackTrace();
                    flag = false;
                    return flag;
                }
            } else {
                String[] strings;
                // A comma list is split without trimming, so "1,3" gives ["1","3"], and "1, 3"
                // gives " 3", which never matches "3".
                if (value.contains(",")) {
                    strings = value.split(",");
                } else {
                    strings = new String[1];
                    strings[0] = value;
                }
                // "in" is true if String.valueOf(field) equals any entry; a null field compares as
                // the text "null".
                if (operator.equals("in")) {
                    for (int i = 0; i < strings.length; i++) {
                        if (strings[i].equals(String.valueOf(fildValue))) {
                            flag = true;
                            return flag;
                        }
                    }
                } else if (operator.equals("notin")) {
                    // "notin" is true only when no entry equals the field.
                    int j = 0;
                    for (int i = 0; i < strings.length; i++) {
                        if (!strings[i].equals(String.valueOf(fildValue))) {
                            j++;
                        }
                    }
                    if (j == strings.length) {
                        flag = true;
                        return flag;
                    }
                } else {
                    // Other operators are evaluated with compareString only when the field is
                    // non-null and the value non-empty; otherwise the result stays false.
                    if (fildValue != null && !TextUtils.isEmpty(value)) {
                        flag = ValueUtil.compareString(fildValue.toString(),
                                value.toString(), operator);
                    }
                }
            }

        }
        return flag;
    }

    public void setPosition(int pos) {
        clickPosition = pos;
    }

    public int getPosition() {
        return clickPosition;
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back leaves selection mode instead of closing the screen.
        if (!isManyClick) {
            resetChevkBoxData();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 重置多选框
     */
    protected void resetChevkBoxData() {
        // Restores the normal layout; pick-one mode keeps tabBar GONE.
        if (!isPickOne) {
            tabBar.setVisibility(View.INVISIBLE);
            tabBarOrder.setVisibility(View.VISIBLE);
        } else {
            tabBar.setVisibility(View.GONE);
        }
        isManyConfirm = false;
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
        }
        formBar.setVisibility(View.GONE);
        selectCheckBox.clear();
        mainlayout.setPadding(0,Global.dip2px(getApplicationContext(), 20),0,0);
        adapter.setVisisble(false);
        // Flips rather than sets isManyClick, so each call assumes selection mode is active;
        // onBackPressed and onResume check this before calling.
        isManyClick = !isManyClick;
        int dataSize = adapter.list.length();
        // All flags are reset to false at the current row count, so no checkbox stays drawn as
        // selected.
        checkBoxData = new ArrayList<>();
        for (int j = 0; j < dataSize; j++) {
            checkBoxData.add(false);
        }
        adapter.setCheckBoxData(checkBoxData);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the registration made in onCreate.
        ExitAppUtils.getInstance().delActivity(this);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Each call resets the configuration to defaults, so user settings such as font scale do
        // not change this screen's layout.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the newly checked button acts: both are cleared and the source is re-checked, so
        // exactly one stays selected.
        if (b) {
            radioButtonInstall.setChecked(false);
            radioButtonRepair.setChecked(false);
            RadioButton rb = (RadioButton) compoundButton;
            rb.setChecked(true);
            switch (compoundButton.getId()) {
                case R.id.radiobtn_install:
                    // Dropping the adapter makes onLoaded build a new one for the new view. The
                    // module, view, settings and store all switch together.
                    adapter = null;
                    module = "installTask";
                    viewId = "installtaskmlist";
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    viewSet = moduleSet.getView().get(
                            "installTaskMList".toLowerCase());
                    viewSet.setModule(module);
                    store = StoreUtil.getStore("installTask");
                    // Rebuilds the menu so the transfer item reflects the new module; onRefresh
                    // then reloads page 1.
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                case R.id.radiobtn_repair:
                    adapter = null;
                    module = "repairTask";
                    viewId = "repairtaskmlist";
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    viewSet = moduleSet.getView().get("repairtaskmlist");
                    viewSet.setModule(module);
                    store = StoreUtil.getStore("repairTask");
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
            }
        }
    }
}
