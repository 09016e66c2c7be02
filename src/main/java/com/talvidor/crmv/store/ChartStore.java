/*
 * Chart data store that uses the list loading of BaseStore against a chart data URL unless a url
 * is given.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

public class ChartStore extends BaseStore {

	public ChartStore(String module) {
		super(module);
	}

	public ChartStore(String module, String url) {
		super(module, url);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.talvidor.crmv.store.BaseStore#getUrl()
	 */
	@Override
	public String getUrl() {
		// Unlike the base check, an empty but non-null url is used as is.
		return this.url != null ? this.url : UrlUtil
				.getUrl("chartDatas");
	}

}
