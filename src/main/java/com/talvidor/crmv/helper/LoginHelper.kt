/*
 * Runs sign-in and sign-out for the app. Login posts the caller's parameters; on success it parses
 * the reply into accountModel and spreads its parts into stored login parameters, push alias and
 * tags, the chat client session, calling settings, the file-server address and Global fields,
 * which other code then reads. Chat login finishes asynchronously, so its setup may run after the
 * caller has been answered. Logout fires a background server request, ignores its result, clears
 * push tags and ends the chat session.
 */
package com.talvidor.crmv.helper

import android.content.Context

import cn.jpush.android.api.JPushInterface

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.talvidor.crmv.Global
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.listener.QXConnectionListener
import com.talvidor.crmv.model.LoginAccountModel
import com.talvidor.crmv.store.AddressBookStore
import com.talvidor.crmv.util.JsonUtil
import com.talvidor.crmv.util.UrlUtil

import org.json.JSONObject

object LoginHelper {

    /**
     * Holds an empty model until the first successful login; each successful login replaces it
     * with a new one built from the reply.
     */
    var accountModel = LoginAccountModel()

    /**
     * 登陆
     */
    fun login(context: Context, parameters: Map<String, Any>, response: (Boolean, String?) -> Unit) {

        val urlStr = UrlUtil.loginUrl()
        HttpRequestHelper.requestOfPost(urlStr, parameters) { isSuccess, date ->
            if (!isSuccess || !JsonUtil.getBoolean(date, "success")) {
                var msg = JsonUtil.getString(date, "msg")
                if (msg.isEmpty()) msg = "登陆失败"
                response(false, msg)
                return@requestOfPost
            }

            //解析登陆数据
            accountModel = LoginAccountModel(date)

            //保存登陆信息
            setLoginAccount(context, parameters)

            //设置极光标签
            setJPushTags(context, accountModel.jpushAlias, accountModel.jpushTags)

            //登陆环信
            loginEasemob(context, accountModel.qxUid, accountModel.qxPwd)

            //设置 sip 信息
            setYePhone(date)

            //设置 url 信息
            setFileUrl(accountModel.fileUrl, accountModel.localFileUrl)

            //兼容原有数据
            setOtherOfCompatible(date)

            // The caller hears success before the module cache is initialised and possibly before
            // the chat login callback has fired.
            response(true, "登陆成功")

            ModuleHelper.initModuleCache(context)
        }
    }

    /**
     * 注销登陆。
     */
    fun logout(context: Context) {
        // 向服务器请求注销接口。
        val urlStr = UrlUtil.logoutUrl()
        val map = HashMap<String, Any>()
        map["loginKind"] = 2
        map["clentType"] = "android"
        // The outcome is discarded, so local cleanup below runs whether or not the server accepts
        // the logout.
        HttpRequestHelper.requestOfBgThreadPost(urlStr, map) { isSuccess, date ->
            //do nothing.
        }

        //清空极光标签
        setJPushTags(context,"",ArrayList<String>())

        //清空环信相关 保证环信相关的服务清除 不接受其他的数据
        EMClient.getInstance().logout(true)
        // Removes the listener instance that the chat login callback stored. If none was ever set,
        // this step is skipped.
        WbwyApp.mQXConnectionListener?.let { EMClient.getInstance().removeConnectionListener(it) }

    }

    /**
     * 保存登陆信息
     */
    private fun setLoginAccount(context: Context, parameters: Map<String, Any>) {

        // Stores the same map sent in the login request, not anything from the server reply.
        SharedPreferencesHelper.putLoginParam(context, parameters)
    }

    /**
     * 设置极光标签
     */
    private fun setJPushTags(context: Context, jpushAlias: String, jpushTags: MutableList<String>) {

        // Copying into a set collapses duplicate tags, so ["a","a","b"] is sent as {"a","b"}.
        val tagSet = HashSet<String>()
        for (sTagItme in jpushTags) {
            tagSet.add(sTagItme)
        }

        JPushInterface.setAlias(context, 1001, jpushAlias)
        JPushInterface.setTags(context, 1002, tagSet)
    }

    /**
     * 登陆环信
     */
    private fun loginEasemob(context: Context, qxUid: String, qxPwd: String) {

        // The flag becomes true when either credential is empty, but the login attempt below is
        // still made.
        Global.CLOSE_MESSAGE = qxUid.isEmpty() || qxPwd.isEmpty()

        
        EMClient.getInstance().login(qxUid, qxPwd,object : EMCallBack {
            //回调
            override fun onSuccess() {
                EMClient.getInstance().groupManager().loadAllGroups()
                EMClient.getInstance().chatManager().loadAllConversations()
                // 获取环信通信录
                AddressBookStore().getContacts { users ->
                    Global.USER = users
                }

                //初始化环信的监听器
                WbwyApp.mQXConnectionListener = QXConnectionListener(context)
                // Stored on WbwyApp so that logout can remove this exact instance.
                EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener)
            }

            override fun onProgress(progress: Int, status: String) {

            }

            // The error path repeats the success setup, so groups, conversations, contacts and the
            // connection listener are loaded and registered even when chat login fails.
            override fun onError(code: Int, message: String) {
                EMClient.getInstance().groupManager().loadAllGroups()
                EMClient.getInstance().chatManager().loadAllConversations()
                // 获取环信通信录
                AddressBookStore().getContacts { users ->
                    Global.USER = users
                }

                //初始化环信的监听器
                WbwyApp.mQXConnectionListener = QXConnectionListener(context)
                EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener)

            }
        })
    }

    /**
     * 设置 sip
     */
    private fun setYePhone(date: JSONObject) {

        // Dotted keys address fields inside the reply's "data" object; each value is copied
        // through JsonUtil.
        Global.SIPADDRESS =  /*sipAddress*/JsonUtil.getString(date, "data.sipAddress")
        Global.EXTEN =  /*exten*/JsonUtil.getString(date, "data.exten")
        Global.EXTENPWD =  /*extenPwd*/JsonUtil.getString(date, "data.extenPwd")
        Global.SIPFlAG =  /*sipFlag*/JsonUtil.getBoolean(date, "data.sipFlag")
        Global.CALLPREFIX =  /*callprefix*/JsonUtil.getString(date, "data.callprefix")
    }

    /**
     * 设置 服务地址
     */
    private fun setFileUrl(fileUrl: String, localFileUrl: String) {

        // There are three outcomes. With no local URL, fileUrl is used, passed through
        // UrlHelper.polishingAddress. A local URL is used when, after UrlUtil.polishingAddress, it
        // contains the current service address. Otherwise fileUrl is used, passed through
        // UrlUtil.polishingAddress.
        if (localFileUrl.isEmpty()) {
            UrlHelper.fileAddress = UrlHelper.polishingAddress(fileUrl)
            Global.FILEURL = UrlHelper.fileAddress
            return
        }

        val localFileAdd = UrlUtil.polishingAddress(localFileUrl)
        if (localFileAdd.contains(UrlHelper.serviceAddress) == true) {

            UrlHelper.fileAddress = localFileAdd
            Global.FILEURL = localFileAdd
        } else {

            UrlHelper.fileAddress = UrlUtil.polishingAddress(fileUrl)
            Global.FILEURL = UrlHelper.fileAddress
        }
    }

    /**
     * 兼容原来的数据
     */
    private fun setOtherOfCompatible(date: JSONObject) {

        //id
        Global.EMPLOYEE_ID = JsonUtil.getInt(date, "data.id").toLong()
        //EMPLOYEE 登陆者信息
        Global.EMPLOYEE = JsonUtil.getOptJSON(date, "data")
        //TOKEN
        Global.TOKEN = JsonUtil.getString(date, "data.authToken")
        //IFSTARTLOCUS  是否开启轨迹
        Global.IFSTARTLOCUS =  /*isLocus*/JsonUtil.getBoolean(date, "data.isLocus")
        //EMPLOYEE_ENCODE
        Global.EMPLOYEE_ENCODE =  /*employeeEncode*/JsonUtil.getString(date, "data.employeeEncode")
        //EMPLOYEE_DEPTENCODE
        Global.EMPLOYEE_DEPTENCODE =  /*deptEncode*/JsonUtil.getString(date, "data.deptEncode")
    }

}
