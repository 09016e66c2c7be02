/*
 * Stand-in for the CRM backend the app talks to (and for the vendor's demo login host): a small
 * HTTP server on 127.0.0.1 built from the app's own calls. It reads parameters from the query, an
 * urlencoded body and multipart alike, checks the session token, and routes each path to a named
 * handler or to the generic {module}/{action} record handler.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CrmServer {

    /** One route: returns a JSONObject, a JSONArray (sent bare) or a Raw body. */
    public interface Route {
        Object handle(Req r) throws Exception;
    }

    /** Request parameters from query, urlencoded body and multipart fields; repeated keys kept. */
    public static class Params {
        final Map<String, List<String>> map = new LinkedHashMap<>();

        void add(String k, String v) {
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        public boolean has(String k) {
            return map.containsKey(k);
        }

        public String get(String k) {
            List<String> v = map.get(k);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        public String get(String k, String def) {
            String v = get(k);
            return v == null ? def : v;
        }

        public List<String> all(String k) {
            List<String> v = map.get(k);
            return v == null ? new ArrayList<String>() : v;
        }

        public boolean is(String k) {
            return "true".equalsIgnoreCase(get(k));
        }

        public List<String> keys() {
            return new ArrayList<>(map.keySet());
        }
    }

    /** An uploaded multipart file. */
    static class Upload {
        String filename;
        byte[] bytes;
    }

    /** One request as the handlers see it; me is the logged-in employee (null on open routes). */
    public static class Req {
        String path;
        Params p = new Params();
        List<Upload> uploads = new ArrayList<>();
        JSONObject me;
        String cookie;
        String setCookie;
    }

    /** A non-JSON answer (files, the captcha image) or a JSON answer with another status. */
    static class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final Store store = new Store();
    final Seed seed;
    final Map<String, Route> routes = new HashMap<>();
    /** authToken -> employee id. */
    final Map<String, Long> sessions = new HashMap<>();
    /** The code drawn on the last captcha image, and the last SMS code per mobile. */
    String captcha;
    final Map<String, String> smsCodes = new HashMap<>();
    /** The mobile whose captcha and SMS code passed, for resetpwd/reseted (which names none). */
    String verifiedMobile;
    /** Each request's target (path and query), as a server's access log keeps it. */
    private final List<String> accessLog = new ArrayList<>();
    private HttpServer http;

    private CrmServer() throws Exception {
        seed = Seed.load(store);
        Handlers.register(this);
        Reports.register(this);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static CrmServer start(int port) throws Exception {
        final CrmServer s = new CrmServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", ex -> s.exchange(ex));
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The live stored rows of a module (service or local id), for tests to look at. */
    public synchronized List<JSONObject> records(String module) {
        Store.Module m = store.module(module);
        return m == null ? new ArrayList<JSONObject>() : m.records;
    }

    /** The access log so far, for tests to look at. */
    public synchronized List<String> accessLog() {
        return new ArrayList<>(accessLog);
    }

    /** The text on the captcha image last served, as a phone user would read it. */
    public synchronized String captchaCode() {
        return captcha;
    }

    /** The SMS code last sent to a mobile, as a phone user would read it. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The login account (seed "accounts", live) with this mobile, or null, for tests to look at. */
    public synchronized JSONObject account(String mobile) {
        try {
            return Handlers.mobile(seed, mobile);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        CrmServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("crmstub listening on " + s.getBaseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Object out;
        Req r = new Req();
        try {
            read(ex, r);
            synchronized (this) {
                accessLog.add(ex.getRequestURI().toString());
                out = dispatch(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = error(e.toString());
        }
        Raw raw;
        if (out instanceof Raw) {
            raw = (Raw) out;
        } else {
            raw = new Raw(200, "application/json;charset=UTF-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.body);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.path;
        if (!open(path)) {
            String token = r.p.get("authToken");
            if (token == null || !sessions.containsKey(token)) token = cookie(r.cookie, "authToken");
            Long id = token == null ? null : sessions.get(token);
            if (id == null) {
                return new Raw(401, "application/json;charset=UTF-8",
                        error("登录状态失效").toString().getBytes(StandardCharsets.UTF_8));
            }
            r.me = store.find(store.module("employee"), id);
        }
        if (path.startsWith("upload/")) {
            byte[] b = store.files.get(path.substring("upload/".length()));
            return b == null ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, type(path), b);
        }
        Route route = routes.get(path);
        if (route != null) return route.handle(r);
        int slash = path.indexOf('/');
        if (slash > 0 && path.indexOf('/', slash + 1) < 0) {
            Store.Module m = store.module(path.substring(0, slash));
            if (m != null) return Handlers.record(this, m, path.substring(slash + 1), r);
        }
        return error("未知请求: " + path);
    }

    /** Routes that answer without a session: login, the demo host, captcha, password reset, registration, SMS, files. */
    static boolean open(String path) {
        return Arrays.asList("login", "logout", "login/check", "user/users", "model/phone", "loginMatch/phoneList",
                "user/loginTestPlatform", "user/login").contains(path)
                || path.startsWith("captcha/") || path.startsWith("resetpwd/") || path.startsWith("register/")
                || path.startsWith("smsRecord/") || path.startsWith("upload/");
    }

    static JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("success", false);
            o.put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    // ---------------------------------------------------------------- request parsing

    private static void read(HttpExchange ex, Req r) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        while (path.startsWith("/")) path = path.substring(1);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        r.path = URLDecoder.decode(path, "UTF-8");
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || ct == null) return;
        if (ct.toLowerCase().startsWith("multipart/")) {
            multipart(body, ct, r);
        } else if (ct.toLowerCase().contains("urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
    }

    private static void form(String s, Params p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            p.add(k, v);
        }
    }

    private static void multipart(byte[] body, String ct, Req r) {
        String boundary = null;
        for (String part : ct.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (filename != null) {
                Upload u = new Upload();
                u.filename = filename;
                u.bytes = content;
                r.uploads.add(u);
            } else if (name != null) {
                r.p.add(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        for (String part : head.split("[;\r\n]")) {
            part = part.trim();
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A fresh token bound to an employee, also set as a cookie for calls that omit the param. */
    String newSession(Req r, long employeeId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, employeeId);
        r.setCookie = "authToken=" + token + "; Path=/";
        return token;
    }
}
