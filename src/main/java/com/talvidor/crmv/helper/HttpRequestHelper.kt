/*
 * Sends form POST requests through xUtils and reports each outcome to a callback as a success flag
 * plus a JSONObject. Both public entry points end in xHttpPost, which adds the account headers,
 * the auth token and a timestamp before posting. The background variant runs that setup on a
 * shared cached thread pool and posts the callback back onto the main looper.
 */
package com.talvidor.crmv.helper

import android.os.Handler
import android.os.Looper
import com.talvidor.crmv.Global
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

object HttpRequestHelper {

    private val cachedThreadPool = Executors.newCachedThreadPool()
    private val mainHandle = Handler(Looper.getMainLooper())

    fun requestOfPost(urlStr: String, parameters: Map<String, Any>?, response: (Boolean, (JSONObject)) -> Unit) {
        xHttpPost(urlStr, parameters, response)
    }

    fun requestOfBgThreadPost(urlStr: String, parameters: Map<String, Any>?, response: (Boolean, (JSONObject)) -> Unit) {
        cachedThreadPool.execute {
            // Wraps the caller's callback so that, whatever thread xHttpPost answers on, the
            // caller's code runs on the main thread through mainHandle.
            var bridgeResponse: (Boolean, JSONObject) -> Unit = { result: Boolean, json: JSONObject ->
                mainHandle.post {
                    response(result, json)
                }
            }

            xHttpPost(urlStr, parameters, bridgeResponse)
        }
    }

    private fun xHttpPost(urlStr: String, parameters: Map<String, Any>?, response: (Boolean, (JSONObject)) -> Unit) {
        // An empty URL never reaches the network: the callback fires at once with false and an
        // error object whose success field is false.
        if (urlStr.isEmpty()) {
            val json = """{success:false,msg:"URL为空"}""".toJSONObject()
            response(false, json)
            return
        }

        val params = RequestParams(urlStr)
        params.addHeader("u", "user")
        params.addHeader("user", LoginHelper.accountModel.userId)
        // The _dc header and the _dc parameter each take the current time in milliseconds, so two
        // requests a moment apart carry different values.
        params.addHeader("_dc", "${Date().time}")
        if (parameters != null) {
            for (key in parameters.keys) {
                params.addParameter(key, parameters[key])
            }
        }
        params.addParameter("authToken", Global.TOKEN)
        params.addParameter("_dc", "${Date().time}")

        // Only onSuccess and onError call back, so a cancelled request never invokes response. A
        // body that is not valid JSON still reports true, with an empty JSONObject from
        // toJSONObject.
        x.http().post(params, object : Callback.CommonCallback<String> {

            override fun onSuccess(result: String) {
                val json = result.toJSONObject()
                response(true, json)
            }

            override fun onFinished() {

            }

            override fun onCancelled(cex: Callback.CancelledException) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                val json = """{success:false,msg:"请求失败"}""".toJSONObject()
                response(false, json)
            }
        })
    }
}
