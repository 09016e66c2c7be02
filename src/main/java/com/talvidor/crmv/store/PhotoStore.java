/*
 * Photo list store for a module. It reads a refresh response's rows from data.photos and uses the
 * photo count as the total.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStore extends BaseStore {

	public PhotoStore(String module) {
		super(module);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talvidor.crmv.store.BaseStore#getUrl()
	 */
	@Override
	public String getUrl() {
		return UrlUtil.getPhotoListUrl(this.getModule());
	}

	@Override
	public void onSuccess(JSONObject ret, int resultCode, String code) {
		if (resultCode == LOADMUTIREFRESH) {
			try {
				// Photos sit in an object under data rather than a flat array, so total is set
				// from the array length.
				this.datas = ret.getJSONObject(BaseStore.getDataField())
						.getJSONArray("photos");

				this.total = datas.length();
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		} else if (resultCode == LOADSINGLE) {
			try {
				this.datas = ret.getJSONArray(BaseStore.getDataField());
				this.total = ret.getInt(BaseStore.getTotalField());
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		}
	}
}
