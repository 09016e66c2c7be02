/*
 * Treats a call within 500 ms of the last accepted call as a fast double click; only accepted
 * calls update the shared timestamp.
 */
package com.talvidor.crmv.util;

public class ClickTools {
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
