package com.talvidor.crmv;

import org.xutils.x;

/**
 * The app as the tests and the start command boot it: WbwyApp itself, on a phone whose server address
 * setting (wbwy_service, as AddressActivity saves it) already points at the stand-in server.
 */
public class TestApp extends WbwyApp {
	@Override
	public void onCreate() {
		x.Ext.init(this);
		Global.setSettingString("wbwy_service", TestSupport.server().getBaseUrl());
		super.onCreate();
	}
}
