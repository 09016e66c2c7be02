/*
 * Stand-in for the CRM backend's controllers: session, metadata, files, the generic record
 * actions of {module}/... (insert, update, sign-on/off, depart, reach, receive, refuse, complete,
 * transfer, allocate, confirm ...), the workflow, the public customer pool, attendance, roll call, messages, schedule,
 * parcel tracking, password reset with captcha and SMS code, and the demo login routes.
 */
package crmstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crmstub.CrmServer.Params;
import crmstub.CrmServer.Raw;
import crmstub.CrmServer.Req;

/**
 * Answers the CRM app's requests from in-memory state: register fills CrmServer.routes with
 * lambdas over the shared Store and Seed, and record serves the {module}/{action} paths that no
 * named route takes. Handlers change the stored JSON rows in place, so a later list, find or test
 * lookup sees each change. Inserting a record of a module with a workflow setting adds a
 * my_task_wf task and a notify row for the approver, and completing that task sets the record's
 * auditState and notifies its owner. Password reset and registration run captcha/index,
 * smsRecord/sendVerifyCode, resetpwd/resetpwd or register/auth, then resetpwd/reseted, sharing the
 * server's captcha, smsCodes and verifiedMobile fields. The captcha and banner pictures are PNG
 * bytes built in code.
 */
class Handlers {

    private static final Random RANDOM = new Random();

    static void register(final CrmServer s) throws Exception {
        final Store st = s.store;
        final Seed seed = s.seed;
        banners(st);
        s.routes.put("login", r -> login(s, r));
        s.routes.put("logout", r -> {
            s.sessions.remove(r.p.get("authToken", ""));
            s.sessions.remove(String.valueOf(CrmServer.cookie(r.cookie, "authToken")));
            return ok();
        });
        s.routes.put("login/check", r -> ok());
        s.routes.put("user/users", r -> ok().put("data", seed.array("companies")));
        s.routes.put("model/moduleVersion", r -> {
            JSONArray a = new JSONArray();
            for (Store.Module m : st.modules.values()) {
                JSONObject o = new JSONObject().put("moduleId", m.serviceId).put("version", m.version);
                if (m.ctrlName != null) o.put("ctrlName", m.ctrlName);
                a.put(o);
            }
            return ok().put("data", a);
        });
        s.routes.put("model/phone", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            return m == null ? CrmServer.error("未知模块") : ok().put("data", m.def);
        });
        s.routes.put("base/getDataDictVersion", r -> ok().put("version", seed.object("dataDict").getInt("version")));
        s.routes.put("dataDict/cacheDataDict", r -> ok().put("data", seed.object("dataDict").getJSONArray("data")));
        s.routes.put("userExpressCompany/listForUser", r -> ok().put("data", seed.array("expressCompanies")));
        s.routes.put("menu/wbwywork", r -> seed.object("menus").getJSONArray("work"));
        s.routes.put("menu/work", r -> seed.object("menus").getJSONArray("support"));
        // HTTP_FILE_URL points at this server's own upload path, so a file stored by
        // base/uploadFile is served back by the upload/ branch of CrmServer.dispatch rather than
        // by a separate file host.
        s.routes.put("base/getConfigParams", r -> new JSONArray().put(new JSONObject()
                .put("paramName", "HTTP_FILE_URL").put("paramValue", s.getBaseUrl() + "upload")));
        s.routes.put("menu/workImage", r -> {
            JSONObject o = new JSONObject();
            for (int i = 1; i <= 2; i++) {
                o.put("image" + i, new JSONObject().put("filePath", s.getBaseUrl() + "upload/banner" + i + ".png")
                        .put("url", s.getBaseUrl() + "upload/banner" + i + ".png"));
            }
            return o;
        });
        s.routes.put("employee/listAddressBook", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject e : st.module("employee").records) {
                a.put(new JSONObject().put("id", e.get("id")).put("name", e.optString("name"))
                        .put("qxuid", e.optString("qxuid")).put("photo", e.optString("photo")));
            }
            return a;
        });
        s.routes.put("base/uploadFile", r -> upload(st, r));
        s.routes.put("base/baseDelete", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            if (m == null) return CrmServer.error("未知模块");
            List<String> ids = Store.ids(r.p.all("ids"));
            m.records.removeIf(rec -> ids.contains(Store.key(rec.opt("id"))));
            return ok().put("msg", "删除成功");
        });
        s.routes.put("base/uniqueVerify", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            String field = r.p.get("fieldName", "");
            String value = r.p.get("value", "").trim();
            for (JSONObject rec : m == null ? new ArrayList<JSONObject>() : m.records) {
                if (Store.text(rec.opt(field)).equals(value) && !Store.key(rec.opt("id")).equals(r.p.get("id", ""))) {
                    return CrmServer.error("该值已存在").put("id", rec.get("id"));
                }
            }
            return ok();
        });
        s.routes.put("base/validateDetailRecord", r -> validateDetails(st, r));
        s.routes.put("billCode/getBillCodeByModuleId", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            int n = m == null ? 1 : m.records.size() + 1;
            return new JSONObject().put("serialNum", String.format(Locale.ROOT, "%04d", n))
                    .put("prefixCode", r.p.get("code", "NO"));
        });
        s.routes.put("coefficient/getCoefficientValue", r ->
                new JSONObject().put("value", seed.object("coefficients").optDouble(r.p.get("searchParams", ""), 0)));
        s.routes.put("base/batchEdit", r -> batchEdit(st, r));
        s.routes.put("base/getViewIdAndViewData", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            JSONObject rec = st.find(m, r.p.get("id"));
            if (rec == null) return CrmServer.error("记录不存在");
            return ok().put("viewId", m.localId + "MView").put("viewData", rec);
        });
        s.routes.put("knowledgeKind/all", r -> tree(st.module("knowledge_kind"), "root", "text", true));
        s.routes.put("customer/searchTransferObj", r -> ok().put("data", seed.array("transferModules")));
        s.routes.put("installTask/detailToTask", r -> {
            Store.Module m = st.module("install_task");
            JSONObject detail = st.find(st.module("install_order_detail"), r.p.get("installOrderDetail.id"));
            int num = (int) Store.number(r.p.get("num"));
            if (detail != null && num > detail.optInt("num") - detail.optInt("yzazrwnum")) {
                return CrmServer.error("数量超过未转任务的数量");
            }
            JSONObject t = st.create(m, r.p, r.me);
            t.put("taskState", 1);
            if (detail != null) detail.put("yzazrwnum", detail.optInt("yzazrwnum") + num);
            return ok().put("data", new JSONObject().put("id", t.get("id")));
        });
        s.routes.put("dataModify/getViewId", r ->
                new JSONObject().put("viewId", Store.toLocal(r.p.get("moduleId", "")) + "MEdit"));
        s.routes.put("notify/toRead", r -> {
            for (String id : Store.ids(r.p.all("ids"))) {
                JSONObject n = st.find(st.module("notify"), id);
                if (n != null) n.put("isRead", true);
            }
            return ok();
        });
        s.routes.put("notify/getUnreadNum", r -> {
            int n = 0;
            for (JSONObject rec : st.module("notify").records) {
                if (!rec.optBoolean("isRead") && mine(rec, r.me)) n++;
            }
            return ok().put("data", n);
        });
        s.routes.put("schedule/list", r -> schedules(st, r, false));
        s.routes.put("schedule/summaryList", r -> schedules(st, r, true));
        s.routes.put("employee/modifyPassword", r -> {
            JSONObject acc = account(seed, Long.parseLong(r.p.get("id", "-1")));
            if (acc == null) return CrmServer.error("用户不存在");
            if (!acc.optString("password").equals(r.p.get("oldPassword"))) return CrmServer.error("原密码错误");
            String pwd = r.p.get("newPassword", "");
            if (pwd.isEmpty() || !pwd.equals(r.p.get("confirmNewPassword"))) return CrmServer.error("两次输入的密码不一致");
            acc.put("password", pwd);
            return ok().put("msg", "修改成功");
        });
        // Nothing is asked of kuaidi100 here: the answer comes only from the seeded "parcels",
        // matched on the trimmed courier number and, when expressCompanyCode is sent, on the
        // company code too. A parcel that is not seeded gives success with an empty data list and
        // a "no tracking" message, never an error.
        s.routes.put("base/callKuaiDi100", r -> {
            JSONArray parcels = seed.array("parcels");
            for (int i = 0; i < parcels.length(); i++) {
                JSONObject p = parcels.getJSONObject(i);
                if (p.getString("courierNumber").equals(r.p.get("courierNumber", "").trim())
                        && p.getString("companyCode").equals(r.p.get("expressCompanyCode", p.getString("companyCode")))) {
                    // kuaidi100 gives its times as plain "yyyy-MM-dd HH:mm:ss" text
                    JSONArray rows = new JSONArray();
                    for (int j = 0; j < p.getJSONArray("rows").length(); j++) {
                        JSONObject row = new JSONObject(p.getJSONArray("rows").getJSONObject(j).toString());
                        rows.put(row.put("time", row.getString("time").replace('T', ' ')));
                    }
                    return ok().put("data", rows);
                }
            }
            return ok().put("data", new JSONArray()).put("msg", "暂无物流信息");
        });
        workflow(s);
        pool(s);
        verify(s);
        demo(s);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static boolean mine(JSONObject rec, JSONObject me) {
        return me == null || !rec.has("owner") || Store.key(rec.opt("owner")).equals(Store.key(me.opt("id")));
    }

    // ---------------------------------------------------------------- session

    static JSONObject account(Seed seed, long employeeId) throws JSONException {
        JSONArray a = seed.array("accounts");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optLong("employeeId", -1) == employeeId) return a.getJSONObject(i);
        }
        return null;
    }

    private static Object login(CrmServer s, Req r) throws JSONException {
        Params p = r.p;
        JSONArray a = s.seed.array("accounts");
        JSONObject acc = null;
        for (int i = 0; i < a.length() && acc == null; i++) {
            JSONObject x = a.getJSONObject(i);
            // the employee page's name field takes the e-mail or the mobile
            boolean byEmail = p.has("email") && (x.optString("email").equalsIgnoreCase(p.get("email").trim())
                    || x.optString("mobile").equals(p.get("email").trim()));
            boolean byAccount = p.has("userId") && x.optString("userId").equals(p.get("userId").trim())
                    && x.optString("account").equals(p.get("account", "").trim());
            if (byEmail || byAccount) acc = x;
        }
        if (acc == null || !acc.optString("password").equals(p.get("password"))) {
            return CrmServer.error("用户名或密码错误");
        }
        JSONObject emp = s.store.find(s.store.module("employee"), acc.getLong("employeeId"));
        JSONObject data = new JSONObject(emp.toString());
        JSONObject session = s.seed.object("session");
        java.util.Iterator<String> it = session.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!data.has(k)) data.put(k, session.get(k));
        }
        data.put("authToken", s.newSession(r, emp.getLong("id")));
        data.put("qxuid", emp.optString("qxuid"));
        data.put("qxpwd", acc.optString("qxpwd"));
        data.put("jpushAlias", emp.optString("userId") + "_" + emp.get("id"));
        data.put("jpushTag", new JSONArray().put(emp.optString("userId")));
        data.put("isGesture", emp.opt("isGesture") == null ? false : emp.opt("isGesture"));
        data.put("gesture", emp.optString("gesture"));
        data.put("gestureInterval", emp.optInt("gestureInterval", 0));
        data.put("employeeEncode", emp.optString("employeeEncode", "E" + emp.get("id")));
        data.put("deptEncode", emp.optString("deptEncode"));
        // serverTime is this process's clock, so a test machine's time is what the app receives.
        data.put("serverTime", System.currentTimeMillis());
        data.put("fileUrl", new JSONObject().put("HTTP_FILE_URL", s.getBaseUrl() + "upload/").put("LOCAL_HTTP_FILE_URL", ""));
        data.put("attendanceModel", s.seed.object("attendanceModel"));
        return ok().put("data", data);
    }

    // ---------------------------------------------------------------- files

    private static Object upload(Store st, Req r) throws JSONException {
        if (r.uploads.isEmpty()) return CrmServer.error("没有文件");
        CrmServer.Upload u = r.uploads.get(0);
        long seedId = st.nextId();
        String org = u.filename == null || u.filename.isEmpty() ? "file" : u.filename.replaceAll(".*[/\\\\]", "");
        String ext = org.contains(".") ? org.substring(org.lastIndexOf('.')) : "";
        String name = seedId + ext;
        st.files.put(name, u.bytes);
        st.docs.put(seedId, new JSONObject().put("id", seedId).put("name", name).put("orgName", org));
        return ok().put("docSeed", seedId).put("orgName", org).put("serverFile", name);
    }

    // ---------------------------------------------------------------- generic record actions

    /** {module}/{action} for every module of the store. */
    static Object record(CrmServer s, Store.Module m, String action, Req r) throws Exception {
        Store st = s.store;
        Params p = r.p;
        switch (action) {
            case "list":
            case "commonList":
                if (m.serviceId.equals("my_task_wf")) return tasks(st, r, p.get("taskType", "2"));
                if (p.has("node")) return ok().put("data", tree(m, p.get("node"), "name", false));
                return st.list(m, p, r.me);
            case "detailList": {
                Store.Module d = st.module(m.localId + "Detail");
                return d == null ? ok().put("data", new JSONArray()).put("total", 0) : st.list(d, p, r.me);
            }
            case "insert":
            case "detailAdd": {
                if (m.serviceId.equals("attendance_data")) return attendance(s, r, true);
                Store.Module target = action.equals("insert") ? m : st.module(m.localId + "Detail");
                if (target == null) return CrmServer.error("未知模块");
                JSONObject rec = st.create(target, p, r.me);
                details(st, target, rec, p);
                if (target.workflow != null) startTask(s, target, rec, r.me);
                return ok().put("msg", "保存成功").put("id", rec.get("id")).put("data", new JSONObject().put("id", rec.get("id")));
            }
            case "update":
            case "detailUpdate": {
                if (m.serviceId.equals("attendance_data")) return attendance(s, r, false);
                if (p.has("traineeDetail")) return rollCall(st, m, p);
                Store.Module target = action.equals("update") ? m : st.module(m.localId + "Detail");
                JSONObject rec = st.find(target, p.get("id"));
                if (rec == null) return CrmServer.error("记录不存在");
                st.apply(target, rec, p);
                details(st, target, rec, p);
                return ok().put("msg", "保存成功").put("data", new JSONObject().put("id", rec.get("id")));
            }
            case "signon":
            case "signout":
            case "depart":
            case "reach":
            case "photo":
                return visit(s, m, action, r);
            case "getPhoto": {
                JSONArray photos = new JSONArray();
                for (JSONObject o : st.module("outsite_record").records) {
                    if (m.serviceId.equals(o.optString("objectModule")) && Store.key(o.opt("objectId")).equals(p.get("id"))
                            && o.optInt("actionKind") == 5) {
                        photos.put(new JSONObject().put("remark", o.optString("remark")).put("dateCreated", o.opt("dateCreated"))
                                .put("photos", o.optJSONArray("photos") == null ? new JSONArray() : o.getJSONArray("photos")));
                    }
                }
                return ok().put("data", new JSONObject().put("photos", photos)).put("total", photos.length());
            }
            default:
        }
        List<String> ids = Store.ids(p.has("customerIds") ? p.all("customerIds") : p.all("id"));
        if (ids.isEmpty() && p.has("ids")) ids = Store.ids(p.all("ids"));
        List<JSONObject> recs = new ArrayList<>();
        for (String id : ids) {
            JSONObject rec = st.find(m, id);
            if (rec == null) return CrmServer.error("记录不存在");
            recs.add(rec);
        }
        if (recs.isEmpty()) return CrmServer.error("未知请求: " + m.localId + "/" + action);
        for (JSONObject rec : recs) {
            switch (action) {
                case "receive":
                    state(rec, 3);
                    rec.put("receiveDate", Store.now());
                    break;
                case "refuse":
                    state(rec, 9);
                    break;
                case "complete":
                    st.apply(m, rec, p);
                    state(rec, 8);
                    rec.put("completeDate", Store.now());
                    break;
                case "transfer":
                case "allocate":
                    if (p.get("owner", "").trim().isEmpty()) return CrmServer.error("员工不能为空");
                    st.set(m, rec, "owner", p.all("owner"));
                    if (rec.has("taskState")) state(rec, 2);
                    if (action.equals("allocate")) rec.put("allocateDate", Store.now());
                    break;
                case "confirm":
                    st.apply(m, rec, p);
                    break;
                default:
                    return CrmServer.error("未知请求: " + m.localId + "/" + action);
            }
            rec.put("lastUpdated", Store.now());
        }
        return ok().put("msg", "操作成功");
    }

    /** Detail lines of a grid field (rows as JSON, "dels" the ids removed) kept as records of "<module>Detail". */
    private static void details(Store st, Store.Module m, JSONObject rec, Params p) throws JSONException {
        Store.Module d = st.module(m.localId + "Detail");
        JSONArray fields = m.def.getJSONArray("fields");
        for (int i = 0; d != null && i < fields.length(); i++) {
            String name = fields.getJSONObject(i).getString("name");
            if (!"gridfield".equalsIgnoreCase(fields.getJSONObject(i).optString("xtype")) || !p.has(name)) continue;
            rec.remove(name);
            JSONArray rows = new JSONArray(p.get(name, "").trim().isEmpty() ? "[]" : p.get(name));
            for (int j = 0; j < rows.length(); j++) {
                JSONObject row = rows.getJSONObject(j);
                Params values = new Params();
                for (java.util.Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String k = it.next();
                    values.add(k, Store.text(row.get(k)));
                }
                JSONObject line = st.find(d, row.opt("id"));
                if (line == null) line = st.create(d, values, null);
                else st.apply(d, line, values);
                line.put("object_id", rec.get("id"));
            }
            List<String> dels = Store.ids(p.all("dels"));
            d.records.removeIf(line -> dels.contains(Store.key(line.opt("id"))));
        }
    }

    /** Detail lines posted under detailName, each checked for the required fields of the module of viewId. */
    private static Object validateDetails(Store st, Req r) throws JSONException {
        List<JSONObject> required = new ArrayList<>();
        for (Store.Module m : st.modules.values()) {
            JSONArray views = m.def.getJSONArray("view");
            boolean owns = false;
            for (int i = 0; i < views.length(); i++) owns |= views.getJSONObject(i).optString("viewId").equals(r.p.get("viewId"));
            for (int i = 0; owns && i < views.length(); i++) {
                JSONArray set = views.getJSONObject(i).optJSONArray("fieldset");
                for (int j = 0; set != null && j < set.length(); j++) {
                    if (set.getJSONObject(j).optBoolean("required")) required.add(set.getJSONObject(j));
                }
            }
        }
        JSONArray lines = new JSONArray(r.p.get(r.p.get("detailName", ""), "[]"));
        JSONArray errors = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            for (JSONObject f : required) {
                String name = f.getString("name").split("\\.")[0];
                if (Store.key(line.opt(name)).isEmpty() && Store.key(line.opt(name + ".id")).isEmpty()) {
                    errors.put(new JSONObject().put("index", i).put("fieldName", name));
                    break;
                }
            }
        }
        return ok().put("errorList", errors);
    }

    private static void state(JSONObject rec, int state) throws JSONException {
        rec.put("taskState", state);
    }

    private static Object batchEdit(Store st, Req r) throws JSONException {
        Store.Module m = st.module(r.p.get("moduleId"));
        if (m == null) return CrmServer.error("未知模块");
        JSONArray data = new JSONArray(r.p.get("data", "[]"));
        for (String id : Store.ids(r.p.all("ids"))) {
            JSONObject rec = st.find(m, id);
            if (rec == null) continue;
            for (int i = 0; i < data.length(); i++) {
                JSONObject f = data.getJSONObject(i);
                List<String> v = new ArrayList<>();
                v.add(f.optString("fieldValue").replace("[", "").replace("]", ""));
                st.set(m, rec, f.getString("fieldName"), v);
            }
            st.apply(m, rec, r.p);
        }
        return ok().put("msg", "操作成功");
    }

    /** Sign-on/off, depart, reach and photos: an outside record, and the task's new state. */
    private static Object visit(CrmServer s, Store.Module m, String action, Req r) throws JSONException {
        Store st = s.store;
        Store.Module out = st.module("outsite_record");
        int kind = java.util.Arrays.asList("signon", "signout", "depart", "reach", "photo").indexOf(action) + 1;
        List<String> ids = Store.ids(r.p.has(m.localId) ? r.p.all(m.localId) : r.p.all("ids"));
        if (ids.isEmpty() && r.p.has("id") && !m.serviceId.equals("outsite_record")) ids = Store.ids(r.p.all("id"));
        if (ids.isEmpty()) {
            if (m.serviceId.equals("customer")) return CrmServer.error("请选择客户");
            ids.add("");
        }
        for (String id : ids) {
            JSONObject target = id.isEmpty() ? null : st.find(m, id);
            if (!id.isEmpty() && target == null) return CrmServer.error("记录不存在");
            JSONObject o = st.create(out, r.p, r.me);
            o.put("actionKind", kind);
            o.put("objectModule", m.serviceId);
            o.put("objectType", s.seed.object("outsiteObjectTypes").optInt(m.serviceId, 0));
            if (target != null) {
                o.put("objectId", target.get("id"));
                o.put(m.localId, new JSONObject().put("id", target.get("id")).put("name", Store.displayName(target)));
                if (target.has("customer") && !o.has("customer")) o.put("customer", target.get("customer"));
                if (target.has("taskState") && kind < 5) state(target, new int[]{6, 7, 4, 5}[kind - 1]);
                if (kind < 5) target.put(new String[]{"signOnDate", "signOutDate", "departDate", "reachDate"}[kind - 1], Store.now());
                target.put("lastUpdated", Store.now());
            }
        }
        return ok().put("msg", new String[]{"签到成功", "签退成功", "出发成功", "到达成功", "上传成功"}[kind - 1]);
    }

    /** Daily attendance: sign-on inserts today's row of the period, sign-off completes it. */
    private static Object attendance(CrmServer s, Req r, boolean signOn) throws JSONException {
        Store st = s.store;
        Store.Module m = st.module("attendance_data");
        String period = r.p.get("signPeriod", "1");
        long[] today = Store.range("TODAY");
        JSONObject row = null;
        for (JSONObject rec : m.records) {
            if (mine(rec, r.me) && Store.within(rec.opt("signDate"), today) && period.equals(Store.key(rec.opt("signPeriod")))) {
                row = rec;
            }
        }
        if (signOn && row != null && row.has("signOnDate")) return CrmServer.error("本时段已签到");
        if (!signOn && row != null && row.has("signOutDate")) return CrmServer.error("本时段已签退");
        Params p = new Params();
        for (String k : r.p.keys()) {
            if (!k.equals("signType")) p.map.put(k, r.p.all(k));
        }
        if (row == null) {
            row = st.create(m, p, r.me);
            row.put("signDate", Store.format(Store.dayStart(new Date()).getTime()));
        } else {
            st.apply(m, row, p);
        }
        Date now = new Date();
        row.put(signOn ? "signOnDate" : "signOutDate", Store.format(now));
        return ok().put("signOrSignOutDate", now.getTime()).put("msg", signOn ? "签到成功" : "签退成功");
    }

    /** courseDetail/update with traineeDetail: each trainee's state and remark, then "called". */
    private static Object rollCall(Store st, Store.Module m, Params p) throws JSONException {
        JSONObject course = st.find(m, p.get("id"));
        if (course == null) return CrmServer.error("记录不存在");
        JSONArray rows = new JSONArray(p.get("traineeDetail"));
        Store.Module trainees = st.module("course_detail_trainee");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject in = rows.getJSONObject(i);
            JSONObject t = st.find(trainees, in.get("id"));
            if (t == null) continue;
            t.put("remark", in.optString("remark"));
            t.put("attendState", in.optInt("attendState"));
        }
        course.put("callState", 2);
        return ok().put("msg", "点名成功");
    }

    /** Nested nodes of a module with a "parent" reference: [{id, text|name, leaf, children}]. */
    private static JSONArray tree(Store.Module m, String node, String label, boolean nested) throws JSONException {
        JSONArray a = new JSONArray();
        if (m == null) return a;
        String parent = node.equals("root") ? "" : node;
        for (JSONObject rec : m.records) {
            if (!Store.key(rec.opt("parent")).equals(parent)) continue;
            JSONObject n = new JSONObject(rec.toString());
            n.put(label, Store.displayName(rec));
            JSONArray kids = tree(m, Store.key(rec.get("id")), label, nested);
            n.put("leaf", kids.length() == 0);
            if (nested) n.put("children", kids);
            a.put(n);
        }
        return a;
    }

    private static Object schedules(Store st, Req r, boolean summaries) throws JSONException {
        Store.Module m = st.module("schedule");
        java.util.Date start = Store.parse(r.p.get("start"));
        Calendar end = Calendar.getInstance();
        end.setTime(start == null ? new Date() : start);
        end.add(Calendar.MONTH, 1);
        String owner = r.p.get("owner", r.me == null ? "" : Store.key(r.me.opt("id")));
        JSONArray a = new JSONArray();
        for (JSONObject rec : m.records) {
            boolean inMonth = start == null || Store.within(rec.opt("planStartDate"), new long[]{start.getTime(), end.getTimeInMillis()})
                    || Store.within(rec.opt("planEndDate"), new long[]{start.getTime(), end.getTimeInMillis()});
            boolean isOwner = r.p.is("isExcludeEmp") && !r.p.has("owner") || Store.key(rec.opt("owner")).equals(owner);
            boolean summary = !rec.optString("summary").isEmpty();
            if (inMonth && isOwner && (!summaries || summary)) a.put(rec);
        }
        return ok().put("data", a).put("total", a.length());
    }

    // ---------------------------------------------------------------- workflow

    /** A pending approval for a new record of a module with a "workflow" setting. */
    private static void startTask(CrmServer s, Store.Module m, JSONObject rec, JSONObject me) throws JSONException {
        Store st = s.store;
        rec.put("auditState", 1);
        JSONObject t = new JSONObject();
        t.put("id", st.nextId());
        t.put("name", m.workflow.optString("taskName", "审批"));
        t.put("processDefName", m.workflow.optString("processDefName"));
        t.put("applyUserName", me == null ? "" : me.optString("name"));
        t.put("description", Store.displayName(rec));
        t.put("createTime", Store.now());
        t.put("startTime", Store.now());
        t.put("dateCreated", Store.now());
        t.put("taskType", 2);
        t.put("state", 1);
        t.put("assignee", st.ref("employee", m.workflow.getString("approver")));
        t.put("assigneeName", t.getJSONObject("assignee").optString("name"));
        t.put("ownerName", me == null ? "" : me.optString("name"));
        t.put("module", new JSONObject().put("moduleId", m.serviceId));
        t.put("objectId", rec.get("id"));
        st.module("my_task_wf").records.add(t);
        notify(st, t.getJSONObject("assignee").getLong("id"), "待审批：" + t.getString("processDefName"),
                t.getString("applyUserName") + "提交了" + t.getString("description"), "my_task_wf", t.getLong("id"));
    }

    static void notify(Store st, long to, String subject, String content, String module, long objectId) throws JSONException {
        JSONObject n = new JSONObject().put("id", st.nextId()).put("subject", subject).put("content", content)
                .put("isRead", false).put("notifyType", "my_task_wf".equals(module) ? 1 : 2)
                .put("dateCreated", Store.now()).put("objectId", objectId)
                .put("module", new JSONObject().put("moduleId", module)).put("owner", st.ref("employee", String.valueOf(to)));
        st.module("notify").records.add(n);
    }

    /** my_task_wf lists: 1 claimable, 2 mine to audit, 3 delegated by me, 4 done (history). */
    private static Object tasks(Store st, Req r, String type) throws JSONException {
        Store.Module m = st.module("my_task_wf");
        String me = Store.key(r.me.opt("id"));
        Params p = new Params();
        for (String k : r.p.keys()) {
            if (!k.equals("taskType")) p.map.put(k, r.p.all(k));
        }
        List<JSONObject> all = st.filter(m, p, null);
        Store.sort(all, p.get("sort", "createTime"), p.get("order", "DESC"));
        JSONArray out = new JSONArray();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : all) {
            int tt = t.optInt("taskType");
            boolean ok;
            switch (type) {
                case "1": ok = tt == 1; break;
                case "3": ok = tt == 2 && Store.key(t.opt("delegator")).equals(me); break;
                case "4": ok = tt == 4 && (Store.key(t.opt("assignee")).equals(me) || Store.key(t.opt("delegator")).equals(me)); break;
                default: ok = tt == 2 && Store.key(t.opt("assignee")).equals(me);
            }
            if (ok) rows.add(t);
        }
        for (JSONObject t : Store.page(rows, p)) out.put(t);
        return ok().put("data", out).put("total", rows.size());
    }

    private static void workflow(final CrmServer s) {
        final Store st = s.store;
        final Store.Module tasks = st.module("my_task_wf");
        s.routes.put("myHistoryTaskWF/list", r -> tasks(st, r, "4"));
        s.routes.put("myTaskWF/getViewIdAndViewDataByTaskId", r -> {
            JSONObject t = st.find(tasks, r.p.get("taskId"));
            if (t == null || t.optInt("taskType") == 4 && r.p.is("searchTaskType")) return ok().put("msg", "任务已处理");
            String module = t.getJSONObject("module").getString("moduleId");
            JSONObject rec = st.find(st.module(module), t.opt("objectId"));
            JSONObject node = st.module(module).workflow;
            return ok().put("moduleId", module).put("viewData", rec == null ? new JSONObject() : rec)
                    .put("taskType", t.optInt("taskType"))
                    .put("processNodeSet", new JSONObject().put("isAllowModifyForm", node != null && node.optBoolean("isAllowModifyForm")));
        });
        s.routes.put("myTaskWF/claimTasks", r -> {
            for (String id : Store.ids(r.p.all("taskIds"))) {
                JSONObject t = st.find(tasks, id);
                if (t == null || t.optInt("taskType") != 1) continue;
                t.put("taskType", 2).put("assignee", st.ref("employee", Store.key(r.me.get("id")))).put("assigneeName", r.me.optString("name"));
            }
            return ok();
        });
        s.routes.put("myTaskWF/unClaimTasks", r -> {
            for (String id : Store.ids(r.p.all("taskIds"))) {
                JSONObject t = st.find(tasks, id);
                if (t == null) continue;
                t.put("taskType", 1);
                t.remove("assignee");
                t.put("assigneeName", "");
            }
            return ok();
        });
        s.routes.put("myTaskWF/delegateTasks", r -> {
            String to = r.p.get("delegateEmployee", "");
            if (st.find(st.module("employee"), to) == null) return CrmServer.error("请选择人员");
            for (String id : Store.ids(r.p.all("taskIds"))) {
                JSONObject t = st.find(tasks, id);
                if (t == null) continue;
                t.put("delegator", st.ref("employee", Store.key(r.me.get("id"))));
                t.put("assignee", st.ref("employee", to)).put("assigneeName", t.getJSONObject("assignee").optString("name"));
                t.put("delegateType", r.p.get("type", "1"));
            }
            return ok().put("msg", "操作成功");
        });
        s.routes.put("myTaskWF/fetchAuditCondition", r -> s.seed.object("auditCondition"));
        s.routes.put("myTaskWF/completeTask", r -> {
            JSONObject t = st.find(tasks, r.p.get("taskId"));
            if (t == null || t.optInt("taskType") == 4) return CrmServer.error("任务已处理");
            String result = r.p.get("audit_result_", "");
            if (result.isEmpty()) return CrmServer.error("请选择审批结果");
            if (result.startsWith("fixedRollBack")) {
                if (r.p.get("rollBackActivityId", "").isEmpty()) return CrmServer.error("请选择回退节点");
                t.put("rollBackActivityId", r.p.get("rollBackActivityId"));
            }
            complete(s, t, result, r.p.get("comment", ""), r.me);
            return ok().put("msg", "审批成功");
        });
        s.routes.put("myTaskWF/batchAudit", r -> {
            for (String id : Store.ids(r.p.all("taskIds"))) {
                JSONObject t = st.find(tasks, id);
                if (t != null && t.optInt("taskType") != 4) {
                    complete(s, t, "1".equals(r.p.get("isPass")) ? "1" : "2", r.p.get("comment", ""), r.me);
                }
            }
            return ok().put("msg", "审批成功");
        });
    }

    /** Closes a task: history row, an audit comment, the record's auditState, the applicant told. */
    private static void complete(CrmServer s, JSONObject t, String result, String comment, JSONObject me) throws JSONException {
        Store st = s.store;
        JSONArray conds = s.seed.object("auditCondition").getJSONArray("condition");
        String text = result;
        for (int i = 0; i < conds.length(); i++) {
            if (conds.getJSONArray(i).getString(0).equals(result)) text = conds.getJSONArray(i).getString(1);
        }
        t.put("taskType", 4).put("state", 2).put("auditResult", text).put("endTime", Store.now());
        st.module("comment").records.add(new JSONObject().put("id", st.nextId()).put("taskId", t.get("id"))
                .put("userName", me.optString("name")).put("auditResult", text).put("auditTime", Store.now())
                .put("priority", "普通").put("fullMessage", comment).put("dateCreated", Store.now()));
        String module = t.getJSONObject("module").getString("moduleId");
        JSONObject rec = st.find(st.module(module), t.opt("objectId"));
        if (rec != null) {
            rec.put("auditState", "1".equals(result) ? 2 : "2".equals(result) ? 3 : 0);
            if (module.equals("data_modify") && "1".equals(result)) {
                // an approved data-change request writes its changes into the record
                Store.Module target = st.module(rec.optString("dataModifyModuleId"));
                JSONObject changed = st.find(target, rec.opt("objectId"));
                JSONArray changes = new JSONArray(rec.optString("conditions", "[]"));
                for (int i = 0; changed != null && i < changes.length(); i++) {
                    JSONObject c = changes.getJSONObject(i);
                    st.set(target, changed, c.getString("fieldName"), java.util.Collections.singletonList(c.optString("currentValue")));
                }
            }
            String owner = Store.key(rec.opt("owner"));
            notify(st, owner.isEmpty() ? me.getLong("id") : Long.parseLong(owner),
                    "审批结果：" + text, t.optString("description"), module, rec.getLong("id"));
        }
    }

    // ---------------------------------------------------------------- public customer pool

    /** Days within which a customer recovered from an employee asks before going back to them. */
    private static final int RECOVER_DAYS = 30;

    /** One pool action on a customer; false when the customer's state does not allow it. */
    private interface PoolChange {
        boolean apply(JSONObject customer) throws JSONException;
    }

    private static Object poolChange(Store st, Req r, String refused, PoolChange change) throws JSONException {
        List<JSONObject> customers = new ArrayList<>();
        for (String id : Store.ids(r.p.all("customers"))) {
            JSONObject c = st.find(st.module("public_customer"), id);
            if (c == null) return CrmServer.error("客户不存在");
            customers.add(c);
        }
        if (customers.isEmpty()) return CrmServer.error("请选择客户");
        for (JSONObject c : customers) {
            if (!change.apply(c)) return CrmServer.error(refused);
            c.put("lastUpdated", Store.now());
        }
        return ok().put("msg", "操作成功");
    }

    /** The public pool and its department part (dept_customer, when the work menu offers it). */
    private static void pool(final CrmServer s) {
        final Store st = s.store;
        s.routes.put("publicCustomer/validateAllocateOrApplyLimit", r -> {
            List<String> owners = Store.ids(r.p.all("ownerId"));
            StringBuilder names = new StringBuilder();
            for (String id : Store.ids(r.p.all("customers"))) {
                JSONObject c = st.find(st.module("public_customer"), id);
                Date recovered = c == null ? null : Store.parse(c.optString("recoverDate", null));
                if (recovered != null && owners.contains(Store.key(c.opt("recoverOwner")))
                        && recovered.getTime() > System.currentTimeMillis() - RECOVER_DAYS * 86400000L) {
                    names.append(names.length() == 0 ? "" : "、").append(c.optString("name"));
                }
            }
            return ok().put("data", names.toString()).put("recoverDays", RECOVER_DAYS);
        });
        s.routes.put("publicCustomer/apply", r -> poolChange(st, r, "不符合申请条件", c -> {
            int state = c.optInt("customerState");
            if (state != 1 && state != 4) return false;
            c.put("customerState", 2).put("owner", st.ref("employee", Store.key(r.me.get("id")))).put("applyDate", Store.now());
            return true;
        }));
        s.routes.put("publicCustomer/applyAudit", r -> poolChange(st, r, "不符合审核申请条件", c -> {
            if (c.optInt("customerState") != 2) return false;
            if ("1".equals(r.p.get("isPass"))) {
                c.put("customerState", 3);
            } else {
                c.put("customerState", 1).remove("owner");
            }
            return true;
        }));
        s.routes.put("publicCustomer/allocation", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            boolean toDept = m != null && m.serviceId.equals("public_customer") && deptPool(s);
            String to = r.p.get("ownerId", "");
            if (st.find(st.module(toDept ? "dept" : "employee"), to) == null) return CrmServer.error(toDept ? "请选择部门" : "请选择人员");
            return poolChange(st, r, "不符合分配条件", c -> {
                int state = c.optInt("customerState");
                if (state != 1 && state != 4) return false;
                if (toDept) {
                    c.put("dept", st.ref("dept", to)).put("deptAllocateState", 3);
                } else {
                    c.put("owner", st.ref("employee", to)).put("customerState", 3).put("allocateDate", Store.now());
                }
                return true;
            });
        });
        s.routes.put("publicCustomer/recover", r -> {
            Store.Module m = st.module(r.p.get("moduleId"));
            return poolChange(st, r, "不符合回收条件", c -> {
                if (c.optInt("customerState") == 3) {
                    c.put("recoverOwner", c.opt("owner")).put("recoverDate", Store.now()).put("customerState", 4).remove("owner");
                } else if (c.optInt("deptAllocateState") == 3 && m != null && m.serviceId.equals("public_customer")) {
                    c.put("deptAllocateState", 1).remove("dept");
                } else {
                    return false;
                }
                return true;
            });
        });
        s.routes.put("deptCustomer/transfer", r -> {
            String dept = r.p.get("deptId", "");
            if (st.find(st.module("dept"), dept) == null) return CrmServer.error("请选择部门");
            return poolChange(st, r, "不符合转移条件", c -> {
                if (c.optInt("deptAllocateState") != 3) return false;
                c.put("dept", st.ref("dept", dept));
                return true;
            });
        });
    }

    private static boolean deptPool(CrmServer s) throws JSONException {
        JSONArray work = s.seed.object("menus").getJSONArray("work");
        for (int i = 0; i < work.length(); i++) {
            if ("dept_customer".equals(work.getJSONObject(i).optString("moduleId"))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- password reset / register

    private static void verify(final CrmServer s) {
        final Seed seed = s.seed;
        s.routes.put("resetpwd/mobileIsExist", r -> mobile(seed, r.p.get("param")) != null
                ? ok() : CrmServer.error("该手机号未注册"));
        s.routes.put("register/uniqueMobile", r -> mobile(seed, r.p.get("param")) == null
                ? ok() : CrmServer.error("该手机号已注册"));
        // A single captcha is kept for the whole server, not per client or session: each image
        // request replaces it with four random digits. A successful resetpwd/resetpwd or
        // register/auth clears it, so the next check fails until a new image is fetched.
        s.routes.put("captcha/index", r -> {
            s.captcha = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
            return new Raw(200, "image/png", png(s.captcha, 0));
        });
        s.routes.put("captcha/validate", r -> s.captcha != null && s.captcha.equals(r.p.get("param", "").trim())
                ? new JSONObject().put("status", "y").put("msg", "验证通过")
                : new JSONObject().put("status", "n").put("msg", "验证码错误"));
        // No SMS leaves the process: the six-digit code is only kept in smsCodes under the trimmed
        // mobile, where CrmServer.smsCode lets a test read it. A second request for the same
        // mobile replaces the first code, and only numbers of eleven digits starting with 1 are
        // accepted.
        s.routes.put("smsRecord/sendVerifyCode", r -> {
            String mobile = r.p.get("mobile", "").trim();
            if (!mobile.matches("1\\d{10}")) return CrmServer.error("手机号码格式不正确");
            s.smsCodes.put(mobile, String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
            return ok().put("msg", "验证码已发送");
        });
        CrmServer.Route check = r -> {
            String mobile = r.p.get("mobile", "").trim();
            if (s.captcha == null || !s.captcha.equals(r.p.get("captcha", "").trim())) return CrmServer.error("图片验证码错误");
            if (!r.p.get("verify", "").trim().equals(s.smsCodes.get(mobile))) return CrmServer.error("短信验证码错误");
            s.smsCodes.remove(mobile);
            s.captcha = null;
            s.verifiedMobile = mobile;
            return ok().put("msg", "验证成功");
        };
        s.routes.put("resetpwd/resetpwd", check);
        // The new account gets a bare employee row, named after the mobile, and an accounts entry
        // with no password, so login fails for it until resetpwd/reseted stores one.
        s.routes.put("register/auth", r -> {
            JSONObject out = (JSONObject) check.handle(r);
            // 注册：验证通过的手机号成为新账号（带自己的员工记录），密码由 resetpwd/reseted 设置
            if (out.getBoolean("success") && mobile(seed, s.verifiedMobile) == null) {
                long id = s.store.nextId();
                s.store.module("employee").records.add(new JSONObject().put("id", id).put("name", s.verifiedMobile)
                        .put("mobile", s.verifiedMobile));
                seed.array("accounts").put(new JSONObject().put("mobile", s.verifiedMobile).put("employeeId", id));
            }
            return out;
        });
        s.routes.put("resetpwd/reseted", r -> {
            JSONObject acc = mobile(seed, s.verifiedMobile);
            String pwd = r.p.get("password", "");
            if (acc == null) return CrmServer.error("请先验证手机号");
            if (pwd.isEmpty()) return CrmServer.error("密码不能为空");
            acc.put("password", pwd);
            s.verifiedMobile = null;
            return ok().put("msg", "密码重置成功");
        });
    }

    static JSONObject mobile(Seed seed, String mobile) throws JSONException {
        JSONArray a = seed.array("accounts");
        for (int i = 0; mobile != null && i < a.length(); i++) {
            if (a.getJSONObject(i).optString("mobile").equals(mobile.trim())) return a.getJSONObject(i);
        }
        return null;
    }

    // ---------------------------------------------------------------- demo login host

    private static void demo(final CrmServer s) {
        final JSONObject demo = s.seed.object("demo");
        s.routes.put("loginMatch/phoneList", r -> {
            JSONArray a = new JSONArray();
            JSONArray ed = demo.getJSONArray("editions");
            for (int i = 0; i < ed.length(); i++) {
                a.put(new JSONObject().put("label", ed.getJSONObject(i).getString("label"))
                        .put("loginEdition", ed.getJSONObject(i).getString("loginEdition")));
            }
            return a;
        });
        s.routes.put("user/loginTestPlatform", r -> {
            JSONArray ed = demo.getJSONArray("editions");
            for (int i = 0; i < ed.length(); i++) {
                JSONObject e = ed.getJSONObject(i);
                if (e.getString("loginEdition").equals(r.p.get("loginEdition"))) {
                    return ok().put("data", "userId=" + e.getString("userId") + "&account=" + e.getString("account")
                            + "&password=" + e.getString("password"));
                }
            }
            return CrmServer.error("没有该版本的体验账号");
        });
        s.routes.put("user/login", r -> {
            JSONObject v = demo.getJSONObject("visitor");
            return v.getString("userId").equals(r.p.get("userId")) && v.getString("password").equals(r.p.get("password"))
                    ? ok() : CrmServer.error("用户名或密码错误");
        });
    }

    // ---------------------------------------------------------------- images

    /** Banner pictures for menu/workImage, kept like uploaded files. */
    static void banners(Store st) throws IOException {
        // The banners are generated solid colour blocks of 320 by 120 pixels, kept in the same
        // files map as uploads, so menu/workImage links resolve through the upload route.
        st.files.put("banner1.png", png(null, 0x3D8BEF));
        st.files.put("banner2.png", png(null, 0x36B37E));
    }

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** A small RGB PNG: the captcha digits drawn 6x large, or a plain colour block. */
    static byte[] png(String digits, int colour) throws IOException {
        int scale = 6;
        int w = digits == null ? 320 : 6 + digits.length() * 24;
        int h = digits == null ? 120 : 42;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = digits == null ? colour : 0xF0F0F0;
                if (digits != null && y >= 6 && y < 36 && x >= 6) {
                    int i = (x - 6) / 24;
                    int dx = (x - 6) % 24;
                    if (i < digits.length() && dx < 18) {
                        String bits = DIGITS[digits.charAt(i) - '0'];
                        if (bits.charAt(((y - 6) / scale) * 3 + dx / scale) == '1') c = 0x203080;
                    }
                }
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }
}
