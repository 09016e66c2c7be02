package com.talvidor.crmv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvidor.crmv.util.Des;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does: the stand-in server, the Application of the manifest, its
 * LAUNCHER activity, then every screen the app opens by itself; prints the screen reached with its view
 * tree and writes target/screenshots/start.png.
 *
 * <pre>mvn -q test -Dtest=AppStart                                             (no saved login: login screen)
 * mvn -q test -Dtest=AppStart -Dstart.login=zhangsan@example.com:123456    (a login saved earlier)</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String login = System.getProperty("start.login", "");
		if (login.contains(":")) {
			// saved the way the login screen saves an employee-page login
			Global.setSettingInt("wbwy_currentpage", 0);
			Global.setSettingString("wbwy_username", Des.enCrypto(login.substring(0, login.indexOf(':')), "talvidor"));
			Global.setSettingString("wbwy_password", Des.enCrypto(login.substring(login.indexOf(':') + 1), "talvidor"));
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no LAUNCHER activity in the manifest", intent);
		Activity screen = start(intent);
		while (true) {
			TestSupport.settle(2500);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			screen = start(next);
		}
		System.out.println("Server:      " + TestSupport.server().getBaseUrl());
		System.out.println("Application: " + app.getClass().getSuperclass().getName());
		System.out.println("Screen:      " + screen.getClass().getName());
		dump(screen.getWindow().getDecorView(), "  ");
		System.out.println("Screenshot:  " + Screenshots.save(screen, "start").getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!text.isEmpty() || view.getId() != View.NO_ID) {
			String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
					? " @id/" + view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/** Plain main, for a run outside Surefire; exits itself, as Robolectric's main thread would keep the JVM. */
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("java.vm.version", "2.1.0");
		boolean ok = new JUnitCore().run(AppStart.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}
}
