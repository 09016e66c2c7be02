/*
 * Turns pairs of a field definition and a data record (both JSON) into display text or typed
 * values, builds file URLs from file entries, and offers small checks for emptiness, digits and
 * operator comparisons. The two display methods first resolve the field's "name" against the
 * record, following dotted names through nested objects. They then map stored codes to labels,
 * using the field's own options or a cached dictionary in Global.OPTIONS matched by dataDictId,
 * and reformat dates parsed with Global.UTCFORMAT. Other helpers wrap option arrays as selection
 * models and reshape search-condition JSON into the search* key layout. Every method is static and
 * reads Global without writing it, so calls need no particular order.
 */
package com.talvidor.crmv.util;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.model.LinkageMode;
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.model.SelectionModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder with no fields and only static methods, so each call depends only on its arguments and
 * the Global values it reads.
 */
@SuppressWarnings({"unused", "deprecation"})
public class ValueUtil {
    /**
     * 转化数据，返回字符串
     */
    @SuppressLint("SimpleDateFormat")
    public static String dataTransformToString(JSONObject dataI, JSONObject fieldI) {
        // A null argument gives null rather than "", which lets callers tell missing input apart
        // from a value that is present but empty.
        if (dataI == null || fieldI == null)
            return null;

        // 临时值
        String res = null;

        // Catches JSONException thrown anywhere in lookup or conversion that the inner handlers do
        // not catch, and turns it into "" at the end of the method.
        try {
            String type = null;
            if (fieldI.has("type") )
                type = fieldI.getString("type");

            String xtype = null;
            if (fieldI.has("xtype") )
                xtype = fieldI.getString("xtype");

            // A definition without "name" makes getString throw, which the outer catch turns into
            // "".
            String field = fieldI.getString("name");
            // 如果字段名为空

            if (field == null)
                return null;

            // 如果字段名包含.这个符号
            if (field.indexOf(".") >= 0) {
                // Example: "customer.level" splits into ["customer","level"]; the loop steps into
                // dataI.customer and reads its "level" as a string.
                String[] ds = field.split("\\.");
                JSONObject obj = dataI;
                /** 遍历字段的各小段，如果能取到，返回，否则返回null **/
                for (String d : ds) {
                    // Any missing segment ends the whole lookup with null. If every segment is an
                    // object, the loop finishes with res still null, which the empty check below
                    // turns into "".
                    if (obj.has(d)) {
                        // 如果为json对象类型，下一轮循环就能检测到是否有想要的字段
                        if (obj.get(d) instanceof JSONObject) {
                            obj = obj.getJSONObject(d);
                        } else {
                            res = obj.getString(d);
                            break;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                // A plain key that is absent leaves res null, so the method returns "". An object
                // value yields its "name" member, e.g. {"owner":{"id":3,"name":"Li"}} gives "Li".
                // If that object has no "name", the getString throw is caught by the outer
                // handler, which returns "".
                if (dataI.has(field)) {
                	
                        if(dataI.get(field) instanceof JSONObject){
                            JSONObject jsonObject = dataI.getJSONObject(field);
                            res = jsonObject.getString("name") ;
                        }else{
                            // getString also returns numbers and booleans as their text, so "int"
                            // and "boolean" values arrive here as strings.
                            res = dataI.getString(field);
                        }
                   
                }
            }

            // isEmpty treats null, blank text and the text "null" as empty, so a JSON null is
            // shown as "" and never reaches the type conversion.
            if (isEmpty(res))
                return "";

            // A definition without "type" is handled as a string field.
            if (type == null)
                type = "string";

            // 获取字段的数据类型
            if ("string".toLowerCase().equals(type.toLowerCase())) {
                if (xtype != null) {
                    if (xtype.toLowerCase().equals("selectfield") ) {
                        try {
                            JSONArray options = null;
                            // The field's own options load first. They are replaced by the cached
                            // dictionary only when isCacheClient is true and dataDictId is
                            // present.
                            if (fieldI.has("options") ) {
                                options = fieldI.getJSONArray("options");
                            }
                            if (fieldI.has("isCacheClient") && fieldI.getBoolean("isCacheClient") && fieldI.has("dataDictId")) {
                                int dataDictId = fieldI.getInt("dataDictId");
                                // 去找全局的options，根据dataDictId

                                for (int i = 0; i < Global.OPTIONS.length(); i++) {
                                    // The loop has no break, so when several cached entries share
                                    // the dataDictId, the last one that has "data" wins.
                                    JSONObject typeObj = Global.OPTIONS.getJSONObject(i);
                                    if (typeObj.has("dataDictId") && dataDictId == typeObj.getInt("dataDictId") && typeObj.has("data")) {
                                        options = typeObj.getJSONArray("data");
                                    }
                                }
                            }
                            if (options != null) {
                                for (int i = 0; i < options.length(); i++) {
                                    // Both sides are trimmed and the first match wins. Example:
                                    // res " 2 " with option {"value":"2","text":"Open"} returns
                                    // "Open". When no option matches, control falls through and
                                    // the raw value is returned.
                                    if (res.trim().equals(options.getJSONObject(i).getString("value").trim())) {
                                        return options.getJSONObject(i).getString("text").trim();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed option or dictionary entry is logged, and the raw value
                            // is returned instead of a label.
                            e.printStackTrace();
                        }
                    }else if("timefield".toLowerCase().equals(xtype.toLowerCase())){//时间类型
                        try {
                            String format = null;
                            if (fieldI.has("format") ) {
                                format = fieldI.getString("format");
                            }
                            // The stored value must parse with the shared Global.UTCFORMAT. If it
                            // does not, the catch below keeps the raw text.
                            DateFormat e =  Global.UTCFORMAT;
                            Date date = e.parse(res);
                            SimpleDateFormat sdf = null;
                            if(format == null){
                                sdf = Global.DATEFORMATDAY;
                            }else{
                                // Maps the field's token letters to SimpleDateFormat letters, e.g.
                                // "Y-m-d H:i" becomes "yyyy-MM-dd HH:mm". The "m" step must run
                                // before the "i" step; otherwise the "mm" made for minutes would
                                // be turned into "MMMM" for months.
                                format=format.replace("Y", "yyyy");
                                format=format.replace("m", "MM");
                                format=format.replace("d", "dd");
                                format=format.replace("H", "HH");
                                format=format.replace("i", "mm");
                                format=format.replace("s", "ss");
                                sdf = new SimpleDateFormat(format);
                            }
                            
                            res = sdf.format(date);
                            // This branch returns directly. The "date" type branch below instead
                            // stores the result in res and leaves it to the final return.
                            return res;
                        } catch (Exception e) {
                            // Catches any exception, including a bad pattern letter rejected by
                            // SimpleDateFormat, so the raw text is shown.
                            e.printStackTrace();
                        }
                    }

                }
            } else if ("date".toLowerCase().equals(type.toLowerCase())) {
                // "date" uses the same conversion as "timefield" but is chosen by type, not xtype.
                // A value that fails to parse is returned unchanged.
                try {
                    String format = null;
                    if (fieldI.has("format") ) {
                        format = fieldI.getString("format");
                    }

                    DateFormat e = Global.UTCFORMAT;
                    Date date = e.parse(res);
                    SimpleDateFormat sdf = null;
                    if(format == null){
                        sdf = Global.DATEFORMATDAY;
                    }else{
                        format=format.replace("Y", "yyyy");
                        format=format.replace("m", "MM");
                        format=format.replace("d", "dd");
                        format=format.replace("H", "HH");
                        format=format.replace("i", "mm");
                        format=format.replace("s", "ss");
                        sdf = new SimpleDateFormat(format);
                    }
                    
                    res = sdf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("int".toLowerCase().equals(type.toLowerCase())) {
                // For "int" fields the code-to-label lookup runs whatever the xtype is, with the
                // same precedence as above: cached dictionary over the field's own options.
                try {
                    JSONArray options = null;
                    if (fieldI.has("options") ) {
                        options = fieldI.getJSONArray("options");
                    }

                    if (fieldI.has("isCacheClient") && fieldI.getBoolean("isCacheClient") && fieldI.has("dataDictId")) {
                        int dataDictId = fieldI.getInt("dataDictId");
                        // 去找全局的options，根据dataDictId

                        for (int i = 0; i < Global.OPTIONS.length(); i++) {
                            JSONObject typeObj = Global.OPTIONS.getJSONObject(i);
                            if (typeObj.has("dataDictId") && dataDictId == typeObj.getInt("dataDictId") && typeObj.has("data")) {
                                options = typeObj.getJSONArray("data");
                            }
                        }
                    }

                    if (options != null) {
                        for (int i = 0; i < options.length(); i++) {
                            if (res.trim().equals(options.getJSONObject(i).getString("value").trim()))
                                return options.getJSONObject(i).getString("text").trim();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("float".toLowerCase().equals(type.toLowerCase())) {
                // 浮点数原样返回
            } else if ("boolean".equals(type.toLowerCase())) {
                // Only the exact lowercase text "true" maps to "是". Any other value, such as "1"
                // or "TRUE", gives "否".
                if ("true".equals(res))
                    return "是";
                else
                    return "否";

            }

            // Reached for float fields, for string fields without a special xtype, and for any
            // lookup that found no label or failed to parse. In each case the extracted text is
            // returned as is.
            return res;

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure not handled above shows as "" rather than null.
            return "";
        }
    }

    // Does the same extraction and mapping as dataTransformToString, with three differences.
    // timefield reads its pattern from "dateFormat" rather than "format". A "multiselectfield"
    // xtype turns comma-separated codes into labels. The "date" type ignores any pattern and
    // always formats with Global.DATEFORMATDAY.
    @SuppressLint("SimpleDateFormat")
    public static String dataTransformToStringD(JSONObject dataI, JSONObject fieldI) {
        if (dataI == null || fieldI == null)
            return null;

        // 临时值
        String res = null;

        try {
            String type = null;
            if (fieldI.has("type") )
                type = fieldI.getString("type");

            String xtype = null;
            if (fieldI.has("xtype") )
                xtype = fieldI.getString("xtype");

            String field = fieldI.getString("name");
            // 如果字段名为空

            if (field == null)
                return null;

            // 如果字段名包含.这个符号
            if (field.indexOf(".") >= 0) {
                String[] ds = field.split("\\.");
                JSONObject obj = dataI;
                /** 遍历字段的各小段，如果能取到，返回，否则返回null **/
                for (String d : ds) {
                    if (obj.has(d)) {
                        // 如果为json对象类型，下一轮循环就能检测到是否有想要的字段
                        if (obj.get(d) instanceof JSONObject) {
                            obj = obj.getJSONObject(d);
                        } else {
                            res = obj.getString(d);
                            break;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                if (dataI.has(field)) {
                        if(dataI.get(field) instanceof JSONObject){
                            JSONObject jsonObject = dataI.getJSONObject(field);
                            res = jsonObject.getString("name") ;
                        }else{
                            res = dataI.getString(field);
                        }
                }
            }

            // As in the other display method, null, blank or "null" text returns "" before any
            // type handling.
            if (isEmpty(res)) {
            		return "";
            }

            if (type == null)
                type = "string";

            // 获取字段的数据类型
            if ("string".toLowerCase().equals(type.toLowerCase())) {
                if (xtype != null) {
                    if (xtype.toLowerCase().equals("selectfield")) {
                        try {
                            JSONArray options = null;
                            if (fieldI.has("options") ) {
                                options = fieldI.getJSONArray("options");
                            }
                            if (fieldI.has("isCacheClient") && fieldI.getBoolean("isCacheClient") && fieldI.has("dataDictId")) {
                                int dataDictId = fieldI.getInt("dataDictId");
                                // 去找全局的options，根据dataDictId

                                for (int i = 0; i < Global.OPTIONS.length(); i++) {
                                    JSONObject typeObj = Global.OPTIONS.getJSONObject(i);
                                    if (typeObj.has("dataDictId") && dataDictId == typeObj.getInt("dataDictId") && typeObj.has("data")) {
                                        options = typeObj.getJSONArray("data");
                                    }
                                }
                            }
                            if (options != null) {
                                for (int i = 0; i < options.length(); i++) {
                                    if (res.trim().equals(options.getJSONObject(i).getString("value").trim())) {
                                        return options.getJSONObject(i).getString("text").trim();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("timefield".equals(xtype.toLowerCase())) {//时间类型
                        try {
                            String format = null;
                            // The key here is "dateFormat". A definition that only sets "format"
                            // falls back to Global.DATEFORMATDAY on this path.
                            if (fieldI.has("dateFormat") ) {
                                format = fieldI.getString("dateFormat");
                            }
                            DateFormat e =  Global.UTCFORMAT;
                            Date date = e.parse(res);
                            SimpleDateFormat sdf = null;
                            if(format == null){
                                sdf = Global.DATEFORMATDAY;
                            }else{
                                format=format.replace("Y", "yyyy");
                                format=format.replace("m", "MM");
                                format=format.replace("d", "dd");
                                format=format.replace("H", "HH");
                                format=format.replace("i", "mm");
                                format=format.replace("s", "ss");
                                sdf = new SimpleDateFormat(format);
                            }

                            res = sdf.format(date);
                            return res;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("multiselectfield".equals(xtype.toLowerCase())) {
                        // Example: res "1,3" with items
                        // [{"inputValue":"1","boxLabel":"A"},{"inputValue":"2","boxLabel":"B"},{"inputValue":"3","boxLabel":"C"}]
                        // gives "A,C". Codes with no matching item add nothing.
                        String resArray[] = res.split(",");
                        StringBuilder sb = new StringBuilder();
                        JSONArray options = new JSONArray();
                        try {
                            // Without "items", res keeps the raw comma-separated codes.
                            if (fieldI.has("items") ) {
                                JSONArray items = fieldI.getJSONArray("items");
                                for (int j = 0; j < resArray.length; j++) {
                                    String r = resArray[j];
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject obj = items.getJSONObject(i);
                                        if (r.trim().equals(obj.getString("inputValue").trim())) {
                                            // A comma is added only after labels for codes other
                                            // than the last, so that labels stay comma-separated.
                                            if (j == resArray.length - 1) {
                                                sb.append(obj.getString("boxLabel").trim());
                                            } else {
                                                sb.append(obj.getString("boxLabel").trim());
                                                sb.append(",");
                                            }
                                            // Stops at the first item whose inputValue equals the
                                            // trimmed code, so duplicate inputValues never add a
                                            // second label.
                                            break;
                                        }
                                    }
                                }
                                // res is assigned only after every code has been handled. An
                                // exception part way through leaves the original codes in place.
                                res = sb.toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("date".toLowerCase().equals(type.toLowerCase())) {
                try {

                    DateFormat e = Global.UTCFORMAT;
                    Date date = e.parse(res);
                    // Returns directly with the fixed day format. A parse failure is logged and
                    // the raw text is returned at the end.
                    return Global.DATEFORMATDAY.format(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if ("int".toLowerCase().equals(type.toLowerCase())) {
                // The same precedence as above: a cached dictionary matched by dataDictId replaces
                // the field's own options.
                try {
                    JSONArray options = null;
                    if (fieldI.has("options") ) {
                        options = fieldI.getJSONArray("options");
                    }

                    if (fieldI.has("isCacheClient") && fieldI.getBoolean("isCacheClient") && fieldI.has("dataDictId")) {
                        int dataDictId = fieldI.getInt("dataDictId");
                        // 去找全局的options，根据dataDictId

                        for (int i = 0; i < Global.OPTIONS.length(); i++) {
                            JSONObject typeObj = Global.OPTIONS.getJSONObject(i);
                            if (typeObj.has("dataDictId") && dataDictId == typeObj.getInt("dataDictId") && typeObj.has("data")) {
                                options = typeObj.getJSONArray("data");
                            }
                        }
                    }

                    if (options != null) {
                        for (int i = 0; i < options.length(); i++) {
                            if (res.trim().equals(options.getJSONObject(i).getString("value").trim()))
                                return options.getJSONObject(i).getString("text").trim();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("float".toLowerCase().equals(type.toLowerCase())) {
                // 浮点数原样返回
            } else if ("boolean".equals(type.toLowerCase())) {
                if ("true".equals(res))
                    return "是";
                else
                    return "否";

            }

            // Unmapped codes, float values and plain strings come back as the extracted text.
            return res;

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 按key取值，key中带.时取下一层对象的值
     */
    public static Object valueFromJSON(JSONObject dataI, String key) {
        // A null key gives null before dataI is touched.
        if (key == null)
            return null;

        // Only a dot after the first character counts, so a key like ".x" goes to the plain
        // lookup. Only the first two segments are used: "a.b.c" reads dataI.a.b.
        if (key.indexOf(".") > 0) {
            String[] idkey = key.split("\\.");
            String type = idkey[0];
            String id = idkey[1];
            try {
                if (dataI.has(type) && dataI.get(type) instanceof JSONObject) {

                    JSONObject dd = dataI.getJSONObject(type);
                    // Nested values always come back as String via getString. Example: "owner.id"
                    // on {"owner":{"id":7}} returns "7", while a plain key returns the stored
                    // object unchanged.
                    return dd.has(id) ? dd.getString(id) : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                return dataI.has(key) ? dataI.get(key) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when the first segment is missing or not an object, or when a lookup threw.
        return null;
    }

    // Returns a typed value instead of display text. "int" gives a Long, "float" a Double and
    // "date" a java.util.Date. The result is null when nothing is found or any step fails.
    public static Object dataTransform(JSONObject dataI, JSONObject fieldI) {

        Object result = null;
        try {
            // Unlike the display methods, a missing "type" throws here and the catch leaves the
            // result null.
            String type = fieldI.getString("type");

            if (type == null)
                type = "string";

            String field = fieldI.getString("name");
            // 如果字段名为空

            if (field == null)
                return null;

            // A plain name becomes a one-element array so the same walk handles both forms.
            String[] ds = null;
            if (field.indexOf(".") >= 0) {
                ds = field.split("\\.");
            } else {
                ds = new String[] { field };
            }
            JSONObject obj = dataI;
            /** 遍历字段的各小段，取到非对象值时按类型转换返回，取不到的小段跳过 **/
            for (String d : ds) {
                // Missing segments are skipped instead of stopping the walk. Example: "a.b" on
                // {"b":5} skips "a" and reads "b" from the top level.
                if (obj.has(d)) {
                    // 如果为json对象类型，下一轮循环就能检测到是否有想要的字段
                    if (obj.get(d) instanceof JSONObject) {
                        obj = obj.getJSONObject(d);
                    } else {
                        if ("string".toLowerCase().equals(type.toLowerCase())) {
                            result = obj.getString("v");
                        } else if ("date".toLowerCase().equals(type.toLowerCase())) {
                            DateFormat e = Global.UTCFORMAT;
                            Date date = e.parse(obj.getString("v"));
                            result = date;
                        } else if ("int".toLowerCase().equals(type.toLowerCase())) {
                            // getLong and getDouble accept numeric strings as well as numbers;
                            // anything else throws and leaves the result null.
                            result = obj.getLong(d);

                        } else if ("float".toLowerCase().equals(type.toLowerCase())) {
                            result = obj.getDouble(d);
                        } else {
                            result = obj.getString("v");
                        }
                        // Ends the walk at the first non-object value. If the walk ends on an
                        // object, no conversion happens and null is returned.
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            // A date text that Global.UTCFORMAT cannot parse is logged, and the result stays null.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取web路径
     */
    public static String getWebPath(JSONObject data, String field) {
        // data must contain field as a literal key, the whole dotted string included; otherwise
        // the method returns null at once.
        if (!data.has(field))
            return null;
        String res = null;

        try {
            // 如果字段名包含.这个符号
            if (field.indexOf(".") >= 0) {
                String[] ds = field.split("\\.");
                JSONObject obj = data;
                /** 遍历字段的各小段，如果能取到，返回，否则返回null **/
                for (String d : ds) {
                    if (obj.has(d)) {
                        // 如果为json对象类型，下一轮循环就能检测到是否有想要的字段
                        if (obj.get(d) instanceof JSONObject) {
                            obj = obj.getJSONObject(d);
                        } else {
                            // A file list contributes only its first entry's "name". An empty list
                            // throws on getJSONObject(0), which the catch below turns into a null
                            // result.
                            if(obj.get(d) instanceof JSONArray){
                                JSONArray array = obj.getJSONArray(d) ;
                                res = Global.FILEURL + array.getJSONObject(0).getString("name");
                            }else{
                                res = Global.FILEURL + obj.getString(d);
                            }
                            break;
                        }
                    } else {
                        return null;
                    }
                }
                // When the path ends on an object rather than a leaf value, that object's "name"
                // gives the file part of the URL.
                if (res == null) {
                    if (obj.has("name"))
                        res = Global.FILEURL + obj.getString("name");
                }
            } else {
                // The object form needs a "name" member; without it the method returns null.
                if (data.has(field) && data.get(field) instanceof JSONObject) {
                    JSONObject jsonObject = data.getJSONObject(field);
                    if (jsonObject.has("name"))
                        res = Global.FILEURL + jsonObject.getString("name");
                    else
                        return null;

                } else if (data.has(field) && data.get(field) instanceof JSONArray) {
                   // The array form uses the first element's "name". An empty array returns null.
                   JSONArray ja =  data.getJSONArray(field);
                   if(ja.length()>0){
                	   res = Global.FILEURL + ja.getJSONObject(0).getString("name");
                   }else{
                	   return null;
                   }
                   
                } else if (data.has(field)&&!ValueUtil.isEmpty(data.getString(field))) {
                    res = Global.FILEURL + data.getString(field);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 获取web路径
     */
    public static String getWebPath(JSONObject data) {

        try {

            if (data.has("name")) {
                // Prefixes Global.FILEURL to the entry's "name"; an entry without "name" gives
                // null.
                return Global.FILEURL + data.getString("name");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取web路径
     */
    public static String getWebPath(String str) {
        // Plain concatenation with no empty or null check on str.
        return Global.FILEURL + str;
    }

    /**
     * 判断是否空
     */
    public static boolean isEmpty(String s) {
        if (s == null)
            return true;
        if ("".equals(s.trim()))
            return true;
        // The "null" test ignores case and surrounding spaces, so " NULL " counts as empty.
        if ("null".toLowerCase().equals(s.trim().toLowerCase()))
            return true;
        return false;
    }

    /**
     * object 是否为空
     */
    public static boolean isEmpty(Object obj) {
        // Arguments typed as String bind to the String overload at compile time. This version
        // handles other types, such as JSONObject.NULL, JSON containers and values read with get.
        if (obj == null)
            return true;
        if (obj instanceof String) {
            String s = (String) obj;
            if ("".equals(s.trim()))
                return true;
            if ("null".toLowerCase().equals(s.trim().toLowerCase()))
                return true;
        }

        // JSONObject.NULL prints as "null", so a JSON null counts as empty here.
        if ("null".toLowerCase().equals(obj.toString().trim().toLowerCase()))
            return true;

        // An empty JSONArray prints as "[]" and an empty JSONObject as "{}", so empty containers
        // count as empty.
        if ("[]".toLowerCase().equals(obj.toString().trim().toLowerCase()))
            return true;

        if ("{}".toLowerCase().equals(obj.toString().trim().toLowerCase()))
            return true;

        return false;
    }

    /**
     * object 是否为数字
     */
    public static boolean isNumber(Object obj) {
        // The limit equals Integer.MAX_VALUE, so only strings that fit a non-negative int pass.
        long limit = 2147483647;
        if (obj == null)
            return false;
        // Only String objects can return true; an Integer or Long argument returns false.
        if (obj instanceof String) {
            String s = (String) obj;
            if ("".equals(s.trim()))
                return false;
            if ("null".toLowerCase().equals(s.trim().toLowerCase()))
                return false;

            // The pattern allows only ASCII digits and is run on the untrimmed text, so "-5",
            // "1.5" and " 12" all return false.
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(s);
            Long l = 0l;
            if (isNum.matches()) {
                l = Long.parseLong(s);
                // Example: "2147483647" returns true and "2147483648" returns false.
                return l <= limit ? true : false;
            } else {
                return false;
            }
        }

        if ("null".toLowerCase().equals(obj.toString().trim().toLowerCase()))
            return false;

        return false;
    }

    /**
     * 类型数据
     */
    public static List<SelectionModel> getOptions(JSONObject obj) {
        // Each element of "options" becomes a SelectionModel. A missing key gives an empty list,
        // and a malformed element stops the loop, leaving the elements already added.
        List<SelectionModel> options = new ArrayList<>();
        if (obj.has("options") ) {
            try {
                JSONArray o = obj.getJSONArray("options");
                for (int i = 0; i < o.length(); i++) {
                    options.add(new SelectionModel(o.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    /**
     * 获取指定的String 类型值
     */
    public static String getSelectFieldPid(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        // Null or empty keys return null before any option is read.
        if (key == null || key.isEmpty()) {
            return null;
        }
        List<JSONObject> options = JsonUtil.getJSONList(obj, "options");
        if (options.isEmpty()) {
            return null;
        }
        // Options with an empty value are skipped, since key is never empty.
        for (JSONObject option : options) {
            String value = JsonUtil.getString(option, "value");
            if (value.isEmpty()) {
                continue;
            }
            // The comparison is exact with no trimming, and the first option whose value equals
            // key decides the result.
            if (!value.equals(key)) {
                continue;
            }
            String pid = JsonUtil.getString(option, "pid");
            // A blank or "null" pid is reported as null rather than as text.
            if (isEmpty(pid)) {
                return null;
            }
            return pid;
        }
        return null;
    }

    /**
     * 隶属关系类型数据
     */
    public static List<LinkageMode> getDictLinkageRange(JSONObject obj) {
        List<LinkageMode> options = new ArrayList<>();
        if (obj.has("dictLinkageRange") ) {
            try {
                // "dictLinkageRange" holds JSON array text, not an array, so it is read as a
                // string and parsed here.
                String o1 = obj.getString("dictLinkageRange");
                JSONArray array = new JSONArray(o1);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject itemObject = array.getJSONObject(i);

                    // Each element is mapped to LinkageMode by Gson through its JSON text. Any
                    // failure keeps the items already added.
                    options.add(new Gson().fromJson(itemObject.toString(), LinkageMode.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    /**
     * 临时库
     */
    public static List<SelectionModel> getTempStore(JSONObject obj) {
        // Same wrapping as getOptions, but over the "tempStore" array.
        List<SelectionModel> options = new ArrayList<>();
        if (obj.has("tempStore") ) {
            try {
                JSONArray o = obj.getJSONArray("tempStore");
                for (int i = 0; i < o.length(); i++) {
                    options.add(new SelectionModel(o.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    /**
     * 获取类型数据
     */
    public static List<MultiSelectionModel> getItems(JSONObject obj) {
        List<MultiSelectionModel> items = new ArrayList<>();
        if (obj.has("items") ) {
            try {
                // Each element of "items" becomes a MultiSelectionModel; missing or malformed data
                // gives an empty or partial list.
                JSONArray o = obj.getJSONArray("items");
                for (int i = 0; i < o.length(); i++) {
                    // 把json数组按照格式挨个增加查询选择
                    items.add(new MultiSelectionModel(o.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * double 的比较
     */
    public static boolean evalExpression(double first, double next, String operation) {

        // Supports the six operators below and returns false for any other or null operator.
        // Example: (3, 2, ">=") is true. A NaN operand makes every operator false except "!=".
        if (">".equals(operation)) {
            return first > next;
        } else if (">=".equals(operation)) {
            return first >= next;
        } else if ("<".equals(operation)) {
            return first < next;
        } else if ("<=".equals(operation)) {
            return first <= next;
        } else if ("==".equals(operation)) {
            return first == next;
        } else if ("!=".equals(operation)) {
            return first != next;
        } else {
            return false;
        }
    }

    /**
     * String 的比较
     */
    public static boolean compareString(String first, String next, String operation) {
        // Compares by String.compareTo, which is lexicographic, so "10" < "9" is true because '1'
        // sorts before '9'. An unknown or null operator gives false.
        if (">".equals(operation)) {
            return first.compareTo(next) > 0;
        } else if (">=".equals(operation)) {
            return first.compareTo(next) >= 0;
        } else if ("<".equals(operation)) {
            return first.compareTo(next) < 0;
        } else if ("<=".equals(operation)) {
            return first.compareTo(next) <= 0;
        } else if ("==".equals(operation)) {
            return first.compareTo(next) == 0;
        } else if ("!=".equals(operation)) {
            return first.compareTo(next) != 0;
        } else {
            return false;
        }
    }

    /**
     * 分割字符串
     */
    public static List<String> splitString(String str){
        List<String> list = new ArrayList<>();
        // Text without a comma, "" included, becomes a single element. String.split drops trailing
        // empty pieces, so "a,b," gives [a, b], while ",a" gives ["", "a"].
        if(str.contains(",")){
            String[] split = str.split(",");
            for (int i = 0; i < split.length; i++) {
                list.add(split[i]);
            }
        }else{
            list.add(str);
        }
        return list;
    }

    /**
     * 判断是否是纯数字
     */
    public static boolean isNumber(String str){
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9, and signs or
        // decimal points fail. Values too large for any numeric type still return true.
        char[] chars = str.toCharArray();
        int sz = chars.length;
        int i = 0;
        for (char c : chars) {
            if(!Character.isDigit(c)){
                return false;
            }
            i++;
            // True is returned only when the last character has been checked, so the final return
            // false is reached only for empty input.
            if(i == sz){
                return true;
            }
        }
        return false;
    }

    /**
     * 分解筛选条件
     */
    public static JSONArray parseSearchCondition(String content){
        // Null or empty text gives null, so callers check for null rather than for an empty array.
        if(content==null || content.isEmpty()){
            return null;
        }
        JSONObject contentJson = JsonUtil.getJson(content);
        // The text is read both as one object and as a list. The list form wins whenever it yields
        // any element; otherwise the single-object form is used.
        List<JSONObject> list = JsonUtil.getJSONList(content);

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        if(list.size()>0){
            for (JSONObject o : list) {
                String fieldName = JsonUtil.getString(o, "fieldName");
                String operator = JsonUtil.getString(o, "operator");
                String dbType = JsonUtil.getString(o, "dbType");
                String userFieldValue = JsonUtil.getString(o, "userFieldValue");
                // A condition is kept only when fieldName, operator, dbType and userFieldValue all
                // come back non-empty; others are dropped without notice.
                if(!fieldName.isEmpty() && !operator.isEmpty() && !dbType.isEmpty() && !userFieldValue.isEmpty()){
                    jsonObject = new JSONObject();
                    JsonUtil.putObject(jsonObject, "searchFieldName", fieldName);
                    JsonUtil.putObject(jsonObject, "searchFieldOperation", operator);
                    JsonUtil.putObject(jsonObject, "dbType", dbType);
                    // The integer form of userFieldValue is stored when getOptInteger yields one;
                    // otherwise the string form is stored.
                    if(JsonUtil.getOptInteger(o, "userFieldValue")!=null){
                        JsonUtil.putObject(jsonObject,"searchFieldValue",JsonUtil.getOptInteger(o, "userFieldValue"));
                    }else {
                        JsonUtil.putObject(jsonObject, "searchFieldValue", userFieldValue);
                    }
                    // startDate and endDate are optional and are copied under the names
                    // startDateFieldValue and endDateFieldValue only when non-empty.
                    if(!JsonUtil.getString(o, "startDate").isEmpty()){
                        JsonUtil.putObject(jsonObject,"startDateFieldValue",JsonUtil.getString(o, "startDate"));
                    }
                    if(!JsonUtil.getString(o, "endDate").isEmpty()){
                        JsonUtil.putObject(jsonObject,"endDateFieldValue",JsonUtil.getString(o, "endDate"));
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }else {
            if(contentJson == null){
                return null;
            }
            String fieldName = JsonUtil.getString(contentJson, "fieldName");
            String operator = JsonUtil.getString(contentJson, "operator");
            String dbType = JsonUtil.getString(contentJson, "dbType");
            String userFieldValue = JsonUtil.getString(contentJson, "userFieldValue");
            // In the single-object form, one missing required value rejects the whole input and
            // returns null.
            if(fieldName.isEmpty() || operator.isEmpty() || dbType.isEmpty() || userFieldValue.isEmpty()){
                return null;
            }
            jsonObject = new JSONObject();
            JsonUtil.putObject(jsonObject, "searchFieldName", fieldName);
            JsonUtil.putObject(jsonObject, "searchFieldOperation", operator);
            JsonUtil.putObject(jsonObject, "dbType", dbType);
            if(JsonUtil.getOptInteger(contentJson, "userFieldValue")!=null){
                JsonUtil.putObject(jsonObject,"searchFieldValue",JsonUtil.getOptInteger(contentJson, "userFieldValue"));
            }else {
                JsonUtil.putObject(jsonObject, "searchFieldValue", userFieldValue);
            }
            if(!JsonUtil.getString(contentJson, "startDate").isEmpty()){
                JsonUtil.putObject(jsonObject,"startDateFieldValue",JsonUtil.getString(contentJson, "startDate"));
            }
            if(!JsonUtil.getString(contentJson, "endDate").isEmpty()){
                JsonUtil.putObject(jsonObject,"endDateFieldValue",JsonUtil.getString(contentJson, "endDate"));
            }
            jsonArray.put(jsonObject);
        }
        // A list in which every condition was dropped also returns null instead of an empty array.
        if(jsonArray.length()==0){
            return null;
        }
        return jsonArray;
    }
}
