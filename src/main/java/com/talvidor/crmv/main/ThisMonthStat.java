/*
 * Shows a grid of report statistics for one of six time ranges, loaded from the report/monthStat
 * endpoint, with a drop-down popup for choosing a range and a department. Construction inflates
 * the views, starts two requests (this month's statistics and the department tree), then wires the
 * listeners. The popup keeps a pending range until OK commits it. OK then refetches the statistics
 * with that range and the chosen department, and stores the committed range in the grid's tag.
 * Tapping a statistic builds a date search condition from that tag and the item's moduleId, asks
 * Global.createIntent for an intent naming ListActivity, and starts it.
 */
package com.talvidor.crmv.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.GridAdapterMonth;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * A RelativeLayout that inflates its own content. The fields below hold views from both the
 * inflated layout and the popup, plus the selection state that the listeners and network callbacks
 * read and write.
 */
public class ThisMonthStat extends RelativeLayout {

    /**
     * Set only by the four-argument constructor; the three framework constructors leave it null.
     */
    private Context mContext;

    /**
     * Told once the first statistics load ends, whether by success, a parse failure or an error;
     * see initData.
     */
    private internetCallBack callBack;

    private MyGridView thisMonthStatGrid;
    /**
     * Holds the last parsed "data" array. The grid click handler reads item objects from it by the
     * clicked position, so it must match what the adapter is showing.
     */
    private JSONArray thisMonthStatData;
    private GridAdapterMonth thisMonthStatAdapter;
    /**
     * Popup built from layout_pop, holding the range grid, the department grid and the Cancel and
     * OK buttons.
     */
    private PopupWindow thisMonthStatPopupWindow;
    private TextView thisMonthStat_rightSelect_title;
    private ImageView thisMonthStat_rightSelect_ivArrow;
    private View thisMonthStat_rightSelect_divider;

    private MyGridView thisMonthStatPopupWindow_timeRange_gridView;
    private MyGridView thisMonthStatPopupWindow_dept_gridView;

    private Button thisMonthStatPopupWindow_btnCancle;
    private Button thisMonthStatPopupWindow_btnOk;
    private ManagerGridAdapter thisMonthStatPopupWindow_timeRange_adapter;
    private ManagerGridAdapter thisMonthStatPopupWindow_dept_adapter;
    /**
     * Six range labels. An item's index is the position code used by the grid tag and by both
     * switch statements, 0 through 5, with 4 as the default.
     */
    private List<String> thisMonthStatPopupWindow_data = new ArrayList<>();
    /**
     * Department names, filled in step with deptTypeData so that index i of one matches index i of
     * the other.
     */
    private List<String> thisMonthStatPopupWindow_dept_data = new ArrayList<>();
    private List<Integer> deptTypeData = new ArrayList<>();

    private int selectMonthPosition = 4; //存储月份选择弹出框被选中的item
    private int clickMonthPosition; //存储弹出框选中时的月份的position
    private int deptIdType;//刷新的时候选中的部门的id值

    /**
     * Stores the pending range picked in the popup; it becomes the applied range only when OK is
     * pressed.
     */
    public void setMonthPosition(int position){
        this.clickMonthPosition = position;
    }

    public int getMonthPosition(){
        return this.clickMonthPosition;
    }

    /**
     * Returns the applied range, which the popup restores as its highlight each time it opens.
     */
    public int getSelectMonthPosition(){
        return selectMonthPosition;
    }
    public void setSelectMonthPosition(int position){
        this.selectMonthPosition = position;
    }

    public ThisMonthStat(Context context) {
        super(context);
    }

    public ThisMonthStat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThisMonthStat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The framework constructors inflate nothing; only this one builds the widget. The order
     * matters: initListener attaches to views that initViews creates, and the replies started by
     * initData update the adapters that initViews sets up.
     */
    public ThisMonthStat(Context context, String title, internetCallBack callBack) {
        super(context);
        this.mContext = context;
        this.callBack = callBack;
        initViews(title);
        initData();
        initListener();
    }

    private void initViews(String title) {
        // With this as the root, inflate attaches the layout to this view and returns it, so self
        // is this layout and its lookups search the inflated children.
        View self = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_thismonthstat, this);
        ((TextView) self.findViewById(R.id.title_tv)).setText(title);

        thisMonthStatGrid = (MyGridView) self.findViewById(R.id.main_grid3);
        // thisMonthStatData is still null here, so the grid is populated only when initData's
        // reply calls setList.
        thisMonthStatAdapter = new GridAdapterMonth(mContext, thisMonthStatData);
        thisMonthStatGrid.setAdapter(thisMonthStatAdapter);

        // Popup content is inflated without a parent; the PopupWindow created below becomes its
        // container.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop, null, false);


        thisMonthStat_rightSelect_title = (TextView) self.findViewById(R.id.month_fl_tv);
        thisMonthStat_rightSelect_ivArrow = (ImageView) self.findViewById(R.id.month_iv_arrow_funnel);
        thisMonthStat_rightSelect_divider = self.findViewById(R.id.manager_divider_month);

        // The tag holds the applied range code that the grid click handler reads. 4 matches
        // selectMonthPosition's default and the THIS_MONTH request in initData.
        thisMonthStatGrid.setTag(4);
        thisMonthStatPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        thisMonthStatPopupWindow.setTouchable(true);
        thisMonthStatPopupWindow.setFocusable(true);
        thisMonthStatPopupWindow.setOutsideTouchable(true);
        // A non-null background is set so that outside touches can dismiss the window; older
        // Android releases ignore them when the background is null.
        thisMonthStatPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Every dismissal, whether by Cancel, OK, an outside tap or Back, returns the arrow and
        // title to their closed style.
        thisMonthStatPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
            }
        });
        // The list starts empty, so this fills it once; the guard keeps a second pass from adding
        // duplicate labels.
        if (thisMonthStatPopupWindow_data.size() == 0) {
            thisMonthStatPopupWindow_data.add("昨日");
            thisMonthStatPopupWindow_data.add("今日");
            thisMonthStatPopupWindow_data.add("本周");
            thisMonthStatPopupWindow_data.add("上周");
            thisMonthStatPopupWindow_data.add("本月");
            thisMonthStatPopupWindow_data.add("上月");
        }

        thisMonthStatPopupWindow_btnCancle = (Button) contentView.findViewById(R.id.manager_cancle);
        thisMonthStatPopupWindow_btnOk = (Button) contentView.findViewById(R.id.manager_ok);
        ((TextView) contentView.findViewById(R.id.pop_grids_title)).setText("部门");

        thisMonthStatPopupWindow_timeRange_gridView = (MyGridView) contentView.findViewById(R.id.pop_gridf);
        thisMonthStatPopupWindow_timeRange_adapter = new ManagerGridAdapter(getContext(), thisMonthStatPopupWindow_data);
        thisMonthStatPopupWindow_timeRange_gridView.setAdapter(thisMonthStatPopupWindow_timeRange_adapter);

        thisMonthStatPopupWindow_dept_gridView = (MyGridView) contentView.findViewById(R.id.pop_grids);
        thisMonthStatPopupWindow_dept_adapter = new ManagerGridAdapter(getContext(), thisMonthStatPopupWindow_dept_data);
        thisMonthStatPopupWindow_dept_gridView.setAdapter(thisMonthStatPopupWindow_dept_adapter);
    }

    private void initData() {
        // Always true when called from the constructor, since thisMonthStatData starts null.
        // Otherwise the existing data is kept and the callback is told at once.
        if (thisMonthStatData == null || thisMonthStatData.length() == 0) {
            CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("report/monthStat"));
            params.setPriority(Priority.BG_TOP);
            // THIS_MONTH matches the default applied position 4. No deptId is sent here, unlike
            // the OK refresh.
            params.addQueryStringParameter("searchParam", "THIS_MONTH");
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // getJSONArray throws if "data" is missing or is not an array; the catch
                        // then leaves the grid unchanged.
                        thisMonthStatData = json.getJSONArray("data");
                        thisMonthStatAdapter.setList(thisMonthStatData);
                        thisMonthStatAdapter.notifyDataSetChanged();
                        thisMonthStatGrid.invalidate();
                        callBack.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.success();
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    // Failure also reports success, so the caller continues either way. A reply
                    // that fails to parse does too; a cancelled request never notifies the callback.
                    callBack.success();
                }

                @Override
                public void onCancelled(CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else
            callBack.success();

        // The department tree is requested whether or not statistics were already loaded. Its
        // reply may arrive before or after the statistics reply, and neither request waits on the
        // other.
        CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "dept/getCurrAndSubDeptsTree");
        params.setPriority(Priority.BG_TOP);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Both lists are cleared together so they stay aligned by index.
                thisMonthStatPopupWindow_dept_data.clear();
                deptTypeData.clear();
                try {

                    // The reply is a top-level array whose first element is the root department;
                    // other top-level elements are not read.
                    JSONArray data = new JSONArray(result);
                    thisMonthStatPopupWindow_dept_data.add(data.getJSONObject(0).getString("text"));
                    deptTypeData.add(data.getJSONObject(0).getInt("id"));
                    // Refreshes filter by this root id until the user taps a department.
                    deptIdType = data.getJSONObject(0).getInt("id");
                    // Flattens the tree beneath the root. For example, root A (id 1) with children
                    // B (2), which has child C (3), and D (4) yields names [A, B, C, D] and ids
                    // [1, 2, 3, 4].
                    dealWithData(data.getJSONObject(0));
                    thisMonthStatPopupWindow_dept_adapter.notifyDataSetChanged();
                    thisMonthStatPopupWindow_dept_gridView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If the tree request fails, the department grid stays empty and deptIdType keeps its
            // initial 0, which the OK refresh then sends as deptId.
            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Appends every descendant of the given node in depth-first pre-order: each child is added
     * before its own children are walked, and a node without "children" ends that branch. The try
     * wraps the whole loop, so a child lacking "text" or "id" stops the remaining siblings at that
     * level only. A failure inside a deeper call is caught there, and the outer loop goes on.
     */
    private void dealWithData(JSONObject jsonObject) {
        if (jsonObject.has("children")) {
            try {
                //处理子节点
                JSONArray children = jsonObject.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject department = children.getJSONObject(i);
                    String text = department.getString("text");
                    int id = department.getInt("id");
                    thisMonthStatPopupWindow_dept_data.add(text);
                    deptTypeData.add(id);
                    dealWithData(department);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        // The title and the arrow open the popup with the same steps, so either part of the header
        // works as the drop-down trigger.
        thisMonthStat_rightSelect_title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anchored to the divider so the popup drops under the header row.
                thisMonthStatPopupWindow.showAsDropDown(thisMonthStat_rightSelect_divider);
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                // Re-highlights the applied range, replacing any highlight left from a popup that
                // was closed without OK.
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(getSelectMonthPosition());
                // Opening resets the pending range to the applied one, so pressing OK without
                // tapping a range keeps the highlighted range.
                setMonthPosition(getSelectMonthPosition());

            }
        });

        // Mirrors the title listener; any change to the open behaviour has to be made in both.
        thisMonthStat_rightSelect_ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                thisMonthStatPopupWindow.showAsDropDown(thisMonthStat_rightSelect_divider);
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(getSelectMonthPosition());
                setMonthPosition(getSelectMonthPosition());
            }
        });

        thisMonthStatPopupWindow_timeRange_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The highlight moves at once but only the pending position changes; the
                // statistics reload waits for OK.
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(i);
                thisMonthStatPopupWindow_timeRange_adapter.notifyDataSetChanged();
                setMonthPosition(i);
            }
        });

        thisMonthStatPopupWindow_dept_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                thisMonthStatPopupWindow_dept_adapter.setSelection(i);
                thisMonthStatPopupWindow_dept_adapter.notifyDataSetChanged();
                // Unlike the range, the department takes effect at once: Cancel does not restore
                // the previous deptIdType, and the next OK sends whatever was tapped last.
                deptIdType = deptTypeData.get(i);
            }
        });

        // Builds the list search for the tapped statistic. For example, with tag 2 and moduleId
        // "pay_plan" the condition becomes ilike, java.util.Date, searchFieldValue THIS_WEEK,
        // searchFieldName payPlanDate. The condition carries only the date range; deptIdType is
        // not added here.
        thisMonthStatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject searchCondition = new JSONObject();
                try {
                    searchCondition.put("searchFieldOperation", "ilike");
                    searchCondition.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cast needs an Integer tag. The tag is set only to 4 or to a committed
                // position from 0 to 5, so one case always matches.
                switch ((Integer) thisMonthStatGrid.getTag()) {
                    case 0:
                        try {
                            searchCondition.put("searchFieldValue", "YESTERDAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            searchCondition.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            searchCondition.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            searchCondition.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            searchCondition.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            searchCondition.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                try {
                    // The position indexes the loaded data array, the same one handed to the
                    // adapter by setList.
                    String string = thisMonthStatData.getJSONObject(position).getString("moduleId");
                    // Picks the date field the list filters on for each module; unlisted modules
                    // fall back to dateCreated.
                    switch (string) {
                        case "customer":
                            searchCondition.put("searchFieldName", "dateCreated");
                            break;
                        case "sale_chance":
                            searchCondition.put("searchFieldName", "foreseeDate");
                            break;
                        case "contract_order":
                            searchCondition.put("searchFieldName", "signDate");
                            break;
                        case "finance_income":
                            searchCondition.put("searchFieldName", "flowDate");
                            break;
                        case "pay_plan":
                            searchCondition.put("searchFieldName", "payPlanDate");
                            break;
                        case "fare_claims":
                            searchCondition.put("searchFieldName", "dateCreated");
                            break;
                        case "contract_order_detail":
                            searchCondition.put("searchFieldName", "dateCreated");
                            break;
                        case "finance_expense":
                            searchCondition.put("searchFieldName", "flowDate");
                            break;
                        case "customer_follow":
                            searchCondition.put("searchFieldName", "dateCreated");
                            break;
                        // Invoices get a compound condition. The date condition and an
                        // invoiceState eq 2 Integer condition are put into an array, which is
                        // wrapped in a new object under "searchCondition", so the extra sent is
                        // that wrapper and not a single flat condition.
                        case "finance_invoice":

                            searchCondition.put("searchFieldName", "invoiceDate");
                            JSONObject condition = new JSONObject();
                            condition.put("searchFieldName", "invoiceState");
                            condition.put("searchFieldOperation", "eq");
                            condition.put("searchFieldValue", "2");
                            condition.put("dbType", "java.lang.Integer");
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(searchCondition);
                            jsonArray.put(condition);
                            searchCondition = new JSONObject();
                            searchCondition.put("searchCondition", jsonArray);

                            break;
                        default:
                            searchCondition.put("searchFieldName", "dateCreated");
                            break;
                    }


                    // When Global.createIntent returns null, nothing is opened.
                    Intent intent = Global.createIntent(Global.transformModule(string), Global.transformModule(string) + "mlist", ListActivity.class, mContext);
                    if (intent == null)
                        return;
                    intent.putExtra("searchCondition", searchCondition.toString());
                    JSONObject initSearchValues = new JSONObject();
                    // The two finance modules get their own searchParam and an extra flag; every
                    // other module sends month_stat.
                    if (string.equals("finance_income")) {
                        initSearchValues.put("searchParam", "financeIncome");
                        initSearchValues.put("taskType", "1");
                    } else if (string.equals("finance_expense")) {
                        initSearchValues.put("searchParam", "financeExpense");
                        initSearchValues.put("byself", "true");
                    } else
                        initSearchValues.put("searchParam", "month_stat");
                    intent.putExtra("initSearchValues", initSearchValues.toString());
                    intent.putExtra("mainFragment", true);
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        thisMonthStatPopupWindow_btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing fires the onDismiss listener, which restores the header style. The
                // pending range is dropped, because the next opening resets it.
                if (thisMonthStatPopupWindow.isShowing() && thisMonthStatPopupWindow != null)
                    thisMonthStatPopupWindow.dismiss();
            }
        });
        thisMonthStatPopupWindow_btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (thisMonthStatPopupWindow.isShowing() && thisMonthStatPopupWindow != null)
                    thisMonthStatPopupWindow.dismiss();

                // Commits the pending range. For example, tapping index 3 and then OK sets both
                // selectMonthPosition and the grid tag to 3 and sends searchParam=LAST_WEEK.
                final int position = getMonthPosition();
                setSelectMonthPosition(position);
                thisMonthStatGrid.setTag(position);
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("report/monthStat"));
                switch (position) {
                    case 0:
                        params.addQueryStringParameter("searchParam", "YESTERDAY");
                        break;
                    case 1:
                        params.addQueryStringParameter("searchParam", "TODAY");
                        break;
                    case 2:
                        params.addQueryStringParameter("searchParam", "THIS_WEEK");
                        break;
                    case 3:
                        params.addQueryStringParameter("searchParam", "LAST_WEEK");
                        break;
                    case 4:
                        params.addQueryStringParameter("searchParam", "THIS_MONTH");
                        break;
                    case 5:
                        params.addQueryStringParameter("searchParam", "LAST_MONTH");
                        break;
                }
                // Sends the tapped department, or else the root id from the tree reply, or 0 when
                // no tree reply has arrived.
                params.addQueryStringParameter("deptId", deptIdType + "");
                // Unlike initData, this refresh shows a progress dialog and never notifies
                // callBack.
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage("正在刷新");
                pd.show();
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject json = new JSONObject(s);
                            // Replaces the whole array, so later grid taps index the new data.
                            thisMonthStatData = json.getJSONArray("data");
                            thisMonthStatAdapter.setList(thisMonthStatData);
                            thisMonthStatAdapter.notifyDataSetChanged();
                            thisMonthStatGrid.invalidate();
                            if (pd.isShowing())
                                pd.dismiss();
                        } catch (JSONException e) {
                            // After a parse failure the grid keeps its old data, and onFinished
                            // still closes the dialog.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        if (pd.isShowing())
                            pd.dismiss();
                    }

                    @Override
                    public void onCancelled(CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                        // xUtils calls onFinished after the other callbacks, so this covers cases
                        // such as a parse failure or a cancel. The isShowing checks keep a second
                        // dismissal from running.
                        if (pd.isShowing())
                            pd.dismiss();
                    }
                });
            }
        });
    }
}
