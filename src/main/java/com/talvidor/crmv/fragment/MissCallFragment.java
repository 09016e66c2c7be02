/*
 * Shows a paged, pull-to-refresh list of "callMiss" records. initViews finds the module and view
 * configuration, and initSet then builds a custom-row ListAdapter and fetches the module's store.
 * refresh reloads the current page and onLoad appends the next one; both report back through
 * onLoaded, which puts the store's data into the adapter and stops every spinner. The list's
 * RefreshLayout and the empty view's RefreshLayout get the same listeners and are switched
 * together, so pulling on either one behaves the same. Tapping a row opens FormActivity with that
 * row's JSON.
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

public class MissCallFragment extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {
    /**
     * Stays null until initSet runs. refresh() returns early while it is null.
     */
    private BaseStore store;
    /**
     * First visible row and its pixel offset. onPause records them and onRefresh sets them back to
     * zero.
     */
    private int currentPosition;
    private int currentPositionTop;
    protected View listFooter;
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mEmptyView;
    private ListView mListView;
    private ListAdapter adapter;
    private ModuleModel moduleSet; // 全部module配置文件
    private ViewModel viewSet; // module对应的view配置文件
    /**
     * One-based number of the last page requested. onLoad raises it and onRefresh resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Search filter passed to every store.load. It stays an empty object in this class.
     */
    private JSONObject tabSearchValues = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the fragment container adds the returned view itself.
        View v=inflater.inflate(R.layout.activity_centercall_misscall,null);
        mListView= (ListView) v.findViewById(R.id.centercall_listview);
        mRefreshLayout= (RefreshLayout) v.findViewById(R.id.centercall_refreshlayout);
        mEmptyView= (RefreshLayout) v.findViewById(R.id.centercall_emptyview);
        return  v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews(){
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        // Module config is looked up in three places, in order: the in-memory module map, the copy
        // cached in settings under "WCB_MODULE_callMiss", then a network request. Only the first
        // two call initSet here. The network path saves and registers the config, then builds the
        // adapter and store on the UI thread.
        if (ModuleUtil.getModuleMap().containsKey("callMiss")) {
            moduleSet = ModuleUtil.getModuleMap().get("callMiss");
            viewSet = moduleSet.getView().get("callmissmlist");
            initSet();
        } else {
            String data = Global.getSettingString("WCB_MODULE_" + "callMiss");
            if (!"".equals(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    Global.initModuleSet(json, "callMiss");
                    moduleSet = ModuleUtil.getModuleMap().get("callMiss");
                    viewSet = moduleSet.getView().get("callmissmlist");
                    initSet();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                getModuleSet("callMiss");
        }
    }

    @Override
    public void onLoad() {
        // Asks for another page only while the pages loaded so far cover fewer rows than
        // store.total and no refresh is running. For example, with pageSize 20 and total 45, page
        // 2 covers 40 < 45, so page 3 is requested. At page 3, 60 >= 45, so the loading spinners
        // are simply stopped.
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
        // Returns paging to page 1 and marks both layouts as loading and refreshing. onLoad checks
        // isRefreshing, so a page append cannot overlap a refresh.
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);

        refresh();
    }

    private void refresh() {
        if (store == null) {
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);
    }

    @Override
    public void onLoaded(boolean success) {
        // On success the store's current datas become the adapter's list. On failure the old rows
        // stay, but the spinners are still stopped below.
        if (success) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }
        // The empty view is attached on the first completed load. After that it is shown only
        // while the list is empty.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(adapter != null && adapter.isEmpty() ? View.VISIBLE : View.GONE);

        }

        // Runs whether or not the load succeeded, so a failed request does not leave a spinner
        // running.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads using currentPage, which may be above 1 after paging. Before the configuration
        // arrives, store is null and nothing happens.
        refresh();
    }

    @Override
    public void onPause() {
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        // With no child rows, for example on an empty list, the offset falls back to 0.
        currentPositionTop = v != null ? v.getTop() : 0;
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's JSON goes to FormActivity as a string, together with empty initial search
        // values.
        Intent intent = Global.createIntent("callMiss", "callMissMView", FormActivity.class, getActivity());
        try {
            intent.putExtra("data", adapter.list.getString(position));
            intent.putExtra("initSearchValues", "");
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network fallback for module configuration. It requests the "initModule" URL with moduleId
     * "call_miss" and saves the returned data under "WCB_MODULE_" plus modulelocal, so the next
     * initViews finds it in settings. It then registers the data through Global.initModuleSet and
     * builds the list on the UI thread.
     */
    public void getModuleSet(final String modulelocal) {
        String url = UrlUtil.getUrl("initModule");
        CommonRequestParams entity = new CommonRequestParams(url);
        entity.addQueryStringParameter("moduleId", "call_miss");

        x.http().get(entity, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(final JSONObject json, int size, String serial) {
                int cpuNums = Runtime.getRuntime().availableProcessors();
                // The pool is sized to twice the core count plus one (9 threads on 4 cores) but
                // receives a single task. shutdown() below still lets that queued task run to
                // completion.
                ExecutorService executorService = Executors.newFixedThreadPool(cpuNums * 2 + 1);
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = json.getJSONObject("data");
                            Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
                            Global.initModuleSet(data, modulelocal);
                            // initSet touches views, so it runs on the UI thread through the
                            // list's message queue.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
                                    viewSet = moduleSet.getView().get("callmissmlist");
                                    initSet();
                                    // onResume's refresh ran before this response arrived and
                                    // found store null, so the first load has to be started here.
                                    refresh();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                executorService.shutdown();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }
        }, 0));
    }

    /**
     * Builds a fresh adapter over an empty array with a row binder, fetches the "callMiss" store,
     * and repeats the listener wiring from initViews. The list starts with no rows until a load
     * reaches onLoaded.
     */
    public void initSet() {
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity(), R.layout.centercall_listitem, new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context ctx, View view, JSONObject data, ViewModel viewSet, ModuleModel moduleSet) {
                TextView title = (TextView) view.findViewById(R.id.listitem_title);
                TextView date = (TextView) view.findViewById(R.id.listitem_date);
                TextView name = (TextView) view.findViewById(R.id.listitem_name);

                // Title, date and name each come from a configured field name. The name is
                // lowercased to look up the field model, and the value is converted with
                // ValueUtil.dataTransformToString. An empty title is made INVISIBLE and keeps its
                // space; an empty date or name is made GONE.
                if (viewSet != null) {
                    if (viewSet.getTitleField() != null) {
                        String titletxt = ValueUtil.dataTransformToString(data, moduleSet.getFields().get(viewSet.getTitleField().toLowerCase()));
                        if (ValueUtil.isEmpty(titletxt)) {
                            title.setVisibility(View.INVISIBLE);
                        } else {
                            title.setText(titletxt);
                        }
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (viewSet.getDateField() != null) {
                        String datetxt = ValueUtil.dataTransformToString(data, moduleSet.getFields().get(viewSet.getDateField().toLowerCase()));
                        if (ValueUtil.isEmpty(datetxt)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(datetxt);
                        }
                    } else {
                        date.setVisibility(View.GONE);
                    }
                    if (viewSet.getNameField() != null) {
                        String nametxt = ValueUtil.dataTransformToString(data, moduleSet.getFields().get(viewSet.getNameField().toLowerCase()));
                        if (ValueUtil.isEmpty(nametxt)) {
                            name.setVisibility(View.GONE);
                        } else if (nametxt.toCharArray().length > 6) {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < 6; i++) {
                                sb.append(nametxt.charAt(i));
                            }
                            name.setText(sb.toString() + "...");
                        } else {
                            name.setText(nametxt);
                        }
                    } else {
                        name.setVisibility(View.GONE);
                    }
                }
            }
        });
        store = StoreUtil.getStore("callMiss");

        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        mListView.setAdapter(adapter);
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mListView.setOnItemClickListener(this);
    }
}
