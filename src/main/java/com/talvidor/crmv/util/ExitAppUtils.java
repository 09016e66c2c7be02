/*
 * Keeps one shared list of open activities: screens add and remove themselves, and a caller walks
 * a copy of the list to finish them all. Every method is synchronized on the single instance, and
 * adding the same activity twice keeps only one entry.
 */
package com.talvidor.crmv.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的 Activity，退出时逐个关闭
 */
public class ExitAppUtils {

    private static ExitAppUtils instance = new ExitAppUtils();

    private List<Activity> mActivityList = new ArrayList<>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    public synchronized void delActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    /**
     * 返回副本，调用方逐个 finish 时不受增删影响
     */
    public synchronized List<Activity> getmActivityList() {
        return new ArrayList<>(mActivityList);
    }
}
