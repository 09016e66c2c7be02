/*
 * Shows the support menu as a grid of icon tiles and turns a tap on a tile into the matching
 * screen. The menu is a JSON array held in Global.MenuData_support, and the fragment's menu field
 * points at that same array. MenuAdapter draws one tile per element and picks an icon by its
 * moduleId. When the shared array is empty on resume, refreshData posts to the menuSupport URL,
 * replaces the shared array and tells the adapter to redraw. The click listener reads the shared
 * array by position, and a scan tile starts a code scanner whose result onActivityResult looks up
 * in three stores in turn.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.OrderLinear;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout is declared here and inflated by the xUtils injector in onCreateView, which also
 * fills every field marked with ViewInject.
 */
@ContentView(R.layout.fragment_suppurt)
public class SupportFragment extends Fragment {

    /**
     * Log tag used for the creation message in onActivityCreated.
     */
    public String TAG = "SupportFragment";

    /**
     * Progress dialog for the current menu request. refreshData makes a new one on each call, and
     * it is dismissed on success, on a parse failure and on a request error.
     */
    private WaitDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_suppurt and binds gridView in one call. gridView stays null until this
        // has run, so initViews must come later, and onActivityCreated guarantees that order.
        return x.view().inject(this, inflater, container);
    }

    /**
     * Grid that shows the menu tiles; it is filled by the injector call in onCreateView rather
     * than looked up by id.
     */
    @ViewInject(R.id.myGridView)
    private GridView gridView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "创建support");
        // A fresh start has no saved state, so the removal is only attempted when the fragment is
        // re-created.
        if (savedInstanceState != null) {
            // Drops this entry from the saved bundle before anything else reads it; the grid and
            // its listener are rebuilt from scratch in either case.
            savedInstanceState.remove("Android:support:fragments");
        }
        // Views come before listeners because the click listener is set on gridView, which
        // initViews has just given its adapter.
        initViews();
        initListeners();
    }

    /**
     * Rows drawn by MenuAdapter. Once initViews runs, this is the very array held in
     * Global.MenuData_support. When refreshData swaps in a new array it must reassign this field
     * too, or the grid keeps drawing the old one.
     */
    private JSONArray menu = new JSONArray();

    private void initViews() {
         // Takes whatever menu is already cached globally; if that is empty, the grid shows no
         // tiles until onResume triggers refreshData.
         menu = Global.MenuData_support;
        adapter = new MenuAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Single adapter instance that refreshData's callback notifies. It is created in initViews,
     * which runs before onResume can start a refresh.
     */
    private MenuAdapter adapter;

    /**
     * Fetches the support menu from the server and swaps it in; onResume calls it only when the
     * cached menu has no entries.
     */
    private void refreshData() {
        dialog = new WaitDialog(getActivity(), "正在加载...");
        // Shown before the post is sent, so it stays up for the whole request.
        dialog.show();
        // The request target comes from UrlUtil's menuSupport entry; no extra parameters are added
        // here.
        CommonRequestParams params = new CommonRequestParams(
                UrlUtil.getUrl("menuSupport"));
        // xUtils calls these handlers when the request ends, so the dialog stays up until one of
        // them dismisses it.
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    // The response body must parse as a JSON array. An object or malformed text
                    // throws and jumps to the catch, which leaves the previous menu in place.
                    Global.MenuData_support = new JSONArray(result);
                    // Points the adapter's source at the new array; without this the adapter would
                    // keep reading the previous array.
                    menu = Global.MenuData_support;
                    // Makes the grid call getCount and getView again, so the tiles match the new
                    // array's length and order.
                    adapter.notifyDataSetChanged();
                    gridView.invalidate();
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only request failures reach here; the dialog is closed and the cached menu is
                // left as it was.
                dialog.dismiss();
            }

            // Cancellation and completion need no work, because dismissal is handled in onSuccess
            // and onError.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Routes a tap to a screen chosen by the tapped row's moduleId. Each row must have moduleId,
     * title and a numeric id; a missing key throws JSONException, which is caught at the end, so
     * the tap does nothing. Most branches build the intent through Global.createIntent from a
     * module name and a list view id, and a null result stops the tap without a message.
     */
    public void initListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view是点击的item图标
                try {
                    // Starting filter sent to list screens as initSearchValues. It stays an empty
                    // object in every branch except my_pick, so those screens receive {}.
                    JSONObject searchValues = new JSONObject();

                    JSONObject jsonObject;
                    // The row is read from the shared global array, not from the adapter's menu
                    // field. The position matches the tapped tile only while both refer to the
                    // same array.
                    jsonObject = Global.MenuData_support
                            .getJSONObject(position);

                    String moduleId = jsonObject.getString("moduleId");
                    String titleName = jsonObject.getString("title");
                    // The row's id is passed as a long under the menuId extra by most branches.
                    long id1 = jsonObject.getLong("id");

                    Intent intent;
                    // Each branch pairs a moduleId with the module name and view id passed to
                    // createIntent. These strings are passed on unchanged, so their exact spelling
                    // and case decide which list opens.
                    if ("knowledge".equals(moduleId)) { //知识库
                        intent = Global.createIntent("knowledge", "knowledgemlist", ListActivity.class, getActivity());
                        // A null intent ends the tap with nothing started; every createIntent
                        // branch below repeats this check.
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        // menuId carries the row's numeric id, not its moduleId.
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("bulletin".equals(moduleId)) { //公告板
                        intent = Global.createIntent("bulletin", "bulletinmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("employee".equals(moduleId)) { //人力库
                        intent = Global.createIntent("employee", "employeemlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("leave_apply".equals(moduleId)) { //请假申请
                        intent = Global.createIntent("leaveApply", "leaveApplymlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("goout_apply".equals(moduleId)) { //外出申请
                        intent = Global.createIntent("goOutApply", "goOutApplymlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("business_trip_apply".equals(moduleId)) { //出差申请
                        intent = Global.createIntent("businessTripApply", "businessTripApplymlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("overtime_apply".equals(moduleId)) { //加班申请
                        intent = Global.createIntent("overtimeApply", "overtimeApplymlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("fare_claims".equals(moduleId)) { //费用报销
                        intent = Global.createIntent("fareClaims", "fareclaimsmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("plan_summary".equals(moduleId)) { //日周报管理
                        // Plan summaries open on the day view id rather than a plain list id.
                        intent = Global.createIntent("planSummary", "plansummarymlistday", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("attendance_data".equals(moduleId)) {    //考勤数据
                        // Attendance opens its own activity directly and skips createIntent, so
                        // there is no null check and no initSearchValues extra.
                        intent = new Intent(getActivity(), AttendenceActivity.class);
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("schedule".equals(moduleId)) {    //日程安排
                        intent = new Intent(getActivity(), ScheduleActivity.class);
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("device_archive".equals(moduleId)) {     //设备档案
                        intent = Global.createIntent("deviceArchive", "devicearchivemlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        // From device archive onward the list branches also pass initSearchValues,
                        // which here is always the empty object.
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("my_pick".equals(moduleId)) {
                        // This is the only branch that fills searchValues, so the picked screen
                        // gets {"myConfirm":true}.
                        searchValues.put("myConfirm", true); //默认查询我已接单的数据
                        int count = Global.MenuData_support.length();
                        JSONObject child;
                        boolean installTask = false;
                        boolean repairTask = false;
                        // Checks every menu row, not just the tapped one. For example, rows
                        // knowledge, repair_task and my_pick leave installTask false and
                        // repairTask true, so the repair-only branch below is taken. A row without
                        // moduleId throws and aborts the whole tap.
                        for (int i = 0; i < count; i++) {
                            child = Global.MenuData_support.getJSONObject(i);
                            String menuId = child.getString("moduleId");
                            if (menuId.equals("install_task")) {
                                installTask = true;
                            } else if (menuId.equals("repair_task")) {
                                repairTask = true;
                            }
                        }
                        // Starts as null so that the neither case falls through to the return
                        // below.
                        Intent intent1 = null;
                        if (installTask && repairTask) {
                            intent1 = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, getActivity());
                            if (intent1 == null)
                                return;
                        } else if (repairTask) {
                            // Repair-only case. As in the other picked branches,
                            // GetOrderListHActivity hosts the list instead of ListActivity.
                            intent1 = Global.createIntent("repairTask", "repairTaskmlist", GetOrderListHActivity.class, getActivity());
                            if (intent1 == null)
                                return;
                            // Flags that only one task type is available to the picked screen; the
                            // case with both types leaves it unset.
                            intent1.putExtra("HASONEPICK", true);
                        } else if (installTask) {
                            intent1 = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, getActivity());
                            if (intent1 == null)
                                return;
                            intent1.putExtra("HASONEPICK", true);
                        }
                        if (intent1 == null)
                            return;
                        intent1.putExtra("initSearchValues", searchValues.toString());
                        intent1.putExtra("title", titleName); //页面标题
                        // Marks the list as the picked view; unlike the other list branches, no
                        // menuId extra is sent.
                        intent1.putExtra("ispick", true);
                        startActivity(intent1);
                    } else if ("install_task".equals(moduleId)) { //安装任务
                        intent = Global.createIntent("installTask", "installtaskmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("repair_task".equals(moduleId)) { //维修任务
                        intent = Global.createIntent("repairTask", "repairtaskmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("maintain_task".equals(moduleId)) { //维保任务
                        intent = Global.createIntent("maintainTask", "maintaintaskmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("outsite_record".equals(moduleId)) { //外勤拜访记录
                        // Field visit records open their own activity with no extras. This branch
                        // uses getContext where others use getActivity; both give the host
                        // activity while the fragment is attached.
                        intent = new Intent(getContext(), OutsideRecordActivity.class);
                        startActivity(intent);
                    } else if ("customer_appraise".equals(moduleId)) { //客户评价
                        intent = Global.createIntent("customerAppraise", "customerappraisemlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("scan".equals(moduleId)) { //调用扫一扫
                        // Starts the code scanner for a result. onActivityResult below checks for
                        // the request code RC_SCAN to handle the scanned text.
                        intent = new Intent(getActivity(), CaptureActivity.class);
                        startActivityForResult(intent, OrderLinear.RC_SCAN);
                    } else if ("customer".equals(moduleId)) { //客户
                        intent = Global.createIntent("customer", "customermlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("contact".equals(moduleId)) { //联系人
                        intent = Global.createIntent("contact", "contactmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("customer_follow".equals(moduleId)) { //客户跟进
                        intent = Global.createIntent("customerFollow", "customerfollowmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("install_order".equals(moduleId)) { //安装单
                        intent = Global.createIntent("installOrder", "installordermlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("remaintain_order".equals(moduleId)) { //维保单
                        intent = Global.createIntent("remaintainOrder", "remaintainordermlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("finance_income".equals(moduleId)) { //回款
                        intent = Global.createIntent("financeIncome", "financeincomemlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("contract_order".equals(moduleId)) { //销售订单列表（合同订单）
                        intent = Global.createIntent("contractOrder", "contractordermlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("sale_chance".equals(moduleId)) { //销售机会
                        intent = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("sale_chance_follow".equals(moduleId)) {//销售机会调查 库
                        intent = Global.createIntent("saleChanceFollow", "saleChanceFollowmlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1);//模块标识
                        startActivity(intent);
                    } else if ("customer_check".equals(moduleId)) { //客户查询
                        intent = Global.createIntent("customerCheck", "customerCheckMlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("call".equals(moduleId)) { //电话接入
                        // The call screen opens directly, with no title or menu extras.
                        intent = new Intent(getActivity(), CenterCallActivity.class);
                        startActivity(intent);
                    } else if ("my_task_wf".equals(moduleId)) { //审批流
                        // The approval flow is built by hand. moduleId is rewritten to the module
                        // name, so the settings key, the module map lookup and the extras below
                        // all use myTaskWF.
                        moduleId = "myTaskWF";
                        final String viewId = "myTaskWfMlist";
                        intent = new Intent(getActivity(), ListActivity.class);
                        intent.putExtra("module", moduleId);
                        intent.putExtra("viewId", viewId);

                        // Settings are stored per module under WCB_MODULE_ plus the module name,
                        // here WCB_MODULE_myTaskWF. The stored text is parsed and handed to
                        // Global.initModuleSet.
                        String spkey22 = "WCB_MODULE_" + moduleId;
                        String setString22 = Global.getSettingString(spkey22);
                        try {
                            JSONObject settingObject = new JSONObject(setString22);
                            Global.initModuleSet(settingObject, moduleId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // If loading the settings did not register myTaskWF, a load of its
                        // settings is requested, the user is told the module is unknown, and this
                        // tap opens nothing.
                        if (!ModuleUtil.getModuleMap().containsKey(moduleId)) {
                            Global.getModuleSet(moduleId);
                            Global.showMessage(x
                                    .app().getString(R.string.unknowmodule));
                            return;
                        }
                        // viewId is the constant myTaskWfMlist, which does not end with MView, so
                        // readOnly is always false on this path.
                        if (viewId.endsWith("MView")) {
                            intent.putExtra("readOnly", true);
                        } else {
                            intent.putExtra("readOnly", false);
                        }

                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        // No menuId extra is sent for the approval flow.
                        startActivity(intent);
                    } else if ("customer_serve".equals(moduleId)) { //客户服务
                        intent = Global.createIntent("customerServe", "customerServeMlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    } else if ("customer_revisit".equals(moduleId)) { //客户回访
                        intent = Global.createIntent("customerRevisit", "customerRevisitMlist", ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName);
                        intent.putExtra("menuId", id1);
                        startActivity(intent);
                    }else if ("scan_card".equals(moduleId)){ //名片扫描
                        // Card scanning goes through the external card-recognition app's OpenApi,
                        // built from the key held in Global.
                        OpenApi api = OpenApi.instance(Global.CAMCARDAPIKEY);
                        boolean isInstall = api.isCamCardInstalled(getActivity().getApplicationContext());
                        boolean isSupport = api.isExistAppSupportOpenApi(getActivity().getApplicationContext());

                        Log.e("名片扫描",isInstall+"::"+isSupport);

                        // Capture needs the app to be installed and an installed app that supports
                        // the open API; otherwise a message tells the user which of the two is
                        // missing.
                        if (isInstall) {
                            if (isSupport) {
                                // An anonymous subclass with an initializer block sets the options
                                // at construction; it asks for cropped card images to be returned.
                                OpenApiParams params = new OpenApiParams() {
                                    {
                                        this.setRecognizeLanguage("");
                                        this.setReturnCropImage(true);
                                    }
                                };
                                // The result comes back with request code RC_SCANCARD, while
                                // onActivityResult in this fragment acts only on RC_SCAN.
                                api.recognizeCardByCapture(getActivity(), OrderLinear.RC_SCANCARD, params);
                            } else {
                                Global.showMessage("请打开名片全能王");
                            }
                        } else {
                            Global.showMessage("未下载名片全能王，请下载。。");
                        }

                    } else { //其他模块
                        // Any other moduleId is converted by Global.transformModule, and the view
                        // id is that module name plus Mlist, so a module name m opens view mMlist.
                        // phone_book, which has its own icon, also lands here.
                        String module = Global.transformModule(moduleId);
                        final String viewId = module + "Mlist";
                        intent = Global.createIntent(module, viewId, ListActivity.class, getActivity());
                        if (intent == null)
                            return;
                        intent.putExtra("initSearchValues", searchValues.toString());
                        intent.putExtra("title", titleName); //页面标题
                        intent.putExtra("menuId", id1); //模块标识
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Handles the scan started from the scan tile. The scanned text is treated as a device number
     * and searched in repairTask, then maintainTask, then deviceArchive. The first store whose
     * first page returns rows opens its list filtered by the same parameters. If none return rows,
     * the user sees the no-record message. Each next search starts only inside the previous
     * store's load callback, so the lookups run one after another.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results skip all handling and go straight to the superclass call.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OrderLinear.RC_SCAN) {
                // The scanner returns its text under the result key in the extras.
                Bundle bundle = data.getExtras();
                final String result = bundle.getString("result");
                Log.e("result", result);
                try {
                    final JSONObject params = new JSONObject();
                    // Filter sent to each store and later to the opened list: the scanned value as
                    // encyDeviceNo, with myAll set to true.
                    params.put("encyDeviceNo", result);
                    params.put("myAll", true);
                    // A null store means no lookup happens and nothing is shown.
                    final BaseStore scanStore = StoreUtil.getStore("repairTask");
                    if (scanStore != null) {
                        // Loads page 1 with these params; the boolean argument is false in all
                        // three lookups.
                        scanStore.load(1, params, false, new OnStoreLoadListener() {
                            @Override
                            public void onLoaded(boolean isInited) {
                                // Any row on the first page counts as a hit, and the opened list
                                // receives the same params as initSearchValues.
                                if (scanStore.datas.length() > 0) {
                                    try {
                                        Intent Intent = Global.createIntent("repairTask", "repairTaskMList", ListActivity.class, getContext());
                                        // A null intent ends the chain here, without trying the
                                        // next store.
                                        if (Intent == null)
                                            return;
                                        Intent.putExtra("initSearchValues", params.toString());
                                        startActivity(Intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // No repair task matched, so the same device filter is
                                        // rebuilt and tried against maintenance tasks.
                                        final JSONObject params = new JSONObject();
                                        params.put("encyDeviceNo", result);
                                        params.put("myAll", true); //false:我已接单，true：全部
                                        // A missing maintainTask store ends the lookup without a
                                        // message.
                                        BaseStore scanStore = StoreUtil.getStore("maintainTask");
                                        if (scanStore == null)
                                            return;
                                        scanStore.load(1, params, false, new OnStoreLoadListener() {
                                            @Override
                                            public void onLoaded(boolean isInited) {
                                                // This scanStore is the maintainTask store declared
                                                // just above, which shadows the outer repairTask
                                                // one.
                                                if (scanStore.datas.length() > 0) {
                                                    try {
                                                        Intent Intent = Global.createIntent("maintainTask", "maintainTaskMList", ListActivity.class, getContext());
                                                        if (Intent == null)
                                                            return;
                                                        Intent.putExtra("initSearchValues", params.toString());
                                                        startActivity(Intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        // The last fallback searches device archives with
                                                        // the same filter.
                                                        final JSONObject params = new JSONObject();
                                                        params.put("encyDeviceNo", result);
                                                        params.put("myAll", true); //false:我已接单，true：全部
                                                        BaseStore scanStore = StoreUtil.getStore("deviceArchive");
                                                        if (scanStore == null)
                                                            return;
                                                        scanStore.load(1, params, false, new OnStoreLoadListener() {
                                                            @Override
                                                            public void onLoaded(boolean isInited) {
                                                                // Refers to the deviceArchive store declared at this
                                                                // level; an empty first page here means no store
                                                                // matched.
                                                                if (scanStore.datas.length() > 0) {
                                                                    try {
                                                                        Intent Intent = Global.createIntent("deviceArchive", "deviceArchiveMList", ListActivity.class, getContext());
                                                                        if (Intent == null)
                                                                            return;
                                                                        Intent.putExtra("initSearchValues", params.toString());
                                                                        startActivity(Intent);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // Shown only after all three stores came back empty.
                                                                    Global.showMessage(getString(R.string.norecord));
                                                                }
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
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
        // Every result goes to the superclass, handled or not, including the card scan result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapter over the menu field: one tile per array element, showing the row's title and an icon
     * chosen by its moduleId.
     */
    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field on each call, so reassigning menu and then notifying is enough to
            // change the tile count.
            return menu.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the raw element, or null when the index is out of range and get throws.
            try {
                return menu.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an item's id changes whenever the menu order
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh item view on each call; convertView is not reused.
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.ninebox_item, null);
            TextView titleTextView = (TextView) view
                    .findViewById(R.id.itemTextView);
            ImageView logoImageView = (ImageView) view.findViewById(R.id.ItemImageView);

            JSONObject jsonObject;
            try {
                jsonObject = menu.getJSONObject(position);
                // A row without a title throws before the icon is set, which leaves the tile's
                // default text and image; the view is still returned.
                String title = jsonObject.getString("title");
                titleTextView.setText(title);

                String moduleId = jsonObject.getString("moduleId");
                // Icon lookup by moduleId. The first group uses support_ icons and the rest use
                // order_ icons. This chain is separate from the click chain, so an id can have an
                // icon here but still open through the generic click branch, as phone_book does.
                if ("knowledge".equals(moduleId)) {//知识库
                    logoImageView.setBackgroundResource(R.mipmap.support_knowledge);
                } else if ("bulletin".equals(moduleId)) {//公告板
                    logoImageView.setBackgroundResource(R.mipmap.support_bulletin);
                } else if ("employee".equals(moduleId)) {//人力库
                    logoImageView.setBackgroundResource(R.mipmap.support_employee);
                } else if ("leave_apply".equals(moduleId)) {//请假申请
                    logoImageView.setBackgroundResource(R.mipmap.support_leave_apply);
                } else if ("goout_apply".equals(moduleId)) {//外出申请
                    logoImageView.setBackgroundResource(R.mipmap.support_goout_apply);
                } else if ("business_trip_apply".equals(moduleId)) {//出差申请
                    logoImageView.setBackgroundResource(R.mipmap.support_business_trip_apply);
                } else if ("overtime_apply".equals(moduleId)) {//加班申请
                    logoImageView.setBackgroundResource(R.mipmap.support_overtime_apply);
                } else if ("fare_claims".equals(moduleId)) {//费用报销
                    logoImageView.setBackgroundResource(R.mipmap.support_fare_claims);
                } else if ("attendance_data".equals(moduleId)) {//考勤数据
                    logoImageView.setBackgroundResource(R.mipmap.support_attendance_data);
                } else if ("plan_summary".equals(moduleId)) {//日周报管理
                    logoImageView.setBackgroundResource(R.mipmap.support_plan_summary);
                } else if ("phone_book".equals(moduleId)) {//电话本
                    logoImageView.setBackgroundResource(R.mipmap.support_phone_book);
                } else if ("schedule".equals(moduleId)) {//日程安排
                    logoImageView.setBackgroundResource(R.mipmap.support_schedule);
                } else if ("device_archive".equals(moduleId)) {//设备档案
                    logoImageView.setBackgroundResource(R.mipmap.order_device_archive);
                } else if ("my_pick".equals(moduleId)) { //我已接单
                    logoImageView.setBackgroundResource(R.mipmap.order_my_pick);
                } else if ("install_task".equals(moduleId)) { //安装任务
                    logoImageView.setBackgroundResource(R.mipmap.order_install_task);
                } else if ("repair_task".equals(moduleId)) { //维修任务
                    logoImageView.setBackgroundResource(R.mipmap.order_repair_task);
                } else if ("maintain_task".equals(moduleId)) { //维保任务
                    logoImageView.setBackgroundResource(R.mipmap.order_maintain_task);
                } else if ("outsite_record".equals(moduleId)) { //外勤拜访记录
                    logoImageView.setBackgroundResource(R.mipmap.order_outside_record);
                } else if ("customer_appraise".equals(moduleId)) { //客户评价
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_appraise);
                } else if ("scan".equals(moduleId)) { //扫一扫
                    logoImageView.setBackgroundResource(R.mipmap.order_scan);
                } else if ("customer".equals(moduleId)) { //客户
                    logoImageView.setBackgroundResource(R.mipmap.order_customer);
                } else if ("customer_follow".equals(moduleId)) { //客户跟进记录
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_follow);
                } else if ("contact".equals(moduleId)) { //联系人
                    logoImageView.setBackgroundResource(R.mipmap.order_contact);
                } else if ("install_order".equals(moduleId)) { //安装单
                    logoImageView.setBackgroundResource(R.mipmap.order_install_order);
                } else if ("remaintain_order".equals(moduleId)) { //维保单
                    logoImageView.setBackgroundResource(R.mipmap.order_remaintain_order);
                } else if ("finance_income".equals(moduleId)) { //回款
                    logoImageView.setBackgroundResource(R.mipmap.order_finance_income);
                } else if ("contract_order".equals(moduleId)) { //销售订单列表(合同订单)
                    logoImageView.setBackgroundResource(R.mipmap.order_contract_order);
                } else if ("sale_chance".equals(moduleId)) { //销售机会(商机库)
                    logoImageView.setBackgroundResource(R.mipmap.order_sale_chance);
                } else if ("sale_chance_follow".equals(moduleId)) { //销售机会调查(商机跟进库)
                    logoImageView.setBackgroundResource(R.mipmap.order_sale_chance_follow);
                }else if ("scan_card".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_scan_card);
                } else if ("customer_check".equals(moduleId)) { //客户查询
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_check);
                } else if ("call".equals(moduleId)) { //电话接入
                    logoImageView.setBackgroundResource(R.mipmap.order_call);
                } else if ("my_task_wf".equals(moduleId)) { //审批流
                    logoImageView.setBackgroundResource(R.mipmap.order_my_task_wf);
                }else if ("customer_serve".equals(moduleId)) { //客户服务
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_serve);
                }else if ("customer_revisit".equals(moduleId)) { //客户回访
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_revisit);
                } else if ("chance_task".equals(moduleId)) {  //商机任务
                    logoImageView.setBackgroundResource(R.mipmap.order_chance_task);
                }else if ("chance_task_feedback".equals(moduleId)){ //商机任务反馈单
                    logoImageView.setBackgroundResource(R.mipmap.order_chance_task_feedback);
                }else if ("out_storage".equals(moduleId)){ //出库单
                    logoImageView.setBackgroundResource(R.mipmap.order_out_storage);
                }else if ("project".equals(moduleId)){ //项目
                    logoImageView.setBackgroundResource(R.mipmap.order_project);
                }else if ("project_follow".equals(moduleId)){  //项目跟进
                    logoImageView.setBackgroundResource(R.mipmap.order_project_follow);
                }else if ("project_task".equals(moduleId)){ //项目任务
                    logoImageView.setBackgroundResource(R.mipmap.order_project_task);
                }else if ("project_task_feedback".equals(moduleId)){ //项目任务反馈
                    logoImageView.setBackgroundResource(R.mipmap.order_project_task_feedback);
                }else if ("course_detail".equals(moduleId)){
                    logoImageView.setBackgroundResource(R.mipmap.order_course_detail);
                }else if ("contract_order_follow".equals(moduleId)){  //合同订单跟进
                    logoImageView.setBackgroundResource(R.mipmap.order_contract_order_follow);
                }else if ("sale_chance_share".equals(moduleId)){  //商机共享
                    logoImageView.setBackgroundResource(R.mipmap.order_sale_chance_share);
                }else if ("customer_share".equals(moduleId)){  //客户共享
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_share);
                } else if ("product".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_work_product);
                } else if ("customer_complaints".equals(moduleId)) {//客户投诉
                    logoImageView.setBackgroundResource(R.mipmap.order_customer_complian);
                } else if ("customer_serve_feed_back".equals(moduleId)) {//售后服务
                    logoImageView.setBackgroundResource(R.mipmap.order_server_feedback);
                } else if ("delivery".equals(moduleId)) {//发货单
                    logoImageView.setBackgroundResource(R.mipmap.order_delivery);
                } else if ("invoice".equals(moduleId)) {//发票申请
                    logoImageView.setBackgroundResource(R.mipmap.order_invoice);
                } else if ("contract_order_income".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_contract_order_income);
                }else if ("agree_ment".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_agree_ment);
                }else if ("purchase_order_pay".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_purchase_order_pay);
                }else if ("purchase_order".equals(moduleId)) {
                    logoImageView.setBackgroundResource(R.mipmap.order_purchase_order);
                }else {
                    // Fallback for any moduleId not listed above, including unknown ones sent by
                    // the server.
                    logoImageView.setBackgroundResource(R.mipmap.order_default_module);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Returns the same array the adapter draws from, not a copy.
         */
        public JSONArray getData() {
            return menu;
        }
    }

    @Override
    public void onResume() {
        // onResume runs after onActivityCreated, so the adapter already exists when refreshData's
        // callback notifies it.
        super.onResume();
        //判断是否有数据
        if (Global.MenuData_support.length()==0){
            // A cached menu with any entries is not refetched here. Only an empty one triggers the
            // request, so after a failed request the next resume tries again.
            refreshData(); //刷新数据
        }
    }
}
