/*
 * Records crashes to a file. After init installs this object as the default handler, each uncaught
 * exception is written along with the time, app version and device model, then handed to the
 * handler that was installed before. init must run first, because it also stores the context used
 * to read the version.
 */
package com.talvidor.crmv.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.talvidor.crmv.Global;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把异常堆栈写入 crmv 目录下的文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// a second init (the app started again in the same process) keeps the handler it found first
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Writing comes first so the log exists before the earlier handler runs, since that
		// handler may end the process.
		saveCrashInfo(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 写入 ROOTDIRETORY/crmv/crash_时间.log，返回文件，失败返回 null
	 */
	File saveCrashInfo(Throwable ex) {
		if (Global.ROOTDIRETORY == null) {
			return null;
		}
		Date now = new Date();
		File file = new File(Global.ROOTDIRETORY + "/crmv", "crash_"
				+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(now) + ".log");
		PrintWriter writer = null;
		try {
			// FileWriter without append replaces a file of the same name, so two crashes within
			// one second keep only the later one; a missing crmv folder makes it throw, and the
			// catch returns null.
			writer = new PrintWriter(new FileWriter(file));
			writer.println("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now));
			writer.println("版本: " + getVersionName());
			writer.println("机型: " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
			writer.println();
			ex.printStackTrace(writer);
			return file;
		} catch (Exception e) {
			Log.e(TAG, "保存崩溃信息失败", e);
			return null;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private String getVersionName() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// A failed lookup gives an empty version rather than a second exception inside the
			// crash path.
			return "";
		}
	}
}
