/*
 * Shows a titled grid of today's pending items on the work page, and opens a filtered list screen
 * when an item is tapped. The four-argument constructor inflates the layout, posts a request to
 * the report/agency endpoint and installs the click listener. The response's "data" array becomes
 * the adapter's list and is also the array that click positions index into. Each item's "moduleId"
 * decides which module, view, search filters and start-up values the launched Intent carries. The
 * supplied callback is told after a success, a parse failure or a request error.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.MessageActivity;
import com.talvidor.crmv.adapter.GridAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class TodayTodo extends RelativeLayout {
    /**
     * Items from the last parsed response, in grid order. It stays null until a response arrives,
     * and the click listener looks positions up in it directly.
     */
    private JSONArray todayTodoData;
    private MyGridView todayTodoGrid;
    private GridAdapter todayTodoAdapter;
    private Context mContext;
    /**
     * Notified when loading ends, whether it worked or not. The network handlers check it for null
     * before calling it.
     */
    private internetCallBack callBack;

    /**
     * The three framework constructors only call super. They inflate no layout, store no context
     * or callback and load nothing, so an instance built through them (for example by a layout
     * inflater from XML) stays empty.
     */
    public TodayTodo(Context context) {
        super(context);
    }

    public TodayTodo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TodayTodo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The order matters. initView must create the grid and the adapter before initData's response
     * handler calls setList on them, and initListener needs the grid that initView looked up.
     */
    public TodayTodo(Context context, String title, internetCallBack callBack) {
        super(context);
        this.mContext = context;
        this.callBack = callBack;
        initView(title);
        initData();
        initListener();
    }

    private void initView(String title) {
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout, so the lookups below search that inflated tree.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_todaytodo, this);
        TextView tittle = (TextView) view.findViewById(R.id.tittle);
        tittle.setText(title);
        todayTodoGrid = (MyGridView) view.findViewById(R.id.main_grid);

        // todayTodoData is still null at this point, so the adapter is built with a null list
        // until the response handler hands it the downloaded array.
        todayTodoAdapter = new GridAdapter(mContext, todayTodoData);
        todayTodoGrid.setAdapter(todayTodoAdapter);
    }

    private void initData() {
        // When called from the constructor the field is null, so the request is sent. The else
        // branch only reports completion at once for a list that is already filled.
        if (todayTodoData == null || todayTodoData.length() == 0) {
            CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("report/agency"));
            // Asks xUtils to run this post at its BG_TOP task priority.
            params.setPriority(Priority.BG_TOP);
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jobject = new JSONObject(result);
                        // The body must be a JSON object with a "data" array. A malformed body or
                        // a missing key throws JSONException before the assignment, so the
                        // previous list and the adapter stay unchanged.
                        todayTodoData = jobject.getJSONArray("data");
                        // The adapter and the click listener both read this array, so grid
                        // position n corresponds to todayTodoData element n.
                        todayTodoAdapter.setList(todayTodoData);
                        todayTodoAdapter.notifyDataSetChanged();
                        todayTodoGrid.invalidate();
                        if (callBack != null) {
                            callBack.success();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.success();
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    if (callBack != null) {
                        callBack.success();
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            callBack.success();
        }
    }

    /**
     * Maps a tapped grid item to a list screen. Most branches build the Intent with
     * Global.createIntent(module, viewId, activity, context) and return silently if it gives null.
     * A filter is a JSON object with searchFieldName, searchFieldOperation, searchFieldValue and
     * dbType. Some branches send one such object as "searchCondition"; others wrap several in
     * {"searchCondition": [...]}. Some also send an "initSearchValues" object. Every launched
     * Intent sets mainFragment and NOTAB to true.
     */
    private void initListener() {
        todayTodoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {//GridView的点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shared filter object. Branches that fill it send it as a single condition. The
                // bulletin branch and the fallback branch send it empty as "{}". The repair and
                // project branches reuse it as their initSearchValues.
                JSONObject searchCondition = new JSONObject();
                try {
                    // A position outside the array, or an item without "moduleId", throws
                    // JSONException. The outer catch prints it, so the tap does nothing.
                    String moduleId = todayTodoData.getJSONObject(position).getString("moduleId");
                    if ("customer".equals(moduleId)) {
                        // Customers due today are selected by two conditions, nextFollowDate eq
                        // TODAY and customerType eq "2", sent as a two-element array under
                        // "searchCondition".
                        Intent i = Global.createIntent("customer", "customermlist", ListActivity.class, mContext);
                        if (null == i) return;

                        searchCondition.put("searchFieldName", "nextFollowDate");
                        searchCondition.put("searchFieldOperation", "eq");
                        searchCondition.put("searchFieldValue", "TODAY");
                        searchCondition.put("dbType", "java.util.Date");
                        JSONObject condition = new JSONObject();
                        JSONObject finalSearchCondition = new JSONObject();
                        JSONArray array = new JSONArray();
                        condition.put("searchFieldName", "customerType");
                        condition.put("searchFieldOperation", "eq");
                        condition.put("searchFieldValue", "2");
                        condition.put("dbType", "java.lang.Integer");
                        array.put(searchCondition);
                        array.put(condition);
                        finalSearchCondition.put("searchCondition", array);
                        i.putExtra("searchCondition", finalSearchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("sale_chance_follow".equals(moduleId) || "sale_chance".equals(moduleId)) {
                        // Both sale-chance ids share this branch. The module name comes from
                        // ModuleUtil.transformModule and the view id is that name plus "mlist".
                        // Only the single nextFollowDate = TODAY object is sent, without an array
                        // wrapper.
                        Intent i = Global.createIntent(ModuleUtil.transformModule(moduleId), ModuleUtil.transformModule(moduleId) + "mlist", ListActivity.class, mContext);
                        if (null == i) return;

                        searchCondition.put("searchFieldName", "nextFollowDate");
                        searchCondition.put("searchFieldOperation", "eq");
                        searchCondition.put("searchFieldValue", "TODAY");
                        searchCondition.put("dbType", "java.util.Date");
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("remaintain_order".equals(moduleId)) {
                        Intent i = Global.createIntent("remaintainOrder", "remaintainordermlist", ListActivity.class, mContext);
                        if (null == i) return;

                        // Single unwrapped condition: records whose endDate equals TODAY.
                        searchCondition.put("searchFieldName", "endDate");
                        searchCondition.put("searchFieldOperation", "eq");
                        searchCondition.put("searchFieldValue", "TODAY");
                        searchCondition.put("dbType", "java.util.Date");
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("contract_order".equals(moduleId)) {
                        Intent i = Global.createIntent("contractOrder", "contractordermlist", ListActivity.class, mContext);
                        if (null == i) return;

                        // The "ne" operation with value "3" lists contracts whose paidState is
                        // anything other than 3.
                        searchCondition.put("searchFieldName", "paidState");
                        searchCondition.put("searchFieldOperation", "ne");
                        searchCondition.put("searchFieldValue", "3");
                        searchCondition.put("dbType", "java.lang.Integer");
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("call_miss".equals(moduleId)) {
                        Intent i = Global.createIntent("callMiss", "callmissmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        // Missed calls use two wrapped conditions, processResult ne 2 and
                        // callResult ilike 2, plus initSearchValues {"byself": true}.
                        JSONObject searchCondition2 = new JSONObject();
                        JSONArray condition2 = new JSONArray();
                        JSONObject company = new JSONObject();
                        company.put("searchFieldName", "processResult");
                        company.put("searchFieldOperation", "ne");
                        company.put("searchFieldValue", "2");
                        company.put("dbType", "java.lang.Integer");
                        JSONObject name = new JSONObject();
                        name.put("searchFieldName", "callResult");
                        name.put("searchFieldOperation", "ilike");
                        name.put("searchFieldValue", "2");
                        name.put("dbType", "java.lang.Integer");
                        condition2.put(company);
                        condition2.put(name);
                        searchCondition2.put("searchCondition", condition2);
                        JSONObject initCondition = new JSONObject();
                        initCondition.put("byself", true);
                        i.putExtra("searchCondition", searchCondition2.toString());
                        i.putExtra("initSearchValues", initCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("notify".equals(moduleId)) {
                        // Notifications open MessageActivity instead of ListActivity, filtered to
                        // entries whose isRead matches "false".
                        Intent i = Global.createIntent("notify", "notifymlist", MessageActivity.class, mContext);
                        if (null == i) return;

                        searchCondition.put("searchFieldName", "isRead");
                        searchCondition.put("searchFieldOperation", "ilike");
                        searchCondition.put("searchFieldValue", "false");
                        searchCondition.put("dbType", "java.lang.Boolean");
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("my_task".equals(moduleId)) {
                        // This branch builds the Intent by hand rather than through
                        // Global.createIntent, so it registers the module settings itself before
                        // launching.
                        Intent intent = new Intent(mContext, ListActivity.class);
                        String module = "myTaskWF";
                        String viewId = "myTaskWfMlist";
                        intent.putExtra("module", module);
                        intent.putExtra("viewId", viewId);
                        // The stored setting for myTaskWF is parsed and passed to
                        // Global.initModuleSet. If the string is not valid JSON the error is
                        // printed, and the module-map check below decides whether the screen
                        // opens.
                        String xtypes = Global.getSettingString("WCB_MODULE_" + module);

                        try {
                            JSONObject restraint = new JSONObject(xtypes);
                            Global.initModuleSet(restraint, module);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If the module is still missing from ModuleUtil's map,
                        // Global.getModuleSet is called for it and the unknown-module message is
                        // shown instead of opening the list.
                        if (!ModuleUtil.getModuleMap().containsKey(module)) {
                            Global.getModuleSet(module);
                            Global.showMessage(x.app().getString(R.string.unknowmodule));
                            return;
                        }
                        // viewId here is "myTaskWfMlist", which does not end with "MView", so
                        // readOnly is set to false.
                        if (viewId.endsWith("MView")) {
                            intent.putExtra("readOnly", true);
                        } else {
                            intent.putExtra("readOnly", false);
                        }

                        // Tasks whose state matches 1 are listed, and initSearchValues carries
                        // {"taskType": 1} as a JSON number.
                        JSONObject searchCondition1 = new JSONObject();
                        JSONArray condition = new JSONArray();
                        JSONObject company1 = new JSONObject();
                        company1.put("searchFieldName", "state");
                        company1.put("searchFieldOperation", "ilike");
                        company1.put("searchFieldValue", "1");
                        company1.put("dbType", "java.lang.Integer");
                        condition.put(company1);
                        searchCondition1.put("searchCondition", condition);
                        JSONObject initCondition = new JSONObject();
                        initCondition.put("taskType", 1);

                        intent.putExtra("searchCondition", searchCondition1.toString());
                        intent.putExtra("initSearchValues", initCondition.toString());
                        intent.putExtra("mainFragment", true);
                        intent.putExtra("NOTAB", true);
                        mContext.startActivity(intent);
                    } else if ("bulletin".equals(moduleId)) {
                        Intent i = Global.createIntent("bulletin", "bulletinmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        // Bulletins send an empty "{}" searchCondition together with
                        // initSearchValues {"agency": true}.
                        JSONObject initcondition = new JSONObject();
                        initcondition.put("agency", true);
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("initSearchValues", initcondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("work_audit".equals(moduleId)) {
                        Intent i = Global.createIntent("workAudit", "workAuditmlist", ListActivity.class, mContext);
                        if (null == i) return;

                        // Single unwrapped condition: items whose auditState matches "1".
                        searchCondition.put("searchFieldName", "auditState");
                        searchCondition.put("searchFieldOperation", "ilike");
                        searchCondition.put("searchFieldValue", "1");
                        searchCondition.put("dbType", "java.lang.Integer");
                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("install_task".equals(moduleId)) {
                        Intent i = Global.createIntent("installTask", "installTaskmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        JSONObject searchCondition1 = new JSONObject();
                        JSONArray condition = new JSONArray();
                        JSONObject company1 = new JSONObject();
                        // Unlike most branches, these values are put as a JSON boolean and a JSON
                        // number, so they serialize as false and 1 without quotes.
                        company1.put("searchFieldName", "deleteFlag");
                        company1.put("searchFieldOperation", "ilike");
                        company1.put("searchFieldValue", false);
                        company1.put("dbType", "java.lang.Boolean");
                        JSONObject name1 = new JSONObject();
                        name1.put("searchFieldName", "taskState");
                        name1.put("searchFieldOperation", "ilike");
                        name1.put("searchFieldValue", 1);
                        name1.put("dbType", "java.lang.Integer");
                        condition.put(company1);
                        condition.put(name1);
                        searchCondition1.put("searchCondition", condition);
                        JSONObject initCondition = new JSONObject();
                        initCondition.put("agency", true);

                        i.putExtra("searchCondition", searchCondition1.toString());
                        i.putExtra("initSearchValues", initCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("maintain_task".equals(moduleId)) {
                        Intent i = Global.createIntent("maintainTask", "maintainTaskmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        JSONObject searchCondition1 = new JSONObject();
                        JSONArray condition = new JSONArray();
                        JSONObject company1 = new JSONObject();
                        // Three wrapped conditions: expectDate today, deleteFlag false and
                        // taskState 1, sent with initSearchValues {"agency": true}.
                        company1.put("searchFieldName", "expectDate");
                        company1.put("searchFieldOperation", "ilike");
                        company1.put("searchFieldValue", "TODAY");
                        company1.put("dbType", "java.util.Date");
                        JSONObject name = new JSONObject();
                        name.put("searchFieldName", "deleteFlag");
                        name.put("searchFieldOperation", "ilike");
                        name.put("searchFieldValue", "false");
                        name.put("dbType", "java.lang.Boolean");
                        JSONObject name1 = new JSONObject();
                        name1.put("searchFieldName", "taskState");
                        name1.put("searchFieldOperation", "ilike");
                        name1.put("searchFieldValue", "1");
                        name1.put("dbType", "java.lang.Integer");
                        condition.put(company1);
                        condition.put(name);
                        condition.put(name1);
                        JSONObject initValues = new JSONObject();
                        initValues.put("agency", true);
                        searchCondition1.put("searchCondition", condition);
                        i.putExtra("searchCondition", searchCondition1.toString());
                        i.putExtra("initSearchValues", initValues.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("repair_task".equals(moduleId)) {
                        Intent i = Global.createIntent("repairTask", "repairTaskmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        JSONObject company = new JSONObject();
                        company.put("searchFieldName", "deleteFlag");
                        company.put("searchFieldOperation", "ilike");
                        company.put("searchFieldValue", "false");
                        company.put("dbType", "java.lang.Boolean");
                        JSONObject name1 = new JSONObject();
                        name1.put("searchFieldName", "taskState");
                        name1.put("searchFieldOperation", "ilike");
                        name1.put("searchFieldValue", "1");
                        name1.put("dbType", "java.lang.Integer");

                        // The shared searchCondition object, still empty at this point, is reused
                        // as initSearchValues. "agency" is stored as the string "true", not a
                        // boolean.
                        searchCondition.put("agency", "true");
                        JSONArray condition = new JSONArray();
                        JSONObject searchCondition1 = new JSONObject();
                        condition.put(company);
                        condition.put(name1);
                        searchCondition1.put("searchCondition", condition);

                        i.putExtra("searchCondition", searchCondition1.toString());
                        i.putExtra("initSearchValues", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else if ("project_task".equals(moduleId)) {
                        Intent i = Global.createIntent("projectTask", "projectTaskmlist", ListActivity.class, mContext);
                        if (null == i) return;
                        JSONObject company = new JSONObject();
                        company.put("searchFieldName", "deleteFlag");
                        company.put("searchFieldOperation", "ilike");
                        company.put("searchFieldValue", "false");
                        company.put("dbType", "java.lang.Boolean");
                        JSONObject name1 = new JSONObject();
                        // Same shape as the repair branch, but it filters on the state field
                        // instead of taskState.
                        name1.put("searchFieldName", "state");
                        name1.put("searchFieldOperation", "ilike");
                        name1.put("searchFieldValue", "1");
                        name1.put("dbType", "java.lang.Integer");

                        searchCondition.put("agency", "true");
                        JSONArray condition = new JSONArray();
                        JSONObject searchCondition1 = new JSONObject();
                        condition.put(company);
                        condition.put(name1);
                        searchCondition1.put("searchCondition", condition);

                        i.putExtra("searchCondition", searchCondition1.toString());
                        i.putExtra("initSearchValues", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    } else {
                        // Any other id is resolved through Global.transformModule, not the
                        // ModuleUtil variant used above. The view id is that name plus "mlist",
                        // and the searchCondition is the empty "{}".
                        Intent i = Global.createIntent(Global.transformModule(moduleId), Global.transformModule(moduleId) + "mlist", ListActivity.class, mContext);
                        if (null == i) return;

                        i.putExtra("searchCondition", searchCondition.toString());
                        i.putExtra("mainFragment", true);
                        i.putExtra("NOTAB", true);
                        mContext.startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
