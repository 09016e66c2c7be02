/*
 * Stand-in for liblinphone's mediastream Log: writes its arguments, joined, to Android's log.
 */
package org.linphone.mediastream;

public class Log {

    private static final String TAG = "Linphone";

    public static void i(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        android.util.Log.i(TAG, sb.toString());
    }
}
