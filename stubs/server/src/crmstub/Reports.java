/*
 * Stand-in for the CRM backend's dashboard and chart endpoints: every figure is counted or summed
 * from the stored records (to-dos, work brief, month statistics, custom portals, department tree,
 * sales funnel, sales trend, target performance, ranking).
 */
package crmstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crmstub.CrmServer.Params;
import crmstub.CrmServer.Req;

class Reports {

    static void register(final CrmServer s) {
        final Store st = s.store;
        final Seed seed = s.seed;
        s.routes.put("userPortal/mobileShowPortal", r -> ok().put("data", seed.array("portals")));
        s.routes.put("report/agency", r -> {
            JSONArray out = new JSONArray();
            JSONArray items = seed.array("agency");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                int n = st.filter(st.module(it.getString("module")), params(it.optJSONObject("params")), r.me).size();
                out.put(new JSONObject().put("size", n).put("name", it.getString("name")).put("moduleId", it.getString("moduleId")));
            }
            return ok().put("data", out);
        });
        s.routes.put("report/workBrief", r -> {
            JSONArray cond = new JSONArray(r.p.get("searchCondition", "[]"));
            JSONArray out = new JSONArray();
            JSONArray items = seed.array("workBrief");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                Params p = new Params();
                p.add("searchCondition", cond.toString());
                int n = st.filter(st.module(it.getString("moduleId")), p, r.me).size();
                out.put(new JSONObject().put("size", n).put("name", it.getString("name")).put("moduleId", it.getString("moduleId")));
            }
            return ok().put("data", out);
        });
        s.routes.put("report/monthStat", r -> {
            long[] range = Store.range(r.p.get("searchParam", "THIS_MONTH"));
            Set<String> owners = owners(st, r.p.get("deptId"), true);
            JSONArray out = new JSONArray();
            JSONArray items = seed.array("monthStat");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                double now = figure(st, it, range, owners);
                double before = figure(st, it, Store.previous(range), owners);
                JSONObject o = new JSONObject().put("size", (long) now).put("name", it.getString("name"))
                        .put("moduleId", it.getString("moduleId"));
                o.put("proportion", before == 0 ? (now == 0 ? "0%" : "100%") : Math.round(Math.abs(now - before) * 100 / before) + "%");
                o.put("upDown", now >= before ? "up" : "down");
                out.put(o);
            }
            return ok().put("data", out);
        });
        s.routes.put("dept/getCurrAndSubDeptsTree", r -> deptTree(st, ""));
        s.routes.put("customUserPortal/fetchCustomUserPortalInfo", r -> portal(s, r));
        s.routes.put("customUserPortal/commonList", r -> {
            JSONObject cell = cell(seed, r.p.get("userPortalDetailId"));
            if (cell == null) return CrmServer.error("未知统计项");
            Store.Module m = st.module(cell.getString("mid"));
            Params p = params(cell.optJSONObject("params"));
            for (String k : r.p.keys()) {
                if (!k.equals("statDate") && !k.equals("endDate")) p.map.put(k, r.p.all(k));
            }
            List<JSONObject> rows = new ArrayList<>();
            long[] range = period(r.p);
            for (JSONObject rec : st.filter(m, p, r.me)) {
                if (Store.within(rec.opt(cell.optString("dateField", "dateCreated")), range)) rows.add(rec);
            }
            Store.sort(rows, r.p.get("sort"), r.p.get("order", "DESC"));
            return ok().put("data", new JSONArray(Store.page(rows, r.p))).put("total", rows.size());
        });
        s.routes.put("userField/moduleDoubleFieldList", r -> {
            JSONArray out = new JSONArray();
            JSONArray fields = st.module(r.p.get("moduleId", "sale_chance")).def.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.getJSONObject(i);
                if ("float".equals(f.optString("type"))) {
                    out.put(new JSONObject().put("fieldName", f.getString("name")).put("fieldText", f.getString("text")));
                }
            }
            return ok().put("data", out);
        });
        s.routes.put("base/statisticFunnelRanking", r -> {
            Store.Module m = st.module(r.p.get("moduleId", "sale_chance"));
            String group = r.p.get("groupField", "followPhase");
            String sumField = "sum".equals(r.p.get("statType")) ? r.p.get("statField") : null;
            JSONArray options = new JSONArray();
            JSONArray fields = m.def.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                if (fields.getJSONObject(i).getString("name").equals(group)) options = fields.getJSONObject(i).optJSONArray("options");
            }
            Params p = new Params();
            if (r.p.is("meAndLower")) p.add("onlySearchOwner", "true");
            List<JSONObject> rows = st.filter(m, p, r.me);
            JSONArray series = new JSONArray();
            for (int i = 0; options != null && i < options.length(); i++) {
                String v = options.getJSONObject(i).getString("value");
                double total = 0;
                for (JSONObject rec : rows) {
                    if (Store.key(rec.opt(group)).equals(v)) total += sumField == null ? 1 : Store.number(rec.opt(sumField));
                }
                series.put(new JSONObject().put("value", (long) total).put("realValue", (long) total)
                        .put("itemId", Integer.parseInt(v)).put("name", options.getJSONObject(i).getString("text")));
            }
            return ok().put("data", new JSONObject().put("seriesObj", series));
        });
        s.routes.put("saleTrend/index", r -> {
            JSONObject kind = seed.object("saleTrend").optJSONObject(r.p.get("saleTrendType", "customer"));
            if (kind == null) return CrmServer.error("未知统计类型");
            int year = Integer.parseInt(r.p.get("saleTrendTime", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
            Set<String> owners = owners(st, r.p.get("deptId"), !"false".equals(r.p.get("isContain")));
            JSONArray out = new JSONArray();
            for (int month = 0; month < 12; month++) {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(year, month, 1);
                long from = c.getTimeInMillis();
                c.add(Calendar.MONTH, 1);
                out.put(new JSONObject().put("data", (long) figure(st, kind, new long[]{from, c.getTimeInMillis()}, owners)));
            }
            return ok().put("data", out);
        });
        s.routes.put("aimPerformance/statAimPerformanceByMonthForPhone", r -> {
            String ym = r.p.get("aimYearMonth", new java.text.SimpleDateFormat("yyyy-MM").format(new Date()));
            Date from = Store.parse(ym.length() == 4 ? ym + "-01" : ym);
            int months = ym.length() == 4 ? 12 : 1;
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            c.add(Calendar.MONTH, months);
            long[] range = {from.getTime(), c.getTimeInMillis()};
            JSONObject aims = seed.object("aims");
            JSONObject a = new JSONObject();
            a.put("aimOrderMoney", aims.getDouble("orderMoney") * months);
            a.put("aimOrderMoneyComplete", figure(st, aims.getJSONObject("order"), range, null));
            a.put("aimPayMoney", aims.getDouble("payMoney") * months);
            a.put("aimPayMoneyComplete", figure(st, aims.getJSONObject("pay"), range, null));
            return ok().put("aimPerformance", a);
        });
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    /** A seed object of list parameters as request parameters (arrays sent as JSON text). */
    static Params params(JSONObject o) throws JSONException {
        Params p = new Params();
        if (o == null) return p;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            p.add(k, o.get(k).toString());
        }
        return p;
    }

    /** Count, or sum of "sumField", of a module's records dated in a range (owners: null = all). */
    static double figure(Store st, JSONObject it, long[] range, Set<String> owners) throws JSONException {
        Store.Module m = st.module(it.getString("moduleId"));
        double total = 0;
        for (JSONObject rec : st.filter(m, params(it.optJSONObject("params")), null)) {
            if (owners != null && !owners.contains(Store.key(rec.opt("owner")))) continue;
            if (!Store.within(rec.opt(it.optString("dateField", "dateCreated")), range)) continue;
            total += it.has("sumField") ? Store.number(rec.opt(it.getString("sumField"))) : 1;
        }
        return total;
    }

    /** Employee ids of a department (and its sub-departments); null when no department is given. */
    static Set<String> owners(Store st, String deptId, boolean withSubs) throws JSONException {
        if (deptId == null || deptId.isEmpty()) return null;
        Set<String> depts = new HashSet<>();
        depts.add(deptId);
        for (boolean grew = withSubs; grew; ) {
            grew = false;
            for (JSONObject d : st.module("dept").records) {
                if (depts.contains(Store.key(d.opt("parent"))) && depts.add(Store.key(d.get("id")))) grew = true;
            }
        }
        Set<String> out = new HashSet<>();
        for (JSONObject e : st.module("employee").records) {
            if (depts.contains(Store.key(e.opt("dept")))) out.add(Store.key(e.get("id")));
        }
        return out;
    }

    static JSONArray deptTree(Store st, String parent) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject d : st.module("dept").records) {
            if (!Store.key(d.opt("parent")).equals(parent)) continue;
            a.put(new JSONObject().put("id", d.get("id")).put("text", d.optString("name"))
                    .put("children", deptTree(st, Store.key(d.get("id")))));
        }
        return a;
    }

    /** statDate as a token, or a custom start with an optional endDate (yyyy-MM-dd ...). */
    static long[] period(Params p) {
        String stat = p.get("statDate", "THIS_MONTH");
        long[] r = Store.range(stat);
        if (r != null) return r;
        Date from = Store.parse(stat);
        Date to = Store.parse(p.get("endDate", ""));
        return new long[]{from == null ? Long.MIN_VALUE : Store.dayStart(from).getTimeInMillis(),
                to == null ? Long.MAX_VALUE : Store.dayStart(to).getTimeInMillis() + 86400000L};
    }

    static JSONObject cell(Seed seed, String detailId) throws JSONException {
        JSONObject portals = seed.object("customPortals");
        Iterator<String> it = portals.keys();
        while (it.hasNext()) {
            JSONArray cells = portals.getJSONObject(it.next()).optJSONArray("cells");
            for (int i = 0; cells != null && i < cells.length(); i++) {
                if (cells.getJSONObject(i).getString("detailId").equals(detailId)) return cells.getJSONObject(i);
            }
        }
        return null;
    }

    /** A custom portal: counting cells ({val, title, mid, detailId}) or a ranking ({name, data}). */
    private static Object portal(CrmServer s, Req r) throws JSONException {
        Store st = s.store;
        JSONObject portal = s.seed.object("customPortals").optJSONObject(r.p.get("userPortal", ""));
        if (portal == null) return CrmServer.error("未知统计");
        long[] range = period(r.p);
        Set<String> owners = owners(st, r.p.get("deptId"), true);
        JSONArray out = new JSONArray();
        if (portal.has("cells")) {
            JSONArray cells = portal.getJSONArray("cells");
            for (int i = 0; i < cells.length(); i++) {
                JSONObject c = cells.getJSONObject(i);
                JSONObject spec = new JSONObject(c.toString()).put("moduleId", c.getString("mid"));
                double now = figure(st, spec, range, owners);
                double before = range[0] == Long.MIN_VALUE ? now : figure(st, spec, Store.previous(range), owners);
                out.put(new JSONObject().put("val", (long) now).put("title", c.getString("title")).put("mid", c.getString("mid"))
                        .put("detailId", c.getString("detailId"))
                        .put("proportion", before == 0 ? (now == 0 ? "0%" : "100%") : Math.round(Math.abs(now - before) * 100 / before) + "%")
                        .put("upDown", now >= before ? "up" : "down"));
            }
        } else {
            Map<String, Double> totals = new LinkedHashMap<>();
            for (JSONObject e : st.module("employee").records) {
                if (owners == null || owners.contains(Store.key(e.get("id")))) {
                    Set<String> one = new HashSet<>();
                    one.add(Store.key(e.get("id")));
                    totals.put(e.optString("name"), figure(st, portal, range, one));
                }
            }
            List<Map.Entry<String, Double>> sorted = new ArrayList<>(totals.entrySet());
            sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
            for (Map.Entry<String, Double> e : sorted) {
                out.put(new JSONObject().put("name", e.getKey()).put("data", e.getValue().longValue()));
            }
        }
        return ok().put("data", out);
    }
}
