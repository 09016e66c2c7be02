/*
 * Reads and writes JSONObject values by dot-separated key paths and converts between JSON,
 * strings, maps and lists without throwing. Each typed parse goes through parseOpt, which walks
 * nested objects key by key and applies the matching opt getter to the last key. The typed
 * wrappers then swap a null or wrong-typed result for a default such as "", 0 or an empty object.
 * putAny writes through putOptAny, which creates missing intermediate objects.
 */
package com.talvidor.crmv.helper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JSONHelper {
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

fun JSONObject.parseString(path: String): String = parseOpt(this, path, ParseType.STRING) as? String ?: ""

@JvmName("parseStringOf") fun parseString(json: JSONObject, path: String): String = json.parseString(path)

fun JSONObject.parseInt(path: String): Int = parseOpt(this, path, ParseType.INT) as? Int ?: 0

@JvmName("parseIntOf") fun parseInt(json: JSONObject, path: String): Int = json.parseInt(path)

/**
 * A missing last key yields NaN from optDouble, which is a Double and passes through unchanged;
 * only a missing intermediate object gives 0.0. For {"a":{}}, path "a.x" returns NaN while "b.x"
 * returns 0.0.
 */
fun JSONObject.parseDouble(path: String): Double = parseOpt(this, path, ParseType.DOUBLE) as? Double ?: 0.0

@JvmName("parseDoubleOf") fun parseDouble(json: JSONObject, path: String): Double = json.parseDouble(path)

fun JSONObject.parseBoolean(path: String): Boolean = parseOpt(this, path, ParseType.BOOLEAN) as? Boolean ?: false

@JvmName("parseBooleanOf") fun parseBoolean(json: JSONObject, path: String): Boolean = json.parseBoolean(path)

fun JSONObject.parseJSONObject(path: String): JSONObject = parseOpt(this, path, ParseType.JSON_OBJECT) as? JSONObject ?: JSONObject()

@JvmName("parseJSONObjectOf") fun parseJSONObject(json: JSONObject, path: String): JSONObject = json.parseJSONObject(path)

fun JSONObject.parseJSONArray(path: String): JSONArray = parseOpt(this, path, ParseType.JSON_ARRAY) as? JSONArray
        ?: JSONArray()

@JvmName("parseJSONArrayOf") fun parseJSONArray(json: JSONObject, path: String): JSONArray = json.parseJSONArray(path)

fun JSONObject.parseAny(path: String): Any = parseOpt(this, path, ParseType.ANY) ?: ""

@JvmName("parseAnyOf") fun parseAny(json: JSONObject, path: String): Any = json.parseAny(path)

/**
 * path 为链式路径 key1.key2.key
 */
fun JSONObject.putAny(path: String, value: Any): JSONObject = putOptAny(this, path, value)

/**
 * Every key from keys() is present, so opt never yields null here, and a JSON null value is kept
 * as JSONObject.NULL.
 */
fun JSONObject.toMap(): Map<String, Any> {
    val keys: Iterator<String> = keys()
    val map = mutableMapOf<String, Any>()
    while (keys.hasNext()) {
        val key = keys.next()
        opt(key)?.let { value ->
            map[key] = value
        }
    }
    return map
}

fun JSONObject.toMapOfIntValue(): Map<String, Int> {
    val keys: Iterator<String> = keys()
    val map = mutableMapOf<String, Int>()
    while (keys.hasNext()) {
        val key = keys.next()
        // optInt turns any value that cannot be read as a number into 0, so {"a":"x"} maps a to 0.
        optInt(key).let { value ->
            map[key] = value
        }
    }
    return map
}

fun String.toJSONObject(): JSONObject = try {
    JSONObject(this)
} catch (e: JSONException) {
    JSONObject()
}

fun String.toJSONArray(): JSONArray = try {
    JSONArray(this)
} catch (e: JSONException) {
    JSONArray()
}

fun JSONArray.toJSONList(): List<JSONObject> {
    val list = mutableListOf<JSONObject>()
    for (i in 0 until this.length()) {
        // Entries that are not objects are skipped, so [{}, 3, {}] gives a list of two.
        optJSONObject(i)?.let { list.add(it) }
    }
    return list
}

fun JSONArray.toStringList(): List<String> {
    val list = mutableListOf<String>()
    for (i in 0 until this.length()) {
        optString(i)?.let { list.add(it) }
    }
    return list
}

fun Map<String, Any?>.toJSONObject(): JSONObject {
    val jsonObject = JSONObject()
    // putOpt ignores null values, so keys mapped to null are left out of the result.
    this.entries.forEach { entry ->
        jsonObject.putOpt(entry.key, entry.value)
    }
    return jsonObject
}

private fun parseOpt(json: JSONObject, path: String, type: ParseType): Any? {
    var temp = json
    // For example, "a.b.c" splits into a, b and c. Keys a and b must each hold an object to step
    // into, and the requested getter is applied to c.
    val keys = path.split(".")
    keys.forEachIndexed { index, k ->
        if (index == keys.size - 1) {
            return when (type) {
                ParseType.STRING -> temp.optString(k)
                ParseType.INT -> temp.optInt(k)
                ParseType.DOUBLE -> temp.optDouble(k)
                ParseType.BOOLEAN -> temp.optBoolean(k)
                ParseType.JSON_OBJECT -> temp.optJSONObject(k)
                ParseType.JSON_ARRAY -> temp.optJSONArray(k)
                ParseType.ANY -> temp.opt(k)
            }
        } else {
            if (temp.optJSONObject(k) != null) {
                temp = temp.optJSONObject(k)
            } else {
                // An intermediate key that is absent or not an object stops the walk with null,
                // which the typed wrappers replace with their default.
                return null
            }
        }
    }
    return null
}

private fun putOptAny(json: JSONObject, path: String, value: Any): JSONObject {
    val keys = path.split(".")
    if (keys.size == 1) {
        return try {
            json.putOpt(path, value)
        } catch (e: JSONException) {
            json
        }
    } else {
        // Rebuilds the remaining path without the first key, so "a.b.c" becomes "b.c".
        var path = ""
        keys.run {
            forEachIndexed { index, k ->
                if (index != 0) {
                    if (path.isNotEmpty()) {
                        path += "."
                    }
                    path += k
                }
            }
        }
        // parseJSONObject returns the existing child, or a new empty object when the key is
        // missing or holds a non-object. So putAny("a.b", 1) on {"a":5} replaces 5 with {"b":1}.
        val child = json.parseJSONObject(keys[0])
        putOptAny(child, path, value)
        return try {
            // Storing the child after the recursion attaches a newly created object. An existing
            // child is the same instance and is simply stored again.
            json.putOpt(keys[0], child)
        } catch (e: JSONException) {
            json
        }
    }
}
