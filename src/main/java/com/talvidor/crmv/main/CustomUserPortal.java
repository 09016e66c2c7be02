/*
 * Builds a header-plus-grid widget that fetches portal entries from the server, shows them in a
 * grid, and lets the user refilter them by time range and, for statistics portals with department
 * search enabled, by department. The six-argument constructor drives everything in order:
 * initViews inflates the layout and the filter popup, initData sends the first portal request and
 * the department-tree request, and initListener wires the popup, date-picker, grid and button
 * handlers. The applied time range lives as an Integer tag on the portal grid, while
 * selectMonthPosition holds the choice being edited in the popup; OK copies the latter into the
 * tag and refetches. Tapping a grid entry opens a list screen with the applied range and the
 * entry's detail id as initial search values.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.CustomPortalAdapter;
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

/**
 * Only the six-argument constructor inflates views and wires handlers; the three framework
 * constructors leave every view field null.
 */
public class CustomUserPortal extends RelativeLayout{
	private Context mContext;
	private MyGridView customPortalGrid;
	/**
	 * Parsed "data" array from the last successful fetch; it stays null until a response arrives,
	 * and the item-click handler indexes it by grid position.
	 */
	private JSONArray customPortalData;
	private boolean isStat;
	/**
	 * External view made visible while a date picker is open and hidden again when a date is
	 * confirmed; the pickers are also shown against it.
	 */
	private View workView;
	private CustomPortalAdapter customPortalAdapter;
	/**
	 * Notified when the initial fetch ends, whether the response parsed, failed to parse or
	 * errored; it is not called on cancellation.
	 */
	private internetCallBack callBack;
	private PopupWindow mPopupWindow;
	private Button btnCancle;
	private Button btnOk;
	
	
	private MyGridView timeRangeGridView;
	private DatePicker endDatePicker;
	private TextView endDateTextView;
	private DatePicker startDatePicker;
	private TextView startDateTextView;
	
	/**
	 * Custom range bounds in Global.DATEFORMAT form, empty when unset; they are sent only when
	 * position 8 is applied.
	 */
	private String startDateStr = "";
	private String endDateStr = "";
	//承载右侧日历或本月本天的textview
	private TextView rightSelect_title;
	//承载右侧日历或本月本天的箭头
	private ImageView rightSelect_ivArrow;
	//下拉框的定位锚点
	private View rightSelect_divider;
	/**
	 * Position being edited in the popup, indexing mPopupWindowData (0 yesterday through 7 this
	 * year, 8 custom); it becomes the applied range only when OK copies it into the grid tag.
	 */
	private int selectMonthPosition;
	private int clickMonthPosition;
	private List<String> mPopupWindowData = new ArrayList<>();
	private TextView filterTextView;
	private ManagerGridAdapter timeRangeAdapter;
	
	private boolean hasDept;
	private MyGridView deptGridView;
	private ManagerGridAdapter deptAdapter;
	private List<String> mPopupWindowDeptData = new ArrayList<>();
	/**
	 * Department ids kept parallel to mPopupWindowDeptData, so index i of the department grid maps
	 * to deptTypeData.get(i).
	 */
	private List<Integer> deptTypeData = new ArrayList<>();
	/**
	 * Department id sent as deptId on OK; it stays 0 unless the department tree loads, in which
	 * case it starts at the root id.
	 */
	private int deptIdType;
	
	public CustomUserPortal(Context context) {
		super(context);
	}

	public CustomUserPortal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomUserPortal(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Call order matters: initData reads hasDept and the grid built by initViews, and initListener
	 * attaches to views that initViews created.
	 */
	public CustomUserPortal(Context context, View workView, boolean isStat, String title, JSONObject parent, internetCallBack callBack) {
		super(context);
		this.mContext = context;
		this.workView = workView;
		this.callBack = callBack;
		this.isStat = isStat;
		initViews(parent,title);
		initData(parent);
		initListener(parent);
	}

	private void initViews(JSONObject parent,String title) {
		// Inflating with this as root attaches the layout directly to this RelativeLayout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_custome_portal,this);
		TextView titleTextView = (TextView) view.findViewById(R.id.title_tv);
		ImageView titleImageView = (ImageView) view.findViewById(R.id.title_image);
		filterTextView = (TextView) view.findViewById(R.id.month_fl_tv);
		if (isStat) {
			titleImageView.setImageResource(R.mipmap.custom_stat);
		}else {
			titleImageView.setImageResource(R.mipmap.custom_todo);
		}
		titleTextView.setText(title);
		customPortalGrid = (MyGridView) view.findViewById(R.id.main_grid);
		// customPortalData is still null here; the adapter receives the real array through setList
		// once a fetch succeeds.
		customPortalAdapter = new CustomPortalAdapter(mContext, customPortalData);
		customPortalGrid.setAdapter(customPortalAdapter);
		
		try {
			// A missing key or a non-boolean value leaves hasDept false, which hides the
			// department section and skips the tree request.
			if (parent.has("isEnableDeptSearch")) {
				hasDept = parent.getBoolean("isEnableDeptSearch");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 获取自定义布局文件layout_pop.xml的视图
		View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.layout_pop, null, false);
		// 获取共通头部的三个插件布局及里边的子View
		rightSelect_title = (TextView) view.findViewById(R.id.month_fl_tv);
		rightSelect_ivArrow = (ImageView) view.findViewById(R.id.month_iv_arrow_funnel);
		rightSelect_divider = view.findViewById(R.id.manager_divider_month);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the final true makes the popup
		// focusable.
		mPopupWindow = new PopupWindow(popupWindow_view,-1,-2,true);
		
		// 设置PopupWindow的相关属性
		mPopupWindow.setTouchable(true);// 设置PopupWindow可触摸
		mPopupWindow.setFocusable(true);// 设置PopupWindow可获取焦点
		mPopupWindow.setOutsideTouchable(true);// 设置非PopupWindow区域可触摸
		// The empty bitmap drawable gives the popup a background, which outside-touch dismissal
		// relies on.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		
		// 关闭PopupWindow后的事件处理
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 当PopupWindow关闭时，恢复箭头图标和标题颜色
				rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
				rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
				// Dismissing resets the header label to the applied range held in the tag, so a
				// range tapped but not confirmed is not left showing; when OK dismisses, this runs
				// first and OK then writes the new label.
				if (customPortalGrid.getTag() != null) {
					filterTextView.setText(mPopupWindowData.get((Integer) customPortalGrid.getTag()));
				}
			}
		});
		
		btnCancle = (Button) popupWindow_view.findViewById(R.id.manager_cancle);
		btnOk = (Button) popupWindow_view.findViewById(R.id.manager_ok);
		// 获取成员PopupWindow的相关控件
		LinearLayout deptLinear = (LinearLayout) popupWindow_view.findViewById(R.id.dept_linear);
		View ff = popupWindow_view.findViewById(R.id.divider_f);
		
		// The order of these labels defines the position codes used by every switch in this class,
		// with 8 meaning a custom start and end date.
		if (mPopupWindowData.size() == 0) {
			mPopupWindowData.add("昨天");
			mPopupWindowData.add("今天");
			mPopupWindowData.add("上周");
			mPopupWindowData.add("本周");
			mPopupWindowData.add("上月");
			mPopupWindowData.add("本月");
			mPopupWindowData.add("去年");
			mPopupWindowData.add("今年");
			mPopupWindowData.add("自定义");
		}
		//设置上周 本周 等可切换的选中项和seletoradapter
		timeRangeGridView = (MyGridView) popupWindow_view.findViewById(R.id.pop_gridf);
		timeRangeAdapter = new ManagerGridAdapter(getContext(), mPopupWindowData);
		timeRangeGridView.setAdapter(timeRangeAdapter);
		//自定义中的开始  结束时间
		startDateTextView = (TextView) popupWindow_view.findViewById(R.id.starttime);
		endDateTextView = (TextView) popupWindow_view.findViewById(R.id.endtime);
		//设置部门
		if (hasDept && isStat) {
			//如果有部门，则显示部门那一栏
			deptGridView = (MyGridView) popupWindow_view.findViewById(R.id.pop_grids);
			// The adapter shares mPopupWindowDeptData, which stays empty until the department tree
			// response fills it.
			deptAdapter = new ManagerGridAdapter(getContext(), mPopupWindowDeptData);
			deptGridView.setAdapter(deptAdapter);
			TextView title_f = (TextView) popupWindow_view.findViewById(R.id.pop_grids_title);
			title_f.setText("部门");
		}else {
			// Without the department section deptGridView stays null, so initListener attaches no
			// department click handler and deptId keeps its default.
			deptLinear.setVisibility(GONE);
			ff.setVisibility(GONE);
		}
	}
	//请求可变信息
	private void initData(JSONObject parent) {
		// customPortalData is null at construction, so this branch runs and fetches the portal;
		// the else branch reports completion at once without a request.
		if (customPortalData == null || customPortalData.length() == 0) {
			CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
			try {
				if (parent.has("userPortal")) {
					params.addQueryStringParameter("userPortal",parent.getString("userPortal"));
				}
				if (parent.has("statDate")) {
					String statDate = parent.getString("statDate");
					// Maps the server's range name to its popup position; an unrecognised name
					// leaves selectMonthPosition at its prior value (0 on first use) yet still
					// tags the grid and forwards the raw string. Example: "THIS_MONTH" gives 5, so
					// the popup later opens with the sixth label highlighted.
					switch (statDate) {
					case "YESTERDAY":
						selectMonthPosition = 0;
						break;
					case "TODAY":
						selectMonthPosition = 1;
						break;
					case "THIS_WEEK":
						selectMonthPosition = 3;
						break;
					case "LAST_WEEK":
						selectMonthPosition = 2;
						break;
					case "THIS_MONTH":
						selectMonthPosition = 5;
						break;
					case "LAST_MONTH":
						selectMonthPosition = 4;
						break;
					case "LAST_YEAR":
						selectMonthPosition = 6;
						break;
					case "THIS_YEAR":
						selectMonthPosition = 7;
						break;
					case "CUSTOM":
						selectMonthPosition = 8;
						break;
					}
					// Tagging the grid marks this range as applied, which drives the item-click
					// search values and the label restored on dismiss.
					customPortalGrid.setTag(selectMonthPosition);
					params.addQueryStringParameter("statDate",statDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// callBack.success() is invoked on parse failure and on error as well, so listeners
			// learn only that loading ended.
			x.http().post(params , new Callback.CommonCallback<String>(){

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject object = new JSONObject(result);
						// A missing or non-array "data" key throws here and keeps the previous
						// array and adapter contents.
						customPortalData = object.getJSONArray("data");
						customPortalAdapter.setList(customPortalData);
						customPortalAdapter.notifyDataSetChanged();
						customPortalGrid.invalidate();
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
				public void onCancelled(CancelledException cancelledException) {

				}

				@Override
				public void onFinished() {

				}
			});
		} else {
			callBack.success();
		}
		if (hasDept && isStat) {
			// The department tree is fetched whenever the section is shown, at BG_TOP priority,
			// independently of the portal request.
			CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "dept/getCurrAndSubDeptsTree");
			params.setPriority(Priority.BG_TOP);
			x.http().post(params,new Callback.CommonCallback<String>(){

				@Override
				public void onSuccess(String result) {
					// Both lists are cleared first so a repeated response does not duplicate
					// entries, and they are refilled in the same order to stay index-aligned.
					mPopupWindowDeptData.clear();
					deptTypeData.clear();
					try {
						JSONArray array = new JSONArray(result);
						// The root node comes first and its id becomes the default deptId; an
						// empty array throws here and leaves both lists empty.
						mPopupWindowDeptData.add(array.getJSONObject(0).getString("text"));
						deptTypeData.add(array.getJSONObject(0).getInt("id"));
						deptIdType = array.getJSONObject(0).getInt("id");
						dealWithData(array.getJSONObject(0));
						deptAdapter.notifyDataSetChanged();
						deptGridView.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable throwable, boolean b) {

				}

				@Override
				public void onCancelled(CancelledException cancelledException) {

				}

				@Override
				public void onFinished() {

				}
			});
		}
	}
	/**
	 * Walks the tree depth-first, appending each child before that child's own subtree, so the
	 * flat list reads in pre-order. Example: root A(1) with child B(2), which has child C(3), and
	 * a second child D(4) yields names A, B, C, D and ids 1, 2, 3, 4. A JSON error stops the
	 * remaining children of that node but keeps entries already added.
	 */
	private void dealWithData(JSONObject object) {
		//dept tree
		if (object.has("children")) {
			try {
				JSONArray sub_array = object.getJSONArray("children");
				for (int j=0;j<sub_array.length();j++){
					JSONObject sub_object = sub_array.getJSONObject(j);
					String sub_name =  sub_object.getString("text");
					int sub_deptId = sub_object.getInt("id");
					mPopupWindowDeptData.add(sub_name);
					deptTypeData.add(sub_deptId);
					dealWithData(sub_object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void initListener(final JSONObject parent){
		// Opening from the title or the arrow highlights selectMonthPosition, the last position
		// picked in the popup, rather than the applied tag.
		rightSelect_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 以rightSelect_divider为基准，显示出PopupWindow
				mPopupWindow.showAsDropDown(rightSelect_divider);
				rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
				rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
				//恢复之前选中的
				if (timeRangeAdapter != null) {
					timeRangeAdapter.setSelection(getSelectMonthPosition());
				}
				setSelectMonthPosition(selectMonthPosition);
			}
		});
		// Same behavior as the title click, so both header controls open the popup.
		rightSelect_ivArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 以rightSelect_divider为基准，显示出PopupWindow
				mPopupWindow.showAsDropDown(rightSelect_divider);
				rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
				rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
				//恢复之前选中的
				if (timeRangeAdapter != null) {
					timeRangeAdapter.setSelection(getSelectMonthPosition());
				}
				setSelectMonthPosition(selectMonthPosition);
			}
		});
		// 设置PopupWindow时间选择的适配器点击事件
		if (timeRangeGridView != null) {
			// Picking a range only updates the pending position and the header label; nothing is
			// fetched until OK.
			timeRangeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 更改选中项的适配器数据
					timeRangeAdapter.setSelection(position);
					timeRangeAdapter.notifyDataSetChanged();
					setSelectMonthPosition(position);
					// 更改共通头部中的时间信息
					filterTextView.setText(mPopupWindowData.get(position));
					// Leaving the custom range clears both dates unless a custom range is applied,
					// in which case OK clears them, so stale custom dates are never sent later.
					if (position != 8 && !Integer.valueOf(8).equals(customPortalGrid.getTag())) {
						startDateStr = "";
						startDateTextView.setText("自定义开始时间");
						endDateStr = "";
						endDateTextView.setText("自定义结束时间");
					}
				}
			});
		}
		//设置PopupWindow自定义的开始结束时间
		startDatePicker = new DatePicker(getContext(), new OnDatePickerOkListener() {
			@Override
			public void OnDatePickerOk(Date value) {
				// The label shown uses DATEFORMATDAY while the value stored for the request uses
				// DATEFORMAT.
				String text = Global.DATEFORMATDAY.format(value);
				String aDateStr = Global.DATEFORMAT.format(value);
				startDateStr = aDateStr;
				startDateTextView.setText(text);
				workView.setVisibility(View.GONE);
			}
		}, "datetimefield");
		// Each picker opens at the current date.
		startDatePicker.setValue(new Date());
		startDateTextView.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				// Tapping either date field switches the pending range to custom (8) before
				// showing the picker, so a later OK sends the chosen dates.
				timeRangeAdapter.setSelection(8);
				timeRangeAdapter.notifyDataSetChanged();
				filterTextView.setText(mPopupWindowData.get(8));
				setSelectMonthPosition(8);
				workView.setVisibility(View.VISIBLE);
				startDatePicker.showAsDropDown(workView);
			}
		});
		endDatePicker = new DatePicker(getContext(), new OnDatePickerOkListener() {
			@Override
			public void OnDatePickerOk(Date value) {
				String text = Global.DATEFORMATDAY.format(value);
				String aDateStr = Global.DATEFORMAT.format(value);
				endDateStr = aDateStr;
				endDateTextView.setText(text);
				workView.setVisibility(View.GONE);
			}
		}, "datetimefield");
		endDatePicker.setValue(new Date());
		endDateTextView.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				timeRangeAdapter.setSelection(8);
				timeRangeAdapter.notifyDataSetChanged();
				filterTextView.setText(mPopupWindowData.get(8));
				setSelectMonthPosition(8);
				workView.setVisibility(View.VISIBLE);
				endDatePicker.showAsDropDown(workView,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			}
		});
		//部门adapter
		if (deptGridView != null) {
			deptGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					deptAdapter.setSelection(position);
					deptAdapter.notifyDataSetChanged();
					// The tapped position indexes the parallel id list, so the chosen department's
					// id becomes the deptId sent on the next OK.
					deptIdType = deptTypeData.get(position);
				}
			});
		}
		customPortalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//传入userportaldetailid 和 statDate endDate
				JSONObject json = new JSONObject();
				// The range comes from the applied tag, not the pending popup choice; with no tag
				// the value is -1 and no statDate is added.
				int tag = customPortalGrid.getTag() == null ? -1 : (int) customPortalGrid.getTag();
				switch (tag) {
				case 0:
					try {
						json.put("statDate","YESTERDAY");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 1:
					try {
						json.put("statDate","TODAY");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 2:
					try {
						json.put("statDate", "LAST_WEEK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 3:
					try {
						json.put("statDate", "THIS_WEEK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 4:
					try {
						json.put("statDate", "LAST_MONTH");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 5:
					try {
						json.put("statDate", "THIS_MONTH");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 6:
					try {
						json.put("statDate", "LAST_YEAR");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				case 7:
					try {
						json.put("statDate", "THIS_YEAR");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				// For a custom range the stored strings are handed to JsonUtil.putObject as they
				// are, including when a date was never picked and the string is empty.
				case 8:
					JsonUtil.putObject(json, "statDate", startDateStr);
					JsonUtil.putObject(json, "endDate", endDateStr);
					break;
				}
				
				try {
					// The entry at the tapped position supplies the module id "mid", mapped
					// through Global.transformModule to pick the list screen, and the detail id
					// passed as userPortalDetailId.
					String data_mid = customPortalData.getJSONObject(position).getString("mid");
					json.put("userPortalDetailId", customPortalData.getJSONObject(position).getString("detailId"));
					Intent intent = Global.createIntent(Global.transformModule(data_mid), Global.transformModule(data_mid) + "mlist", ListActivity.class, mContext);
					
					if (intent == null) return;
					// The list screen receives the search values as a JSON string plus a flag
					// marking it as opened from the custom portal.
					intent.putExtra("initSearchValues", json.toString());
					intent.putExtra("customPortal", true);					
					mContext.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		//确定后的请求
		btnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击取消时，关闭popupwindow
				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击确定时，关闭popupwindow，执行加载刷新数据
				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				// OK commits the pending position: it becomes the tag and the label, and any
				// non-custom choice clears the stored custom dates. The dismiss above has already
				// run onDismiss with the old tag, which this label update overrides.
				int clickPosition = getSelectMonthPosition();
				customPortalGrid.setTag(clickPosition);
				filterTextView.setText(mPopupWindowData.get(clickPosition));
				if (clickPosition != 8) {
					startDateStr = "";
					startDateTextView.setText("自定义开始时间");
					endDateStr = "";
					endDateTextView.setText("自定义结束时间");
				}
				//请求http接口
				CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
				if (parent.has("userPortal")) {
					try {
						params.addQueryStringParameter("userPortal",parent.getString("userPortal"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Same position-to-name mapping as the initial request's switch, inverted; for 8
				// the custom start date is sent as statDate alongside endDate.
				switch (clickPosition) {
				case 0: 
					params.addQueryStringParameter("statDate","YESTERDAY");
					break;
				case 1: 
					params.addQueryStringParameter("statDate", "TODAY");
					break;
				case 2: 
					params.addQueryStringParameter("statDate", "LAST_WEEK");
					break;
				case 3: 
					params.addQueryStringParameter("statDate", "THIS_WEEK");
					break;
				case 4: 
					params.addQueryStringParameter("statDate", "LAST_MONTH");
					break;
				case 5: 
					params.addQueryStringParameter("statDate", "THIS_MONTH");
					break;
				case 6: 
					params.addQueryStringParameter("statDate", "LAST_YEAR");
					break;
				case 7: 
					params.addQueryStringParameter("statDate", "THIS_YEAR");
					break;
				case 8: 
					//自定义
					
					params.addQueryStringParameter("statDate", startDateStr);
					params.addQueryStringParameter("endDate", endDateStr);
					break;
				}
				// deptId is sent on every refresh, as 0 when no department tree was loaded.
				params.addQueryStringParameter("deptId",deptIdType + "");
				// The progress dialog is dismissed in the success, parse-failure and error paths.
				final ProgressDialog pd = new ProgressDialog(mContext);
				pd.setMessage("正在刷新");
				pd.show();
				x.http().post(params , new Callback.CommonCallback<String>(){

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Unlike the initial fetch, this refresh does not notify callBack.
							customPortalData = object.getJSONArray("data");
							customPortalAdapter.setList(customPortalData);
							customPortalAdapter.notifyDataSetChanged();
							customPortalGrid.invalidate();
							if (pd.isShowing()) {
								pd.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (pd.isShowing()) {
								pd.dismiss();
							}
						}
					}

					@Override
					public void onError(Throwable throwable, boolean b) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}

					@Override
					public void onCancelled(CancelledException cancelledException) {

					}

					@Override
					public void onFinished() {

					}
				});
			}
		});
	}
	/**
	 * Returns the pending popup position, which can differ from the applied range held in the grid
	 * tag until OK is pressed.
	 */
	public int getSelectMonthPosition() {
		return selectMonthPosition;
	}

	public void setSelectMonthPosition(int selectMonthPosition) {
		this.selectMonthPosition = selectMonthPosition;
	}

	
}
