package com.talvidor.crmv;

import java.lang.reflect.Field;

import org.xutils.x;

/**
 * The app as the tests and the start command boot it: WbwyApp itself, on a phone whose server address
 * setting (wbwy_service, as AddressActivity saves it) already points at the stand-in server.
 */
public class TestApp extends WbwyApp {
	@Override
	public void onCreate() {
		// Robolectric makes a new Application for each test in the same JVM; xUtils keeps the first one it
		// was given, where a phone would start a new process: let it take this one.
		try {
			Field app = x.Ext.class.getDeclaredField("app");
			app.setAccessible(true);
			app.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		x.Ext.init(this);
		Global.setSettingString("wbwy_service", TestSupport.server().getBaseUrl());
		super.onCreate();
	}
}
