/*
 * Builds request URLs for the crmv server by appending fixed paths to serviceAddress. Because each
 * URL is a getter, it is recomputed on every read and picks up any change to serviceAddress.
 */
package com.talvidor.crmv.helper

// crmv http请求URL帮助类
object UrlHelper {

    var serviceAddress = "http://203.0.113.10/"

    var fileAddress = "http://203.0.113.10/upload/"

    // 登录
    val loginUrl: String
        get() = serviceAddress + "login"
    // 登出
    val logoutUrl: String
        get() = serviceAddress + "logout"

    // 模块版本
    val moduleVersionUrl: String
        get() = serviceAddress + "model/moduleVersion"

    // 模块
    val moduleUrl: String
        get() = serviceAddress + "model/phone"

    // 视图数据
    val getViewAndDataUrl: String
        get() = serviceAddress + "base/getViewIdAndViewData"

    /**
     * 修整地址。
     * 没有 http:// 或 https:// 时增加 http://。结尾增加 /
     */
    fun polishingAddress(address: String): String {
        var str = address
        if (!str.startsWith("http://") && !str.startsWith("https://")) {
            str = "http://" + str
        }
        // The trailing slash is needed because every URL getter appends its path with no
        // separator.
        if (!str.endsWith("/")) {
            str += "/"
        }
        return str
    }
}
