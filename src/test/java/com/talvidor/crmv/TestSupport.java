package com.talvidor.crmv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;

import crmstub.CrmServer;

/** Test helpers: the stand-in server, the main looper, and following the screens the app opens. */
public final class TestSupport {
	private static CrmServer server;

	private TestSupport() {
	}

	/** The stand-in CRM server, started once per test JVM on a free port of 127.0.0.1. */
	public static synchronized CrmServer server() {
		if (server == null) {
			try {
				server = CrmServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Runs the main looper (advancing its clock) until the condition holds: HTTP answers arrive on it. */
	public static void idleUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!done.getAsBoolean()) {
				sleep(10);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets pending work (and the requests it sends) settle for a while of real and looper time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
	}

	/** Waits for the app to start an activity, and starts it the way the system would. */
	public static <T extends Activity> T next(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] seen = new Intent[1];
		idleUntil(() -> {
			Intent intent = seen[0] != null ? seen[0] : shadowOf(app).getNextStartedActivity();
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			seen[0] = intent;
			return intent != null;
		});
		return Robolectric.buildActivity(type, seen[0]).setup().get();
	}

	/** Opens the app from the launcher: with no saved login, LaunchActivity goes on to the login screen. */
	public static LoginActivity launchToLogin() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(LaunchActivity.class, launch).setup();
		return next(LoginActivity.class);
	}

	/** Signs in on the login screen's employee page, as a user types it, and returns the main screen. */
	public static MainActivity signIn(String email, String password) {
		LoginActivity login = launchToLogin();
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_loginbtn).performClick();
		MainActivity main = next(MainActivity.class);
		// the login's module sync caches every module definition at once, when the last one arrives
		idleUntil(() -> !Global.getSettingString("WCB_MODULE_customer").isEmpty());
		return main;
	}

	/** Signs in as the seed's sales manager (zhangsan@example.com). */
	public static MainActivity signIn() {
		return signIn("zhangsan@example.com", "123456");
	}

	/** Taps the button or sheet item with this text on a dialog on screen (the newest that shows it). */
	public static void tapInDialog(String text) {
		TextView[] found = {null};
		try {
			idleUntil(() -> {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
					if (shown.get(i).isShowing()) {
						found[0] = findText(shown.get(i).getWindow().getDecorView(), text);
					}
				}
				return found[0] != null;
			});
		} catch (AssertionError e) {
			throw new AssertionError("no dialog with " + text + "; last toast: " + toast());
		}
		found[0].performClick();
		settle(50);
	}

	/** The text of the latest toast, or "". */
	public static String toast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		return text == null ? "" : text.toString();
	}

	/** Finds a visible TextView (or Button) whose text equals the given one. */
	public static TextView findText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
