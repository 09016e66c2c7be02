/*
 * Asks the server which portal widgets to show and appends one chart view per recognised item to
 * the content layout, in the order the server lists them. The request starts from onCreateView,
 * and its handle is kept so onDestroyView can cancel it; a response arriving after the fragment
 * has lost its context is dropped.
 */
package com.talvidor.crmv.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 图表
 */
@ContentView(R.layout.fragment_chart)
public class ChartFragment extends Fragment {

	@ViewInject(R.id.content)
	LinearLayout mContent;

	/**
	 * Handle of the in-flight portal request; cleared once cancelled.
	 */
	private Callback.Cancelable mRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = x.view().inject(this, inflater, container);
		initData();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Cancelling before the view is torn down stops a late response from adding views to a
		// destroyed layout.
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		super.onDestroyView();
	}

	private void initData() {
		CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "userPortal/mobileShowPortal");
		params.setPriority(Priority.BG_TOP);
		mRequest = x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// No context means the fragment is detached, and the chart views below need one to
				// be built.
				if (getContext() == null) {
					return;
				}
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						String xtype = json.getString("xtype");
						String tittle = json.getString("title");
						// Each xtype selects a view class; only the statistic bar chart receives
						// the whole item, because it reads userPortal and statDate from it. Items
						// with other xtypes are skipped.
						if (xtype.equals("aimPerformance")) {
							ManagerWorkRelativeLayout workView = new ManagerWorkRelativeLayout(getContext(), tittle);
							mContent.addView(workView);
						}
						if (xtype.equals("saleChanceRankingChart")) {
							ManagerFunelRelativeLayout funelView = new ManagerFunelRelativeLayout(getContext(), tittle);
							mContent.addView(funelView);
						}
						if (xtype.equals("sale_trend_view")) {
							ManagerLineChartRelativeLayout lineView = new ManagerLineChartRelativeLayout(getContext(), tittle);
							mContent.addView(lineView);
						}
						if (xtype.equals("customerUserPortalStatisticCharts")) {
							BarChartRelative tittleTime = new BarChartRelative(getContext(), tittle, json);
							mContent.addView(tittleTime);
						}
						// This check matches on the title text rather than the xtype and builds
						// the same bar chart card.
						if (tittle.equals("签单排名")) {
							BarChartRelative tittleTime = new BarChartRelative(getContext(), tittle, json);
							mContent.addView(tittleTime);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored, so no widget views are added.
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
	}

}
