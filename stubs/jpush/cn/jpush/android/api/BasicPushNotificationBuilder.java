/*
 * Stand-in for the JPush client SDK's BasicPushNotificationBuilder: the notification style (its
 * status bar icon) that JPushInterface.setPushNotificationBuilder keeps.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int statusBarDrawable;

    public BasicPushNotificationBuilder(Context context) {
    }
}
