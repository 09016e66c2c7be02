package com.talvidor.crmv.helper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Object wrapper over the package's top-level JSON functions, so they can be called as JSONHelper
 * members.
 */
object JSONHelper {
    /**
     * Fully qualified, because the unqualified name resolves to this member and would call itself.
     */
    fun parseString(json: JSONObject, path: String): String = com.talvidor.crmv.helper.parseString(json, path)

    fun parseInt(json: JSONObject, path: String): Int = com.talvidor.crmv.helper.parseInt(json, path)

    fun parseDouble(json: JSONObject, path: String): Double = com.talvidor.crmv.helper.parseDouble(json, path)

    fun parseBoolean(json: JSONObject, path: String): Boolean = com.talvidor.crmv.helper.parseBoolean(json, path)

    fun parseJSONObject(json: JSONObject, path: String): JSONObject = com.talvidor.crmv.helper.parseJSONObject(json, path)

    fun parseJSONArray(json: JSONObject, path: String): JSONArray = com.talvidor.crmv.helper.parseJSONArray(json, path)

    fun parseAny(json: JSONObject, path: String): Any = com.talvidor.crmv.helper.parseAny(json, path)

    fun toJSONObject(string: String): JSONObject = string.toJSONObject()

    fun toJSONArray(string: String): JSONArray = string.toJSONArray()

    fun toJSONList(jsonArray: JSONArray): List<JSONObject> = jsonArray.toJSONList()
}
