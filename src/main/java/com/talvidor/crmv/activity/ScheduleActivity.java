/*
 * Shows a month calendar of schedule entries fetched from the server, marks the days that have
 * entries, and lists the entries whose start or end falls on the chosen day. onResume and
 * onDateChange call initDate, which requests the shown month, rebuilds the raw entry list and the
 * calendar marks, then calls init to filter those entries into the adapter's list for one day. A
 * popup under the toolbar title switches requestUrl between the list endpoint and the summary
 * endpoint. A search panel pages through employees, and picking one stores ownerId, so every later
 * month request is filtered by that owner. Views are injected in initSet, so it must run before
 * anything touches a view field.
 */
package com.talvidor.crmv.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.calendarview.Calendar;
import com.calendarview.CalendarView;
import com.calendarview.OnDateChangeListener;
import com.calendarview.OnDateSelectedListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListMarkAdapter;
import com.talvidor.crmv.adapter.ScheduleOwnerListAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ScheduleOwnerListItemModel;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout comes from this annotation and is applied by x.view().inject in initSet. The activity
 * also registers itself as the calendar's selection and month-change listener.
 */
@ContentView(R.layout.activity_schedule)
public class ScheduleActivity extends AppCompatActivity implements OnDateSelectedListener, OnDateChangeListener {

    @ViewInject(R.id.calendarView)
    private CalendarView mCalendarView;
    @ViewInject(R.id.tv_current_day)
    private TextView mTextCurrentDay;
    @ViewInject(R.id.tv_month_day)
    private TextView mTextMonthDay;
    @ViewInject(R.id.tv_year)
    private TextView mTextYear;
    /**
     * Shows the entries in data for the selected day, and is hidden by init when data is empty.
     */
    @ViewInject(R.id.list_mark)
    private ListView listView;
    /**
     * Entries for the selected day as raw JSON strings, and the list passed to ListMarkAdapter.
     * init clears and refills this same instance before calling notifyDataSetChanged.
     */
    private List<String> data = new ArrayList<>();
    private ListMarkAdapter adapter;
    /**
     * mYear, mMonth and mDay hold the calendar position. mMonth is compared with the MM field of
     * entry dates, so it is used as 1 to 12.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Every entry of the current month request, as a JSON string. initDate replaces it on each
     * successful parse, and init filters it into data.
     */
    private List<String> list = new ArrayList<>();
    private PopupWindow mPopupWindowToolBar;
    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    /**
     * Created in onCreateOptionsMenu; resetList shows it for the list view and hides it for the
     * summary view.
     */
    private MenuItem addItem;
    /**
     * Switched by resetList. init also checks whether it contains "summaryList" to put the adapter
     * into summary mode.
     */
    private String requestUrl = Global.BASEURL + "schedule/list";// 所有者为日程安排时请求地址
    @ViewInject(R.id.owner_search_view)
    private SearchView ownerSearchView;
    @ViewInject(R.id.owner_refresh_layout)
    private SmartRefreshLayout ownerRefreshLayout;
    @ViewInject(R.id.schedule_search)
    private View scheduleSearch;
    @ViewInject(R.id.owner_list)
    private ListView ownerList;
    /**
     * Replaced on page 1, appended to on later pages, and cut down to the single picked owner when
     * a row is clicked.
     */
    private List<ScheduleOwnerListItemModel> ownerListItemModels = new ArrayList<>();
    /**
     * 1-based page of the employee search; each page holds 10 rows.
     */
    private int page = 1;
    /**
     * Sent as an ilike name filter when not empty. An empty or null value means no filter.
     */
    private String ownerKeyword; // 所有者查询关键字
    /**
     * Set when an owner row is picked and cleared when the search text becomes empty. While set,
     * initDate adds it as the owner parameter.
     */
    private String ownerId;// 所有者
    /**
     * scheduleMain and scheduleSearch are toggled together so that only one panel shows at a time.
     */
    @ViewInject(R.id.schedule_main)
    private View scheduleMain;

    /**
     * The order matters: initSet injects the views and sets toolbarTitle, and initListener then
     * reads that title text to build the first popup option.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSet();
        initView();
        initListener();
        initOwnerSearchView();
        initOwnerList();
    }

    /**
     * Injects views, installs the toolbar, and puts the intent's "title" extra into the custom
     * toolbarTitle. The default action bar title is hidden so that only toolbarTitle shows;
     * without the extra the title is empty.
     */
    private void initSet() {
        Global.initSystemBar(this);
        x.view().inject(this);
        setSupportActionBar(toolbar);
        // 将默认的title 给隐藏掉
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);
        if (this.getActionBar() != null && getIntent().getStringExtra("title") != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        else
            getSupportActionBar().setTitle("");
        // The text set here later becomes the first popup option and the one pre-checked there.
        if (getSupportActionBar() != null && getIntent().getStringExtra("title") != null) {
            toolbarTitle.setText(getIntent().getStringExtra("title"));
        } else {
            toolbarTitle.setText("");
        }
    }

    /**
     * Builds the title popup with two options: the current title and the summary option. A click
     * on the title toggles the popup, dimming the window to alpha 0.7 while it is open, and the
     * arrow icon flips between down and up.
     */
    private void initListener() {
        //设置布局文件id
        @SuppressLint("InflateParams") View viewl = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        final RadioGroup group = (RadioGroup) viewl.findViewById(R.id.list_pop);

        // The final true makes the popup focusable. Together with setOutsideTouchable, this lets a
        // touch outside the popup dismiss it.
        mPopupWindowToolBar = new PopupWindow(viewl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowToolBar.setTouchable(true);
        //设置此参数获得焦点，否则无法点击
        mPopupWindowToolBar.setFocusable(true);
        mPopupWindowToolBar.setOutsideTouchable(true);
        // Runs on every dismissal path (outside touch, option pick or title click), so alpha and
        // the down arrow are always restored here.
        mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);

                Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                drawable.setBounds(0, 0, 40, 40);
                toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                toolbarTitle.setCompoundDrawablePadding(4);
            }
        });

        //添加RadioButton到RadioGroup中
        String[] strings = {toolbarTitle.getText().toString(), "日程总结"};
        // Each option's text is also its tag, and onCheckedChanged reads the tag back to pass it
        // to resetList.
        for (String string : strings) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
            radioButton.setText(string);
            radioButton.setTag(string);
            group.addView(radioButton, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // check runs before setOnCheckedChangeListener is attached, so pre-checking the
            // current title does not trigger resetList.
            if (string.equals(toolbarTitle.getText())) {
                group.check(radioButton.getId());
            }
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId belongs to one of the buttons added above, so findViewById finds it
                // inside the group.
                String check = group.findViewById(checkedId).getTag().toString();
                toolbarTitle.setText(check);
                disMissPopUpWindow(mPopupWindowToolBar);
                resetList(check);
            }

        });
        //添加之后，显示
        Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
        // first (40 by 40 here) or the icon would not be sized.
        drawable.setBounds(0, 0, 40, 40);
        toolbarTitle.setCompoundDrawables(null, null, drawable, null);
        toolbarTitle.setCompoundDrawablePadding(4);
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable drawable;
                // Toggles the popup. Opening it dims the window and shows the up arrow. Closing it
                // goes through disMissPopUpWindow, and the dismiss listener then restores alpha.
                if (mPopupWindowToolBar != null) {
                    if (!mPopupWindowToolBar.isShowing()) {
                        mPopupWindowToolBar.showAsDropDown(toolbar);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        drawable = getResources().getDrawable(R.mipmap.main_arrow_top_blue);

                    } else {
                        disMissPopUpWindow(mPopupWindowToolBar);
                        drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                    }
                    drawable.setBounds(0, 0, 40, 40);
                    toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                    toolbarTitle.setCompoundDrawablePadding(4);
                }
            }
        });
    }


    /**
     * Submitting stores the keyword and starts a refresh, which resets page to 1 and reloads
     * employees. When the query becomes empty, both the keyword and ownerId are cleared, so later
     * month requests drop the owner filter and the full employee list reloads.
     */
    private void initOwnerSearchView() {
        ownerSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                ownerSearchView.clearFocus();
                ownerKeyword = s;
                ownerRefreshLayout.autoRefresh();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false below leaves the SearchView's own handling of text changes in
                // place.
                if (ownerSearchView.getQuery().toString().isEmpty()) {
                    ownerKeyword = "";
                    ownerId = null;
                    ownerRefreshLayout.autoRefresh();
                }
                return false;
            }
        });
    }

    /**
     * Wires owner picking and paging. Pull-to-refresh reloads page 1, and load-more asks for the
     * next page.
     */
    private void initOwnerList() {
        ownerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                scheduleMain.setVisibility(View.VISIBLE);
                scheduleSearch.setVisibility(View.GONE);

                // The panels are switched back before this check, so a click on a position past
                // the list's end just returns to the calendar.
                if (ownerListItemModels.size() <= position) {
                    return;
                }

                ScheduleOwnerListItemModel scheduleOwnerListItemModel = ownerListItemModels.get(position);

                ownerKeyword = scheduleOwnerListItemModel.getTitle();
                // submit is false, so onQueryTextSubmit does not fire. The text is not empty, so
                // onQueryTextChange does not clear ownerId either.
                ownerSearchView.setQuery(scheduleOwnerListItemModel.getTitle(), false);

                // Cuts the owner list down to the chosen owner. Its id then filters every later
                // initDate request until clearing the owner search text resets ownerId.
                ownerListItemModels.clear();
                ownerListItemModels.add(scheduleOwnerListItemModel);
                ScheduleOwnerListAdapter scheduleOwnerListAdapter =
                        new ScheduleOwnerListAdapter(ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(scheduleOwnerListAdapter);

                // initDate reads ownerId, so it must be set before the month is reloaded for the
                // current day.
                ownerId = scheduleOwnerListItemModel.getId();
                initDate(mDay);
            }
        });
        ownerRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ownerRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Page 1 makes loadEmployeeListData replace the list instead of appending to it.
                page = 1;
                loadEmployeeListData();
            }
        });
        ownerRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        ownerRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // If this load fails, onError moves page back, so the next load-more asks for the
                // same page again.
                page = page + 1;
                loadEmployeeListData();
            }
        });
    }


    /**
     * 取消弹出框
     *
     * @param popupWindowToolBar
     */
    private void disMissPopUpWindow(PopupWindow popupWindowToolBar) {
        // Skips a null popup or one already closed, so calling this twice is harmless.
        if (popupWindowToolBar != null && popupWindowToolBar.isShowing()) {
            popupWindowToolBar.dismiss();
        }

    }

    /**
     * 当选中切换变化时，调用此方法，进行判断页面
     *
     * @param check
     */
    private void resetList(String check) {
        // Only an exact match for "日程安排" selects the list endpoint and shows the add button. Any
        // other option, including the summary one, selects summaryList and hides it. Both paths
        // reload the current month for mDay.
        if (check.equals("日程安排")) {
            this.requestUrl = Global.BASEURL + "schedule/list";
            addItem.setVisible(true);
        } else {
            this.requestUrl = Global.BASEURL + "schedule/summaryList";
            addItem.setVisible(false);
        }
        initDate(mDay);
    }

    /**
     * Sets the calendar listeners, seeds year, month and day from the calendar's current date, and
     * opens FormActivity with a day entry's JSON when that entry is tapped.
     */
    private void initView() {
        //查询listView中，当月相应的日程安排

        mTextMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the year selection, and the month label shows the year meanwhile.
                // onYearChange keeps it updated, and back or home closes the selection.
                mCalendarView.showSelectLayout(mYear);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });
        findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToCurrent();
            }
        });

        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnDateChangeListener(this);
        // onResume calls initDate with these values, so they must be set before the first resume.
        mYear = mCalendarView.getCurYear();
        mMonth = mCalendarView.getCurMonth();
        mDay = mCalendarView.getCurDay();
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));


        adapter = new ListMarkAdapter(ScheduleActivity.this, data);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // data holds the JSON string exactly as received, and it is passed on unchanged as
                // the "data" extra.
                String result = data.get(position);
                Intent intent = Global.createIntent("schedule", "scheduleMView", FormActivity.class, ScheduleActivity.this);
                // When createIntent returns null, nothing is started.
                if (intent == null)
                    return;
                intent.putExtra("data", result);
                startActivity(intent);
            }
        });
    }

    /**
     * 网络请求数据并标记到日程中
     *
     * @param day
     */
    private void initDate(final int day) {
        // The range is sent as month-day-year, with no zero padding on the month. For example,
        // month 3 gives "3-01-" and "3-31-", each followed by the year. The end day is always 31.
        String start1 = mMonth + "-01" + "-" + mYear;
        String end1 = mMonth + "-31" + "-" + mYear;

        CommonRequestParams params = new CommonRequestParams(requestUrl);
        params.addQueryStringParameter("moduleId", "schedule");
        params.addQueryStringParameter("start", start1);
        params.addQueryStringParameter("end", end1);
        ModuleModel md = null;
        /* 获取是否排除员工设置 */
        if (ModuleUtil.hadModuleSet("schedule")) {
            md = ModuleUtil.getModuleMap().get("schedule");
        }
        if (md != null) {
            Object attribute = md.isExcludeEmp();
            if (!ValueUtil.isEmpty(attribute)) {
                params.addQueryStringParameter("isExcludeEmp", attribute.toString());
            }
        }
        //所有者友好查询
        if (!ValueUtil.isEmpty(ownerId)) {
            params.addQueryStringParameter("owner", ownerId);
        }

        // The dialog is dismissed in onSuccess and onError; onCancelled and onFinished do nothing
        // with it.
        final WaitDialog mDialog = new WaitDialog(ScheduleActivity.this, "正在加载");
        mDialog.show();
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (mDialog.isShowing())
                    mDialog.dismiss();
                try {
                    // A response without a "data" array throws before list is replaced. The marks,
                    // list and day list then all keep their previous contents.
                    JSONObject data = new JSONObject(result);
                    JSONArray array = data.getJSONArray("data");
                    List<Calendar> list1 = new ArrayList<>();
                    list = new ArrayList<>();

                    if (array.length() > 0) {
                        JSONObject json;
                        // Each entry is kept when its start month or end month equals mMonth. An
                        // entry in both gets two marks (start day and end day). Otherwise only the
                        // matching endpoint is marked. For example, with mMonth 3, an entry from
                        // day 28 of month 3 to day 2 of month 4 marks only day 28. Entries with
                        // neither endpoint in the month are dropped from both the marks and list.
                        // Marks always carry mYear.
                        for (int i = 0; i < array.length(); i++) {
                            json = array.getJSONObject(i);
                            String start = json.getString("planStartDate");
                            String end = json.getString("planEndDate");
                            try {
                                Date date = Global.UTCFORMAT.parse(start);
                                Date endDate = Global.UTCFORMAT.parse(end);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.CHINA);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("MM", Locale.CHINA);
                                String day1 = sdf.format(date);
                                String day2 = sdf.format(endDate);
                                String month1 = sdf2.format(date);
                                String month2 = sdf2.format(endDate);
                                if ((mMonth == Integer.parseInt(month1)) && (mMonth == Integer.parseInt(month2))) {
                                    Calendar calendar1 = new Calendar();
                                    calendar1.setYear(mYear);
                                    calendar1.setMonth(mMonth);
                                    calendar1.setDay(Integer.parseInt(day1));
                                    list1.add(calendar1);
                                    Calendar calendar2 = new Calendar();
                                    calendar2.setYear(mYear);
                                    calendar2.setMonth(mMonth);
                                    calendar2.setDay(Integer.parseInt(day2));
                                    list1.add(calendar2);

                                    list.add(json.toString());
                                } else if (mMonth == Integer.parseInt(month1)) {
                                    Calendar calendar1 = new Calendar();
                                    calendar1.setYear(mYear);
                                    calendar1.setMonth(mMonth);
                                    calendar1.setDay(Integer.parseInt(day1));
                                    list1.add(calendar1);
                                    list.add(json.toString());
                                } else if (mMonth == Integer.parseInt(month2)) {
                                    Calendar calendar1 = new Calendar();
                                    calendar1.setYear(mYear);
                                    calendar1.setMonth(mMonth);
                                    calendar1.setDay(Integer.parseInt(day2));
                                    list1.add(calendar1);
                                    list.add(json.toString());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Replaces the calendar marks with this month's set, then filters the entries
                    // for the requested day.
                    mCalendarView.setSchemeDate(list1);
                    init(day);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (mDialog.isShowing())
                    mDialog.dismiss();
                Global.showMessage("加载失败!");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });


    }

    /**
     * Refills data with the entries in list whose start falls on the given day of mMonth, or else
     * whose end does. Because of the else-if, an entry that starts and ends on the same day is
     * added once. For example, with day 2 and mMonth 4, an entry ending on day 2 of month 4
     * matches through the second branch.
     */
    private void init(int day) {
        data.clear();
        for (int i = 0; i < list.size(); i++) {

            String result = list.get(i);
            try {
                JSONObject json = new JSONObject(result);
                String start = json.getString("planStartDate");
                String end = json.getString("planEndDate");
                Date date = Global.UTCFORMAT.parse(start);
                Date endDate = Global.UTCFORMAT.parse(end);
                SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.CHINA);
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM", Locale.CHINA);
                String day1 = sdf.format(date);
                String day2 = sdf.format(endDate);
                String month1 = sdf2.format(date);
                String month2 = sdf2.format(endDate);
                if ((mMonth == (Integer.parseInt(month1))) && (Integer.parseInt(day1) == day)) {
                    data.add(result);
                } else if ((mMonth == (Integer.parseInt(month2))) && (Integer.parseInt(day2) == day)) {
                    data.add(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        // The adapter's summary mode follows the endpoint last chosen in resetList.
        if (requestUrl.contains("summaryList")) {
            adapter.setIsSummary(true);
        } else {
            adapter.setIsSummary(false);
        }
        adapter.notifyDataSetChanged();

        if (data.size() > 0)
            listView.setVisibility(View.VISIBLE);
        else
            listView.setVisibility(View.GONE);
        // The year label is hidden while the year selection is open, so it is shown again here.
        mTextYear.setVisibility(View.VISIBLE);
        mTextYear.setText(String.valueOf(mYear));
    }

    /**
     * Empty; entry loading is done in onDateChange.
     */
    @Override
    public void onDateSelected(int year, int month, int day, String solar, String lunar) {

    }

    /**
     * Updates the labels and the stored position, then reloads the whole month through initDate
     * for the new day.
     */
    @Override
    public void onDateChange(int year, int month, int day, String solar, String lunar) {
        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(month + "月");
        mTextYear.setText(String.valueOf(year));
        mYear = year;
        mMonth = month;
        mDay = day;
        initDate(day);
    }

    /**
     * Keeps the month label showing the year while the year selection is open.
     */
    @Override
    public void onYearChange(int year) {
        mTextMonthDay.setText(String.valueOf(year));
    }

    /**
     * 左上角返回键
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the calendar pager is not shown (year selection open), home closes the selection at
        // a zero-based month index. For example, two years after the base year in the formula,
        // month 3 gives 2 * 12 + 3 - 1 = 26. Otherwise home acts like back.
        if (item.getItemId() == android.R.id.home) {
            if (!mCalendarView.getViewPager().isShown()) {
                //当年月选择框弹出时，返回键隐藏方法
                int position = (mYear - 2004) * 12 + mMonth - 1;
                mTextYear.setVisibility(View.VISIBLE);
                mTextMonthDay.setText(mMonth + "月");
                mCalendarView.closeSelectLayout(position);

            } else
                super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search panel, then the year selection, and only after that leaves
        // the activity.
        if (scheduleSearch.getVisibility() == View.VISIBLE) {
            scheduleMain.setVisibility(View.VISIBLE);
            scheduleSearch.setVisibility(View.GONE);
        } else if (!mCalendarView.getViewPager().isShown()) {
            //当年月选择框弹出时，返回键隐藏方法
            int position = (mYear - 2004) * 12 + mMonth - 1;
            mTextYear.setVisibility(View.VISIBLE);
            mTextMonthDay.setText(mMonth + "月");
            mCalendarView.closeSelectLayout(position);

        } else
            super.onBackPressed();
    }

    /**
     * The add item opens FormActivity in add mode with an empty JSON object. The search item shows
     * the search panel and loads employees only if nothing is loaded and no keyword is set, so
     * earlier results and the keyword stay in place.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addItem = menu.add(getString(R.string.add));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setIcon(R.mipmap.list_operation_add);
        final ScheduleActivity me = this;
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = Global.createIntent("schedule", "scheduleMAdd", FormActivity.class, me);
                JSONObject data = new JSONObject();
                if (intent == null)
                    return false;
                intent.putExtra("data", data.toString());
                intent.putExtra("isadd", true);
                startActivity(intent);
                return false;
            }

        });
        MenuItem searchItem = menu.add("搜索");
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setIcon(R.mipmap.list_operation_search);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                scheduleMain.setVisibility(View.GONE);
                scheduleSearch.setVisibility(View.VISIBLE);
                if (ownerListItemModels.size() == 0 && ValueUtil.isEmpty(ownerKeyword)) {
                    ownerRefreshLayout.autoRefresh();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also runs right after onCreate, so the first month load comes from here. Entries added or
     * edited in FormActivity show up after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initDate(mDay);
    }

    /**
     * Returns to the calendar panel without touching the keyword or the owner filter.
     */
    public void searchCancelClickEvent(View view) {
        scheduleMain.setVisibility(View.VISIBLE);
        scheduleSearch.setVisibility(View.GONE);
    }

    /**
     * Requests one page of employees sorted by name, 10 per page, with start as the row offset.
     * For example, page 3 sends start 20. A non-empty keyword adds a single ilike condition on
     * name, sent as a JSON array string.
     */
    private void loadEmployeeListData() {
        String url = UrlUtil.getListUrl("employee");
        CommonRequestParams params = new CommonRequestParams(url);
        params.addQueryStringParameter("page", String.valueOf(page));
        params.addQueryStringParameter("start", String.valueOf((page - 1) * 10));
        params.addQueryStringParameter("limit", "10");
        params.addQueryStringParameter("order", "ASC");
        params.addQueryStringParameter("sort", "name");

        if (!ValueUtil.isEmpty(ownerKeyword)) {
            JSONObject condition = new JSONObject();
            JsonUtil.putObject(condition, "searchFieldName", "name");
            JsonUtil.putObject(condition, "searchFieldOperation", "ilike");
            JsonUtil.putObject(condition, "searchFieldValue", ownerKeyword);
            JsonUtil.putObject(condition, "dbType", "java.lang.String");

            List<JSONObject> searchCondition = new ArrayList<>();
            searchCondition.add(condition);

            params.addQueryStringParameter("searchCondition", searchCondition.toString());
        }

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                JSONObject data = JsonUtil.getJson(result);
                List<JSONObject> list = JsonUtil.getJSONList(data, "data");
                JsonUtil.getInt(data, "total");

                List<ScheduleOwnerListItemModel> scheduleOwnerListItemModels = new ArrayList<>();
                for (JSONObject j : list) {
                    scheduleOwnerListItemModels.add(new ScheduleOwnerListItemModel(j));
                }
                // Page 1 replaces the list and ends the refresh; later pages append and end the
                // load-more. A new adapter is set each time.
                if (page == 1) {
                    ownerListItemModels = scheduleOwnerListItemModels;
                    ownerRefreshLayout.finishRefresh();
                } else {
                    ownerListItemModels.addAll(scheduleOwnerListItemModels);
                    ownerRefreshLayout.finishLoadMore();
                }

                ScheduleOwnerListAdapter scheduleOwnerListAdapter =
                        new ScheduleOwnerListAdapter(ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(scheduleOwnerListAdapter);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a failed later page, page is moved back so that the page count matches what
                // is actually loaded.
                if (page == 1) {
                    ownerRefreshLayout.finishRefresh();
                } else {
                    page = page - 1;
                    ownerRefreshLayout.finishLoadMore();
                }
                Global.showMessage("所有者加载失败!");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
