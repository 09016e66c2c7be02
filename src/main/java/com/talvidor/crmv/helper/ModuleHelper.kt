/*
 * Keeps an in-memory cache of module definitions keyed by moduleId. The cache is backed by
 * per-module files in internal storage and by a version table kept in SharedPreferences.
 * initModuleCache fetches the server's version table off the calling thread, reuses local files
 * whose stored version still matches and deletes the others. getModule answers from memory or
 * downloads the module. saveModule writes each download to memory, file and version table
 * together.
 */
package com.talvidor.crmv.helper

import android.content.Context
import com.talvidor.crmv.model.ModuleModel2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

object ModuleHelper {

    /**
     * Latest server version per moduleId, filled by parseServiceVersionMap; getModule tags a
     * downloaded module with it, falling back to 0 when the id is absent.
     */
    private val versionMap: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Parsed modules ready to hand out; entries come from matching local files in initModuleCache
     * or from saveModule.
     */
    private val moduleMap: MutableMap<String, ModuleModel2> = ConcurrentHashMap()

    /**
     * Clearing both maps first means getModule calls made before the server answers download
     * modules instead of returning stale entries.
     */
    fun initModuleCache(context: Context) {
        versionMap.clear()
        moduleMap.clear()
        val fixedThreadPool = Executors.newCachedThreadPool()
        // The outer call returns at once, so the maps fill some time later on the pool thread.
        fixedThreadPool.execute { ->
            HttpRequestHelper.requestOfPost(UrlHelper.moduleVersionUrl, null) { isOk, jsonObject ->
                if (isOk && jsonObject.parseBoolean("success")) {
                    // 获得从服务器返回的版本号
                    val serverVersionMap = parseServiceVersionMap(jsonObject)
                    // 获得SharedPreferences存的旧版本号
                    val oldVersionMap = SharedPreferencesHelper.getModuleVersion(context)
                    // 判断是否需要重新加载每个modelId
                    if (oldVersionMap == null) {
                        // With no stored table, every module the server lists is downloaded with a
                        // null response, so results only land in memory and storage.
                        serverVersionMap.forEach { loadModule(context, it.key, it.value, null) }
                    } else {
                        // Only modules already recorded locally are checked. Example: stored {a:3,
                        // b:2} and server {a:3, b:4} loads a from its file and deletes b's file,
                        // so the next getModule for b fetches it again.
                        oldVersionMap.forEach { it ->
                            if (serverVersionMap[it.key] == it.value) {
                                // 没变化
                                val jsonObject = InternalStorageHelper.readModuleFile(context, it.key)
                                // A missing file is skipped, leaving the module to be fetched on
                                // demand by getModule.
                                if (jsonObject != null) {
                                    val value = ModuleModel2(it.key, jsonObject)
                                    moduleMap.put(it.key, value)
                                }
                            } else {
                                // 有变化，删除本地缓存
                                InternalStorageHelper.deleteModuleFile(context, it.key)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * response runs at once for cached modules; otherwise it runs from loadModule's request
     * callback, with null when the request fails.
     */
    fun getModule(context: Context, moduleId:String, response: (ModuleModel2?) -> Unit) {
        if (moduleMap.containsKey(moduleId)) {
            response.invoke(moduleMap[moduleId]!!)
        } else {
            // A null version means the server table has not been parsed yet or lacks this id; the
            // download is then recorded as version 0.
            val version = versionMap[moduleId]
            if (version == null) {
                loadModule(context, moduleId, 0, response)
            } else {
                loadModule(context, moduleId, version, response)
            }
        }
    }

    // 有下划线的moduleId转化为小驼峰
    fun getSmallHumpModuleId(originModuleId: String): String {
        // Three ids have fixed spellings; all others follow the generic rule below.
        when (originModuleId) {
            "chance_task_feedback" -> return "chanceTaskFeedBack"
            "project_task_feedback" -> return "projectTaskFeedBack"
            "my_task_wf" -> return "myTaskWF"
            else -> {
                var str = ""
                var isNextUpper = false
                // Each underscore is dropped and the next character's code is lowered by 32, which
                // turns a lowercase ASCII letter into uppercase, so "task_list" becomes
                // "taskList".
                for (i in originModuleId.indices) {
                    val c = originModuleId[i].toInt()
                    if (isNextUpper) {
                        str += (c - 32).toChar()
                        isNextUpper = false
                        continue
                    }
                    when {
                        c == '_'.toInt() -> isNextUpper = true
                        else -> str += c.toChar()
                    }
                }
                return str
            }
        }
    }

    // 小驼峰转化为有下划线的moduleId
    fun getUnderLineModuleId(originModuleId: String): String {
        when (originModuleId) {
            "chanceTaskFeedBack" -> return "chance_task_feedback"
            "projectTaskFeedBack" -> return "project_task_feedback"
            "myTaskWF" -> return "my_task_wf"
            else -> {
                var str = ""
                for (i in originModuleId.indices) {
                    val c = originModuleId[i].toInt()
                    when {
                        // Codes 65 to 90 are ASCII A to Z; each becomes an underscore plus the
                        // letter raised by 32, so "taskList" becomes "task_list".
                        c in 65..90 -> str += "_" + (c + 32).toChar()
                        else -> str += c.toChar()
                    }
                }
                return str
            }
        }
    }

    /**
     * 喜提模块版本表
     */
    private fun parseServiceVersionMap(jsonObject: JSONObject): Map<String, Int> {
        // Entries with an empty moduleId are skipped; a repeated moduleId keeps the last version
        // read.
        jsonObject.parseJSONArray("data").toJSONList().forEach {
            val moduleId = it.parseString("moduleId")
            val version = it.parseInt("version")
            if (moduleId.isNotEmpty()) {
                versionMap[moduleId] = version
            }
        }
        // The shared versionMap object itself is returned, so the caller reads later changes to it
        // rather than a snapshot.
        return versionMap
    }

    /**
     * 加载模块
     */
    private fun loadModule(context: Context, moduleId: String, version: Int, response: ((ModuleModel2?) -> Unit)?) {
        val reqBody = mutableMapOf<String, Any>()
        reqBody.put("moduleId", moduleId)
        // With a response, the request goes through requestOfBgThreadPost and reports the model or
        // null. Without one, which is the path initModuleCache takes, requestOfPost is used and
        // the module is only saved on success.
        if (response != null) {
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.moduleUrl, reqBody) { isOk, jsonObject ->
                if (isOk && jsonObject.parseBoolean("success")) {
                    val moduleModel = saveModule(context, moduleId, version, jsonObject)
                    response.invoke(moduleModel)
                } else {
                    response.invoke(null)
                }
            }
        } else {
            HttpRequestHelper.requestOfPost(UrlHelper.moduleUrl, reqBody) { isOk, jsonObject ->
                if (isOk && jsonObject.parseBoolean("success")) {
                    saveModule(context, moduleId, version, jsonObject)
                }
            }
        }
    }

    /**
     * 保存模块在变量里、文件里，更新模块总版本号
     */
    private fun saveModule(context: Context, moduleId: String, version: Int, jsonObject: JSONObject): ModuleModel2 {
        // The entry goes into memory before the storage writes, so getModule can return it
        // straight away.
        val value = ModuleModel2(moduleId, jsonObject)
        moduleMap.put(moduleId, value)
        // The stored table is updated with this module's version and written back; when no table
        // exists or it is not a MutableMap, a fresh one-entry map is written instead.
        var newVersionMap: MutableMap<String, Int>? = null
        val oldVersionMap = SharedPreferencesHelper.getModuleVersion(context)
        if (oldVersionMap == null) {
            newVersionMap = mutableMapOf()
            newVersionMap.put(moduleId, version)
        } else {
            if (oldVersionMap is MutableMap) {
                oldVersionMap.put(moduleId, version)
                newVersionMap = oldVersionMap
            } else {
                newVersionMap = mutableMapOf()
                newVersionMap.put(moduleId, version)
            }
        }
        SharedPreferencesHelper.putModuleVersion(context, newVersionMap)
        // The full response object is stored, the same one ModuleModel2 was built from above.
        InternalStorageHelper.saveModuleFile(context, moduleId, jsonObject)
        return value
    }
}
