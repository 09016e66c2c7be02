/*
 * Stores the login parameters and the module version table as JSON strings in one private
 * SharedPreferences file. Each getter parses the stored string back into a map and returns null
 * when that map is empty.
 */
package com.talvidor.crmv.helper

import android.content.Context

object SharedPreferencesHelper {

    /**
     * 登录需要的参数
     */
    private val loginParamKey = "loginParamKey"
    fun putLoginParam(context: Context, value: Map<String, Any>) {
        val jsonString = value.toJSONObject().toString()
        putString(context, loginParamKey, jsonString)
    }

    fun getLoginParam(context: Context): Map<String, Any>? {
        val jsonObjectString = getString(context, loginParamKey)
        val map = jsonObjectString.toJSONObject().toMap()
        // Null instead of an empty map lets callers use a single null check for nothing usable
        // stored.
        return if (map.isEmpty()) null else map
    }

    /**
     * 模块版本表
     */
    private val moduleVersionKey = "moduleVersionKey"

    fun putModuleVersion(context: Context, value: Map<String, Any>) {
        val jsonString = value.toJSONObject().toString()
        putString(context, moduleVersionKey, jsonString)
    }

    fun getModuleVersion(context: Context): Map<String, Int>? {
        val jsonObjectString = getString(context, moduleVersionKey)
        // Values are read as Ints, matching the version numbers saveModule writes.
        val map = jsonObjectString.toJSONObject().toMapOfIntValue()
        return if (map.isEmpty()) null else map
    }

    private val crmvSPFile = "crmvSPFile"

    private fun putString(context: Context, key: String, value: String) {
        val sp = context.getSharedPreferences(crmvSPFile, Context.MODE_PRIVATE)
        // commit writes synchronously and blocks the calling thread until the write finishes.
        sp.edit().putString(key, value).commit()
    }

    private fun getString(context: Context, key: String): String {
        val sp = context.getSharedPreferences(crmvSPFile, Context.MODE_PRIVATE)
        // An absent key yields an empty string, never null.
        return sp.getString(key, "") ?: ""
    }
}
