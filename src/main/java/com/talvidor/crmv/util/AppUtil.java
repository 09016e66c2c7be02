/*
 * Static helpers for the running app: its version name, read through the xUtils application
 * context, and a MIME type guessed from a file's extension.
 */
package com.talvidor.crmv.util;

import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.xutils.x;

/**
 * 应用信息工具类
 */
public class AppUtil {

    /**
     * 当前版本名称
     */
    public static String getCurrentAppVersion() {
        try {
            return x.app().getPackageManager().getPackageInfo(x.app().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 根据扩展名取文件的 MIME 类型
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            // No dot means no extension, so the generic type is returned.
            return "*/*";
        }
        // Only the text after the last dot counts, lower-cased, so report.PDF gives pdf; apk is
        // answered directly with the Android package type.
        String end = name.substring(dot + 1).toLowerCase();
        if ("apk".equals(end)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type == null ? "*/*" : type;
    }
}
