/*
 * Stand-in for the CRM backend's database contents: loads seed.json (the company's accounts,
 * employees, menus, module definitions with their records, dashboards' settings, tracking rows).
 * Two shorthands keep the file plain: dates may be written "@today", "@today-3 09:30" or "@now"
 * (relative to the day the server starts), and a view's fieldset may name fields by their name
 * (taken from the module's "fields") or be "@otherViewId" to reuse another view's fieldset. A module may
 * show another's rows ("recordsOf"), only those with the values of its "where".
 */
package crmstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Seed {

    /** Keys of a seed module entry that the server keeps and never serves in model/phone. */
    private static final String[] SERVER_KEYS = {"moduleId", "version", "ctrlName", "records", "summaryFields", "workflow", "ownOnly",
            "recordsOf", "where"};
    private static final Pattern REL = Pattern.compile("@(today|now)([+-]\\d+)?( (\\d{1,2}):(\\d{2}))?");

    final JSONObject json;

    private Seed(JSONObject json) {
        this.json = json;
    }

    static Seed load(Store store) throws IOException, JSONException {
        InputStream in = Seed.class.getResourceAsStream("/crmstub/seed.json");
        if (in == null) in = new FileInputStream(new File("stubs/server/src/crmstub/seed.json"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try (InputStream is = in) {
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        }
        JSONObject json = (JSONObject) dates(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        JSONArray mods = json.getJSONArray("modules");
        for (int i = 0; i < mods.length(); i++) {
            JSONObject e = mods.getJSONObject(i);
            JSONObject def = new JSONObject(e.toString());
            for (String k : SERVER_KEYS) def.remove(k);
            if (!def.has("mohu")) def.put("mohu", new JSONArray()); // every list reads the quick-search fields
            expandViews(def);
            Store.Module m = new Store.Module(e.getString("moduleId"), e.optString("ctrlName", null),
                    e.optInt("version", 1), def);
            m.summaryFields = e.optJSONArray("summaryFields") == null ? new JSONArray() : e.getJSONArray("summaryFields");
            m.workflow = e.optJSONObject("workflow");
            m.ownOnly = e.optBoolean("ownOnly");
            // a module that is another module's view of the same rows (the public pool and a department's part of it)
            if (e.has("recordsOf")) m.records = store.module(e.getString("recordsOf")).records;
            m.where = e.optJSONObject("where");
            JSONArray recs = e.optJSONArray("records");
            for (int j = 0; recs != null && j < recs.length(); j++) m.records.add(recs.getJSONObject(j));
            store.add(m);
        }
        return new Seed(json);
    }

    JSONArray array(String key) {
        JSONArray a = json.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    JSONObject object(String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    // ---------------------------------------------------------------- relative dates

    private static Object dates(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Iterator<String> it = o.keys();
            java.util.List<String> keys = new java.util.ArrayList<>();
            while (it.hasNext()) keys.add(it.next());
            for (String k : keys) o.put(k, dates(o.get(k)));
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, dates(a.get(i)));
            return a;
        }
        if (v instanceof String) {
            Matcher m = REL.matcher((String) v);
            if (m.matches()) {
                Calendar c = Calendar.getInstance();
                if (m.group(1).equals("today")) {
                    // Nine o'clock, or the current hour before then, so that no record made
                    // "today" lies ahead of one the app saves now.
                    c = Store.dayStart(new Date());
                    c.set(Calendar.HOUR_OF_DAY, Math.min(9, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
                }
                if (m.group(2) != null) c.add(Calendar.DATE, Integer.parseInt(m.group(2).replace("+", "")));
                if (m.group(3) != null) {
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
                    c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
                }
                return Store.format(c.getTime());
            }
        }
        return v;
    }

    // ---------------------------------------------------------------- view shorthand

    private static void expandViews(JSONObject def) throws JSONException {
        Map<String, JSONObject> fields = new HashMap<>();
        JSONArray fa = def.getJSONArray("fields");
        for (int i = 0; i < fa.length(); i++) fields.put(fa.getJSONObject(i).getString("name"), fa.getJSONObject(i));
        JSONArray views = def.getJSONArray("view");
        Map<String, JSONArray> done = new HashMap<>();
        for (int i = 0; i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            Object set = v.opt("fieldset");
            if (set instanceof JSONArray) {
                JSONArray out = new JSONArray();
                JSONArray in = (JSONArray) set;
                for (int j = 0; j < in.length(); j++) out.put(entry(fields, in.get(j)));
                v.put("fieldset", out);
                done.put(v.getString("viewId"), out);
            }
        }
        for (int i = 0; i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            String ref = v.optString("fieldset");
            if (ref.startsWith("@")) v.put("fieldset", new JSONArray(done.get(ref.substring(1)).toString()));
        }
    }

    /** A fieldset entry: a field name becomes the field's own description; an object adds to it. */
    private static JSONObject entry(Map<String, JSONObject> fields, Object item) throws JSONException {
        JSONObject over = item instanceof JSONObject ? (JSONObject) item : new JSONObject().put("name", item);
        String name = over.getString("name");
        String base = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        JSONObject f = fields.get(base);
        JSONObject e = new JSONObject();
        if (f != null) {
            Iterator<String> it = f.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!k.equals("text") && !k.equals("ref")) e.put(k, f.get(k));
            }
            e.put("label", f.optString("text"));
            if (f.has("ref")) {
                String target = f.getString("ref");
                e.put("name", base + ".name");
                if (!e.has("xtype")) e.put("xtype", "selectListField");
                e.put("moduleId", target);
                e.put("viewId", Store.toLocal(target) + "SelectList");
            } else if ("date".equals(f.optString("type")) && !e.has("xtype")) {
                e.put("xtype", "datetimefield");
                e.put("dateFormat", "Y-m-d H:i");
            }
            if (!e.has("xtype")) e.put("xtype", "textfield");
        }
        Iterator<String> it = over.keys();
        while (it.hasNext()) {
            String k = it.next();
            e.put(k, over.get(k));
        }
        return e;
    }
}
