package com.talvidor.crmv.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An uncaught exception after start is written to the crash file before the default handler runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashHandlerTest.PhoneApp.class)
public class CrashHandlerTest {

	/** The app on a phone whose system has its own default handler (the one that ends the process). */
	public static class PhoneApp extends TestApp {
		static Throwable handled;
		static String fileWhenHandled;

		@Override
		public void onCreate() {
			handled = null;
			fileWhenHandled = null;
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
				handled = ex;
				fileWhenHandled = crashFileText();
			});
			super.onCreate();
		}
	}

	@Test
	public void uncaughtExceptionIsWrittenBeforeTheDefaultHandlerRuns() throws Exception {
		IllegalStateException crash = new IllegalStateException("测试崩溃");
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		worker.join();

		assertSame(crash, PhoneApp.handled);
		String text = PhoneApp.fileWhenHandled;
		assertTrue(text, text.contains("java.lang.IllegalStateException: 测试崩溃"));
		assertTrue(text, text.contains("版本: 1.0"));
		assertEquals(text, crashFileText());
	}

	/** The newest crash file of the app's crmv folder, or "" when there is none. */
	static String crashFileText() {
		File[] files = new File(Global.ROOTDIRETORY, "crmv").listFiles((dir, name) -> name.startsWith("crash_"));
		if (files == null || files.length == 0) {
			return "";
		}
		File newest = files[0];
		for (File f : files) {
			if (f.getName().compareTo(newest.getName()) > 0) {
				newest = f;
			}
		}
		try {
			return new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
