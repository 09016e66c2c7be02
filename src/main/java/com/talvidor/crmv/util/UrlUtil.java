/*
 * Assembles server request URLs from a base address plus a relative path. Four methods prefix
 * serviceAddress; the rest prefix Global.BASEURL, and file paths prefix Global.FILEURL. urlMap
 * turns logical keys into paths for getUrl. The module helpers append a fixed action segment to a
 * module name. None of these methods adds or removes slashes, so each base address must end with
 * "/" for the joins to form valid paths.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 〈动态Url地址管理,静态分离〉
 */
public class UrlUtil {

    /**
     * This field is public and mutable. Changing it affects only loginUrl, logoutUrl,
     * moduleVersionUrl and getViewAndDataUrl.
     */
    public static String serviceAddress = "http://203.0.113.10/";

    public static String polishingAddress(String serviceAddress) {
        String refix = "";
        if (!serviceAddress.startsWith("http://") && !serviceAddress.startsWith("https://")) {
            refix = "http://";
        }
        serviceAddress = refix + serviceAddress;
        if (!serviceAddress.endsWith("/")) {
            serviceAddress = serviceAddress + "/";
        }
        return serviceAddress;
    }

    /**
     * Maps logical keys to relative paths with no leading slash. getUrl appends the path to
     * Global.BASEURL.
     */
    private static Map<String, String> urlMap = new HashMap<>();

    static {
        urlMap.put("login", "login");
        urlMap.put("initModule", "model/phone");
        urlMap.put("moduleVersion", "model/moduleVersion");
        urlMap.put("menu", "menu/phone");
        urlMap.put("work", "menu/work");
        urlMap.put("uploadFile", "base/uploadFile");
        urlMap.put("installOrderTransfer", "installOrder/transfer");
        urlMap.put("installOrderAllocate", "installOrder/allocate");
        urlMap.put("uniqueVerify", "base/uniqueVerify");
        urlMap.put("installAllocateDetailConfirm", "installAllocateDetail/confirm");
        urlMap.put("unreadMessageNum", "notify/getUnreadNum");
        urlMap.put("installOrderProcessingNum", "installOrder/getProcessingNum");
        urlMap.put("loginout", "logout");
        urlMap.put("modifyPassword", "employee/modifyPassword");
        urlMap.put("toRead", "notify/toRead");
        urlMap.put("knowledgeKindAll", "knowledgeKind/all");
        // 获取菜单
        urlMap.put("menuWork", "menu/wbwywork");
        // "menuSupport" and "work" resolve to the same path.
        urlMap.put("menuSupport", "menu/work");
        urlMap.put("mainNum", "menu/wbwyFirst");
        urlMap.put("appVersion", "appVersion/newApp");
        urlMap.put("addressBook", "employee/listAddressBook");
        urlMap.put("resetpwd", "resetpwd/resetpwd");
        urlMap.put("captcha", "captcha/index");
        urlMap.put("getverify", "smsRecord/sendVerifyCode");
        urlMap.put("reseted", "resetpwd/reseted");
        // 手机号码是否存在
        urlMap.put("mobileIsExist", "resetpwd/mobileIsExist");
        //手机是否被注册
        urlMap.put("uniqueMobile", "register/uniqueMobile");
        //验证码校验接口
        urlMap.put("captchaValidate", "captcha/validate");

        //统计图表每条数据
        urlMap.put("chartDatas", "base/statisticEmployeeSomeObjectRanking");
        //权限接口
        urlMap.put("registerAuth", "register/auth");
        urlMap.put("registerUniqueUserName", "register/uniqueUserName");
        urlMap.put("registerUniqueUserEmail", "register/uniqueUserEmail");
        urlMap.put("registerUniqueUserId", "register/uniqueUserId");
        urlMap.put("registerInit", "register/init");
        urlMap.put("charts","userPortal/searchAvailableUserPortalForPhone");
    }

    /**
     * Builds the same path as the "login" map entry, but against serviceAddress instead of
     * Global.BASEURL.
     */
    public static String loginUrl() {
        return serviceAddress + "login";
    }

    public static String logoutUrl() {
        return serviceAddress + "logout";
    }

    public static String moduleVersionUrl() {
        return serviceAddress + "model/moduleVersion";
    }

    /**
     * This path has no map entry, so it is reachable only through this method.
     */
    public static String getViewAndDataUrl() {
        return serviceAddress + "base/getViewIdAndViewData";
    }

    public static String getValidateDetailRecordUrl() {
        return Global.BASEURL + "base/validateDetailRecord";
    }

    public static String getNormalUrl(String apiName) {
        return Global.BASEURL + apiName;
    }

    /**
     * An unknown key is used verbatim as the path, so getUrl("notify/list") gives BASEURL +
     * "notify/list". A null key fails the lookup and appends the text "null".
     */
    public static String getUrl(String key) {
        if (urlMap.containsKey(key)) {
            return Global.BASEURL + urlMap.get(key);
        } else {
            return Global.BASEURL + key;
        }
    }

    /**
     * This and the helpers below follow BASEURL + module + "/action". For example, "installOrder"
     * gives BASEURL + "installOrder/insert".
     */
    public static String getAddSubmitUrl(String module) {
        return Global.BASEURL + module + "/insert";
    }

    public static String getListUrl(String module) {
        // Only "dept" lists through "/commonList"; every other module uses "/list". A null module
        // throws NullPointerException.
        if (module.equals("dept")) {
            return Global.BASEURL + module + "/commonList";
        }
        return Global.BASEURL + module + "/list";
    }

    public static String getEditSubmitUrl(String module) {
        return Global.BASEURL + module + "/update";
    }

    public static String getSignOnSubmitUrl(String module) {
        return Global.BASEURL + module + "/signon";
    }

    public static String getSignOutSubmitUrl(String module) {
        return Global.BASEURL + module + "/signout";
    }

    public static String getPhotoSubmitUrl(String module) {
        return Global.BASEURL + module + "/photo";
    }

    public static String getDetailListUrl(String module) {
        // Detail lists for "inOutStorage" are read from the "outStorage" module. StoreUtil reaches
        // this method for keys ending in "Detail".
        if (module.equals("inOutStorage")) {
            module = "outStorage";
        }
        return Global.BASEURL + module + "/detailList";
    }

    public static String getDetailSubmitUrl(String module) {
        return Global.BASEURL + module + "/detailUpdate";
    }

    public static String getDetailAddSubmitUrl(String module) {
        return Global.BASEURL + module + "/detailAdd";
    }

    public static String getPhotoListUrl(String module) {
        return Global.BASEURL + module + "/getPhoto";
    }

    /**
     * The module argument is ignored; every module shares the single base/baseDelete endpoint.
     */
    public static String getDeleteSubmitUrl(String module) {
        return Global.BASEURL + "base/baseDelete";
    }

    /**
     * File paths use Global.FILEURL, not the API base.
     */
    public static String getFileUrl(String path) {
        return Global.FILEURL + path;
    }

    public static String getReceiveSubmitUrl(String module) {
        return Global.BASEURL + module + "/receive";
    }

    public static String getRefuseSubmitUrl(String module) {
        return Global.BASEURL + module + "/refuse";
    }

    public static String getTransferSubmitUrl(String module) {
        return Global.BASEURL + module + "/transfer";
    }

    public static String getCompleteSubmitUrl(String module) {
        return Global.BASEURL + module + "/complete";
    }


    /**
     * Same pattern as the other action helpers: "installOrder" gives BASEURL +
     * "installOrder/depart".
     */
    public static String getDepartSubmitUrl(String module) {
        return Global.BASEURL + module + "/depart";
    }

    /**
     * "installOrder" gives BASEURL + "installOrder/reach".
     */
    public static String getReachSubmitUrl(String module) {
        return Global.BASEURL + module + "/reach";
    }
}
