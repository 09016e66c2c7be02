/*
 * Reads values from org.json objects by dot-separated paths such as "a.b.c", walking nested
 * objects one segment at a time and falling back when a segment is missing. The plain readers fall
 * back to "", false, 0 or an empty list; the Opt readers for strings, booleans, integers, objects
 * and lists return null instead. Writing goes the other way: putObject creates or reuses nested
 * objects along a path, and mergeJSON copies each top-level key of one object into another through
 * the same path logic. Further helpers convert objects to maps, parse text, iterate or rebuild
 * arrays, map values from a JSON object or a FormActivity's fields into new JSON by
 * "target:source;..." mapping strings, and mask a string with asterisks.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.widget.BaseField;
import com.talvidor.crmv.widget.SelectListField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Callback for eachJSONObject, which hands it each top-level value of an object but never the
     * key.
     */
    public static interface OnJSONObjectEachListener {
        void onEach(Object obj);
    }

    /**
     * Walks every segment but the last with optJSONObject and reads the last one with optString; a
     * missing intermediate object leaves the result at "". Example: on {"a":{"b":"x"}}, "a.b"
     * gives "x", while "a.c" and "z.b" both give "". The result is never null.
     */
    public static String getString(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return "";
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        String strTemp = "";
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                strTemp = objTemp.optString(f);
                // Any value whose text is "null", including a stored literal string "null", comes
                // back as "", the same as a missing key.
                if ("null".equals(strTemp)) {
                    strTemp = "";
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return strTemp;
    }

    /**
     * Same path walk as getString, but the last segment is read with the throwing getString, so a
     * missing key, a missing intermediate object or a value getString rejects all give null rather
     * than "".
     */
    public static String getOptString(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        String strTemp = null;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                try {
                    strTemp = objTemp.getString(f);
                    // Text "null" also maps to null, so a null value and an absent one look the
                    // same to the caller.
                    if ("null".equals(strTemp))
                        strTemp = null;
                } catch (JSONException e) {
                    break;
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return strTemp;
    }

    /**
     * Gives false for a missing path; the last segment goes through optBoolean, which also gives
     * false for a value it cannot read as a boolean.
     */
    public static boolean getBoolean(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return false;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        boolean boolTemp = false;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                boolTemp = objTemp.optBoolean(f);
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return boolTemp;
    }

    /**
     * Returns a Boolean so three states can be told apart: true, false, or null when the path is
     * missing or getBoolean throws on the last value.
     */
    public static Boolean getOptBoolean(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        Boolean boolTemp = null;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                try {
                    boolTemp = objTemp.getBoolean(f);
                } catch (JSONException e) {
                    break;
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return boolTemp;
    }

    /**
     * The last segment goes through optInt, so 0 comes back both for a missing path and for a
     * value that cannot be converted; getOptInteger tells these apart with null.
     */
    public static int getInt(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return 0;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        int intTemp = 0;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                intTemp = objTemp.optInt(f);
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return intTemp;
    }

    /**
     * Null marks a missing path or a last value that getInt rejects; otherwise the converted int
     * is boxed.
     */
    public static Integer getOptInteger(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        Integer intTemp = null;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                try {
                    intTemp = objTemp.getInt(f);
                } catch (JSONException e) {
                    break;
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return intTemp;
    }

    /**
     * The literal 0L widens to 0.0, and optDouble is given 0 as its fallback, so a missing or
     * unreadable last value also gives 0.0.
     */
    public static double getDouble(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return 0L;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        double doubleTemp = 0L;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                doubleTemp = objTemp.optDouble(f, 0);
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return doubleTemp;

    }

    /**
     * Null comes back only for a null json or a null or empty path; otherwise the result is
     * doubleTemp, a primitive that starts at 0 and changes only when getDouble succeeds on the
     * last segment.
     */
    public static Double getOptDouble(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        double doubleTemp = 0;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                try {
                    doubleTemp = objTemp.getDouble(f);
                } catch (JSONException e) {
                    break;
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return doubleTemp;
    }


    /**
     * Returns the raw stored value at the path, such as a String, Number, Boolean, JSONObject or
     * JSONArray, or null when any segment is missing.
     */
    public static Object getObject(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        int i = 0;
        JSONObject objTemp = json;
        Object objT = null;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                objT = objTemp.opt(f);
                // JSON null and any value whose toString is "null" become a Java null; mergeJSON
                // passes this result straight to putObject.
                if (objT != null && "null".equals(objT.toString())) objT = null;
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return objT;
    }

    /**
     * Keeps only the object elements of the array at the path; numbers, strings and nested arrays
     * in it are skipped. Example: [{"x":1}, 5, {"y":2}] yields two objects. A missing path or a
     * non-array value gives an empty, modifiable list.
     */
    public static List<JSONObject> getJSONList(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return new ArrayList<JSONObject>();
        String[] fields = field.split("\\.");
        List<JSONObject> objs = new ArrayList<JSONObject>();
        int i = 0;
        JSONObject objTemp = json;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                JSONArray jsonArray = objTemp.optJSONArray(f);
                if (jsonArray == null) break;
                for (int k = 0; k < jsonArray.length(); k++) {
                    if (jsonArray.optJSONObject(k) != null)
                        objs.add(jsonArray.optJSONObject(k));
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return objs;
    }

    /**
     * The list is created only once an array is found, so null means no array at the path, while
     * an empty list means an array without object elements.
     */
    public static List<JSONObject> getOptJSONList(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        List<JSONObject> objs = null;
        int i = 0;
        JSONObject objTemp = json;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                JSONArray jsonArray = objTemp.optJSONArray(f);
                if (jsonArray == null) break;
                objs = new ArrayList<JSONObject>();
                for (int k = 0; k < jsonArray.length(); k++) {
                    if (jsonArray.optJSONObject(k) != null)
                        objs.add(jsonArray.optJSONObject(k));
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return objs;
    }

    /**
     * Each array element is read as text with optString, so numbers and booleans arrive in their
     * string form; a missing path gives an empty list.
     */
    public static List<String> getStringList(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return new ArrayList<String>();
        String[] fields = field.split("\\.");
        List<String> objs = new ArrayList<String>();
        int i = 0;
        JSONObject objTemp = json;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                JSONArray jsonArray = objTemp.optJSONArray(f);
                if (jsonArray == null) break;
                for (int k = 0; k < jsonArray.length(); k++) {
                    String obj = jsonArray.optString(k);
                    if (obj != null)
                        objs.add(obj);
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return objs;
    }

    /**
     * Null when the path does not lead to an array; otherwise a new list, which may be empty.
     */
    public static List<String> getOptStringList(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        List<String> objs = null;
        int i = 0;
        JSONObject objTemp = json;
        for (String f : fields) {
            i++;
            if (i == fields.length) {
                JSONArray jsonArray = objTemp.optJSONArray(f);
                if (jsonArray == null) break;
                objs = new ArrayList<String>();
                for (int k = 0; k < jsonArray.length(); k++) {
                    String obj = jsonArray.optString(k);
                    if (obj != null)
                        objs.add(obj);
                }
                break;
            } else {
                objTemp = objTemp.optJSONObject(f);
                if (objTemp == null) {
                    break;
                }
            }
        }
        return objs;
    }

    /**
     * Unlike the other path readers, every segment including the last must hold a JSONObject; the
     * first missing or non-object segment returns null. The object returned is the nested one
     * inside json, so changes made to it show up in json.
     */
    public static JSONObject getOptJSON(JSONObject json, String field) {
        if (json == null || field == null || field.isEmpty()) return null;
        String[] fields = field.split("\\.");
        JSONObject obj = json;
        for (String f : fields) {
            obj = obj.optJSONObject(f);
            if (obj == null) return null;
        }
        return obj;
    }

    /**
     * Flattens only the top level: nested objects and arrays are stored as their JSON text through
     * optString. A null input gives an empty map.
     */
    public static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) return map;
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * Each top-level value goes through optInt, so values that are neither numbers nor numeric
     * strings become 0.
     */
    public static Map<String, Integer> toIntMap(JSONObject json) {
        if (json == null) return new HashMap<String, Integer>();
        Map<String, Integer> map = new HashMap<String, Integer>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, json.optInt(key));
        }
        return map;
    }

    /**
     * Parse failures are swallowed and reported as null, so callers must check the result before
     * use.
     */
    public static JSONObject getJson(String jsonStr) {
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Parses array text and keeps only its object elements; null or empty input gives an empty
     * list, and so does unparseable text, after its stack trace is printed.
     */
    public static List<JSONObject> getJSONList(String jsonArrayStr) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (jsonArrayStr == null || jsonArrayStr.isEmpty()) return list;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayStr);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json == null) continue;
                    list.add(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * getJSONObject throws at the first element that is not an object, and the catch then ends the
     * loop, so the list holds only the objects before it. Example: [{"a":1}, 3, {"b":2}] gives
     * just [{"a":1}].
     */
    public static List<JSONObject> getJSONList(JSONArray jsonArray) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (jsonArray == null || jsonArray.length() == 0) return list;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes object at a dot path, building the chain from the deepest segment back to the root.
     * Missing intermediate objects are created, and existing ones are reused and changed in place,
     * so their other keys survive. Example: parent {"a":{"c":1}}, field "a.b", object 5: at i=1
     * childAt returns the existing a, which gets b=5; at i=0 parent.put("a", that object) gives
     * {"a":{"c":1,"b":5}}. A one-segment path is a plain put. When parentObj is null a new object
     * is made, so callers must use the return value.
     */
    public static JSONObject putObject(JSONObject parentObj, String field, Object object) {
        String[] fields = field.split("\\.");
        if (parentObj == null) parentObj = new JSONObject();
        JSONObject tempObj = null;
        for (int i = fields.length - 1; i >= 0; i--) {
            field = fields[i];
            try {
                if (i == 0) {
                    if (tempObj == null)
                        parentObj.put(field, object);
                    else
                        parentObj.put(field, tempObj);
                } else {
                    // Deepest segment: tempObj becomes the object that holds the last key, found
                    // by walking fields[0..i-1], or a fresh one if any of those keys is absent.
                    if (i == fields.length - 1) {
                        tempObj = childAt(parentObj, fields, i);
                        tempObj.put(field, object);
                    } else {
                        // Middle segment: the object at fields[0..i-1] is fetched or created, the
                        // child built so far is linked under fields[i], and this object becomes
                        // the child for the next step toward the root.
                        JSONObject outer = childAt(parentObj, fields, i);
                        outer.put(field, tempObj);
                        tempObj = outer;
                    }
                }
            } catch (JSONException e) {
                // getJSONObject throws when a segment on the path holds a non-object value; the
                // loop stops there, and parentObj is returned with whatever was already written
                // into reused objects.
                break;
            }
        }
        return parentObj;
    }

    /**
     * Follows fields[0] through fields[end-1] from root; end is exclusive, so end 0 returns root
     * itself. If any key is absent, a new detached object is returned, and putObject attaches it
     * through the put made at the next lower index. A present key whose value is not an object
     * makes getJSONObject throw.
     */
    private static JSONObject childAt(JSONObject root, String[] fields, int end) throws JSONException {
        JSONObject obj = root;
        for (int j = 0; j < end; j++) {
            if (!obj.has(fields[j])) return new JSONObject();
            obj = obj.getJSONObject(fields[j]);
        }
        return obj;
    }

    /**
     * Copies each top-level key of subObject into parentObj through getObject and putObject, so a
     * key containing dots is read and written as a nested path rather than as one literal key.
     * Values whose text is "null" arrive as null, and org.json's put with a null value removes the
     * key, so such entries delete the matching key from parentObj.
     */
    public static JSONObject mergeJSON(JSONObject parentObj, JSONObject subObject) {
        if (parentObj == null) parentObj = new JSONObject();
        if (subObject == null) return parentObj;
        Iterator<String> iterator = subObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            putObject(parentObj, key, getObject(subObject, key));
        }
        return parentObj;
    }

    /**
     * Calls a one-argument method on t with json's value at key, picking the JSON getter from the
     * method's first parameter type. Strings are trimmed. Integer and Boolean parameters are
     * called only when the stored value already has that exact type, so the text "5" or "true" is
     * ignored for them. JSON errors such as a missing key are printed, and the call is skipped.
     */
    private static void setMethodInvoke(Object t, Method method,
                                        JSONObject json, String key) {
        try {
            if (method.getParameterTypes()[0] == String.class) {
                method.invoke(t, json.getString(key).trim());
            } else if (method.getParameterTypes()[0] == Integer.class
                    || method.getParameterTypes()[0] == int.class) {
                if (json.get(key) instanceof Integer)
                    method.invoke(t, json.getInt(key));
            } else if (method.getParameterTypes()[0] == Float.class
                    || method.getParameterTypes()[0] == Double.class
                    || method.getParameterTypes()[0] == float.class
                    || method.getParameterTypes()[0] == double.class) {
                method.invoke(t, json.getDouble(key));
            } else if (method.getParameterTypes()[0] == JSONObject.class) {
                method.invoke(t, json.getJSONObject(key));
            } else if (method.getParameterTypes()[0] == JSONArray.class) {
                method.invoke(t, json.getJSONArray(key));
            } else if (method.getParameterTypes()[0] == Boolean.class
                    || method.getParameterTypes()[0] == boolean.class) {
                if (json.get(key) instanceof Boolean)
                    method.invoke(t, json.getBoolean(key));
            } else if (method.getParameterTypes()[0] == Long.class || method.getParameterTypes()[0] == long.class) {
                method.invoke(t, json.getLong(key));
            } else if (method.getParameterTypes()[0] == Object.class) {
                method.invoke(t, json.get(key));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up a public method named exactly key with one parameter, trying the types in a fixed
     * order: String, int, boolean, double, JSONObject, JSONArray, Boolean, Double, Integer,
     * Object. The first match wins, so an overload taking String hides every other overload. Null
     * when none exists.
     */
    private static Method getSetMethod(Class clazz, String key) {
        Method method = null;
        try {
            method = clazz.getMethod(key, String.class);
        } catch (NoSuchMethodException e) {
            try {
                method = clazz.getMethod(key, int.class);
            } catch (NoSuchMethodException e1) {
                try {
                    method = clazz.getMethod(key, boolean.class);
                } catch (NoSuchMethodException e2) {
                    try {
                        method = clazz.getMethod(key, double.class);
                    } catch (NoSuchMethodException e3) {
                        try {
                            method = clazz.getMethod(key, JSONObject.class);
                        } catch (NoSuchMethodException e4) {
                            try {
                                method = clazz.getMethod(key, JSONArray.class);
                            } catch (NoSuchMethodException e5) {
                                try {
                                    method = clazz.getMethod(key, Boolean.class);
                                } catch (NoSuchMethodException e6) {
                                    try {
                                        method = clazz.getMethod(key, Double.class);
                                    } catch (NoSuchMethodException e7) {
                                        try {
                                            method = clazz.getMethod(key, Integer.class);
                                        } catch (NoSuchMethodException e8) {
                                            try {
                                                method = clazz.getMethod(key, Object.class);
                                            } catch (NoSuchMethodException e9) {
                                                method = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return method;
    }

    /**
     * Values reach the listener in the key iterator's order; a get failure is printed, and
     * iteration moves on to the next key.
     */
    public static void eachJSONObject(JSONObject object, OnJSONObjectEachListener listener) {
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                listener.onEach(object.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes each element with its index and stops as soon as the listener returns true. An
     * element that is not an object makes getJSONObject throw; the trace is printed and iteration
     * continues, so the indexes the listener sees can have gaps.
     */
    public static void eachJSONArray(JSONArray array, OnJSONArrayEachListener listener) {
        for (int i = 0; i < array.length(); i++) {
            try {
                if (listener.onEach(array.getJSONObject(i), i)) break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new array without the element at position and leaves the input array unchanged; a
     * position outside 0..length-1 gives a full copy. The remaining elements are the same object
     * references, not copies.
     */
    public static JSONArray deleteArrayItem(JSONArray array, int position) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != position) {
                try {
                    jsonArray.put(array.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Returns a new array in which the object at position has newobj's keys put into it; keys
     * absent from newobj keep their values. Example: item {"a":1,"b":2} with newobj {"b":3}
     * becomes {"a":1,"b":3}.
     */
    public static JSONArray updateArrayItem(JSONArray array, int position, JSONObject newobj) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != position) {
                try {
                    jsonArray.put(array.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // This is the element of the input array itself, so the update also shows
                    // through array. If that element is not an object, the catch leaves it out,
                    // and the result is one element shorter.
                    JSONObject obj = array.getJSONObject(i);
                    Iterator keys = newobj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        obj.put(key, newobj.get(key));
                    }
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonArray;
    }

    /**
     * Builds a new object from "target:source" pairs separated by ";", reading each source with
     * ValueUtil.valueFromJSON and storing it as text through String.valueOf. Example:
     * "user.name:n;id:uid" writes the value found for n under user → name and the value for uid
     * under id. A pair without ":" throws inside the loop and is skipped.
     */
    public static JSONObject transJson(String tranFieldStr, JSONObject jsonObject) {
        JSONObject new_jsonObject = new JSONObject();
        String segmentation = ";";
        String[] tranFields = tranFieldStr.split(segmentation);


        for (int i = 0; i < tranFields.length; i++) {
            String[] tran = tranFields[i].split(":");
            try {
                if (tran[0].contains(".")) {//value是子json
                    // Only the first two dot segments are used, so "a.b.c:x" stores under a → b.
                    // Pairs sharing a first segment add keys to the same nested object.
                    String[] ins = tran[0].split("\\.");
                    String first_level = ins[0];
                    JSONObject first_level_json = new JSONObject();
                    if (new_jsonObject.has(first_level)) {
                        first_level_json = new_jsonObject.getJSONObject(first_level);
                    }
                    Object jsonFieldValue = ValueUtil.valueFromJSON(jsonObject, tran[1]);
                    // A null value is skipped, but the group object, which may be empty, is still
                    // stored under first_level.
                    if (jsonFieldValue != null) {
                        first_level_json.put(ins[1], String.valueOf(jsonFieldValue));
                    }
                    new_jsonObject.put(first_level, first_level_json);
                } else {//value是简单值
                    String second_level = tran[0];
                    Object jsonFieldValue = ValueUtil.valueFromJSON(jsonObject, tran[1]);
                    if (jsonFieldValue != null) {
                        new_jsonObject.put(second_level, String.valueOf(jsonFieldValue));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new_jsonObject;
    }


    /**
     * Maps "jsonKey:formField" pairs, separated by ";", to the current values of the activity's
     * form fields. Each formField is checked against every name in activity.fieldName: an exact
     * match counts, and so does a name that contains it when that field is a SelectListField. The
     * loop never stops at a match, so the last matching name in list order decides the value. When
     * nothing matches, value stays null and json.put leaves the key absent.
     */
    public static JSONObject transJsonToValues(String fieldMapping, FormActivity activity) {
        JSONObject json = new JSONObject();
        if (ValueUtil.isEmpty(fieldMapping)) return json;

        String segmentation = ";";
        String[] fields = fieldMapping.split(segmentation);

        for (int k = 0; k < fields.length; k++) {
            String index = ":";
            String[] field = fields[k].split(index);
            try {
                String formField = field[1];
                List<String> fieldNames = activity.fieldName;
                Object value = null;
                for (int i = 0; i < fieldNames.size(); i++) {
                    String key = fieldNames.get(i);
                    if (key.equals(formField)) {
                        value = activity.getfield().get(key).getValue(true);
                    } else if (key.contains(formField) && activity.getfield().get(key) instanceof SelectListField) {
                        value = activity.getfield().get(key).getValue(true);
                    }
                }

                json.put(field[0], value);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return json;
    }

    /**
     * 并根据条件字段的映射关系，传入相应的查询条件值
     */
    public static JSONArray transJsonToCondition(String fieldMapping, FormActivity activity) throws Exception {
        // Parses fieldMapping as a JSON array of condition objects. For each item with non-empty
        // paramField text, searchFieldValue is replaced by the value of the form field of that
        // name, read with getValue(false); other items pass through unchanged. A parse error or an
        // item without a paramField key propagates as an exception.
        JSONArray jsonArray = new JSONArray();
        if (!ValueUtil.isEmpty(fieldMapping)) {
            JSONArray json = new JSONArray(fieldMapping);
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                String paramField = item.getString("paramField");
                if (!ValueUtil.isEmpty(paramField)) {
                    Object value = activity.getfield().get(paramField).getValue(false);
                    item.remove("searchFieldValue");
                    item.put("searchFieldValue", value);
                }
                jsonArray.put(item);
            }
        }

        return jsonArray;
    }


    /**
     * 用*遮盖字符串：lt5为true时全部遮盖，否则只遮盖中间三分之一
     */
    public static StringBuilder shildString(String address, boolean lt5) {
        // Examples with lt5 false: length 9 gives num 3, so "abcdefghi" becomes "abc***ghi";
        // length 10 keeps 3 characters at each end and masks 4; length 2 gives num 0, so every
        // character is masked. The result always has the input's length.
        char[] chars = address.toCharArray();
        int num = chars.length / 3;
        StringBuilder sb = new StringBuilder();
        if (lt5) {
            for (int k = 0; k < chars.length; k++) {
                sb = sb.append("*");
            }
        } else {
            for (int k = 0; k < chars.length; k++) {
                if (k < num)
                    sb = sb.append(chars[k]);
                else if (k >= chars.length - num)
                    sb = sb.append(chars[k]);
                else
                    sb = sb.append("*");
            }
        }

        return sb;
    }
}
