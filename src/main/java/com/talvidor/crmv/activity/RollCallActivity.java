/*
 * Shows and submits roll call for one course session. It reads the courseDetail JSON, module and
 * viewId from the intent, loads that session's records through BaseStore, and builds one
 * RollCallBean per record from the customer name, the remark and the attendState label taken from
 * the view's fieldset options. Edits are read back from the shared maps Global.ROLLCALL_COMMENT
 * and Global.ROLLCALL_STATE, keyed by list position. Submit merges those edits with the loaded
 * rows and posts them to courseDetail/update. Success arrives through the HttpCallbackListener
 * methods, clears the maps and closes the screen.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.RollCallAdapter;
import com.talvidor.crmv.bean.RollCallBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 课程点名表单页面
 * 
 */
@ContentView(R.layout.activity_rollcall)
public class RollCallActivity extends BaseActivity implements HttpCallbackListener {

	@ViewInject(R.id.backbtn)
	protected Button backButton;

	@ViewInject(R.id.okbtn)
	protected Button okButton;

	@ViewInject(R.id.rollcall_listview)
	protected ListView mListView;

	@ViewInject(R.id.rollcall_name)
	protected TextView rollCallName;

	@ViewInject(R.id.rollcall_state)
	protected TextView rollCallState;

	/**
	 * View configuration for viewId; its fieldset holds the attendState options used to turn
	 * values into labels and back.
	 */
	private ViewModel viewSet;

	private String viewId;

	private List<RollCallBean> list = new ArrayList<RollCallBean>();

	private RollCallAdapter mAdapter;

	private ModuleModel moduleSet;

	/**
	 * Distinct attendState option texts in first-seen order, shared with the adapter.
	 */
	private List<String> optionsData = new ArrayList<String>();

	/**
	 * Loaded records; row i here is list item i and is matched by index again in submit.
	 */
	private JSONArray dataTotal = new JSONArray();

	private BaseStore store;

	private JSONObject data;

	private String id;

	private String module;

	private String submitUrl;

	/**
	 * Request code given to CommonHttpCallback and checked again in onSuccess.
	 */
	private int SUBMIT_ROLLCALL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initData();
	}

	private void initView() {
		try {
			if (getIntent().getStringExtra("data") != null) {
				data = new JSONObject(getIntent().getStringExtra("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("data", data.toString());
		try {
			// This courseDetail id is used both to load the records and as the id query parameter
			// on submit.
			id = data.getJSONObject("courseDetail").getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		module = getIntent().getStringExtra("module");

		submitUrl = Global.BASEURL + "courseDetail/update";

		viewId = getIntent().getStringExtra("viewId");

		store = new BaseStore(module);
		moduleSet = ModuleUtil.getModuleMap().get(module);
		// The viewId is lowercased to match the keys of the module's view map.
		viewSet = moduleSet.getView().get(viewId.toLowerCase());
		getActionBar().setTitle("课程点名");

		// The adapter holds the same list and optionsData instances that initData fills later, so
		// notifyDataSetChanged is enough to show them.
		mAdapter = new RollCallAdapter(RollCallActivity.this, list, viewSet, optionsData);
		mListView.setAdapter(mAdapter);
	}

	private void initData() {
		store.loadById(id, new OnStoreLoadListener() {

			@Override
			public void onLoaded(boolean isTop) {
				// Only the isTop load is handled; other callbacks leave the list unchanged.
				if (isTop) {
					dataTotal = store.datas;

					try {
						// The course name comes from the first record; an empty result throws
						// here, is caught, and the loop below then runs zero times.
						String name = dataTotal.getJSONObject(0).getJSONObject("course").getString("name");
						rollCallName.setText(name);

						// A callState of 2 shows "已点名" with the type-2 background; any other value
						// shows "未点名".
						if (data.getJSONObject("courseDetail").getInt("callState") == 2) {

							rollCallState.setText("已点名");
							rollCallState.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_type_bg_2));
						} else {
							rollCallState.setText("未点名");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					for (int i = 0; i < dataTotal.length(); i++) {
						try {
							RollCallBean bean = new RollCallBean();
							JSONObject customer = dataTotal.getJSONObject(i).optJSONObject("customer");
							bean.setLabel(customer != null ? customer.optString("name") : "");

							// A record without remark, attendState or customer.name is still listed,
							// so list positions stay aligned with dataTotal rows.
							if (dataTotal.getJSONObject(i).opt("remark") != null) {

								bean.setCommentName(dataTotal.getJSONObject(i).getString("remark") + "");
							}
							String attendState = dataTotal.getJSONObject(i).optString("attendState");

							JSONArray field = viewSet.getFieldset();
							
							JSONArray options = new JSONArray();
							
							// If several fields are named attendState, the last one's options are
							// used.
							for (int j = 0; j < field.length(); j++) {
								
								if (field.getJSONObject(j).getString("name").equals("attendState")) {
									
								 options = field.getJSONObject(j).getJSONArray("options");
								}
							}
							
							
							
								for (int j = 0; j < options.length(); j++) {
									
									String text = options.getJSONObject(j).getString("text");
									
									// The contains check keeps each text once even though this
									// runs again for every record.
									if (!optionsData.contains(text)) {
										optionsData.add(text);
									}
								}
								
								for (int j = 0; j < options.length(); j++) {
									
									JSONObject o = options.getJSONObject(j);
									// Values are compared as text, so an option value of 1 matches
									// an attendState of "1". A missing attendState becomes "" and
									// matches no option, leaving the label unset.
									if (o.get("value").toString().equals(attendState)) {

										bean.setLableStateName(o.getString("text"));
									}
								}

							list.add(bean);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	public void onButtonClick(View v) {
		if (v.getId() == R.id.okbtn) {
			submit();
		} else if (v.getId() == R.id.backbtn) {
			// The shared edit maps are cleared as well, so the next roll call does not see
			// leftover positions.
			finish();
			beforeFinish();
		}
	}

	private void submit() {
		// The dialog is shown before the checks, so each early return below dismisses it.
		progressDialog = Global.showProgress(this, getString(R.string.submiting));
		if (submitUrl == null || "".equals(submitUrl)) {
			progressDialog.dismiss();
			return;
		}

		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(x.app().getString(R.string.nonetwork));
			progressDialog.dismiss();
			return;
		}

		CommonRequestParams ep = new CommonRequestParams(submitUrl);
		ep.addQueryStringParameter("moduleId", "course_detail");
		ep.addQueryStringParameter("id", id);
		
		JSONArray detail = new JSONArray();
		// Iterates by list size but reads dataTotal at the same index, relying on the two staying
		// aligned.
		for (int i = 0; i < list.size(); i++) {
			try {
				JSONObject o = new JSONObject();
				// Each record's own id, which shadows the courseDetail id field inside this loop.
				String id = dataTotal.getJSONObject(i).getString("id");
				String remark ="";
				try {
					 // An edited remark at position i wins over the record's remark; if neither
					 // exists the exception leaves "".
					 remark = Global.ROLLCALL_COMMENT.containsKey(i) ? Global.ROLLCALL_COMMENT.get(i) : dataTotal.getJSONObject(i).getString("remark");
				} catch (Exception e) {
					e.printStackTrace();
				}

				int attendState = 0;
				try {
					// Edited states are stored as option text and mapped back to the numeric value
					// through the fieldset. For example, a stored text whose option has value 2
					// sends 2, and a text that matches no option sends 0.
					if(Global.ROLLCALL_STATE.containsKey(i)){
						String temp = Global.ROLLCALL_STATE.get(i);
						JSONArray field = viewSet.getFieldset();
						for (int j = 0; j < field.length(); j++) {
							JSONObject jo = field.getJSONObject(j);
							if (jo.getString("name").equals("attendState")) {
								JSONArray opts = field.getJSONObject(j).getJSONArray("options");
								for(int k=0; k<opts.length(); k++){
									JSONObject optionsJsonObject = opts.getJSONObject(k);
									if(optionsJsonObject.getString("text").equals(temp)){
										attendState = optionsJsonObject.getInt("value");
									}
								}
							}
						}
					}else {
						// An unedited row keeps its loaded attendState; if that is missing, the
						// exception leaves 0.
						attendState =  dataTotal.getJSONObject(i).getInt("attendState");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				o.put("id", id);
				o.put("remark", remark);
				o.put("attendState", attendState);
				detail.put(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole detail array goes as one JSON string in the query, alongside moduleId
		// course_detail and the courseDetail id.
		ep.addQueryStringParameter("traineeDetail", detail.toString());

		// CommonHttpCallback reports back through this activity's listener methods with
		// SUBMIT_ROLLCALL.
		x.http().post(ep, new CommonHttpCallback(this, SUBMIT_ROLLCALL));
	}

	@Override
	public void onCancelled(Callback.CancelledException arg0) {

	}

	@Override
	public void onError(int arg0, String arg1) {
		// On error only the dialog closes; the edit maps are kept, so submitting again still sends
		// the same edits.
		progressDialog.dismiss();

	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onSuccess(JSONObject arg0, int arg1, String arg2) {
		progressDialog.dismiss();
		// The maps are cleared before finishing, the same as with the back button.
		if (arg1 == SUBMIT_ROLLCALL) {
			beforeFinish();
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// The back key behaves the same as the back button.
		finish();
		beforeFinish();
	}

	/**
	 * The maps live in Global and outlast this screen, so they are emptied on every exit path
	 * shown here.
	 */
	private void beforeFinish() {
		Global.ROLLCALL_COMMENT.clear();
		Global.ROLLCALL_STATE.clear();
	}
}
