/*
 * Holds fixed demo server addresses and chat-related key strings. It also offers a helper that
 * points demo URLs at a host chosen in the app settings.
 */
package com.talvidor.crmv.common;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.util.ValueUtil;

public class Constant {
    // demo version
    public static final String DEMO_URL = "http://203.0.113.10/";
    public static final String DEMO_VERSION = "http://demo.crm-vendor.example/loginMatch/phoneList";
    public static final String DEMO_VERSION_URL = "http://demo.crm-vendor.example/user/loginTestPlatform";
    public static final String DEMO_LOGIN_URL = "http://demo.crm-vendor.example/user/login";

    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    public static final String ACCOUNT_REMOVED = "account_removed";

    /**
     * 体验系统地址：设置 wbwy_demo_service 不为空时，换成它指向的服务器
     */
    public static String demoUrl(String url) {
        String service = Global.getSettingString("wbwy_demo_service");
        return ValueUtil.isEmpty(service) ? url : url.replaceFirst("^http://[^/]+/", service);
    }
}
