/*
 * A custom layout that shows a four-bar chart comparing target and actual sales and target and
 * actual collections for a chosen period. Only the (Context, String) constructor inflates the
 * content, sets mContext and draws the chart; the three standard constructors call only super. The
 * chart is first filled from the shared Global.CHARTDATA_Y series, or from a request when that
 * series is empty. Picking an item in the popup grid sets one of the four period flags. Pressing
 * OK then calls initData, which retitles the header, posts the period as aimYearMonth and redraws
 * the bars from the reply.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class ManagerWorkRelativeLayout extends RelativeLayout {

    /**
     * Filled in initViews and then filled again by every successful response; its styling comes
     * from setBarChart.
     */
    private BarChart chart;
    /**
     * The data set cycles these two colours by entry index, so entries 0 and 2 (targets) get the
     * blue and entries 1 and 3 (actuals) get the orange.
     */
    private int[] chart_Colors = {Color.rgb(74, 217, 239), Color.rgb(250, 193, 158)};

    private TextView tittleTime;
    private View divider;
    private ImageView ivArrow;
    private View popView;
    private PopupWindow mPopupWindow;

    private Button btnCancle;
    private Button btnOk;
    private TextView tv;
    /**
     * Exactly one of these four flags is true at a time, because each grid case sets all four. The
     * default of this month matches the title set in initViews.
     */
    private boolean isThisMonth = true;
    private boolean isLastMonth = false;
    private boolean isThisYear = false;
    private boolean isLastYear = false;

    private static final String TITTLE = "tittle";

    /**
     * Set only by the (Context, String) constructor; initViews and setBarChart read it.
     */
    private Context mContext;

    public ManagerWorkRelativeLayout(Context context) {
        super(context);
    }

    public ManagerWorkRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerWorkRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The steps run in a fixed order: initViews must come first because initListener attaches
     * handlers to tv, ivArrow and the two popup buttons it looks up.
     */
    public ManagerWorkRelativeLayout(Context mContext, String tittle) {
        super(mContext);
        this.mContext = mContext;
        //初始化View
        initViews(tittle);
        //初始化监听器
        initListener();
        //初始化图形
        refreshChart(chart);
        // Styling runs after refreshChart; in the cached branch the data is already on the chart,
        // and in the request branch it arrives later.
        setBarChart(chart);
    }

    private void initViews(String tittle) {
        // Passing this as the root attaches the inflated layout to this view, so the findViewById
        // calls below search its children.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_managerwork, this);
        chart = (BarChart) convertView.findViewById(R.id.chart);
        TextView tittles = (TextView) convertView.findViewById(R.id.main_tittle);
        tittles.setText(tittle);
        tittleTime = (TextView) convertView.findViewById(R.id.main_tittletime);
        // The initial title is the current year and month in the default locale, which agrees with
        // the default this-month flag.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月");
        Date currentdate = new Date(System.currentTimeMillis());
        String currentTime = simpleDateFormat.format(currentdate);
        tittleTime.setText(currentTime);
        tv = (TextView) convertView.findViewById(R.id.fl_tv);
        divider = convertView.findViewById(R.id.manager_divider);
        ivArrow = (ImageView) convertView.findViewById(R.id.iv_arrow_funnel);
        // The popup content is inflated without a parent because the PopupWindow hosts it, shown
        // below the divider.
        popView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop_manager, null, false);
        mPopupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // With outside touch enabled, giving the window a background drawable lets a tap outside
        // it dismiss the popup.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Runs on every dismissal (Cancel, OK or an outside tap), undoing the blue highlight that
        // the open handlers apply.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                tv.setTextColor(Color.rgb(128, 128, 128));
            }
        });
        MyGridView myGridView = (MyGridView) popView.findViewById(R.id.pop_gridf);
        // Grid positions 0 to 3 are the switch cases below: this month, last month, this year and
        // last year.
        final ArrayList<String> dateList = new ArrayList<String>();
        dateList.add("本月");
        dateList.add("上月");
        dateList.add("今年");
        dateList.add("去年");
        final ManagerGridAdapter adapter = new ManagerGridAdapter(mContext, dateList);
        myGridView.setAdapter(adapter);
        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click only records the choice; no request is sent and the title stays the same
                // until OK is pressed. Cancel does not reset the flags, so a later OK uses the
                // last item picked.
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                switch (position) {
                    case 0:
                        isThisMonth = true;
                        isLastMonth = false;
                        isThisYear = false;
                        isLastYear = false;
                        break;
                    case 1:
                        isThisMonth = false;
                        isLastMonth = true;
                        isThisYear = false;
                        isLastYear = false;
                        break;
                    case 2:
                        isThisMonth = false;
                        isLastMonth = false;
                        isThisYear = true;
                        isLastYear = false;
                        break;
                    case 3:
                        isThisMonth = false;
                        isLastMonth = false;
                        isThisYear = false;
                        isLastYear = true;
                        break;
                }
            }
        });
        btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        btnOk = (Button) popView.findViewById(R.id.manager_ok);
    }

    private void initListener() {
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label and the arrow both open the popup below the divider and switch to the
                // highlighted arrow and text colour.
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));

            }
        });
        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
        //确定，点击的时候要刷新bar
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // initData only starts an asynchronous request, so the popup closes at once and
                // the chart changes when the reply arrives.
                initData();
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Turns the selected period flag into a header title and an aimYearMonth parameter, then
     * redraws the chart from the reply. Month choices send a year and month joined by a dash; year
     * choices send only the four-digit year. If no flag is true, the request goes out without the
     * parameter.
     */
    private void initData() {
        // A fresh list per call, so each reply builds its own series; when this month is selected
        // it also becomes the shared cache.
        final List<BarEntry> list_y = new ArrayList<BarEntry>();
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("aimPerformance/statAimPerformanceByMonthForPhone"));
        params.setPriority(Priority.BG_TOP);
        if (isLastMonth) {//上月
            Calendar c = Calendar.getInstance();
            // Calendar.add rolls the year back as needed, so choosing last month in January gives
            // December of the previous year.
            c.add(Calendar.MONTH, -1);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            Date currentdate = c.getTime();
            String currentTime = simpleDateFormat.format(currentdate);
            tittleTime.setText(currentTime);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            params.addQueryStringParameter("aimYearMonth", simpleDateFormat2.format(currentdate));
        } else if (isThisMonth) {//本月
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            Date currentdate = new Date();
            String currentTime = simpleDateFormat.format(currentdate);
            tittleTime.setText(currentTime);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            params.addQueryStringParameter("aimYearMonth", simpleDateFormat2.format(new Date()));
        } else if (isThisYear) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年", Locale.CHINA);
            Date currentdate = new Date();
            String currentTime = simpleDateFormat.format(currentdate);
            tittleTime.setText(currentTime);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy", Locale.CHINA);
            params.addQueryStringParameter("aimYearMonth", simpleDateFormat2.format(new Date()));
        } else if (isLastYear) {
            Calendar cale = Calendar.getInstance();
            cale.add(Calendar.YEAR, -1);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年", Locale.CHINA);
            Date currentdate = cale.getTime();
            String currentTime = simpleDateFormat.format(currentdate);
            tittleTime.setText(currentTime);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy", Locale.CHINA);
            params.addQueryStringParameter("aimYearMonth", simpleDateFormat2.format(cale.getTime()));
        }
        // The post is asynchronous; the callback fills the chart when the server replies.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Made visible before parsing so that a chart hidden by an earlier onError
                    // shows again.
                    chart.setVisibility(View.VISIBLE);
                    JSONObject json = new JSONObject(result);
                    JSONObject performance = json.getJSONObject("aimPerformance");
                    // Each amount is parsed as a double and truncated toward zero by the int cast,
                    // so 1234.9 plots as 1234. The x positions 0 to 3 match the labels in
                    // setBarChart.
                    int order = (int) performance.getDouble("aimOrderMoney");
                    BarEntry entry = new BarEntry(0f, order);
                    list_y.add(entry);
                    int orderC = (int) performance.getDouble("aimOrderMoneyComplete");
                    BarEntry entry2 = new BarEntry(1f, orderC);
                    list_y.add(entry2);
                    int pay = (int) performance.getDouble("aimPayMoney");
                    BarEntry entry3 = new BarEntry(2f, pay);
                    list_y.add(entry3);
                    int payC = (int) performance.getDouble("aimPayMoneyComplete");
                    BarEntry entry4 = new BarEntry(3f, payC);
                    list_y.add(entry4);
                    // Caches the current month's series globally, so a later instance reuses it in
                    // refreshChart without a request.
                    if (isThisMonth) {
                        Global.CHARTDATA_Y = list_y;
                    }
                    // The label is not displayed, because setBarChart disables the legend.
                    BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
                    barDataSet.setColors(chart_Colors);
                    barDataSet.setValueTextSize(16);
                    barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
                    List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                    dataSets.add(barDataSet);
                    BarData barData = new BarData(dataSets);
                    // Each bar takes 0.6 of one x unit, leaving a 0.4 gap between neighbouring
                    // bars.
                    barData.setBarWidth(0.6f);
                    chart.setData(barData);
                    // 设置动画效果
                    chart.animateXY(0, 1000);
                } catch (JSONException e) {
                    // A missing key or malformed JSON ends here with the chart visible and its
                    // previous data unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // INVISIBLE rather than GONE keeps the chart's space in the layout, so the header
                // does not shift.
                chart.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //刷新图形
    private void refreshChart(final BarChart chart) {
        // Reads Global.CHARTDATA_Y and calls size() on it, so the shared field must be non-null
        // before this runs.
        final List<BarEntry> list_y = new ArrayList<BarEntry>();
        if (Global.CHARTDATA_Y.size() == 0) {//数据为空
            // Unlike initData, this request sets no priority and no aimYearMonth parameter.
            CommonRequestParams entry = new CommonRequestParams(UrlUtil.getUrl("aimPerformance/statAimPerformanceByMonthForPhone"));
            x.http().post(entry, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        chart.setVisibility(View.VISIBLE);
                        JSONObject json = new JSONObject(result);
                        JSONObject performance = json.getJSONObject("aimPerformance");
                        int order = (int) performance.getDouble("aimOrderMoney");
                        BarEntry entry = new BarEntry(0f, order);
                        list_y.add(entry);
                        int orderC = (int) performance.getDouble("aimOrderMoneyComplete");
                        BarEntry entry2 = new BarEntry(1f, orderC);
                        list_y.add(entry2);
                        int pay = (int) performance.getDouble("aimPayMoney");
                        BarEntry entry3 = new BarEntry(2f, pay);
                        list_y.add(entry3);
                        int payC = (int) performance.getDouble("aimPayMoneyComplete");
                        BarEntry entry4 = new BarEntry(3f, payC);
                        list_y.add(entry4);
                        // Unlike initData, this branch always caches the parsed series, because it
                        // runs only from the constructor while the this-month flag is the default.
                        Global.CHARTDATA_Y = list_y;

                        BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
                        barDataSet.setColors(chart_Colors);
                        barDataSet.setValueTextSize(16);
                        barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
                        List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                        dataSets.add(barDataSet);
                        BarData barData = new BarData(dataSets);
                        barData.setBarWidth(0.6f);
                        chart.setData(barData);
                        // 设置动画效果
                        chart.animateXY(0, 1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    chart.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            // Cache hit: the chart is filled at once from the shared series, with the same styling
            // as the request path.
            BarDataSet barDataSet = new BarDataSet(Global.CHARTDATA_Y, "目标业绩");
            barDataSet.setColors(chart_Colors);
            barDataSet.setValueTextSize(16);
            barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
            List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(barDataSet);
            BarData barData = new BarData(dataSets);
            barData.setBarWidth(0.6f);
            chart.setData(barData);
            // 设置动画效果
            chart.animateXY(0, 1000);
        }
    }

    private void setBarChart(BarChart barChart) {
        // 不显示图表边框
        barChart.setDrawBorders(false);
        barChart.getDescription().setEnabled(false);
        // This text shows while the chart has no data, for example until the first request
        // returns.
        barChart.setNoDataText(mContext.getString(R.string.norecord));
        barChart.setDrawGridBackground(false);
        barChart.setGridBackgroundColor(Color.rgb(239, 240, 244));
        // Touch is off, so the chart cannot be dragged or scaled.
        barChart.setTouchEnabled(false);// 设置是否可以触摸
        barChart.setDragEnabled(false);// 是否可以拖拽
        barChart.setScaleEnabled(false);// 是否可以缩放
        barChart.setPinchZoom(true);
        barChart.setDrawBarShadow(false); // 不绘制柱子阴影
        Legend legend = barChart.getLegend();
        legend.setEnabled(false);
        // x坐标轴设置
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);// 设置x轴在底部
        xAxis.setDrawGridLines(false);// 设置是否绘制网格线
        // Four labels match the four bars at x = 0, 1, 2 and 3.
        xAxis.setLabelCount(4);// 设置x轴上的标签个数
        final List<String> list_x = new ArrayList<String>();
        list_x.add("目标销售额");
        list_x.add("实际销售额");
        list_x.add("目标回款额");
        list_x.add("实际回款额");
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis value is truncated to an index into list_x, so 2.0 gives the
                // target-collection label; any value outside 0 to 3 would throw
                // IndexOutOfBoundsException.
                int position = (int) value;
                return list_x.get(position);
            }
        };
        xAxis.setValueFormatter(formatter);

        // y轴设置
        YAxis leftAxis = barChart.getAxisLeft();
        // Asks for about three labels on the y axis without forcing that exact count.
        leftAxis.setLabelCount(3, false);
        // The 15 percent top space keeps the value text drawn above the tallest bar inside the
        // chart.
        leftAxis.setSpaceTop(15f);// 设置上方空白区域占总体的百分比
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);
        // The y axis starts at zero, so bar heights are proportional to the amounts.
        leftAxis.setStartAtZero(true);
    }
}
