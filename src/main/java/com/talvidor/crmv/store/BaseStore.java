/*
 * Base list store that fetches module rows over HTTP and keeps them in public fields for list
 * screens to read. load and loadById build query parameters, cancel any request still running, and
 * send a GET through CommonHttpCallback with a load-type tag. onSuccess uses that tag to replace
 * rows, append them or store a single record, and then calls the listener saved at load time.
 * onFinished clears refreshing. Subclasses change behaviour by overriding getUrl, groupBy,
 * pageSize or the callbacks.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class BaseStore implements HttpCallbackListener {

	/**
	 * These three tags go to CommonHttpCallback, and onSuccess branches on the resultCode it
	 * receives to replace, append or store a single result.
	 */
	protected final int LOADMUTIREFRESH = 1;
	protected final int LOADMUTIADD = 2;
	protected final int LOADSINGLE = 3;
	/**
	 * Pass NOPAGE as the page index to request every row, sent as isPaging=false.
	 */
	public static final int NOPAGE = -1;

	public static final String totalField = "total";
	public static final String dataField = "data";
	public static final String successField = "success";
	public static final String errorField = "errors";
	public static final String messageField = "msg";

	protected String module;
	/**
	 * datas holds the rows of the last load, or grouped rows with header entries when groupBy is
	 * set.
	 */
	public JSONArray datas = new JSONArray();
	public JSONArray summary = new JSONArray();
	public List<String> groupList = new ArrayList<String>();
	/**
	 * total is the server's total row count and drives hasNextPage. A refresh response without a
	 * total field keeps the previous value.
	 */
	public int total = 0;
	protected Callback.Cancelable cancelable;
	/**
	 * refreshing is true from load until onFinished. While it is set, a new load cancels the
	 * pending request first.
	 */
	protected boolean refreshing;
	protected OnStoreLoadListener listener;
	protected JSONObject params;
	/**
	 * This field is only read by getPageSize. Paging in load and hasNextPage uses pageSize()
	 * instead.
	 */
	protected int pageSize;
	protected String url;
	private String defSortField;

	public BaseStore(String module) {
		this.module = module;
	}

	public BaseStore(String module, String url) {
		this.module = module;
		this.url = url;
	}

	public static String getTotalField() {
		return totalField;
	}

	public static String getDataField() {
		return dataField;
	}

	public static String getSuccessField() {
		return successField;
	}

	public static String getMessageField() {
		return messageField;
	}

	public void load(int pageIndex, JSONObject params, boolean isAppend,
			OnStoreLoadListener listener) {
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(x.app().getString(R.string.nonetwork));
			return;
		}
		if (this.refreshing) {
			if (this.cancelable != null) {
				this.cancelable.cancel();
				this.cancelable = null;
			}
		}

		this.refreshing = true;
		this.listener = listener;
		CommonRequestParams rap = null;
		if (params != null) {
			// A taskType of "4" sends the request to the task-history list URL and removes
			// taskType from the caller's object, so it is not repeated as a query parameter.
			if (params.has("taskType")) {
				try {
					if ("4".equals(params.getString("taskType"))) {
						rap = new CommonRequestParams(
								UrlUtil.getUrl("myHistoryTaskWF/list"));
						params.remove("taskType");
					} else {
						rap = new CommonRequestParams(getUrl());
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else {
				rap = new CommonRequestParams(getUrl());
			}
		} else {
			rap = new CommonRequestParams(getUrl());
		}
		// A grouped store or NOPAGE asks for all rows, since grouping is done on the client over
		// the whole set.
		if ((this.groupBy() == null) && (pageIndex != NOPAGE)) {
			if (isAppend) {
				rap.addQueryStringParameter("page", pageIndex + "");
				rap.addQueryStringParameter("limit", pageSize() + "");
			} else {
				rap.addQueryStringParameter("page", "1");
				// A refresh reloads everything shown so far: pageIndex 2 sends page=1, limit=20.
				rap.addQueryStringParameter("limit", pageSize() * pageIndex + "");

			}
		} else {
			rap.addQueryStringParameter("isPaging", "false");
		}

		if ("comment".equals(module)) {
			rap.addQueryStringParameter("moduleId", "comment ");
		} else {
			rap.addQueryStringParameter("moduleId",
					ModuleUtil.transformModule(this.getModule()));
		}
		rap.addQueryStringParameter("order", "DESC");

		// myTaskWF sorts by createTime, customerOwnerHistory sends no sort, and every other module
		// sorts by defSortField or by dateCreated when that is empty.
		if (("myTaskWF".equals(module))
				|| ("customerOwnerHistory".equals(module))) {
			if ("myTaskWF".equals(module)) {
				rap.addQueryStringParameter("sort", "createTime");
			}
		} else {
			if (ValueUtil.isEmpty(defSortField)) {
				rap.addQueryStringParameter("sort", "dateCreated");
			} else {
				rap.addQueryStringParameter("sort", defSortField);
			}
		}
		if (this.params != null) {
			@SuppressWarnings("rawtypes")
			Iterator keys = this.params.keys();
			while (keys.hasNext()) {
				try {
					String key = (String) keys.next();
					rap.addQueryStringParameter(key, this.params.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		boolean isMyAll = false;
		boolean isExcludeEmp = false;
		// Per-call params are copied into the query after the store-wide ones, while the loop
		// notes whether myAll is present and whether any scoping flag equals "true".
		if (params != null) {
			@SuppressWarnings("rawtypes")
			Iterator keys = params.keys();
			while (keys.hasNext()) {
				try {
					String key = (String) keys.next();
					if (key.equals("myAll")) {
						isMyAll = true;
					}
					if (key.equals("isExcludeEmp")
							|| key.equals("isViewAllDeptData")
							|| key.equals("onlySearchOwner")
							|| key.equals("empUpperAndLowerFields")
							|| key.equals("relEmpRangeSearchFieldName")
							|| key.equals("empRangeFieldName")
							|| key.equals("myConfirm")) {

						// Only the literal string "true" counts. For example, {myAll:"true",
						// onlySearchOwner:"true"} sets both flags, and myAll is removed below.
						isExcludeEmp = (isExcludeEmp || "true".equals(JsonUtil.getString(
								params, key)));
					}
					rap.addQueryStringParameter(key, params.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (isMyAll && isExcludeEmp) {
			rap.removeParameter("myAll");
		}

		int loadType = LOADMUTIREFRESH;
		if (isAppend) {
			loadType = LOADMUTIADD;
		}
		// The load type tells onSuccess whether to append the response rows or replace the current
		// ones.
		this.cancelable = x.http().get(rap, new CommonHttpCallback(this, loadType));
	}

	public void loadById(String id, OnStoreLoadListener listener) {
		this.loadById(id, null, null, listener);
	}

	public void loadById(String id, JSONObject params,
			OnStoreLoadListener listener) {
		this.loadById(id, null, params, listener);
	}

	public void loadById(String id, String idName, JSONObject params,
			OnStoreLoadListener listener) {
		// loadById skips the network check that load does. It still cancels a pending request and
		// takes over the listener.
		if (this.refreshing) {
			if (this.cancelable != null) {
				this.cancelable.cancel();
				this.cancelable = null;
			}
		}
		this.refreshing = true;
		this.listener = listener;

		CommonRequestParams rap = new CommonRequestParams(getUrl());
		rap.addQueryStringParameter("moduleId",
				ModuleUtil.transformModule(this.getModule()));
		// courseDetailTrainee passes the id as courseDetail, and every other module passes it as
		// id.
		if (getModule().equals("courseDetailTrainee")) {
			rap.addQueryStringParameter("courseDetail", id);
		} else {
			rap.addQueryStringParameter("id", id);
		}
		// The string "null" is excluded as well as null and empty, so no dataCode is sent for it.
		if (idName != null && !"".equals(idName) && !"null".equals(idName)) {
			rap.addQueryStringParameter("dataCode", idName);
		}

		if (params != null) {
			@SuppressWarnings("rawtypes")
			Iterator keys = params.keys();
			while (keys.hasNext()) {
				try {
					String key = (String) keys.next();
					rap.addQueryStringParameter(key, params.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		this.cancelable = x.http().get(rap, new CommonHttpCallback(this, LOADSINGLE));
	}

	public int pageSize() {
		return 10;
	}

	public String getUrl() {
		if (this.url != null && !"".equals(url)) {
			return this.url;
		} else {
			// Without a non-empty explicit url, the module's list URL is used.
			return UrlUtil.getListUrl(getModule());
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String groupBy() {
		return null;
	}

	public String json;

	@Override
	public void onSuccess(JSONObject ret, int resultCode, String code) {
		// The raw text of the last successful response is kept for callers that need fields beyond
		// data and total.
		this.json = ret + "";
		if (resultCode == LOADMUTIREFRESH) {
			try {
				this.datas = ret.getJSONArray(BaseStore.getDataField());
				if (ret.has("summary")) {
					this.summary = ret.getJSONArray("summary");
				}
				if (this.groupBy() != null) {
					// Grouping replaces datas with sorted header-plus-rows entries, so row indexes
					// no longer match the server order.
					this.datas = this.doGroup(datas, groupBy());
				}
				if (ret.has(BaseStore.getTotalField())) {
					this.total = ret.getInt(BaseStore.getTotalField());
				}

				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		} else if (resultCode == LOADMUTIADD) {
			try {
				if (ret.has("summary")) {
					this.summary = ret.getJSONArray("summary");
				}
				JSONArray jsonArry = ret.getJSONArray(BaseStore.getDataField());
				if (this.datas == null) {
					this.datas = new JSONArray();
				}
				if (jsonArry.length() > 0) {
					for (int i = 0; i < jsonArry.length(); i++) {
						// Appended rows go after the existing ones. If data is missing,
						// JSONException reports failure and datas is left unchanged.
						this.datas.put(this.datas.length(), jsonArry.get(i));
					}
				}
				if (ret.has(BaseStore.getTotalField())) {
					this.total = ret.getInt(BaseStore.getTotalField());
				}
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		} else if (resultCode == LOADSINGLE) {
			try {
				this.datas = ret.getJSONArray(BaseStore.getDataField());
				// A single load needs both data and total; if total is missing it throws and the
				// listener gets false.
				this.total = ret.getInt(BaseStore.getTotalField());
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		}
	}

	@Override
	public void onError(int statusCode, String msg) {
		listener.onLoaded(false);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.talvidor.crmv.listener.HttpCallbackListener#onFinished()
	 */
	@Override
	public void onFinished() {
		// Clearing the flag here means the next load no longer cancels anything.
		this.refreshing = false;
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {
	}

	public String getModule() {
		return module;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Buckets rows by the value at group_field, with null values going under the key " ". Keys are
	 * sorted as strings, so " " comes before a key such as "Sales". Output for rows in depts B, A,
	 * B is [header A, A1, header B, B1, B2], where each header is {title, isGroupData:true}. It
	 * returns null when data is null or groupBy() is null, whatever group_field says. groupList is
	 * reset to empty on every call.
	 */
	public JSONArray doGroup(JSONArray data, String group_field) {
		if (data == null) {
			return null;
		}
		if (groupBy() == null) {
			return null;
		}
		JSONArray groupedData = new JSONArray();
		Map<String, List<JSONObject>> group = new HashMap<String, List<JSONObject>>();
		groupList = new ArrayList<String>();
		if (data.length() > 0) {
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject obj = data.getJSONObject(i);
					Object fieldValue = ValueUtil.valueFromJSON(obj, group_field);
					if (fieldValue == null) {
						if (group.containsKey(" ")) {
							group.get(" ").add(obj);
						} else {
							List<JSONObject> list = new ArrayList<JSONObject>();
							list.add(obj);
							group.put(" ", list);
						}
					} else {
						if (group.containsKey(fieldValue.toString())) {
							group.get(fieldValue.toString()).add(obj);
						} else {
							List<JSONObject> list = new ArrayList<JSONObject>();
							list.add(obj);
							group.put(fieldValue.toString(), list);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Object[] keys = group.keySet().toArray();

		Arrays.sort(keys);
		for (Object key : keys) {
			List<JSONObject> list = group.get(key.toString());
			JSONObject obj = new JSONObject();
			try {
				obj.put("title", key);
				obj.put("isGroupData", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			groupedData.put(obj);
			for (JSONObject jsonObject : list) {
				groupedData.put(jsonObject);
			}
		}
		return groupedData;
	}

	public boolean hasNextPage(int pageIndex) {
		// Grouped stores load everything at once, so there is never a next page.
		if (this.groupBy() != null) {// 分组后不分页
			return false;
		}
		// With pageSize 10 and total 25, pageIndex 2 gives 20 < 25, which is true, and pageIndex 3
		// gives 30, which is false.
		return (pageIndex * this.pageSize() < this.total);

	}

	public void setDefSortField(String defSortField) {
		this.defSortField = defSortField;
	}
}
