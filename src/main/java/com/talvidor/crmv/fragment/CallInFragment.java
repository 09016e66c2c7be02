/*
 * Shows the records of the "callIn" module as a paged list with pull-to-refresh and load-more, and
 * opens FormActivity for a tapped record. Setup comes from the in-memory module map, otherwise the
 * cached "WCB_MODULE_callIn" setting, otherwise a server request. Each path ends in initSet, which
 * builds the row adapter, takes the module's store and registers this fragment as listener on both
 * RefreshLayouts. Loads go through store.load and come back in onLoaded, which rebinds rows and
 * stops the indicators. store stays null until initSet runs, so refresh checks for it, and each
 * resume reloads once it is set.
 */
package com.talvidor.crmv.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class CallInFragment extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private RefreshLayout mEmptyView;
    private RefreshLayout mRefreshLayout;

    /**
     * Built in initSet with the custom row binder and an empty array. Appending loads later point
     * its list at store.datas.
     */
    private ListAdapter adapter;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private BaseStore store;
    /**
     * First visible row and its pixel offset, recorded in onPause and reset to 0 by onRefresh.
     */
    private int currentPosition;
    private int currentPositionTop;
    /**
     * Last requested page, counted from 1. onLoad increments it and onRefresh resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Search filter sent with every load. Nothing in this fragment adds keys to it, so loads run
     * with an empty filter.
     */
    private JSONObject tabSearchValues = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_centercall_callin, null);
        mListView = (ListView) view.findViewById(R.id.centercall_listview);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.centercall_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.centercall_emptyview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        //获取设置
        if (ModuleUtil.getModuleMap().containsKey("callIn")) {
            // Uses the module entry already in the map when present. viewSet is its "callinmlist"
            // view, whose title, date and name fields drive the rows.
            moduleSet = ModuleUtil.getModuleMap().get("callIn");
            viewSet = moduleSet.getView().get("callinmlist");
            initSet();
        } else {
            // Falls back to the JSON cached by getModuleSet under the same key. The JSON is
            // registered with Global before the map is read, because the lookup below needs that
            // entry.
            String module = Global.getSettingString("WCB_MODULE_callIn");
            if (!ValueUtil.isEmpty(module)) {
                JSONObject moduleObj = null;
                try {
                    moduleObj = new JSONObject(module);
                    Global.initModuleSet(moduleObj, "callIn");
                    moduleSet = ModuleUtil.getModuleMap().get("callIn");
                    viewSet = moduleSet.getView().get("callinmlist");
                    initSet();
                } catch (JSONException e) {
                    // Malformed cached JSON is only logged. initSet never runs and store stays
                    // null, so refresh does nothing.
                    e.printStackTrace();
                }
            } else {
                //初始化
                getModuleSet("callIn");
            }
        }
    }

    @Override
    public void onLoad() {
        // Loads the next page only while rows remain and neither layout is refreshing. With
        // pageSize 20 and currentPage 2, a total of 45 gives 40 < 45 and asks for page 3 to be
        // appended. A total of 40 stops paging and just clears both loading indicators. The
        // listeners that call this are registered only in initSet, after store is set.
        if (store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
            currentPage++;
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
        }
    }

    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        // Both layouts show their indicators until onLoaded clears them. While they report
        // refreshing, onLoad refuses further pages, so a reload and a next page do not overlap.
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    private void refresh() {
        // Only onRefresh resets currentPage to 1. Without appending, the store asks page 1 with
        // pageSize * currentPage rows, so onResume after paging reloads every page loaded.
        if (store == null) {
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);
    }

    @Override
    public void onLoaded(boolean bAdd) {
        // Only appending loads rebind rows: the adapter's list is swapped for store.datas and
        // redrawn. The null branch builds a plain ListAdapter without the custom row binder from
        // initSet.
        if (bAdd) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }

        // The empty view is attached on the first load only. From then on ListView toggles it by
        // adapter emptiness, and later loads hide it here while the adapter has rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else if (adapter != null && !adapter.isEmpty()) {
            mEmptyView.setVisibility(View.GONE);
        }

        // Indicators on both layouts are cleared after every load, whichever layout started it.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);

        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated has already run. With the module taken from memory or cache, this
        // first resume performs the initial load. On the network path store is still null, and the
        // posted initSet is followed by its own refresh.
        refresh();
    }

    @Override
    public void onPause() {
        // getChildAt(0) is null when the list shows no rows, which leaves the offset at 0.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the record's "callInMView" form and passes the row at the same position, as a JSON
        // string, from the adapter's list. A position outside that array raises JSONException,
        // which is logged, and no form opens.
        Intent intent = Global.createIntent("callIn", "callInMView", FormActivity.class, getActivity());
        try {
            intent.putExtra("data", adapter.list.getString(position));
            intent.putExtra("initSearchValues", "");
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getModuleSet(final String modulelocal) {

        String url = UrlUtil.getUrl("initModule");

        CommonRequestParams params = new CommonRequestParams(url);
        // Asks the server for the call_in setup. The local module key used for caching and the map
        // is the modulelocal argument.
        params.addQueryStringParameter("moduleId", "call_in");
        x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {

            @Override
            public void onSuccess(final JSONObject json, int resultCode, String resultMsg) {
                // The JSON work runs on a pool thread. Calling shutdown right after execute lets
                // that single task finish and then ends the pool's threads.
                ExecutorService threadPool = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors() + 1);
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = json.getJSONObject("data");
                            // Cached under the key initViews reads, so later creations of this
                            // fragment skip the request.
                            Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
                            Global.initModuleSet(data, modulelocal);
                            // moduleSet and viewSet are written on the pool thread, and the posted
                            // runnable later reads them on the UI thread.
                            moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
                            viewSet = moduleSet.getView().get("callinmlist");
                            // Posting through the list view moves adapter setup and the first load
                            // onto the UI thread, where views may be touched.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    initSet();
                                    refresh();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                threadPool.shutdown();
            }

            @Override
            public void onError(int resultCode, String resultMsg) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        }, 0));
    }

    public void initSet() {
        // The row binder looks up each configured field in the module's fields by its lowercase
        // name and formats it with ValueUtil. A missing title setting hides the title with GONE,
        // while an empty title keeps its space with INVISIBLE. Date and name are hidden with GONE
        // when their setting is missing or their text is empty.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity(), R.layout.centercall_listitem, new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject item, ViewModel viewSet, ModuleModel moduleSet) {
                TextView listitem_title = (TextView) view.findViewById(R.id.listitem_title);
                TextView listitem_data = (TextView) view.findViewById(R.id.listitem_date);
                TextView listitem_name = (TextView) view.findViewById(R.id.listitem_name);
                if (viewSet != null) {
                    if (viewSet.getTitleField() != null) {
                        String titleText = ValueUtil.dataTransformToString(item, moduleSet.getFields().get(viewSet.getTitleField().toLowerCase()));
                        if (ValueUtil.isEmpty(titleText)) {
                            listitem_title.setVisibility(View.INVISIBLE);
                        } else {
                            listitem_title.setText(titleText);
                        }
                    } else {
                        listitem_title.setVisibility(View.GONE);
                    }
                    if (viewSet.getDateField() != null) {
                        String dateText = ValueUtil.dataTransformToString(item, moduleSet.getFields().get(viewSet.getDateField().toLowerCase()));
                        if (ValueUtil.isEmpty(dateText)) {
                            listitem_data.setVisibility(View.GONE);
                        } else {
                            listitem_data.setText(dateText);
                        }
                    } else {
                        listitem_data.setVisibility(View.GONE);
                    }
                    if (viewSet.getNameField() != null) {
                        String nameText = ValueUtil.dataTransformToString(item, moduleSet.getFields().get(viewSet.getNameField().toLowerCase()));
                        if (ValueUtil.isEmpty(nameText)) {
                            listitem_name.setVisibility(View.GONE);
                        } else if (nameText.toCharArray().length > 6) {
                            // Names longer than 6 characters keep the first 6, trimmed, plus
                            // "...". For example, "Li Na Wang" is cut to "Li Na " and shown as "Li
                            // Na...".
                            StringBuffer nametext = new StringBuffer();
                            for (int i = 0; i < 6; i++) {
                                nametext.append(nameText.charAt(i));
                            }
                            listitem_name.setText(nametext.toString().trim() + "...");
                        } else {
                            listitem_name.setText(nameText);
                        }
                    } else {
                        listitem_name.setVisibility(View.GONE);
                    }
                }
            }
        });
        // store is assigned only here. refresh and onLoad depend on it, which is why the load
        // listeners are registered after this line.
        store = StoreUtil.getStore("callIn");
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        // The empty view is a second RefreshLayout with the same listeners, so pulling it while
        // there are no rows also triggers onRefresh and onLoad.
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);

        mListView.setAdapter(adapter);
        // Leaves the list layout idle and turns loading off on the empty view. The first load
        // comes from onResume, or from the posted runnable after a server fetch.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);

        mListView.setOnItemClickListener(this);
    }
}
