/*
 * A dashboard panel that fetches a work-brief report from the report/workBrief endpoint and shows
 * its rows in a grid, with a drop-down popup for choosing the date range the report covers. The
 * four-argument constructor inflates the views, starts the first fetch for the current month and
 * wires the listeners, in that order. A range index from 0 to 8 drives the behaviour:
 * clickPosition holds the choice being made in the popup, while selectPosition and the grid's tag
 * hold the applied one, and index 8 adds custom start and end dates. Pressing OK re-fetches the
 * report for the chosen range, and tapping a grid row opens a ListActivity for that row's module,
 * filtered by the applied range.
 */
package com.talvidor.crmv.main;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.GridAdapterBrief;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnDatePickerOkListener;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.DatePicker;
import com.talvidor.crmv.widget.MyGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class WorkBrief extends RelativeLayout {
    private MyGridView workBriefGrid;
    private GridAdapterBrief workBriefAdapter;
    /**
     * Rows of the most recent successful report response, replaced whole on each success. It stays
     * null until the first response parses, and a row's index in it matches the grid position used
     * on item click.
     */
    private JSONArray workBriefData;

    /**
     * Supplied by the caller and shared by both date pickers: it is made visible and used as their
     * anchor when a picker opens, and set to GONE when a date is confirmed.
     */
    private View workView;

    private Context mContext;

    /**
     * Content of the range popup, inflated without a parent so the PopupWindow can own it.
     */
    private View workBriefPopView;

    private ImageView workBrief_rightSelect_ivArrow;
    private View workBrief_rightSelect_divider;
    private TextView workBrief_rightSelect_title;

    private PopupWindow workBriefPopupWindow;
    private MyGridView workBriefPopupWindow_gridView;
    private ManagerGridAdapter workBriefPopupWindow_adapter;
    private TextView startDateTextView;
    private TextView endDateTextView;
    private Button workBriefPopupWindow_btnCancle;
    private Button workBriefPopupWindow_btnOk;
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    /**
     * Custom range bounds in the form produced by Global.DATEFORMAT. They are only sent when the
     * range index is 8.
     */
    private String startDateStr = "";
    private String endDateStr = "";
    /**
     * Popup labels in range-index order: 0 today, 1 yesterday, 2 this week, 3 last week, 4 this
     * month, 5 last month, 6 this year, 7 last year, 8 custom. The same indices pick the
     * searchFieldValue in both switch blocks, so the order must not change.
     */
    private List<String> workBriefPopupWindow_data = new ArrayList<String>();
    /**
     * Choice highlighted in the open popup. It becomes the applied range only when OK is pressed.
     */
    private int clickPosition = 0;
    /**
     * Applied range index. It starts at 4 to match the THIS_MONTH condition of the first fetch and
     * the grid's initial tag.
     */
    private int selectPosition = 4;
    private TextView filterTextView;
    /**
     * Told success() when the first load ends, whether the response parsed, failed to parse or
     * failed on the network. Refreshes started from the OK button never call it.
     */
    private internetCallBack callBack;
    /**
     * Pending and applied indices are kept apart so Cancel or an outside tap can drop a pending
     * choice; opening the popup copies the applied index back into the pending one.
     */
    public void setPosition(int position) {
        clickPosition = position;
    }

    public int getPosition() {
        return clickPosition;
    }

    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * The three framework constructors only call super. They skip inflation and listener setup and
     * leave every view field null, so only the four-argument constructor yields a working panel.
     */
    public WorkBrief(Context ctx) {
        super(ctx);
    }

    public WorkBrief(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public WorkBrief(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * Order matters: initViews creates the adapter and grid that the response callback in initData
     * updates, and the popup views that initListener attaches to. The fetch is asynchronous, so
     * its callback may run after initListener returns.
     */
    public WorkBrief(Context ctx, View workView, String title, internetCallBack callBack) {
        super(ctx);
        mContext = ctx;
        this.workView = workView;
        this.callBack = callBack;
            initViews(title);
            initData();
            initListener();
    }

    private void initViews(String title) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing this as root attaches the layout as this RelativeLayout's child and returns this
        // view, so the lookups below search the inflated content.
        View view = inflater.inflate(R.layout.fragment_main_workbrief, this);
        TextView tv_title = (TextView) view.findViewById(R.id.main_tittle);
        // filterTextView and workBrief_rightSelect_title are looked up by the same id, so both
        // fields refer to one view: it shows the range label and also opens the popup when tapped.
        filterTextView = (TextView) view.findViewById(R.id.fl_tv);
        tv_title.setText(title);
        workBriefGrid = (MyGridView) view.findViewById(R.id.main_grid2);

        // workBriefData is still null here; the adapter receives the rows through setList once the
        // first response arrives.
        workBriefAdapter = new GridAdapterBrief(mContext, workBriefData);
        workBriefGrid.setAdapter(workBriefAdapter);

        workBriefPopView = LayoutInflater.from(mContext).inflate(R.layout.layout_mygird, null, false);

        workBrief_rightSelect_title = (TextView) view.findViewById(R.id.fl_tv);
        workBrief_rightSelect_ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_funnel);
        workBrief_rightSelect_divider = (View) view.findViewById(R.id.manager_divider);

        // The grid's tag holds the applied range index as an Integer, and item clicks cast it
        // back, so it must always be set to an int. The value 4 is this month, matching the first
        // fetch.
        workBriefGrid.setTag(4);
        // The final true makes the popup focusable, so it takes key events such as Back.
        workBriefPopupWindow = new PopupWindow(workBriefPopView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        workBriefPopupWindow.setTouchable(true);

        workBriefPopupWindow.setFocusable(true);
        workBriefPopupWindow.setOutsideTouchable(true);
        // An empty background drawable is set because on older Android versions a PopupWindow only
        // dismisses on outside touches when it has a background.
        workBriefPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        // Runs on every dismissal, whether by Cancel, OK, Back or an outside tap. It restores the
        // grey closed look and resets the label to the applied range, so a choice that was tapped
        // but not confirmed stops showing.
        workBriefPopupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                workBrief_rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
                filterTextView.setText(workBriefPopupWindow_data.get(getSelectPosition()));
            }
        });
        // The list is a fresh field and is filled here once. Nine entries give indices 0 to 8, and
        // the get(8) calls elsewhere rely on the custom entry being last.
        if (workBriefPopupWindow_data.size() == 0) {
            workBriefPopupWindow_data.add("今日");
            workBriefPopupWindow_data.add("昨日");
            workBriefPopupWindow_data.add("本周");
            workBriefPopupWindow_data.add("上周");
            workBriefPopupWindow_data.add("本月");
            workBriefPopupWindow_data.add("上月");
            workBriefPopupWindow_data.add("今年");
            workBriefPopupWindow_data.add("去年");
            workBriefPopupWindow_data.add("自定义");
        }
        workBriefPopupWindow_gridView = (MyGridView) workBriefPopView
                .findViewById(R.id.pop_grids);
        workBriefPopupWindow_adapter = new ManagerGridAdapter(getContext(),
                workBriefPopupWindow_data);
        workBriefPopupWindow_gridView.setAdapter(workBriefPopupWindow_adapter);
        // The start and end fields live inside the popup; tapping either one switches the pending
        // choice to custom.
        startDateTextView = (TextView) workBriefPopView.findViewById(R.id.starttime);
        endDateTextView = (TextView) workBriefPopView.findViewById(R.id.endtime);
        workBriefPopupWindow_btnCancle = (Button) workBriefPopView.findViewById(R.id.manager_cancle);
        workBriefPopupWindow_btnOk = (Button) workBriefPopView.findViewById(R.id.manager_ok);
    }

    private void initData() {
        if(workBriefData==null||workBriefData.length()==0) {
            // The first request asks for the current month, matching selectPosition and the grid
            // tag of 4. The condition goes out as a JSON array holding one object, sent in the
            // searchCondition query parameter.
            CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("report/workBrief"));
            // BG_TOP ranks this request above other background-priority xUtils tasks.
            params.setPriority(Priority.BG_TOP);
            JSONObject jo = new JSONObject();
            try {
                jo.put("searchFieldName", "dateCreated");
                jo.put("searchFieldOperation", "ilike");
                jo.put("searchFieldValue", "THIS_MONTH");
                jo.put("dbType", "java.util.Date");
                JSONArray ja = new JSONArray();
                ja.put(jo);
                params.addQueryStringParameter("searchCondition", ja.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject data = new JSONObject(result);
                        // Replaces the rows whole; the new array becomes the source both for the
                        // adapter and for item-click lookups of moduleId.
                        workBriefData = data.getJSONArray("data");
                        workBriefAdapter.setList(workBriefData);
                        workBriefAdapter.notifyDataSetChanged();
                        // If the response has no "data" array, the JSONException is only logged,
                        // the grid keeps its old data, and callBack is still notified.
                        workBriefGrid.invalidate();
                        if(callBack!=null)
                            callBack.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callBack!=null)
                            callBack.success();
                    }

                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    if(callBack!=null)
                        callBack.success();
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        }else{
            // When rows are already present, no request is made and callBack is told at once.
            callBack.success();
        }
    }

    private void initListener() {
        // Opens the popup under the divider, switches the header to its blue open look, and resets
        // both the highlighted and the pending index to the applied range, so an earlier
        // unconfirmed choice is dropped.
        workBrief_rightSelect_title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                workBriefPopupWindow.showAsDropDown(workBrief_rightSelect_divider);
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                workBrief_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                workBriefPopupWindow_adapter.setSelection(getSelectPosition());
                setPosition(getSelectPosition());
            }
        });
        // Same handler as the label above, so tapping the arrow or the label behaves alike; a
        // change to one should be made to both.
        workBrief_rightSelect_ivArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                workBriefPopupWindow.showAsDropDown(workBrief_rightSelect_divider);
                workBrief_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                workBrief_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                workBriefPopupWindow_adapter.setSelection(getSelectPosition());
                setPosition(getSelectPosition());
            }
        });


        // A tap here only changes the highlight, the pending choice and the label; nothing is
        // fetched until OK.
        workBriefPopupWindow_gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                workBriefPopupWindow_adapter.setSelection(position);
                workBriefPopupWindow_adapter.notifyDataSetChanged();
                setPosition(position);
                filterTextView.setText(workBriefPopupWindow_data.get(position));
                // Choosing any fixed range discards both custom dates unless a custom range is
                // applied, in which case OK discards them. Going back to custom later starts with
                // empty strings, which are sent as they stand if no date is picked.
                if (position != 8 && !Integer.valueOf(8).equals(workBriefGrid.getTag())) {
                    startDateStr = "";
                    startDateTextView.setText("自定义开始时间");
                    endDateStr = "";
                    endDateTextView.setText("自定义结束时间");
                }
            }
        });

        startDatePicker = new DatePicker(getContext(), new OnDatePickerOkListener() {

            @Override
            public void OnDatePickerOk(Date time) {
                // The date is formatted twice: the day format goes into the field text, and the
                // full format is stored as the value sent with a custom range.
                String show = Global.DATEFORMATDAY.format(time);
                String real = Global.DATEFORMAT.format(time);
                startDateStr = real;
                startDateTextView.setText(show);
                workView.setVisibility(View.GONE);
            }
        }, "datetimefield");
        // Both pickers open on today's date.
        startDatePicker.setValue(new Date());
        // Opening a date field forces custom (index 8) as the pending choice and updates the
        // label, so confirming a date and then pressing OK sends a custom range.
        startDateTextView.setOnClickListener(new OnClickListener() {

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                workBriefPopupWindow_adapter.setSelection(8);
                workBriefPopupWindow_adapter.notifyDataSetChanged();
                setPosition(8);
                filterTextView.setText(workBriefPopupWindow_data.get(8));
                workView.setVisibility(View.VISIBLE);
                startDatePicker.showAsDropDown(workView);
            }
        });
        endDatePicker = new DatePicker(getContext(), new OnDatePickerOkListener() {

            @Override
            public void OnDatePickerOk(Date time) {
                String show = Global.DATEFORMATDAY.format(time);
                String real = Global.DATEFORMAT.format(time);
                endDateStr = real;
                endDateTextView.setText(show);
                workView.setVisibility(View.GONE);
            }
        }, "datetimefield");
        endDatePicker.setValue(new Date());
        // Works like the start field, but opens the end picker with extra placement arguments.
        endDateTextView.setOnClickListener(new OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                workBriefPopupWindow_adapter.setSelection(8);
                workBriefPopupWindow_adapter.notifyDataSetChanged();
                setPosition(8);
                filterTextView.setText(workBriefPopupWindow_data.get(8));
                workView.setVisibility(View.VISIBLE);
                endDatePicker.showAsDropDown(workView, 81, 0, 0);
            }
        });

        // Opens the list for the tapped report row, filtered by the applied range in the grid's
        // tag rather than the pending popup choice, so a range changed but not confirmed has no
        // effect here.
        workBriefGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("searchFieldName", "dateCreated");
                    obj.put("searchFieldOperation", "ilike");
                    obj.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cases 0 to 7 map the range index to a named period, and case 8 adds the custom
                // bounds. For example, after OK with last week the tag is 3 and the condition
                // carries LAST_WEEK.
                switch ((Integer) workBriefGrid.getTag()) {
                    case 0:

                        try {
                            obj.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:

                        try {
                            obj.put("searchFieldValue", "YESTERDAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:

                        try {
                            obj.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:

                        try {
                            obj.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:

                        try {
                            obj.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 5:

                        try {
                            obj.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:

                        try {
                            obj.put("searchFieldValue", "THIS_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:

                        try {
                            obj.put("searchFieldValue", "LAST_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        JsonUtil.putObject(obj, "searchFieldValue", "CUSTOM");
                        JsonUtil.putObject(obj, "startDateFieldValue",
                                startDateStr);
                        JsonUtil.putObject(obj, "endDateFieldValue",
                                endDateStr);
                        break;
                }
                try {
                    // moduleId is read from the row at the tapped position. A row without it
                    // throws JSONException, which is logged, and no activity opens.
                    final String moduleId = workBriefData.getJSONObject(position).getString("moduleId");
                    // Known module ids map to fixed module and list names; any other id goes
                    // through Global.transformModule with mlist appended. Each branch returns
                    // without navigating when createIntent yields null.
                    if ("customer".equals(moduleId)) {
                        Intent it = Global.createIntent("customer",
                                "customermlist", ListActivity.class, mContext);
                        if (it == null) return;
                        // The extra here is the single condition object, whereas the report
                        // request sends an array.
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext
                                .startActivity(it);
                    } else if ("customer_follow".equals(moduleId)) {
                        Intent it = Global.createIntent("customerFollow",
                                "customerfollowmlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext
                                .startActivity(it);
                    } else if ("sale_chance".equals(moduleId)) {

                        Intent it = Global.createIntent("saleChance",
                                "saleChancemlist", ListActivity.class, mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);

                    } else if ("sale_chance_follow".equals(moduleId)) {

                        Intent it = Global.createIntent("saleChanceFollow",
                                "saleChanceFollowmlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else if ("contract_order".equals(moduleId)) {

                        Intent it = Global.createIntent("contractOrder",
                                "contractordermlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else if ("finance_income".equals(moduleId)) {

                        // Income rows add two fixed conditions beside the date condition,
                        // financeType 1 and chargeState 2. The three go into an array wrapped in
                        // an object under searchCondition, so this extra has a different shape
                        // from the plain branches.
                        Intent it = Global.createIntent("financeIncome",
                                "financeincomemlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        JSONObject object = new JSONObject();
                        object.put("searchFieldName", "financeType");
                        object.put("searchFieldOperation", "eq");
                        object.put("searchFieldValue", "1");
                        object.put("dbType", "java.lang.Integer");
                        JSONObject object2 = new JSONObject();
                        object2.put("searchFieldName", "chargeState");
                        object2.put("searchFieldOperation", "eq");
                        object2.put("searchFieldValue", "2");
                        object2.put("dbType", "java.lang.Integer");
                        JSONArray array = new JSONArray();
                        array.put(obj);
                        array.put(object);
                        array.put(object2);
                        JSONObject object3 = new JSONObject();
                        object3.put("searchCondition", array);
                        it.putExtra("searchCondition", object3.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else if ("install_order".equals(moduleId)) {

                        Intent it = Global.createIntent("installOrder",
                                "installordermlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else if ("remaintain_order".equals(moduleId)) {

                        Intent it = Global.createIntent("remaintainOrder",
                                "remaintainordermlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else if ("finance_expense".equals(moduleId)) {

                        // Expense mirrors the income branch but with financeType 2; chargeState is
                        // again 2.
                        Intent it = Global.createIntent("financeExpense",
                                "financeexpensemlist", ListActivity.class,
                                mContext);
                        if (it == null) return;
                        JSONObject object1_ = new JSONObject();
                        object1_.put("searchFieldName", "financeType");
                        object1_.put("searchFieldOperation", "eq");
                        object1_.put("searchFieldValue", "2");
                        object1_.put("dbType", "java.lang.Integer");
                        JSONObject object2_ = new JSONObject();
                        object2_.put("searchFieldName", "chargeState");
                        object2_.put("searchFieldOperation", "eq");
                        object2_.put("searchFieldValue", "2");
                        object2_.put("dbType", "java.lang.Integer");
                        JSONArray array2 = new JSONArray();
                        array2.put(obj);
                        array2.put(object1_);
                        array2.put(object2_);
                        JSONObject object3_ = new JSONObject();
                        object3_.put("searchCondition", array2);
                        it.putExtra("searchCondition", object3_.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    } else {

                        // The converted module name is used twice: as the module and, with mlist
                        // appended, as the list name.
                        Intent it = Global.createIntent(Global.transformModule(moduleId),
                                Global.transformModule(moduleId) + "mlist",
                                ListActivity.class, mContext);
                        if (it == null) return;
                        it.putExtra("searchCondition", obj.toString());
                        it.putExtra("mainFragment", true);
                        mContext.startActivity(it);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Cancel only dismisses. The dismiss listener then restores the label to the applied
        // range, and clickPosition keeps the discarded choice until the popup is opened again.
        workBriefPopupWindow_btnCancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (workBriefPopupWindow.isShowing() && workBriefPopupWindow != null) {
                    workBriefPopupWindow.dismiss();
                }
            }

        });

        workBriefPopupWindow_btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dismiss listener resets the label from selectPosition, so the label is
                // written again below once selectPosition holds the new choice.
                if (workBriefPopupWindow.isShowing() && workBriefPopupWindow != null) {
                    workBriefPopupWindow.dismiss();
                }
                int position = getPosition();
                setSelectPosition(position);
                filterTextView.setText(workBriefPopupWindow_data.get(position));
                CommonRequestParams params = new CommonRequestParams(
                        UrlUtil.getUrl("report/workBrief"));

                JSONObject object = new JSONObject();
                // The tag is updated before the request is sent, so grid taps use the new range
                // even if this refresh fails.
                workBriefGrid.setTag(position);
                if (position != 8) {
                    startDateStr = "";
                    startDateTextView.setText("自定义开始时间");
                    endDateStr = "";
                    endDateTextView.setText("自定义结束时间");
                }
                try {
                    object.put("searchFieldName", "dateCreated");
                    object.put("searchFieldOperation", "ilike");
                    object.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same mapping as the item-click switch; both must stay in step with the label
                // order.
                switch (position) {
                    case 0:

                        try {
                            object.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:

                        try {
                            object.put("searchFieldValue", "YESTERDAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:

                        try {
                            object.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:

                        try {
                            object.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:

                        try {
                            object.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:

                        try {
                            object.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:

                        try {
                            object.put("searchFieldValue", "THIS_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:

                        try {
                            object.put("searchFieldValue", "LAST_YEAR");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        JsonUtil.putObject(object, "searchFieldValue", "CUSTOM");
                        JsonUtil.putObject(object, "startDateFieldValue",
                                startDateStr);
                        JsonUtil.putObject(object, "endDateFieldValue",
                                endDateStr);
                        break;
                }
                // Wrapped in a one-element array, as in the first load.
                JSONArray ja = new JSONArray();
                ja.put(object);
                params.addQueryStringParameter("searchCondition", ja.toString());
                // A progress dialog covers the refresh; success, a parse failure and a network
                // error each dismiss it.
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage("正在刷新");
                pd.show();
                // Unlike the first load, this refresh never calls callBack.
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject data = new JSONObject(result);
                            // On success the rows are replaced and the grid is redrawn. On a parse
                            // failure the old rows stay, while the tag already holds the new
                            // range.
                            workBriefData = data.getJSONArray("data");
                            workBriefAdapter.setList(workBriefData);
                            workBriefAdapter.notifyDataSetChanged();
                            workBriefGrid.invalidate();
                            if (pd.isShowing())
                                pd.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (pd.isShowing())
                                pd.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });
    }
}
