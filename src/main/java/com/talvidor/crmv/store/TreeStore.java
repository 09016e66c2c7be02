/*
 * Loads a whole tree-shaped list in one GET, with no paging or query parameters. load registers
 * this object as the string callback, and onSuccess parses the body as a bare JSON array into
 * datas. Subclasses only supply the module and URL.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public abstract class TreeStore extends BaseStore implements
		Callback.CommonCallback<String> {

	public TreeStore(String module) {
		super(module);
	}

	public TreeStore(String module, String url) {
		super(module, url);
	}

	/**
	 * pageIndex, params and the network check are all ignored. isAppend only sets resultCode,
	 * which nothing here reads.
	 */
	@Override
	public void load(int pageIndex, JSONObject params, boolean isAppend,
                     OnStoreLoadListener listener) {
		if (this.refreshing) {
			if (this.cancelable != null) {
				this.cancelable.cancel();
				this.cancelable = null;
			}
		}
		this.refreshing = true;
		this.listener = listener;
		CommonRequestParams rap = new CommonRequestParams(this.getUrl());
		if (isAppend) {
			this.resultCode = LOADMUTIADD;
		} else {
			this.resultCode = LOADMUTIREFRESH;
		}
		this.cancelable = x.http().get(rap, this);
	}

	@Override
	public void onSuccess(String s) {
		try {
			// total is not updated, so hasNextPage keeps using its previous value, 0 at first, and
			// returns false.
			datas = new JSONArray(s);

			listener.onLoaded(true);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onLoaded(false);
		}
	}

	private int resultCode = 0;

	@Override
	public void onError(Throwable throwable, boolean b) {
		listener.onLoaded(false);
	}

	@Override
	public void onCancelled(CancelledException cex) {

	}

	/**
	 * This override leaves refreshing true after the first load, so every later load first cancels
	 * the previous request handle.
	 */
	@Override
	public void onFinished() {

	}
}
