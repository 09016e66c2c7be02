/*
 * Lists records from the "customer" store, filtered by the search condition passed in the intent,
 * with pull-to-refresh and page-by-page loading through two RefreshLayouts. initSet reads the
 * intent, looks up the module and view definitions, builds an empty adapter and wires the
 * listeners. Every onResume reloads through refresh. onLoad advances currentPage while more
 * records remain, and onLoaded puts the store's data into the adapter and decides whether the
 * empty view shows. Tapping a row opens FormActivity. If isCustomer is set, a popup offers to edit
 * the customer, using the tapped record with the intent's data laid over it, or to add a contact.
 * Otherwise the tap goes straight to adding a contact, prefilled with initValues plus the tapped
 * record's id and name.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.PopupUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sweep)
public class SweepActivity extends BaseActivity implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
        OnStoreLoadListener, AdapterView.OnItemClickListener {
    @ViewInject(R.id.list_listview)
    protected ListView mListView;
    @ViewInject(R.id.list_refreshlayout)
    protected RefreshLayout mRefreshLayout;
    /**
     * The empty view is itself a RefreshLayout, so pull and load gestures still work when the list
     * has no rows.
     */
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout mEmptyView;

    /**
     * Created in initSet, so onLoaded normally takes the else branch and swaps in the store's
     * data.
     */
    private ListAdapter adapter;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    /**
     * Filter parsed from the "searchCondition" extra and passed unchanged to every store.load
     * call.
     */
    private JSONObject tabSearchValues;
    private BaseStore store;
    private String module;
    private String viewId;
    private String initValues;
    /**
     * Raw JSON string from the intent; it is laid over a record when editing and passed unchanged
     * when adding a customer.
     */
    private String data;
    private boolean isCustomer;
    /**
     * 1-based page counter, reset to 1 by onRefresh.
     */
    private int currentPage = 1;
    /**
     * Scroll state recorded in onPause: the first visible row and its pixel offset; onRefresh
     * resets both to 0.
     */
    private int currentPosition;
    private int currentPositionTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSet();
    }

    @Override
    public void onLoad() {
        // More pages exist while the rows covered so far are fewer than total; for example
        // pageSize 20, page 2, total 45 gives 40 < 45, so page 3 loads; on page 3, 60 < 45 is
        // false.
        boolean hasNext = store.pageSize() * currentPage < store.total;
        boolean refreshing = mRefreshLayout.isRefreshing() || mEmptyView.isRefreshing();

        // Paging is skipped while a refresh is running; in that case, or at the last page, the
        // loading spinners are cleared and nothing is requested.
        if (hasNext && !refreshing) {
            currentPage++;
        } else {
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
            return;
        }

        // The third argument is true here and false in refresh, which separates loading a further
        // page from reloading the current one.
        store.load(currentPage, tabSearchValues, true, this);
    }

    @Override
    public void onRefresh() {
        // Resets scroll and paging state before reloading from page 1.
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
        // Reloads currentPage, which can be above 1 if onLoad advanced it before the activity was
        // paused and resumed.
        store.load(currentPage, tabSearchValues, false, this);
    }

    @Override
    public void onLoaded(boolean success) {
        // On failure the adapter keeps its old rows, but the empty view and the spinners below are
        // still updated.
        if (success) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas,
                        viewSet, moduleSet, this);
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }

        // The empty view is attached on the first load; after that its visibility follows whether
        // the adapter has rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(mListView.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Every loading and refreshing indicator on both layouts is cleared, whatever the outcome.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity returns to the foreground the list reloads, and this includes the
        // first display after onCreate.
        refresh();
    }

    @Override
    public void onPause() {
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        // If no row is laid out, the offset is taken as 0.
        currentPositionTop = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId) {
        // In customer mode a two-choice popup opens; choice 0 edits the tapped customer and choice
        // 1 adds a contact for it.
        if (isCustomer) {
            PopupUtil.OnSelectionPopListener onSelectionPopListener = new PopupUtil.OnSelectionPopListener() {
                @Override
                public void onSelected(int which) {
                    switch (which) {
                        case 0:
                            Intent intent = Global.createIntent(module,
                                    module + "MEdit", FormActivity.class, SweepActivity.this);
                            // createIntent can return null, in which case the tap does nothing.
                            if (intent == null) {
                                return;
                            }
                            try {
                                String itemString = adapter.list.getString(position);
                                JSONObject item = new JSONObject(itemString);
                                JSONObject values = new JSONObject(data);
                                // Every key in data replaces the record's value; for example
                                // record {"id":"7","phone":"1"} with data {"phone":"2"} yields
                                // {"id":"7","phone":"2"}.
                                Iterator<String> it = values.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    Object value = values.get(key);
                                    item.remove(key);
                                    item.put(key, value);
                                }
                                intent.putExtra("data", item.toString());
                                intent.putExtra("isCard", true);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            intent = Global.createIntent("contact",
                                    "contactMAdd", FormActivity.class, SweepActivity.this);
                            if (intent == null) {
                                return;
                            }

                            try {
                                // Builds initValues plus a "customer" object holding only the
                                // record's id and name; if either is missing, JSONException is
                                // logged and no form opens.
                                String itemString = adapter.list.getString(position);
                                JSONObject item = new JSONObject(itemString);
                                JSONObject customer = new JSONObject();
                                String id = item.getString("id");
                                String name = item.getString("name");
                                customer.put("id", id);
                                customer.put("name", name);
                                JSONObject values = new JSONObject(initValues);
                                values.put("customer", customer);
                                intent.putExtra("data", values.toString());
                                intent.putExtra("isCard", true);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;
                    }
                }
            };
            // The popup's labels are in the order of the switch cases above, so index 0 and index
            // 1 must keep their meaning.
            PopupUtil.createSelectionPopup(this, new String[]{"更新客户", "新增联系人"}, onSelectionPopListener).showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        } else {
            // Outside customer mode, a tap does the same as popup choice 1.
            Intent intent = Global.createIntent("contact",
                    "contactMAdd", FormActivity.class, SweepActivity.this);
            if (intent == null) {
                return;
            }

            try {
                String itemString = adapter.list.getString(position);
                JSONObject item = new JSONObject(itemString);
                JSONObject customer = new JSONObject();
                String id = item.getString("id");
                String name = item.getString("name");
                customer.put("id", id);
                customer.put("name", name);
                JSONObject values = new JSONObject(initValues);
                values.put("customer", customer);
                intent.putExtra("data", values.toString());
                intent.putExtra("isCard", true);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Activity activity = this;
        // The add action exists only in customer mode; it opens the module's add form with data as
        // it was passed in.
        if (isCustomer) {
            MenuItem add = menu.add(getString(R.string.add));
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            add.setIcon(R.mipmap.list_operation_add);
            add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = Global.createIntent(module,
                            module + "MAdd", FormActivity.class, activity);
                    if (intent == null) {
                        return false;
                    }

                    intent.putExtra("data", data);
                    intent.putExtra("isCard", true);
                    startActivity(intent);

                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Must run before any load: it sets store, adapter and the listeners that onResume and the
     * refresh callbacks rely on.
     */
    public void initSet() {
        Intent intent = getIntent();
        module = intent.getStringExtra("module");
        viewId = intent.getStringExtra("viewId");
        String value = intent.getStringExtra("searchCondition");
        initValues = intent.getStringExtra("initValues");
        data = intent.getStringExtra("data");
        isCustomer = intent.getBooleanExtra("isCustomer",false);

        try {
            // A malformed searchCondition is only logged, so tabSearchValues stays unset.
            tabSearchValues = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Set title
        if (getActionBar() != null) {
            getActionBar().setTitle("相似客户");
        }

        // The module must be registered in ModuleUtil, and the lowercased viewId must match a key
        // in its view map.
        moduleSet = ModuleUtil.getModuleMap().get(module);
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this,
                viewSet.getListItemRes(), viewSet.getSetListItem());
        // The store is always the "customer" store, whatever module was passed in.
        store = StoreUtil.getStore("customer");

        // Both layouts get the same load and refresh listeners, so gestures on either one reach
        // this activity.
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
