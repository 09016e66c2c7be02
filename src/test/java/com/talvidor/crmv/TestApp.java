package com.talvidor.crmv;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.xutils.x;
import org.yephone.YephoneDevice;

/**
 * The app as the tests and the start command boot it: WbwyApp itself, on a phone whose server address
 * setting (wbwy_service, as AddressActivity saves it) already points at the stand-in server.
 */
public class TestApp extends WbwyApp {
	@Override
	public void onCreate() {
		// Robolectric's native graphics runtime looks its JNI classes up on first use, through a JNIEnv kept in
		// one shared variable: two of xUtils' image threads decoding at once for the first time crash the JVM
		// ("Class not found: java/nio/ShortBuffer"). A first decode here, on the main thread, does the lookup alone.
		try (FileInputStream none = new FileInputStream("/dev/null")) {
			BitmapFactory.decodeFileDescriptor(none.getFD());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Robolectric makes a new Application for each test in the same JVM; xUtils and the SIP library keep
		// the first one they were given, where a phone would start a new process: let them take this one.
		try {
			Field app = x.Ext.class.getDeclaredField("app");
			app.setAccessible(true);
			app.set(null, null);
			Field sip = YephoneDevice.class.getDeclaredField("context");
			sip.setAccessible(true);
			sip.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		x.Ext.init(this);
		Global.setSettingString("wbwy_service", TestSupport.server().getBaseUrl());
		super.onCreate();
	}
}
