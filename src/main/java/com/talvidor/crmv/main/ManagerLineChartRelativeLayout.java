/*
 * Builds a card that shows a twelve-month line chart of sales-trend values, with a drop-down popup
 * of option grids that pick the year, the metric, whether sub-departments count and which
 * department is queried. The title constructor inflates the views, sets up the popup and chart,
 * fills the grid adapters and starts a fetch of the department tree, then wires the listeners and
 * asks for chart data. Choices in the popup only update the fields saleTrendTime, saleTrendType,
 * isContain and deptIdType. The chart is reloaded by initLineData when OK is pressed or when the
 * first department tree arrives. Responses come back through xUtils callbacks and are parsed with
 * org.json.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.WaitDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * Only the constructor taking a title builds anything; the three standard constructors leave
 * mContext, the views and the lists unset, so an instance made through them has no chart contents
 * or listeners.
 */
public class ManagerLineChartRelativeLayout extends RelativeLayout {

    /**
     * Popup content, inflated without a parent in initViews; it holds the OK and cancel buttons
     * and all five option grids.
     */
    private View popView;

    private Context mContext;

    private PopupWindow mPopupWindow;

    private LineChart mLineChart;

    private TextView tv;

    private ImageView ivArrow;

    private MyGridView grid;

    private MyGridView grid1;

    private MyGridView gridNew;

    private MyGridView grid2;

    private MyGridView grid3;

    private Button btnCancle;

    private Button btnOk;

    private View divider;

    /**
     * Labels of the first grid; picking position 0 refetches the department tree and position 1
     * clears deptIdType.
     */
    private ArrayList<String> data;

    private ManagerGridAdapter adapter;

    /**
     * Year labels shown in grid1; dataChoose1 holds the matching four-digit year strings at the
     * same indexes, so both lists must keep equal length and order.
     */
    private ArrayList<String> data1;

    private ArrayList<String> dataChoose1;

    private ManagerGridAdapter adapter1;

    /**
     * Metric labels for grid2; dataChoose2 holds, at the same index, the code sent as
     * saleTrendType.
     */
    private ArrayList<String> data2;

    private ArrayList<String> dataChoose2;

    private ManagerGridAdapter adapter2;

    /**
     * Two options mapped by position onto isContain: 0 sets true, 1 sets false.
     */
    private ArrayList<String> dataNew;

    private ManagerGridAdapter adapterNew;

    /**
     * Department names flattened from the tree in depth-first order; data4 holds each one's id at
     * the same index, which the grid3 click handler relies on.
     */
    private ArrayList<String> data3 = new ArrayList<>();

    private ManagerGridAdapter adapter3;

    private ArrayList<Integer> data4 = new ArrayList<>();

    /**
     * Department filter with three states read by initLineData: null means no request is sent, -1
     * means the request goes out without a deptId, and any other value is sent as deptId.
     */
    private Integer deptIdType;

    /**
     * Year sent as saleTrendTime; set to the current year in initViews and changed only through
     * grid1.
     */
    private String saleTrendTime;

    private String saleTrendType = "customer";

    private static final String TITTLE = "tittle";

    private boolean isFirst = true;

    /**
     * Sent as the string "true" or "false"; the default true matches the first option of gridNew.
     */
    private boolean isContain = true;

    public ManagerLineChartRelativeLayout(Context context) {
        super(context);
    }

    public ManagerLineChartRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerLineChartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The init calls must run in this order: initView reads popView and mLineChart set in
     * initViews, initData binds adapters to grids looked up in initView, and initListener attaches
     * handlers to those grids. The last initLineData runs while deptIdType is still null unless
     * the tree response has already been handled, in which case it sends nothing; the first load
     * then comes from the tree callback.
     */
    public ManagerLineChartRelativeLayout(Context context,String title) {
        super(context);
        this.mContext = context;
        initViews(title);
        initView();
        initData();
        initListener();
        initLineData();
    }

    private void initViews(String title) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_linechart, this);
        popView = LayoutInflater.from(mContext).inflate(R.layout.layout_popline, null, false);

        tv = (TextView) v.findViewById(R.id.fl_tv);
        TextView tittle = (TextView) v.findViewById(R.id.before_name);
        tittle.setText(title);
        // Current year as four digits; it equals dataChoose1.get(0), so the default time matches
        // the first year option.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy", java.util.Locale.CHINA);
        saleTrendTime = fmt.format(new java.util.Date());
        ivArrow = (ImageView) v.findViewById(R.id.iv_arrow);
        divider = v.findViewById(R.id.manager_divider);
        mLineChart = (LineChart) v.findViewById(R.id.linechart);
    }

    private void initView() {
        // Focusable popup as wide as its anchor's window and as tall as its content.
        mPopupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Restores the collapsed look (gray arrow and gray text) that the open handlers switch to
        // blue.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                tv.setTextColor(Color.rgb(128, 128, 128));
            }
        });
        btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        btnOk = (Button) popView.findViewById(R.id.manager_ok);
        grid = (MyGridView) popView.findViewById(R.id.pop_grid_first);
        LinearLayout layout = (LinearLayout) popView.findViewById(R.id.linear_dept);
        // Hides the popup section with id linear_dept.
        layout.setVisibility(View.GONE);
        grid1 = (MyGridView) popView.findViewById(R.id.pop_grid_second);
        gridNew = (MyGridView) popView.findViewById(R.id.pop_grid_new);
        grid2 = (MyGridView) popView.findViewById(R.id.pop_grid_third);
        grid3 = (MyGridView) popView.findViewById(R.id.pop_grid_forth);


        // Fixed chart offsets in pixels for left, top, right and bottom; the larger bottom value
        // leaves room for the month labels drawn under the chart.
        mLineChart.setViewPortOffsets(50,20,50,80);
        mLineChart.setBackgroundColor(Color.rgb(104, 241, 175));
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setTouchEnabled(true);
        // Touch stays on so points can be highlighted, while dragging, scaling and pinch zoom are
        // off.
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setMaxHighlightDistance(500);

        // Twelve month labels, index 0 for January through 11 for December.
        final List<String> list_x = new ArrayList<>();
        list_x.add("一月");list_x.add("二月");list_x.add("三月");list_x.add("四月");list_x.add("五月");list_x.add("六月");
        list_x.add("七月");list_x.add("八月");list_x.add("九月");list_x.add("十月");list_x.add("十一月");list_x.add("十二月");
        XAxis x = mLineChart.getXAxis();
        // Forces exactly twelve labels, so with points at x = 0 to 11 each label lands on a whole
        // index.
        x.setLabelCount(12,true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        // Truncates the axis value to an index into list_x, e.g. 2.0 gives the third label.
        x.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return list_x.get((int)value);
            }
        });
        YAxis y = mLineChart.getAxisLeft();
        // Asks for about four labels without forcing exactly four.
        y.setLabelCount(4,false);
        y.setTextColor(Color.BLACK);
        y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        // The axis starts at zero; setSpaceTop(60) adds 60 percent of the range above the top
        // value, e.g. a maximum of 100 over the range 0 to 100 lifts the axis top to 160.
        y.setStartAtZero(true);
        y.setDrawGridLines(true);
        y.setSpaceTop(60);
        y.setAxisLineColor(Color.BLACK);
        y.setSpaceMin(50);
        // 不显示右边的坐标
        mLineChart.getAxisRight().setEnabled(false);
    }

    private void initData() {
        data = new ArrayList<>();
        data.add("部门");
        data.add("员工姓名");
        adapter = new ManagerGridAdapter(mContext, data);
        data1 = new ArrayList<>();
        dataChoose1 = new ArrayList<>();
        // Three years are built by stepping a Calendar back 0, 1 and 2 years; if the current year
        // is Y the options become this year/Y, last year/Y-1 and the year before/Y-2.
        data1.add("今年");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy", java.util.Locale.CHINA);
        String thisYear = fmt.format(new java.util.Date());
        dataChoose1.add(thisYear);
        data1.add("去年");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy", java.util.Locale.CHINA);
        String lastTime = timeFmt.format(calendar.getTime());
        dataChoose1.add(lastTime);
        data1.add("前年");
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.add(Calendar.YEAR, -2);
        SimpleDateFormat timeFmtNew = new SimpleDateFormat("yyyy", java.util.Locale.CHINA);
        String beforeLastTime = timeFmtNew.format(calendarNew.getTime());
        dataChoose1.add(beforeLastTime);
        adapter1 = new ManagerGridAdapter(mContext, data1);
        data2 = new ArrayList<>();
        dataChoose2 = new ArrayList<>();
        // Each label added to data2 is followed by its request code in dataChoose2, keeping the
        // two lists index-aligned.
        data2.add("客户");
        dataChoose2.add("customer");
        data2.add("客户跟进");
        dataChoose2.add("customer_follow");
        data2.add("商机");
        dataChoose2.add("sale_chance");
        data2.add("商机跟进");
        dataChoose2.add("sale_chance_follow");
        data2.add("订单");
        dataChoose2.add("contract_order");
        data2.add("销售额");
        dataChoose2.add("contract_order_money");
        data2.add("回款额");
        dataChoose2.add("pay_money");
        adapter2 = new ManagerGridAdapter(mContext, data2);
        dataNew = new ArrayList<>();
        dataNew.add("含下级");
        dataNew.add("本部门");
        adapterNew = new ManagerGridAdapter(mContext, dataNew);
        // Wraps data3, which stays empty until the tree response fills it.
        adapter3 = new ManagerGridAdapter(mContext, data3);
        // Fetches the department tree with a progress dialog when the name and id lists are empty,
        // as they are on construction.
        if (data3.size() == 0 && data4.size() == 0) {
            String url = Global.BASEURL + "dept/getCurrAndSubDeptsTree";
            CommonRequestParams params = new CommonRequestParams(url);
            final WaitDialog dialog = WaitDialog.showProgressDialog(mContext, "加载中...", true, true);
            dialog.show();
            params.setPriority(Priority.BG_TOP);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // Both lists are cleared before refilling so a repeated response cannot
                    // duplicate entries; the dialog is closed before parsing, so a JSONException
                    // still leaves it closed.
                    try {
                        data4.clear();
                        data3.clear();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JSONArray arr = new JSONArray(result);
                        // The root node goes first at index 0 and becomes the default deptIdType;
                        // dealWithData then appends its descendants.
                        data3.add(arr.getJSONObject(0).getString("text"));
                        data4.add(arr.getJSONObject(0).getInt("id"));
                        deptIdType = arr.getJSONObject(0).getInt("id");
                        dealWithData(arr.getJSONObject(0));
                        adapter3.setList(data3);
                        adapter3.notifyDataSetChanged();
                        grid3.invalidate();
                        // First real chart load: deptIdType is now set, so initLineData sends its
                        // request.
                        initLineData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        }

        // Adapters are bound after the request starts; adapter3 is refilled later by the callback.
        grid.setAdapter(adapter);
        grid1.setAdapter(adapter1);
        grid2.setAdapter(adapter2);
        gridNew.setAdapter(adapterNew);
        grid3.setAdapter(adapter3);
    }

    /**
     * Appends every descendant of obj to data3 and data4 in depth-first preorder, each child
     * before its own children. For a root R with children A (which has child A1) and B, the lists
     * after the caller adds R read R, A, A1, B. A node without children adds nothing; a
     * JSONException stops the loop at that level and keeps entries already added.
     */
    private void dealWithData(JSONObject obj) {
        if (obj.has("children")) {
            JSONArray array = null;
            try {
                array = obj.getJSONArray("children");
                for (int i = 0; i < array.length(); i++) {
                    String s = null;
                    JSONObject objtemp = array.getJSONObject(i);
                    s = objtemp.getString("text");
                    int id = objtemp.getInt("id");
                    data3.add(s);
                    data4.add(id);
                    dealWithData(objtemp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        // The text and the arrow both open the popup below the divider and switch to the expanded
        // look that the dismiss listener reverts.
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                // Position 0 refetches the tree without a dialog and resets deptIdType to the root
                // id, but does not reload the chart; that waits for OK.
                if (position == 0) {
                    String url1 = Global.BASEURL + "dept/getCurrAndSubDeptsTree";
                    CommonRequestParams params1 = new CommonRequestParams(url1);
                    x.http().get(params1, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                data4.clear();
                                data3.clear();
                                JSONArray arr = new JSONArray(result);
                                data3.add(arr.getJSONObject(0).getString("text"));
                                data4.add(arr.getJSONObject(0).getInt("id"));
                                deptIdType = arr.getJSONObject(0).getInt("id");
                                dealWithData(arr.getJSONObject(0));
                                adapter3.setList(data3);
                                adapter3.notifyDataSetChanged();
                                grid3.invalidate();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }


                        @Override
                        public void onCancelled(CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                } else if (position == 1) {
                    // With null, initLineData skips the request entirely, so OK leaves the chart
                    // as it was.
                    deptIdType = null;
                }
            }
        });
        grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter1.setSelection(position);
                adapter1.notifyDataSetChanged();
                // Uses the same index into dataChoose1 as the label's index in data1.
                saleTrendTime = dataChoose1.get(position);
            }
        });
        grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter2.setSelection(position);
                adapter2.notifyDataSetChanged();
                // Uses the same index into dataChoose2 as the label's index in data2.
                saleTrendType = dataChoose2.get(position);
            }
        });
        gridNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapterNew.setSelection(position);
                adapterNew.notifyDataSetChanged();
                switch (position) {
                    case 0:
                        isContain = true;
                        break;
                    case 1:
                        isContain = false;
                        break;
                }
            }
        });
        grid3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected department again deselects it and sets -1, so the next load
                // omits deptId; tapping another takes its id from data4 at the same index as its
                // name in data3.
                if (adapter3.getSelection() == position) {
                    adapter3.setSelection(-1);
                    deptIdType = -1;
                } else {
                    adapter3.setSelection(position);
                    deptIdType = data4.get(position);
                }
                adapter3.notifyDataSetChanged();
            }
        });
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {

            }
        });

        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without reloading; the choices stay in the fields and apply at the next
                // OK.
                if (mPopupWindow.isShowing() && mPopupWindow != null)
                    mPopupWindow.dismiss();
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null)
                    mPopupWindow.dismiss();
                // Reloads with the current choices, including any made in earlier popups closed
                // with cancel.
                initLineData();
            }
        });
    }

    /**
     * Wraps the entries in a single data set styled as a white line and replaces the chart's data
     * with it.
     */
    private void setData(ArrayList<Entry> yVals) {

        LineDataSet set1;

        set1 = new LineDataSet(yVals, "DataSet 1");

        set1.setMode(LineDataSet.Mode.LINEAR);
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(4f);
        set1.setCircleColor(Color.WHITE);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setColor(Color.WHITE);
        set1.setFillColor(Color.WHITE);
        set1.setFillAlpha(100);
        set1.setDrawHorizontalHighlightIndicator(false);
        // Puts the fill baseline at y = -10; it takes effect only when filling is drawn.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return -10;
            }
        });

        // create a data object with the datasets
        LineData data = new LineData(set1);
        data.setValueTextSize(9f);
        // Point values are drawn as text of size 9 beside each point.
        data.setDrawValues(true);

        // set data
        mLineChart.setData(data);
    }

    /**
     * Sends the four query parameters and, on success, plots one point per element of the
     * response's data array. The request goes out only when deptIdType is non-null; -1 sends it
     * without deptId. Failures and cancels leave the chart unchanged.
     */
    public void initLineData() {
        String url3 = Global.BASEURL + "saleTrend/index";

        CommonRequestParams params3 = new CommonRequestParams(url3);
        params3.addQueryStringParameter("saleTrendType", saleTrendType);
        params3.addQueryStringParameter("saleTrendTime", saleTrendTime);
        // String concatenation turns the boolean into "true" or "false".
        params3.addQueryStringParameter("isContain", isContain + "");
        params3.setPriority(Priority.BG_TOP);
        if (deptIdType != null) {
            if (deptIdType == -1) {
            } else {
                params3.addQueryStringParameter("deptId", deptIdType + "");
            }
            x.http().get(params3, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONArray arr = obj.getJSONArray("data");
                        ArrayList<Entry> values = new ArrayList<Entry>();
                        // Element i becomes the point (i, value), so the first element sits under
                        // the first month label; e.g. values 3 and 5 give points (0, 3) and (1,
                        // 5).
                        for (int i = 0; i < arr.length(); i++) {
                            int y = arr.getJSONObject(i).getInt("data");

                            values.add(new Entry(i, y));
                        }
                        ManagerLineChartRelativeLayout.this.setData(values);
                        Legend l = mLineChart.getLegend();
                        l.setEnabled(false);
                        // Animates both axes over 2000 milliseconds each time new data is shown.
                        mLineChart.animateXY(2000, 2000);
                        // Turns circles on in black for every data set, overriding the
                        // setDrawCircles(false) and white circle color set in setData.
                        for (ILineDataSet i : mLineChart.getData().getDataSets()) {
                            LineDataSet j = (LineDataSet) i;
                            j.setDrawCircles(true);
                            j.setCircleColor(Color.rgb(0, 0, 0));
                        }
                        mLineChart.invalidate();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onFinished() {

                }
            });

        }
    }
}
