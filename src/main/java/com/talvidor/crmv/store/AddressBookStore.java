/*
 * Loads the employee address book as one bare JSON array and turns it into chat contacts. It
 * reuses BaseStore's fields but handles the raw string response itself. load builds the query and
 * registers this object as the xUtils callback. onSuccess or onError then reports through the
 * stored listener, and the inherited onFinished clears refreshing. getContacts chains a load with
 * a listener that maps each row to an EaseUser keyed by username.
 */
package com.talvidor.crmv.store;

import android.util.Log;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

// 联系人获取 本地未保存
public class AddressBookStore extends BaseStore implements Callback.CommonCallback<String> {

	public AddressBookStore() {
		super("employee");
	}

	@Override
	public String getUrl() {
		return UrlUtil.getUrl("addressBook");
	}

	@Override
	public void load(int pageIndex, JSONObject params, boolean isAppend, final OnStoreLoadListener listener) {
		// When offline it returns before the listener is stored or called, so a getContacts
		// callback never runs in that case.
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(x.app().getString(R.string.nonetwork));
			return;
		}
		// A request still in flight is cancelled so its late result cannot overwrite the one
		// started below.
		if (this.refreshing) {
			if (this.cancelable != null) {
				this.cancelable.cancel();
				this.cancelable = null;
			}
		}

		refreshing = true;
		this.listener = listener;


		CommonRequestParams rap = new CommonRequestParams(getUrl());
		// groupBy is null here, so paging parameters are sent for every page index except NOPAGE.
		if ((this.groupBy() == null) && (pageIndex != NOPAGE)) {
			if (isAppend) {
				rap.addQueryStringParameter("page", pageIndex + "");
				rap.addQueryStringParameter("limit", pageSize() + "");
			} else {
				rap.addQueryStringParameter("page", "1");
				// A refresh reloads pages 1 to pageIndex in one request: pageIndex 3 with pageSize
				// 10 sends page=1, limit=30.
				rap.addQueryStringParameter("limit", pageSize() * pageIndex + "");

			}
		}


		rap.addQueryStringParameter("moduleId", this.getModule());
		rap.addQueryStringParameter("order", "DESC");

		rap.addQueryStringParameter("sort", "lastUpdated");



		// The store-wide params are added first and the per-call params after them.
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

		// Passing this makes the string onSuccess and onError below receive the response.
		this.cancelable = x.http().get(rap, this);
	}


	public interface OnContactCallback{
		void callback(Map<String, EaseUser> contactList);
	}

	@Override
	public void onSuccess(String s) {
		try {
			// The body is the array itself with no total field, so total is just the row count.
			datas = new JSONArray(s);
			total = datas.length();
			listener.onLoaded(true);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onLoaded(false);
		}
	}

	@Override
	public void onError(Throwable throwable, boolean b) {
		if (throwable instanceof HttpException) {
			HttpException httpEx = (HttpException)throwable;
			// A 401 means the server session is gone, so a fresh login is attempted with the saved
			// credentials.
			if (httpEx.getCode() == 401) {
				// session丢失，重新登录
				try {
					String username = Des.deCrypto(Global.getSettingString("wbwy_username"), "talvidor");
					String password = Des.deCrypto(Global.getSettingString("wbwy_password"), "talvidor");
					// With no saved credentials it shows a toast and fails the load, and the
					// return skips the final onLoaded call so the listener runs once.
					if ("".equals(username) || "".equals(password)) {
						Toast.makeText(x.app(), "session丢失，请重新登录！", Toast.LENGTH_SHORT).show();
						listener.onLoaded(false);
						return;
					}

					// The login sends email, loginKind and clentType in the query and the password
					// in the body. The load is still reported as failed below without waiting for
					// the login result.
					CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("login"));

					rp.addQueryStringParameter("email", username);
					rp.addBodyParameter("password", password);
					rp.addQueryStringParameter("loginKind", "2");
					rp.addQueryStringParameter("clentType", "android");
					x.http().post(rp, new CommonCallback<String>() {

						@Override
						public void onCancelled(CancelledException arg0) {
						}

						@Override
						public void onError(Throwable arg0, boolean arg1) {
						}

						@Override
						public void onFinished() {
						}

						@Override
						public void onSuccess(String arg0) {
						}
					});

				} catch (Exception e) {
					// Decryption or request-building errors are only printed, and control falls
					// through to the failure report below.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(x.app(), "网络错误！" + httpEx.getCode(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.d("AddressBookStore", "onError");
		}
		// Every path except the early return above ends here, so any error reports failure exactly
		// once.
		listener.onLoaded(false);
	}

	//联系人回调 联系人本地未保存
	public void getContacts(OnContactCallback callback){
		// Page 1 in refresh mode sends page=1, limit=10, so at most pageSize() contacts are
		// requested.
		load(1, null, false, new OnStoreLoadListener() {
			@Override
			public void onLoaded(boolean success) {
				// The success flag is not checked. After a failure the loop reads whatever datas
				// last held, which starts as an empty array.
				Map<String, EaseUser> contactList = new HashMap<>();
				for(int i = 0; i < datas.length(); i++){
					try {
						JSONObject obj = datas.getJSONObject(i);
						// When qxuid is empty the display name becomes the user id. A row missing
						// either key throws and is skipped.
						String qxuid = ValueUtil.isEmpty(obj.getString("qxuid")) ? obj.getString("name") : obj.getString("qxuid");
						EaseUser user = new EaseUser(qxuid);
						user.setNick(obj.getString("name"));
						user.setAvatar(ValueUtil.getWebPath(obj, "photo"));
						Global.setUserHearder(user.getUsername(), user);
						// Rows sharing a username overwrite each other, so the last one wins.
						contactList.put(user.getUsername(), user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(callback != null){
					callback.callback(contactList);
				}
			}
		});
	}
}
