/*
 * Stand-in for the JPush client SDK's JPushInterface: there is no push service here; it keeps the
 * notification builders, the alias and the tags it is given, which static getters return.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

    private static final Map<Integer, BasicPushNotificationBuilder> builders =
            new HashMap<Integer, BasicPushNotificationBuilder>();
    private static String alias;
    private static Set<String> tags = Collections.emptySet();

    public static synchronized void setDebugMode(boolean debug) {
    }

    public static synchronized void init(Context context) {
    }

    public static synchronized void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
    }

    public static synchronized BasicPushNotificationBuilder getPushNotificationBuilder(Integer id) {
        return builders.get(id);
    }

    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static synchronized String getAlias() {
        return alias;
    }

    public static synchronized void setTags(Context context, int sequence, Set<String> newTags) {
        tags = newTags == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
    }

    public static synchronized Set<String> getTags() {
        return tags;
    }
}
