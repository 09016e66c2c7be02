/*
 * Builds a self-contained card that fetches a ranking from the
 * customUserPortal/fetchCustomUserPortalInfo endpoint and draws it as a bar chart, with a popup
 * grid for choosing the reporting period. The four-argument constructor inflates the layout, wires
 * the popup triggers, sends a first request using the period and portal id stored in the passed
 * JSON item, then styles the chart. Choosing a period in the popup only records it in statDate.
 * Pressing OK sends a fresh request with that period, and each successful response replaces the
 * chart data.
 */
package com.talvidor.crmv.main;

import android.content.Context;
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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class BarChartRelative extends RelativeLayout {
	/**
	 * Bar colors; the chart library cycles a set's color list by entry index, so bars alternate
	 * cyan, peach, cyan, and so on.
	 */
	private int[] chart_Colors = { Color.rgb(74, 217, 239), Color.rgb(250, 193, 158) };
	private BarChart chart;
	private TextView tittleTime;
	private ImageView ivArrow;
	private PopupWindow mPopupWindow;
	/**
	 * Period code chosen in the popup grid; it stays null until a grid item is tapped, and it is
	 * what the OK button's request sends.
	 */
	private String statDate;
	private TextView tv;
	private View divider;
	private Button btnCancle;
	private Button btnOk;
	private Context mContext;

	private static final String TITTLE = "tittle";

	private View popView;

	/**
	 * Portal item this card was built from; read for its userPortal and statDate keys.
	 */
	private JSONObject json;

	/**
	 * Only the (Context, String, JSONObject) constructor inflates content and starts loading; a
	 * view created through this or the other framework constructors has no chart and no listeners.
	 */
	public BarChartRelative(Context context) {
		super(context);

	}

	public BarChartRelative(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BarChartRelative(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	/**
	 * Order matters: initViews must run first because initListener and both chart calls use the
	 * views it looks up. The request started by refreshChart completes asynchronously, so
	 * setBarChart styles the chart here while data arrives only in the callback.
	 */
	public BarChartRelative(Context mContext, String tittle, JSONObject json) {
		super(mContext);
		this.mContext = mContext;
		this.json = json;
		initViews(tittle);
		initListener();
		refreshChart(chart);
		setBarChart(chart);
	}

	private void initViews(String tittle) {
		// Inflates with this layout as root, so the card's children attach here and the returned
		// view is this instance.
		View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_managerwork, this);
		chart = (BarChart) view.findViewById(R.id.chart);
		((TextView) view.findViewById(R.id.main_tittle)).setText(tittle);
		((ImageView) view.findViewById(R.id.work_tv_work)).setImageResource(R.mipmap.custom_rank);
		tittleTime = (TextView) view.findViewById(R.id.main_tittletime);
		// Header shows the current year and month as a four-digit year and two-digit month with
		// Chinese suffixes; it is set only here and does not change when another period is chosen.
		String date = new SimpleDateFormat("yyyy年MM月").format(new Date(System.currentTimeMillis()));
		tittleTime.setText(date);
		tv = (TextView) view.findViewById(R.id.fl_tv);
		divider = view.findViewById(R.id.manager_divider);
		ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_funnel);
		// Popup content is inflated without a parent because PopupWindow hosts it in its own
		// window.
		popView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop_manager, null, false);
		mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A non-null background, even one wrapping no bitmap, lets the popup close on outside
		// touches together with the outside-touchable flag.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		// Restores the closed look (downward gray arrow, gray label) however the popup is
		// dismissed: by Cancel, by OK or by an outside touch.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
				tv.setTextColor(Color.rgb(128, 128, 128));

			}
		});
		MyGridView gridView = (MyGridView) popView.findViewById(R.id.pop_gridf);
		// Labels are today, this week, this month, this year, then yesterday, last week, last
		// month, last year; the switch in the click listener relies on this order.
		ArrayList<String> datas = new ArrayList<String>();
		datas.add("今天");
		datas.add("本周");
		datas.add("本月");
		datas.add("今年");
		datas.add("昨天");
		datas.add("上周");
		datas.add("上月");
		datas.add("去年");

		final ManagerGridAdapter adapter = new ManagerGridAdapter(mContext, datas);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped cell as selected and redraws the grid before recording the
				// period; nothing is requested until OK is pressed.
				adapter.setSelection(position);
				adapter.notifyDataSetChanged();
				// Grid position maps to the period code sent to the server, e.g. position 5 (last
				// week) gives LAST_WEEK; a position outside 0 to 7 leaves statDate unchanged.
				switch (position) {
				case 0:
					statDate = "TODAY";
					break;
				case 1:
					statDate = "THIS_WEEK";
					break;

				case 2:
					statDate = "THIS_MONTH";
					break;
				case 3:
					statDate = "THIS_YEAR";
					break;
				case 4:
					statDate = "YESTERDAY";
					break;
				case 5:
					statDate = "LAST_WEEK";
					break;
				case 6:
					statDate = "LAST_MONTH";
					break;
				case 7:
					statDate = "LAST_YEAR";
					break;
				}
			}
		});
		btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
		btnOk = (Button) popView.findViewById(R.id.manager_ok);
	}

	private void initListener() {
		// The label and the arrow both open the popup below the divider and switch to the open
		// look, which the dismiss listener undoes.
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

		btnCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});

		// Starts the request for the chosen period, then closes the popup; the request runs
		// asynchronously, so the chart updates after the popup is gone.
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();

				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Reloads the chart for the period chosen in the popup, sending statDate and, when the item
	 * has one, its userPortal. Response handling matches refreshChart: one bar per element of
	 * data, labelled by its name.
	 */
	private void initData() {
		// A fresh list per request, so bars from an earlier response never accumulate.
		final List<BarEntry> list_y = new ArrayList<BarEntry>();
		CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
		params.setPriority(Priority.BG_TOP);
		params.addQueryStringParameter("statDate", statDate);
		// A failure reading userPortal is only logged; the request still goes out without it.
		try {
			if (json.has("userPortal")) {
				params.addQueryStringParameter("userPortal", json.getString("userPortal"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject jsonObject = null;
				try {

					// The chart is shown before parsing, so a malformed response leaves it visible
					// with whatever it showed before.
					chart.setVisibility(View.VISIBLE);
					jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					XAxis xAxis = chart.getXAxis();
					xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
					xAxis.setDrawGridLines(false);
					// One axis label per bar.
					xAxis.setLabelCount(jsonArray.length());
					final List<String> list_x = new ArrayList<String>();
					// Each element becomes a bar at x = i with its data value read as an int, and
					// its name becomes the label at that x; e.g. [{name:A,data:5},{name:B,data:3}]
					// gives bars (0,5) and (1,3) labelled A and B.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						list_y.add(new BarEntry(i, json.getInt("data")));
						list_x.add(json.getString("name"));
					}
					xAxis.setValueFormatter(new IAxisValueFormatter() {
						@Override
						public String getFormattedValue(float value, AxisBase axis) {
							// Axis values are the bar indices, so casting back to int picks the
							// matching name; value 1.0 returns list_x entry 1.
							return list_x.get((int) value);
						}
					});
					BarDataSet set = new BarDataSet(list_y, "目标业绩");
					set.setColors(chart_Colors);
					// 设置值得大小
					set.setValueTextSize(16f);
					// 设置值的颜色
					set.setValueTextColor(Color.rgb(200, 30, 30));

					List<IBarDataSet> list = new ArrayList<IBarDataSet>();
					list.add(set);
					// Bars sit one unit apart on x, so a width of 0.6 leaves a 0.4 gap between
					// neighbours.
					BarData data = new BarData(list);
					// 设置bar的宽度
					data.setBarWidth(0.6f);
					chart.setData(data);
					// No horizontal animation; bars grow vertically over 1000 ms.
					chart.animateXY(0, 1000);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// INVISIBLE hides the chart but keeps its space, so the card's layout stays in
				// place after a failed request.
				chart.setVisibility(View.INVISIBLE);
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
	 * First load: requests with statDate and userPortal taken from the item's json. The ranking keeps
	 * no cache: Global.CHARTDATA_Y holds the target figures of ManagerWorkRelativeLayout.
	 */
	private void refreshChart(final BarChart chart) {
		// Unlike initData, the period comes from the item's own statDate key and the request keeps
		// the default priority; if reading userPortal throws, statDate is not added either.
		final List<BarEntry> list_y = new ArrayList<BarEntry>();
			CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
			try {
				if (json.has("userPortal")) {
					params.addQueryStringParameter("userPortal", json.getString("userPortal"));
				}
				if (json.has("statDate")) {
					params.addQueryStringParameter("statDate", json.getString("statDate"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Response handling is the same as initData's, drawing into the chart passed in, which
			// the constructor gives as this card's own chart.
			x.http().post(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					JSONObject jsonObject = null;
					try {

						chart.setVisibility(View.VISIBLE);
						jsonObject = new JSONObject(result);
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						XAxis xAxis = chart.getXAxis();
						xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
						xAxis.setDrawGridLines(false);
						xAxis.setLabelCount(jsonArray.length());
						final List<String> list_x = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							list_y.add(new BarEntry(i, json.getInt("data")));
							list_x.add(json.getString("name"));
						}
						xAxis.setValueFormatter(new IAxisValueFormatter() {
							@Override
							public String getFormattedValue(float value, AxisBase axis) {
								return list_x.get((int) value);
							}
						});
						BarDataSet set = new BarDataSet(list_y, "目标业绩");
						set.setColors(chart_Colors);
						// 设置值得大小
						set.setValueTextSize(16f);
						// 设置值的颜色
						set.setValueTextColor(Color.rgb(200, 30, 30));

						List<IBarDataSet> list = new ArrayList<IBarDataSet>();
						list.add(set);
						BarData data = new BarData(list);
						// 设置bar的宽度
						data.setBarWidth(0.6f);
						chart.setData(data);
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
	}

	/**
	 * 设置滑动及手势
	 * 
	 * @param chart
	 */
	private void setBarChart(BarChart chart) {
		// Styling only, no data: sets the text shown while no data is set, hides the description,
		// legend and right axis, and turns off touch, drag and scaling so the chart is static.
		chart.setDrawBorders(false);
		chart.getDescription().setEnabled(false);
		chart.setNoDataText(mContext.getString(R.string.norecord));
		chart.setDrawGridBackground(false);
		chart.setGridBackgroundColor(Color.rgb(239, 240, 244));
		// 当值为true的时候，设置为：滑动，放大
		chart.setTouchEnabled(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setPinchZoom(true);
		chart.setDrawBarShadow(false);
		Legend legend = chart.getLegend();
		legend.setEnabled(false);
		YAxis aixsLeft = chart.getAxisLeft();
		// The left axis asks for about three labels without forcing the count, and adds headroom
		// of 15% of the axis range above the tallest bar.
		aixsLeft.setLabelCount(3, false);
		aixsLeft.setSpaceTop(15f);
		YAxis axisRight = chart.getAxisRight();
		axisRight.setEnabled(false);
		// The left axis is not pinned at zero, so its minimum follows the data.
		aixsLeft.setStartAtZero(false);
	}

}
