/*
 * Lists the "callOut" module's records page by page in a ListView. One RefreshLayout wraps the
 * list and a second one serves as its empty view, and pulling or scrolling either one calls back
 * into onRefresh or onLoad. Each request goes through the module's store, and onLoaded then
 * rebinds rows and ends both indicators. A tapped row opens FormActivity with that record's JSON.
 * store exists only after initSet, so onResume skips reloading until setup is done, and any module
 * fetched from the server is cached for later creations.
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

public class CallOutFragment extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private RefreshLayout mEmptyView;
    private RefreshLayout mRefreshLayout;

    /**
     * Created in initSet with an empty array and the custom centercall_listitem binder. Appending
     * loads replace its list with store.datas.
     */
    private ListAdapter adapter;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private BaseStore store;
    /**
     * Scroll position and pixel offset of the top row, saved in onPause and set back to 0 by
     * onRefresh.
     */
    private int currentPosition;
    private int currentPositionTop;
    /**
     * Page number counted from 1. Each accepted onLoad moves it up by one, and onRefresh returns
     * it to 1.
     */
    private int currentPage = 1;
    /**
     * Filter object passed to every store.load. No keys are added to it here, so it stays empty.
     */
    private JSONObject tabSearchValues = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_centercall_callout, null);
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

    /**
     * Setup comes from the in-memory module map, then the cached "WCB_MODULE_callOut" JSON, then a
     * server fetch. The first two paths call initSet directly; the fetch calls it once it succeeds.
     */
    private void initViews() {
        //获取设置
        if (ModuleUtil.getModuleMap().containsKey("callOut")) {
            // The "calloutmlist" view of the module chooses which fields the rows show.
            moduleSet = ModuleUtil.getModuleMap().get("callOut");
            viewSet = moduleSet.getView().get("calloutmlist");
            initSet();
        } else {
            // The cached JSON is registered with Global first, because the map lookup below needs
            // that entry.
            String module = Global.getSettingString("WCB_MODULE_callOut");
            if (!ValueUtil.isEmpty(module)) {
                JSONObject moduleObj = null;
                try {
                    moduleObj = new JSONObject(module);
                    Global.initModuleSet(moduleObj, "callOut");
                    moduleSet = ModuleUtil.getModuleMap().get("callOut");
                    viewSet = moduleSet.getView().get("calloutmlist");
                    initSet();
                } catch (JSONException e) {
                    // A parse failure is only logged, leaving initSet unrun and store null, so
                    // onResume skips refresh.
                    e.printStackTrace();
                }
            } else {
                //初始化
                getModuleSet("callOut");
            }
        }
    }

    @Override
    public void onLoad() {
        // Pages on only while loaded rows fall short of the total and no refresh is running. With
        // pageSize 10, currentPage 3 and total 25, 30 < 25 fails, so no request is made and both
        // loading indicators are cleared. With total 35, page 4 is requested with append on. store
        // is set before initSet registers the listeners that reach here.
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
        // Indicators start on both layouts and are stopped in onLoaded. While they report
        // refreshing, onLoad does not request further pages.
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    /**
     * Dereferences store without a check, so callers need initSet to have run. onResume checks
     * first, and the posted setup runs initSet before calling this.
     */
    private void refresh() {
        // Reloads without appending. onResume uses this too; the store then asks page 1 with
        // pageSize * currentPage rows, so every page loaded so far comes back.
        store.load(currentPage, tabSearchValues, false, this);
    }

    @Override
    public void onLoaded(boolean bAdd) {
        // Appending loads hand store.datas to the adapter and redraw. A null adapter gets a
        // default ListAdapter, which lacks the custom row binder from initSet.
        if (bAdd) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }

        // The empty view is attached once. After that ListView shows it when the adapter is empty,
        // and later loads hide it here while the adapter has rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else if (adapter != null && !adapter.isEmpty()) {
            mEmptyView.setVisibility(View.GONE);
        }

        // Both layouts return to idle after every load, whether a pull, load-more or resume
        // started it.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);

        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onActivityCreated, so the memory and cache paths load here. On
        // the network path, the posted setup starts the first load instead.
        if (store != null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        // With no rows on screen, getChildAt(0) is null and the stored offset becomes 0.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the "callOutMView" form with the tapped row taken as a JSON string from the
        // adapter's list at the same index. An index the array lacks raises JSONException, which
        // is logged without starting the activity.
        Intent intent = Global.createIntent("callOut", "callOutMView", FormActivity.class, getActivity());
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
        // Requests the call_out setup from the server. The caller's modulelocal argument names the
        // cache key and the map entry.
        params.addQueryStringParameter("moduleId", "call_out");
        x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {

            @Override
            public void onSuccess(final JSONObject json, int resultCode, String resultMsg) {
                // Parsing and caching run off the UI thread in a pool. shutdown lets the single
                // submitted task complete and then releases the threads.
                ExecutorService threadPool = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors() + 1);
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = json.getJSONObject("data");
                            // Stored under the setting key initViews checks first, so later
                            // creations avoid this request.
                            Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
                            Global.initModuleSet(data, modulelocal);
                            // The posted runnable runs on the UI thread, where the adapter and
                            // layouts may be touched.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reading the map and assigning moduleSet and viewSet inside
                                    // the runnable keeps these field writes on the UI thread,
                                    // before initSet builds the adapter from them.
                                    moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
                                    viewSet = moduleSet.getView().get("calloutmlist");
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
        // Each row looks up the title, date and name fields of viewSet in the module's fields by
        // lowercase name and formats them with ValueUtil. An unset or empty date or name is hidden
        // with GONE. An unset title is hidden with GONE, but an empty title is hidden with
        // INVISIBLE, which keeps its height.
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
                            // Names longer than 6 characters show the first 6 plus "..." without
                            // trimming. For example, "Li Na Wang" becomes "Li Na ...", with the
                            // sixth character's space kept.
                            StringBuffer nametext = new StringBuffer();
                            for (int i = 0; i < 6; i++) {
                                nametext.append(nameText.charAt(i));
                            }
                            listitem_name.setText(nametext.toString() + "...");
                        } else {
                            listitem_name.setText(nameText);
                        }
                    } else {
                        listitem_name.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The only place store is set. refresh and onLoad rely on it, so the listeners below are
        // attached after it.
        store = StoreUtil.getStore("callOut");
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        // The empty view carries the same listeners, so pulling it while no rows exist still
        // refreshes through onRefresh.
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);

        // Binds the empty custom adapter and leaves the indicators off. Rows arrive from the load
        // started by onResume or by the posted runnable after a server fetch.
        mListView.setAdapter(adapter);
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);

        mListView.setOnItemClickListener(this);
    }
}
