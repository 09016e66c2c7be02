/*
 * Builds a titled grid of menu tiles from a JSON array of menu entries and turns a tile tap into
 * starting the matching screen. The constructor stores the hosting Activity and the array, then
 * inflates the layout and fills an OrderMenuAdapter with either the full list or its first four
 * entries, depending on a stored preference. A toggle image swaps the adapter between the short
 * and full lists. Each tap reads moduleId, title and id from whichever list is showing and picks a
 * target through a long moduleId chain, with a generic ListActivity route as the fallback.
 */
package com.talvidor.crmv.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.CenterCallActivity;
import com.talvidor.crmv.activity.GetOrderListHActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.OutsideRecordActivity;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.adapter.OrderMenuAdapter;
import com.talvidor.crmv.util.ClickTools;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.widget.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Grid menu section that also serves as the grid's item-click listener, so the row in the
 * adapter's current data decides where a tap goes.
 */
public class OrderLinear extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Kept as an Activity, not a plain Context, because the scan branches need
     * startActivityForResult, which sends results back to this Activity.
     */
    private Activity context;
    /**
     * Toggle state: false while the grid shows the short list and true while it shows the full
     * array; it starts false to match the short list set in initView.
     */
    private boolean clicked = false;
    /**
     * Full menu list given to the constructor; each entry is read for moduleId, title and id on
     * tap.
     */
    private JSONArray array;
    /**
     * Public so the host can reach the grid's adapter; it is set only by initView.
     */
    public OrderMenuAdapter adapter;

    public static final int RC_SCAN = 1;//条形码、二维码扫描
    public static final int RC_SCANCARD = 2;//名片扫描

    /**
     * The only constructor that builds the view; the title is shown only when non-null.
     */
    public OrderLinear(Activity context,JSONArray array,String title) {
        super(context);
        this.context=context;
        this.array=array;
        initView(title);
    }

    /**
     * Layout-inflation constructor; it does not call initView, so nothing is inflated and adapter
     * and rvHead stay null.
     */
    public OrderLinear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Same as the two-argument constructor: no layout, adapter or listeners are set up.
     */
    public OrderLinear(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Short list shown while collapsed: the first four entries of array, or array itself when no
     * collapse applies.
     */
    private JSONArray hideArray;
    /**
     * Exposed so outside code can reach the rv_order_before child of the inflated layout.
     */
    public View rvHead;
    /**
     * Reads the fields set by the constructor, so array must be assigned before this runs.
     */
    private void initView(String title) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_linear,this);
        ImageView click= (ImageView) findViewById(R.id.click);
        MyGridView grid= (MyGridView) findViewById(R.id.gridview);
        TextView name= (TextView) findViewById(R.id.name);

        rvHead=findViewById(R.id.rv_order_before);

        // Collapse preference, read under the upper-cased key built from the literal and
        // defaulting to true when it was never stored.
        boolean shrink=x.app().getSharedPreferences("WBWY", 0).getBoolean("isShinkWork".toUpperCase(),true);
        hideArray=new JSONArray();
        // Collapse only when the list has more than four entries and the preference is on; for
        // example, seven entries show four, and a tap on the toggle shows all seven.
        if((array==null||array.length()>4)&&shrink){
            try {
                hideArray.put(array.getJSONObject(0));
                hideArray.put(array.getJSONObject(1));
                hideArray.put(array.getJSONObject(2));
                hideArray.put(array.getJSONObject(3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // With four or fewer entries, or with collapsing turned off, both lists are the same
            // array, so the toggle is hidden because it would change nothing.
            hideArray=array;
            click.setVisibility(GONE);
        }
        if(title!=null){
            name.setText(title);
        }
        // The adapter starts on the short list, which matches clicked being false.
        adapter=new OrderMenuAdapter(getContext(),hideArray);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // Each tap swaps the adapter data and the icon together, then flips clicked, so the icon
        // always shows the action the next tap will take.
        click.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsed now, so expand: show the full array and switch to the icon that
                // collapses it.
                if(!clicked){
                    click.setImageResource(R.mipmap.order_menu_delete);
                    adapter.setData(array);
                    grid.invalidate();
                }else{
                    click.setImageResource(R.mipmap.order_menu_add);
                    adapter.setData(hideArray);
                    grid.invalidate();
                }
                clicked=!clicked;
            }
        });
    }

    /**
     * Reads the adapter back from the parent grid so that position indexes the list currently
     * shown, short or full. A missing moduleId, title or id throws JSONException before the
     * double-tap check, and the catch at the end swallows it, so nothing starts. A tap within the
     * ClickTools fast-double-click window is dropped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String moduleId;
        String title;
        long menuId;
        // Search seed sent as initSearchValues; it stays an empty object in every branch except
        // my_pick, which adds myConfirm.
        JSONObject jsonObject = new JSONObject();
        MyGridView listView = (MyGridView) parent;
        OrderMenuAdapter adapter = (OrderMenuAdapter) listView.getAdapter();
        JSONArray data = adapter.getData();
        try {
            moduleId = data.getJSONObject(position).getString("moduleId");
            title = data.getJSONObject(position).getString("title");
            menuId = data.getJSONObject(position).getLong("id");
            // The throttle is checked after the JSON reads, so a malformed entry fails the same
            // way whether or not the tap is too fast.
            if (ClickTools.isFastDoubleClick()) {
                return;
            }
            // Most branches below follow one pattern: Global.createIntent with a module name and
            // list view id for ListActivity, a return when it yields null, then extras and
            // startActivity.
            if ("device_archive".equals(moduleId)) {
                Intent intent = Global.createIntent("deviceArchive", "devicearchivemlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("my_pick".equals(moduleId)) {
                /*维修任务和安装任务需要权限*/
                Intent intent = null;
                // Marks the pick list search so the target list filters for the user's own
                // confirmations.
                jsonObject.put("myConfirm", true);
                boolean repair = false;
                boolean install = false;
                // Scans Global.MenuData_work for install_task and repair_task entries; the pick
                // screen is allowed only when at least one of them is present.
                int j = Global.MenuData_work.length();
                for (int i = 0; i < j; i++) {
                    String moduleIdTmp = Global.MenuData_work.getJSONObject(i).getString("moduleId");
                    if (moduleIdTmp.equals("install_task")) {
                        install = true;
                    } else if (moduleIdTmp.equals("repair_task")) {
                        repair = true;
                    }
                }
                // When both modules are present, both intents are checked for null, but the
                // install intent built second is the one launched, and HASONEPICK is not set.
                if (install && repair) {
                    intent = Global.createIntent("repairTask", "repairTaskmlist",
                            GetOrderListHActivity.class, context);
                    if (intent == null) {
                        return;
                    }
                    intent = Global.createIntent("installTask", "installTaskmlist",
                            GetOrderListHActivity.class, context);
                    if (intent == null) {
                        return;
                    }
                } else if (install) {
                    intent = Global.createIntent("installTask", "installTaskmlist",
                            GetOrderListHActivity.class, context);
                    if (intent == null) {
                        return;
                    }
                    intent.putExtra("HASONEPICK",true);
                } else if (repair) {
                    intent = Global.createIntent("repairTask", "repairTaskmlist",
                            GetOrderListHActivity.class, context);
                    if (intent == null) {
                        return;
                    }
                    intent.putExtra("HASONEPICK",true);
                }else{
                    return;
                }
                // Shared tail of the my_pick branch: the ispick extra and the myConfirm search
                // reach the pick screen, but menuId is not sent here.
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("ispick", true);
                context.startActivity(intent);
            } else if ("install_task".equals(moduleId)) {
                Intent intent = Global.createIntent("installTask", "installtaskmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("repair_task".equals(moduleId)) {
                Intent intent = Global.createIntent("repairTask", "repairtaskmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("maintain_task".equals(moduleId)) {
                Intent intent = Global.createIntent("maintainTask", "maintaintaskmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("outsite_record".equals(moduleId)) {
                // Opens the outside-record screen directly with no extras, skipping createIntent.
                Intent intent = new Intent(getContext(), OutsideRecordActivity.class);
                context.startActivity(intent);
            } else if ("customer_appraise".equals(moduleId)) {
                Intent intent = Global.createIntent("customerAppraise",
                        "customerappraisemlist", ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("scan".equals(moduleId)) {
                // Barcode/QR capture; the result comes back to the hosting Activity's
                // onActivityResult under RC_SCAN.
                Intent intent = new Intent(context, CaptureActivity.class);
                context.startActivityForResult(intent, RC_SCAN);
            } else if ("customer".equals(moduleId)) {
                Intent intent = Global.createIntent("customer", "customermlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("contact".equals(moduleId)) {
                Intent intent = Global.createIntent("contact", "contactmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("customer_follow".equals(moduleId)) {
                Intent intent = Global.createIntent("customerFollow", "customerfollowmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("install_order".equals(moduleId)) {
                Intent intent = Global.createIntent("installOrder", "installordermlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("remaintain_order".equals(moduleId)) {
                Intent intent = Global.createIntent("remaintainOrder", "remaintainordermlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("finance_income".equals(moduleId)) {
                Intent intent = Global.createIntent("financeIncome", "financeincomemlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("contract_order".equals(moduleId)) {
                Intent intent = Global.createIntent("contractOrder", "contractordermlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("sale_chance".equals(moduleId)) {
                Intent intent = Global.createIntent("saleChance", "saleChancemlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("sale_chance_follow".equals(moduleId)) {
                Intent intent = Global.createIntent("saleChanceFollow", "saleChanceFollowmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("customer_check".equals(moduleId)) {
                Intent intent = Global.createIntent("customerCheck", "customerCheckMlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("call".equals(moduleId)) {
                // Starts the call-center screen directly with no extras.
                Intent intent = new Intent(context, CenterCallActivity.class);
                context.startActivity(intent);
            } else if ("my_task_wf".equals(moduleId)) {
                // Builds the intent by hand instead of through createIntent, so the module
                // settings are loaded here before the module map is checked.
                Intent intent = new Intent(context, ListActivity.class);
                intent.putExtra("module", "myTaskWF");
                intent.putExtra("viewId", "myTaskWfMlist");
                // Stored module configuration, read under the WCB_MODULE_ prefix plus the module
                // name.
                String str = Global.getSettingString("WCB_MODULE_" + "myTaskWF");
                try {
                    Global.initModuleSet(new JSONObject(str), "myTaskWF");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the module is still unknown, Global.getModuleSet is called for it, an
                // unknown-module message is shown and this tap ends; a later tap can try again.
                if (!ModuleUtil.getModuleMap().containsKey("myTaskWF")) {
                    Global.getModuleSet("myTaskWF");
                    Global.showMessage(x.app().getString(R.string.unknowmodule));
                    return;
                }
                // readOnly is passed as false; this branch sends title but no menuId.
                intent.putExtra("readOnly", false);
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                context.startActivity(intent);
            } else if ("customer_serve".equals(moduleId)) {
                Intent intent = Global.createIntent("customerServe", "customerServeMlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("customer_revisit".equals(moduleId)) {
                Intent intent = Global.createIntent("customerRevisit", "customerRevisitMlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("scan_card".equals(moduleId)) {
                // Card recognition through the OpenApi library, keyed with Global.CAMCARDAPIKEY;
                // the params ask for a cropped image and trim enhancement and turn off saving the
                // card.
                OpenApi api = OpenApi.instance(Global.CAMCARDAPIKEY);
                OpenApiParams params = new OpenApiParams() {
                    {
                        setRecognizeLanguage("");
                        setReturnCropImage(true);
                        setTrimeEnhanceOption(true);
                        setSaveCard(false);
                    }
                };
                // Two checks: whether the card app is installed, and whether any installed app
                // supports the OpenApi; both results are logged.
                boolean b = api.isCamCardInstalled(getContext());
                boolean b1 = api.isExistAppSupportOpenApi(getContext());
                Log.e("名片扫描", b + "::" + b1);
                // Recognition starts only when both checks pass, and its result returns to the
                // Activity under RC_SCANCARD; otherwise a message is shown for whichever check
                // failed.
                if (b) {
                    if (b1) {
                        api.recognizeCardByCapture(context, RC_SCANCARD, params);
                    } else {
                        Global.showMessage("请打开名片全能王");
                    }
                } else {
                    Global.showMessage("未下载名片全能王，请下载。。");
                }
            } else if ("knowledge".equals(moduleId)) {
                // From here through plan_summary, the intents carry title and menuId but no
                // initSearchValues.
                Intent intent = Global.createIntent("knowledge", "knowledgemlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("bulletin".equals(moduleId)) {
                Intent intent = Global.createIntent("bulletin", "bulletinmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("employee".equals(moduleId)) {
                Intent intent = Global.createIntent("employee", "employeemlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("leave_apply".equals(moduleId)) {
                Intent intent = Global.createIntent("leaveApply",
                        "leaveApplymlist", ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("goout_apply".equals(moduleId)) {
                Intent intent = Global.createIntent("goOutApply", "goOutApplymlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("business_trip_apply".equals(moduleId)) {
                Intent intent = Global.createIntent("businessTripApply", "businessTripApplymlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("overtime_apply".equals(moduleId)) {
                
                Intent intent = Global.createIntent("overtimeApply", "overtimeApplymlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("fare_claims".equals(moduleId)) {
                
                Intent intent = Global.createIntent("fareClaims", "fareclaimsmlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("plan_summary".equals(moduleId)) {
                
                // Opens the plan summary module on its day list view.
                Intent intent = Global.createIntent("planSummary", "plansummarymlistday",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("attendance_data".equals(moduleId)) {
                // Attendance and schedule open their own activities directly and pass title and
                // menuId.
                Intent intent = new Intent(context, AttendenceActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else if ("schedule".equals(moduleId)) {
                Intent intent = new Intent(context, ScheduleActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            } else {
                // Fallback for any other moduleId: the name from ModuleUtil.transformModule is
                // used as the module and, with "Mlist" appended, as the list view id.
                Intent intent = Global.createIntent(ModuleUtil.transformModule(moduleId),
                        ModuleUtil.transformModule(moduleId) + "Mlist",
                        ListActivity.class, context);
                if (intent == null) {
                    return;
                }
                intent.putExtra("initSearchValues", jsonObject.toString());
                intent.putExtra("title", title);
                intent.putExtra("menuId", menuId);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
