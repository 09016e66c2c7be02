/*
 * Stand-in for the CRM backend's data layer: the module registry and the one generic record
 * store behind every {module}/... route (filter, sort, page, form values, references, files).
 */
package crmstub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crmstub.CrmServer.Params;

public class Store {

    /** The one date pattern the app parses (Global.UTCFORMAT), local time zone. */
    public static final String UTC = "yyyy-MM-dd'T'HH:mm:ss";

    /** Parameters that steer a request: never equality filters, and record values only where the module has a field of that name (endDate). */
    static final Set<String> CONTROL = new HashSet<>(java.util.Arrays.asList(
            "authToken", "_dc", "moduleId", "page", "limit", "start", "isPaging", "order", "sort", "dir",
            "searchValue", "searchCondition", "extraSearchCondition", "myAll", "isExcludeEmp",
            "isViewAllDeptData", "onlySearchOwner", "empUpperAndLowerFields", "relEmpRangeSearchFieldName",
            "empRangeFieldName", "myConfirm", "byself", "agency", "searchParam", "statDate", "endDate",
            "userPortalDetailId", "dataCode", "following", "overdue", "dcl", "ycl", "dnj", "expireComing",
            "shareType", "taskType", "planSummaryType", "node", "main_module_id", "mainModuleId",
            "isReAudit", "dels", "ids", "data", "isMobile", "clientType", "loginKind", "clentType",
            "customerIds", "taskIds", "searchTaskType", "isPhone", "math"));

    /** One module: its definition as served by model/phone plus what the store derives from it. */
    public static class Module {
        final String serviceId;
        final String localId;
        final String ctrlName;
        final int version;
        final JSONObject def;
        List<JSONObject> records = new ArrayList<>();
        final Map<String, String> types = new HashMap<>();
        final Map<String, String> refs = new HashMap<>();
        final Set<String> dates = new HashSet<>();
        final Set<String> files = new HashSet<>();
        final Set<String> fieldNames = new HashSet<>();
        /** Reference fields picked several at a time (selectListMulti* fields). */
        final Set<String> multi = new HashSet<>();
        JSONArray summaryFields = new JSONArray();
        JSONObject workflow;
        /** Lists show only the caller's own rows (messages, calls, attendance, visits). */
        boolean ownOnly;
        /** Lists show only rows with these values. */
        JSONObject where;

        Module(String serviceId, String ctrlName, int version, JSONObject def) throws JSONException {
            this.serviceId = serviceId;
            this.localId = toLocal(serviceId);
            this.ctrlName = ctrlName;
            this.version = version;
            this.def = def;
            JSONArray fields = def.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.getJSONObject(i);
                String name = f.getString("name");
                fieldNames.add(name);
                types.put(name, f.optString("type", "string"));
                if (f.has("ref")) refs.put(name, f.getString("ref"));
                note(name, f.optString("xtype"), f.optString("type"));
            }
            JSONArray views = def.getJSONArray("view");
            for (int i = 0; i < views.length(); i++) {
                JSONArray set = views.getJSONObject(i).optJSONArray("fieldset");
                for (int j = 0; set != null && j < set.length(); j++) {
                    JSONObject f = set.getJSONObject(j);
                    String name = f.optString("name");
                    String x = f.optString("xtype").toLowerCase(Locale.ROOT);
                    if (name.contains(".") && x.startsWith("selectlist") && f.has("moduleId")) {
                        refs.put(name.substring(0, name.indexOf('.')), f.getString("moduleId"));
                    }
                    note(name, x, f.optString("type"));
                }
            }
        }

        private void note(String name, String xtype, String type) {
            String x = xtype.toLowerCase(Locale.ROOT);
            if ("date".equals(type) || x.equals("datefield") || x.equals("timefield") || x.equals("datetimefield")) {
                dates.add(name);
            }
            if (x.equals("photopanel") || x.equals("cardfield") || x.equals("signfield")) files.add(name);
            if (x.startsWith("selectlistmulti")) multi.add(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
        }
    }

    final Map<String, Module> modules = new LinkedHashMap<>();
    /** Uploaded files by stored name, and their descriptors by docSeed. */
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Long, JSONObject> docs = new HashMap<>();
    private long nextId = 10000;

    synchronized long nextId() {
        return ++nextId;
    }

    void add(Module m) {
        modules.put(m.serviceId, m);
    }

    /** Finds a module by service id, local id or controller name ("comment " is trimmed). */
    Module module(String id) {
        if (id == null) return null;
        id = id.trim();
        if (modules.containsKey(id)) return modules.get(id);
        for (Module m : modules.values()) {
            if (m.localId.equals(id) || id.equals(m.ctrlName)) return m;
        }
        return null;
    }

    JSONObject find(Module m, Object id) {
        if (m == null || id == null) return null;
        String key = key(id);
        for (JSONObject r : m.records) {
            if (key.equals(key(r.opt("id")))) return r;
        }
        return null;
    }

    // ---------------------------------------------------------------- naming

    /** sale_chance -> saleChance, with the app's four irregular names. */
    static String toLocal(String s) {
        switch (s) {
            case "my_task_wf": return "myTaskWF";
            case "goout_apply": return "goOutApply";
            case "chance_task_feedback": return "chanceTaskFeedBack";
            case "project_task_feedback": return "projectTaskFeedBack";
            default:
        }
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : s.toCharArray()) {
            if (c == '_') {
                up = true;
            } else {
                b.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- dates

    static String format(Date d) {
        return new SimpleDateFormat(UTC, Locale.ROOT).format(d);
    }

    static String now() {
        return format(new Date());
    }

    /** Reads the app's date texts: UTCFORMAT, DATEFORMAT, day only, "M-d-yyyy", epoch millis. */
    static Date parse(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        if (s.matches("\\d{10,}")) return new Date(Long.parseLong(s));
        String[] patterns = {UTC, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "M-d-yyyy", "yyyy-MM"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
            f.setLenient(p.equals("M-d-yyyy"));
            try {
                Date d = f.parse(s);
                if (p.equals("yyyy-MM-dd") && s.length() != 10) continue;
                return d;
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    static Calendar dayStart(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** [start, end) in millis of a period token (TODAY, LAST_WEEK, ...); null if not a token. */
    static long[] range(String token) {
        if (token == null) return null;
        Calendar s = dayStart(new Date());
        int field;
        int shift;
        switch (token.trim().toUpperCase(Locale.ROOT)) {
            case "TODAY": field = Calendar.DATE; shift = 0; break;
            case "YESTERDAY": field = Calendar.DATE; shift = -1; break;
            case "TOMORROW": field = Calendar.DATE; shift = 1; break;
            case "THIS_WEEK": field = Calendar.WEEK_OF_YEAR; shift = 0; break;
            case "LAST_WEEK": field = Calendar.WEEK_OF_YEAR; shift = -1; break;
            case "NEXT_WEEK": field = Calendar.WEEK_OF_YEAR; shift = 1; break;
            case "THIS_MONTH": field = Calendar.MONTH; shift = 0; break;
            case "LAST_MONTH": field = Calendar.MONTH; shift = -1; break;
            case "NEXT_MONTH": field = Calendar.MONTH; shift = 1; break;
            case "THIS_YEAR": field = Calendar.YEAR; shift = 0; break;
            case "LAST_YEAR": field = Calendar.YEAR; shift = -1; break;
            default: return null;
        }
        if (field == Calendar.WEEK_OF_YEAR) {
            int dow = (s.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
            s.add(Calendar.DATE, -dow);
        } else if (field == Calendar.MONTH) {
            s.set(Calendar.DAY_OF_MONTH, 1);
        } else if (field == Calendar.YEAR) {
            s.set(Calendar.DAY_OF_YEAR, 1);
        }
        s.add(field, shift);
        Calendar e = (Calendar) s.clone();
        e.add(field, 1);
        return new long[]{s.getTimeInMillis(), e.getTimeInMillis()};
    }

    /** The period just before a token's period, for month-over-month comparisons. */
    static long[] previous(long[] r) {
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(r[0]);
        Calendar e = Calendar.getInstance();
        e.setTimeInMillis(r[1]);
        long len = r[1] - r[0];
        if (len > 27L * 86400000) {
            int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
            s.add(Calendar.MONTH, -months);
            return new long[]{s.getTimeInMillis(), r[0]};
        }
        return new long[]{r[0] - len, r[0]};
    }

    // ---------------------------------------------------------------- values

    static boolean isNull(Object v) {
        return v == null || v == JSONObject.NULL;
    }

    /** A value's comparable text: references compare by id, numbers without ".0". */
    static String key(Object v) {
        if (isNull(v)) return "";
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return o.has("id") ? key(o.opt("id")) : o.optString("name");
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
            return String.valueOf(d);
        }
        String s = v.toString().trim();
        if (s.matches("-?\\d+\\.0+")) s = s.substring(0, s.indexOf('.'));
        return s;
    }

    /** Display text of a value (references by name). */
    static String text(Object v) {
        if (isNull(v)) return "";
        if (v instanceof JSONObject) return ((JSONObject) v).optString("name", key(v));
        return v.toString();
    }

    static Object path(JSONObject r, String path) {
        Object cur = r;
        for (String p : path.split("\\.")) {
            if (!(cur instanceof JSONObject) || !((JSONObject) cur).has(p)) return null;
            cur = ((JSONObject) cur).opt(p);
        }
        return cur;
    }

    static double number(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(key(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String displayName(JSONObject r) {
        for (String k : new String[]{"name", "subject", "title", "text", "courierNumber"}) {
            if (r.has(k) && !isNull(r.opt(k))) return text(r.opt(k));
        }
        return key(r.opt("id"));
    }

    /** {id, name} of a record in the target module; unknown ids still keep their id. */
    JSONObject ref(String target, String id) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id.matches("\\d+") ? (Object) Long.parseLong(id) : id);
        JSONObject r = find(module(target), id);
        if (r != null) {
            o.put("name", displayName(r));
            if (r.has("photo")) o.put("photo", r.opt("photo"));
        }
        return o;
    }

    // ---------------------------------------------------------------- list

    /** A filtered, sorted, paged list: {success, data, total[, summary]}. */
    JSONObject list(Module m, Params p, JSONObject me) throws JSONException {
        List<JSONObject> rows = filter(m, p, me);
        sort(rows, p.get("sort"), p.get("order", p.get("dir", "DESC")));
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("total", rows.size());
        if (m.summaryFields.length() > 0) {
            JSONArray sum = new JSONArray();
            for (int i = 0; i < m.summaryFields.length(); i++) {
                String f = m.summaryFields.getString(i);
                double t = 0;
                for (JSONObject r : rows) t += number(r.opt(f));
                sum.put(new JSONObject().put("fieldName", f).put("summary", t));
            }
            res.put("summary", sum);
        }
        res.put("data", new JSONArray(page(rows, p)));
        return res;
    }

    static List<JSONObject> page(List<JSONObject> rows, Params p) {
        if ("false".equals(p.get("isPaging")) || !p.has("limit")) return rows;
        int limit = Math.max(1, (int) number(p.get("limit")));
        int page = p.has("page") ? Math.max(1, (int) number(p.get("page"))) : 1;
        int from = p.has("page") ? (page - 1) * limit : (int) number(p.get("start", "0"));
        if (from >= rows.size()) return new ArrayList<>();
        return rows.subList(from, Math.min(rows.size(), from + limit));
    }

    static void sort(List<JSONObject> rows, String field, String order) {
        final String f = field == null || field.isEmpty() ? "dateCreated" : field;
        final int sign = "ASC".equalsIgnoreCase(order) ? 1 : -1;
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Object x = path(a, f);
                Object y = path(b, f);
                if (isNull(x) || isNull(y)) return isNull(x) == isNull(y) ? 0 : (isNull(x) ? 1 : -1);
                if (x instanceof Number || y instanceof Number) {
                    return sign * Double.compare(number(x), number(y));
                }
                return sign * text(x).compareTo(text(y));
            }
        });
    }

    /** Every list filter the app sends: conditions, quick search, tabs, owner flags, field equality. */
    List<JSONObject> filter(Module m, Params p, JSONObject me) throws JSONException {
        JSONArray conds = new JSONArray();
        for (String k : new String[]{"searchCondition", "extraSearchCondition"}) {
            for (String raw : p.all(k)) {
                raw = raw.trim();
                if (raw.startsWith("[")) {
                    JSONArray a = new JSONArray(raw);
                    for (int i = 0; i < a.length(); i++) conds.put(a.get(i));
                } else if (raw.startsWith("{")) {
                    conds.put(new JSONObject(raw));
                }
            }
        }
        long meId = me == null ? -1 : me.optLong("id", -1);
        boolean mine = me != null && (m.ownOnly || p.is("byself") || p.is("myConfirm") || p.is("onlySearchOwner"));
        String search = p.get("searchValue", "").trim();
        JSONArray mohu = m.def.optJSONArray("mohu");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : m.records) {
            boolean ok = true;
            for (int i = 0; ok && i < conds.length(); i++) {
                ok = matches(r, conds.getJSONObject(i));
            }
            if (ok && mine) ok = key(path(r, "owner")).equals(String.valueOf(meId));
            for (java.util.Iterator<String> it = m.where == null ? null : m.where.keys(); it != null && it.hasNext(); ) {
                String k = it.next();
                ok = ok && key(m.where.get(k)).equals(key(r.opt(k)));
            }
            if (ok && !search.isEmpty()) ok = quick(r, search, mohu);
            if (ok) ok = tabs(r, p);
            for (String k : p.keys()) {
                if (!ok) break;
                if (CONTROL.contains(k) || k.contains(".")) continue;
                if (m.fieldNames.contains(k) || r.has(k) || k.equals("id")) {
                    ok = p.get(k).trim().equals(key(r.opt(k)));
                }
            }
            if (ok) out.add(r);
        }
        return out;
    }

    private static boolean quick(JSONObject r, String search, JSONArray mohu) {
        String s = search.toLowerCase(Locale.ROOT);
        if (mohu == null || mohu.length() == 0) return displayName(r).toLowerCase(Locale.ROOT).contains(s);
        for (int i = 0; i < mohu.length(); i++) {
            if (text(path(r, mohu.optString(i))).toLowerCase(Locale.ROOT).contains(s)) return true;
        }
        return false;
    }

    /** The list tabs' searchValues (following, overdue, dcl, ycl, planSummaryType, dnj, expireComing). */
    private static boolean tabs(JSONObject r, Params p) {
        long today = dayStart(new Date()).getTimeInMillis();
        if (p.has("following")) {
            long[] t = range("TODAY");
            if (!within(r.opt("nextFollowDate"), t)) return false;
        }
        if (p.has("overdue")) {
            Object due = first(r, "nextFollowDate", "expectDate", "planEndDate");
            Date d = isNull(due) ? null : parse(due.toString());
            if (d == null || d.getTime() >= today) return false;
            if (r.has("taskState") && r.optInt("taskState") == 8) return false;
        }
        if (p.has("dcl") && !(r.optInt("taskState") >= 1 && r.optInt("taskState") <= 7)) return false;
        if (p.has("ycl") && r.optInt("taskState") != 8) return false;
        if (p.has("planSummaryType") && !p.get("planSummaryType").equals(key(r.opt("type")))) return false;
        if (p.has("dnj") && !within(r.opt("nextCheckDate"), new long[]{today, today + 30L * 86400000})) return false;
        if (p.has("expireComing")) {
            Date d = isNull(r.opt("expireDate")) ? null : parse(r.optString("expireDate"));
            if (d == null || d.getTime() >= today + 30L * 86400000) return false;
        }
        return true;
    }

    private static Object first(JSONObject r, String... keys) {
        for (String k : keys) {
            if (r.has(k) && !isNull(r.opt(k))) return r.opt(k);
        }
        return null;
    }

    static boolean within(Object v, long[] range) {
        if (isNull(v) || range == null) return false;
        Date d = parse(v.toString());
        return d != null && d.getTime() >= range[0] && d.getTime() < range[1];
    }

    /** One searchCondition entry against a record. */
    static boolean matches(JSONObject r, JSONObject c) throws JSONException {
        String field = c.optString("searchFieldName");
        if (field.isEmpty()) return true;
        String op = c.optString("searchFieldOperation", "eq").toLowerCase(Locale.ROOT);
        String db = c.optString("dbType", "java.lang.String");
        Object want = c.opt("searchFieldValue");
        Object have = path(r, field);
        if (db.endsWith("Date")) {
            long[] rg;
            if ("CUSTOM".equals(text(want))) {
                Date s = parse(c.optString("startDateFieldValue"));
                Date e = parse(c.optString("endDateFieldValue"));
                rg = new long[]{s == null ? Long.MIN_VALUE : s.getTime(),
                        e == null ? Long.MAX_VALUE : (c.optString("endDateFieldValue").length() == 10
                                ? e.getTime() + 86400000 : e.getTime() + 1)};
            } else {
                rg = range(text(want));
                if (rg == null) {
                    Date d = parse(text(want));
                    if (d == null) return true;
                    long s = dayStart(d).getTimeInMillis();
                    rg = new long[]{s, s + 86400000};
                }
            }
            Date hd = isNull(have) ? null : parse(have.toString());
            switch (op) {
                case "ne": return !within(have, rg);
                case "lt": return hd != null && hd.getTime() < rg[0];
                case "le": return hd != null && hd.getTime() < rg[1];
                case "gt": return hd != null && hd.getTime() >= rg[1];
                case "ge": return hd != null && hd.getTime() >= rg[0];
                default: return within(have, rg);
            }
        }
        String h = key(have);
        if (db.endsWith("Boolean") && h.isEmpty()) h = "false";
        if ("in".equals(op) || want instanceof JSONArray) {
            JSONArray a = want instanceof JSONArray ? (JSONArray) want : new JSONArray("[" + text(want) + "]");
            for (int i = 0; i < a.length(); i++) {
                if (key(a.opt(i)).equals(h)) return true;
            }
            return false;
        }
        String w = key(want);
        switch (op) {
            case "ne": return !w.equals(h);
            case "ilike":
            case "like":
                if (db.endsWith("String")) return text(have).toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT));
                return w.equals(h);
            case "gt": return number(have) > number(want);
            case "ge": return number(have) >= number(want);
            case "lt": return number(have) < number(want);
            case "le": return number(have) <= number(want);
            default: return w.equals(h);
        }
    }

    // ---------------------------------------------------------------- writing

    /** A new record with id, creation dates and the owner defaulted to the caller (also when sent blank). */
    JSONObject create(Module m, Params p, JSONObject me) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("id", nextId());
        r.put("dateCreated", now());
        r.put("lastUpdated", now());
        apply(m, r, p);
        if (me != null && !r.has("owner") && (m.fieldNames.contains("owner") || m.refs.containsKey("owner"))) {
            r.put("owner", new JSONObject().put("id", me.getLong("id")).put("name", me.optString("name")));
        }
        m.records.add(r);
        return r;
    }

    /** Copies submitted form values into a record, typed by the module's definition. */
    void apply(Module m, JSONObject r, Params p) throws JSONException {
        for (String k : p.keys()) {
            if ((CONTROL.contains(k) && !m.fieldNames.contains(k)) || k.equals("id")) continue;
            List<String> vals = p.all(k);
            if (k.contains(".")) {
                String head = k.substring(0, k.indexOf('.'));
                String tail = k.substring(k.indexOf('.') + 1);
                if (tail.equals("id") && module(head) != null) {
                    r.put(head, ref(head, p.get(k)));
                } else {
                    JSONObject o = r.optJSONObject(head) == null ? new JSONObject() : r.optJSONObject(head);
                    o.put(tail, p.get(k));
                    r.put(head, o);
                }
                continue;
            }
            set(m, r, k, vals);
        }
        r.put("lastUpdated", now());
    }

    /** Sets one field from its submitted text values ("null" or "" clears it). */
    void set(Module m, JSONObject r, String k, List<String> vals) throws JSONException {
        String v = vals.isEmpty() ? "" : vals.get(vals.size() - 1).trim();
        if (m.files.contains(k) || k.equals("photos")) {
            JSONArray a = new JSONArray();
            for (String one : vals) {
                for (String id : one.split(",")) {
                    id = id.trim();
                    if (id.isEmpty()) continue;
                    JSONObject d = id.matches("\\d+") ? docs.get(Long.parseLong(id)) : null;
                    a.put(d != null ? new JSONObject(d.toString()) : new JSONObject().put("id", id).put("name", id));
                }
            }
            r.put(k, a);
            return;
        }
        if (v.isEmpty() || v.equals("null")) {
            r.remove(k);
            return;
        }
        String target = m.refs.get(k);
        if (target == null && module(k) != null && v.matches("\\[?[\\d,\\s]+\\]?")) target = k;
        if (target != null) {
            if (vals.size() > 1 && m.multi.contains(k)) {
                v = "[" + String.join(",", vals) + "]"; // a multi-pick sends one value per record
            }
            if (v.startsWith("[")) {
                JSONArray ids = new JSONArray(v);
                JSONArray a = new JSONArray();
                for (int i = 0; i < ids.length(); i++) a.put(ref(target, key(ids.get(i))));
                r.put(k, a);
            } else {
                r.put(k, ref(target, v));
            }
            return;
        }
        if (m.dates.contains(k)) {
            Date d = parse(v);
            r.put(k, d == null ? v : format(d));
            return;
        }
        String type = m.types.get(k);
        if (vals.size() > 1) {
            r.put(k, String.join(",", vals));
        } else if ("int".equals(type) && v.matches("-?\\d+")) {
            r.put(k, Long.parseLong(v));
        } else if ("float".equals(type) && v.matches("-?\\d+(\\.\\d+)?")) {
            r.put(k, Double.parseDouble(v));
        } else if ("boolean".equals(type)) {
            r.put(k, Boolean.parseBoolean(v));
        } else {
            r.put(k, v);
        }
    }

    /** Ids from "[1,2]", "1,2" or repeated values. */
    static List<String> ids(List<String> vals) {
        List<String> out = new ArrayList<>();
        for (String v : vals) {
            for (String s : v.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
                if (!s.trim().isEmpty()) out.add(s.trim());
            }
        }
        return out;
    }
}
