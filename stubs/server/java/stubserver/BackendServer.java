// Stand-in for the app's backend, which cannot be had: a small working HTTP server speaking the
// backend's protocol (JSON API, web pages, files), with all state kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubserver.Catalog.obj;

public final class BackendServer {
    private static final String EXPIRED = "登录已失效，请重新登录";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Paths whose {@code keyword} must be a live session (else code -1). */
    private static final Set<String> USER_PATHS = Set.of("Api/andRoot", "Home", "Home/functionButton",
            "Home/recom", "Home/homeStart", "Home/newCutList", "User/drainageCutList", "Loan/applyHistory",
            "Loan/delApply", "Loan/collect", "loan", "lists", "Login/logout", "user/userInfo", "user/userName",
            "user/userPhoto", "user/message", "user/notice", "user/Active", "user/feedback");

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final class User {
        final String phone;
        String name;
        byte[] avatar;
        int avatarVersion;

        User(String phone) {
            this.phone = phone;
            this.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        }
    }

    private final Properties settings;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();

    // State; every access holds the lock of this object.
    private final List<String> log = new ArrayList<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> smsCounts = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> applications = new HashMap<>();

    private BackendServer(int port) throws IOException {
        settings = loadSettings();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        catalog = new Catalog(apiUrl(), webUrl());
        executor = Executors.newFixedThreadPool(6);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = a free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** Starts on the settings' port and returns; the server keeps running on its own threads. */
    public static void main(String[] args) {
        try {
            BackendServer server = start(Integer.parseInt(loadSettings().getProperty("port", "8808").trim()));
            System.out.println("[backend] API: " + server.apiUrl());
            System.out.println("[backend] web: " + server.webUrl());
        } catch (IOException e) {
            throw new UncheckedIOException("backend stand-in could not start", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String webUrl() {
        return apiUrl() + "m/";
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public synchronized List<Map<String, String>> actions() {
        return actions.stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    public synchronized List<Map<String, String>> feedback() {
        return feedback.stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    public Properties settings() {
        return settings;
    }

    private static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubserver/server.properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("stubserver.")) {
                p.setProperty(name.substring("stubserver.".length()), System.getProperty(name));
            }
        }
        return p;
    }

    private String setting(String key, String def) {
        return settings.getProperty(key, def).trim();
    }

    private int intSetting(String key, int def) {
        try {
            return Integer.parseInt(setting(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private List<String> listSetting(String key) {
        return Arrays.stream(setting(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    // ---- transport ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            Http.readQuery(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                Http.readMultipart(ex.getRequestBody().readAllBytes(), type, params, files);
            }
            log(ex.getRequestMethod() + " /" + path);
            if (path.startsWith("m/files/")) {
                sendFile(ex, path.substring("m/files/".length()));
            } else if (path.startsWith("m/")) {
                String html = catalog.page(path.substring(2), params, phoneOf(params));
                Http.send(ex, "text/html; charset=utf-8", html == null ? null : html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("img/") && path.endsWith(".png")) {
                Http.send(ex, "image/png", Http.png(path.substring(4, path.length() - 4)));
            } else if (path.startsWith("avatar/") && path.endsWith(".png")) {
                Http.send(ex, "image/png", avatar(path.substring(7, path.length() - 4)));
            } else {
                JsonObject answer = api(path, params, files);
                Http.send(ex, "application/json; charset=utf-8",
                        answer == null ? null : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            try {
                ex.sendResponseHeaders(500, -1); // fails harmlessly when the answer had already begun
            } catch (IOException ignored) {
                // nothing more can be told to the client
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        boolean known = name.equals(setting("updateFile", "update.apk"))
                || (name.endsWith(".apk") && catalog.isProductPackage(name.substring(0, name.length() - 4)));
        if (known) {
            Http.sendPackage(ex, name, intSetting("packageSize", 262144), intSetting("throttleKbps", 0));
        } else {
            Http.send(ex, "text/plain", null);
        }
    }

    private synchronized byte[] avatar(String phone) {
        User user = users.get(phone);
        return user == null || user.avatar == null ? null : user.avatar.clone();
    }

    private synchronized String phoneOf(Map<String, String> params) {
        return sessions.get(arg(params, "keyword"));
    }

    // ---- JSON answers ----

    private static JsonObject reply(int code, String msg, JsonElement data) {
        return obj("code", code, "msg", msg, "data", data == null ? new JsonObject() : data);
    }

    private static JsonObject ok(JsonElement data) {
        return reply(0, "成功", data);
    }

    private static String arg(Map<String, String> params, String key) {
        return params.getOrDefault(key, "").trim();
    }

    private static int intArg(Map<String, String> params, String key, int def) {
        try {
            return Integer.parseInt(arg(params, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Page "page" (1 = first) of {@code all}, pageSize items, empty past the end. */
    private JsonArray page(JsonArray all, Map<String, String> params) {
        int size = Math.max(1, intSetting("pageSize", 5));
        int from = (Math.max(intArg(params, "page", 1), 1) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** The answer to an API path, or null for an unknown path (404). */
    private synchronized JsonObject api(String path, Map<String, String> p, Map<String, byte[]> files) {
        String phone = sessions.get(arg(p, "keyword"));
        if (!USER_PATHS.contains(path)) {
            return publicApi(path, p, phone);
        }
        if (arg(p, "keyword").isEmpty()) {
            return reply(2, "请先登录", null); // no session given: not logged in yet, nothing expired
        }
        if (phone == null) {
            return reply(-1, EXPIRED, null);
        }
        User user = users.get(phone);
        String id = arg(p, "id");
        return switch (path) {
            case "Api/andRoot" -> {
                log("andRoot from " + phone + ": pid=" + arg(p, "pid") + " title=" + arg(p, "title"));
                yield ok(null);
            }
            case "Home" -> home();
            case "Home/functionButton" -> okOrBadType(catalog.tiles(arg(p, "type")));
            case "Home/recom" -> ok(obj("recom", catalog.products(catalog.section("recom")),
                    "list", catalog.products(catalog.topBy("applyNum", 8, catalog.section("recom")))));
            case "Home/homeStart" -> ok(obj("online", intSetting("onlineBase", 2000) + sessions.size(),
                    "left", secondsUntilNewArrivals()));
            case "Home/newCutList" -> switch (arg(p, "type")) {
                case "1" -> ok(catalog.launches("today", LocalDate.now(), true));
                case "2" -> ok(obj("list", catalog.products(catalog.topBy("regTime", 6, List.of()))));
                case "3" -> ok(catalog.launches("tomorrow", LocalDate.now().plusDays(1), false));
                default -> reply(1, "参数错误", null);
            };
            case "User/drainageCutList" -> okOrBadType(catalog.drainage(arg(p, "type")));
            case "Loan/applyHistory" -> {
                List<String> applied = new ArrayList<>(applications(phone));
                Collections.reverse(applied);
                yield ok(catalog.products(applied));
            }
            case "Loan/delApply" -> applications(phone).remove(id)
                    ? reply(0, "删除成功", null) : reply(1, "记录不存在", null);
            case "Loan/collect" -> {
                if (!catalog.hasProduct(id)) {
                    yield reply(1, "产品不存在", null);
                }
                addApplication(phone, id);
                yield ok(catalog.product(id));
            }
            case "loan" -> ok(obj("banner", catalog.banners("loanBanner"),
                    "list", catalog.products(catalog.section("loanList"))));
            case "lists" -> ok(obj("list", page(catalog.products(catalog.productIds()), p), "cards", catalog.cards()));
            case "Login/logout" -> {
                sessions.remove(arg(p, "keyword"));
                log("logout " + phone);
                yield reply(0, "已退出", null);
            }
            case "user/userInfo" -> ok(userInfo(user));
            case "user/userName" -> {
                if (arg(p, "name").isEmpty()) {
                    yield reply(1, "昵称不能为空", null);
                }
                user.name = arg(p, "name");
                yield reply(0, "修改成功", null);
            }
            case "user/userPhoto" -> userPhoto(user, files.get("img"));
            case "user/message" -> ok(obj("notice", catalog.count("notices"), "act", catalog.count("activities")));
            case "user/notice" -> ok(page(catalog.messages("notices"), p));
            case "user/Active" -> ok(page(catalog.messages("activities"), p));
            case "user/feedback" -> {
                if (arg(p, "content").isEmpty()) {
                    yield reply(1, "反馈内容不能为空", null);
                }
                feedback.add(Map.of("user", phone, "content", arg(p, "content"), "contact", arg(p, "contact")));
                log("feedback from " + phone + ": " + arg(p, "content"));
                yield reply(0, "感谢您的反馈", null);
            }
            default -> null;
        };
    }

    /** ok(list) for a known type, code 1 for an unknown one (null). */
    private static JsonObject okOrBadType(JsonArray list) {
        return list == null ? reply(1, "参数错误", null) : ok(list);
    }

    /** Paths that need no live session; null for an unknown path. */
    private JsonObject publicApi(String path, Map<String, String> p, String phone) {
        String devicePhone = setting("devicePhone", "");
        return switch (path) {
            case "Api/index" -> track(p, phone);
            case "Api/aliUpdate" -> ok(obj("update", listSetting("patchVersions").contains(arg(p, "version"))));
            case "Api/update" -> ok(obj("versionCode", intSetting("latestVersionCode", 1),
                    "versionName", setting("latestVersionName", "1.0"),
                    "url", webUrl() + "files/" + setting("updateFile", "update.apk"),
                    "describe", setting("updateDescribe", ""),
                    "force", Boolean.parseBoolean(setting("forceUpdate", "false"))));
            case "Home/showSwitch" -> listSetting("showSwitchChannels").contains(arg(p, "chan"))
                    ? ok(null) : reply(1, "暂未开放", null);
            case "User/about" -> ok(catalog.about());
            case "Login/loginPhone" -> devicePhone.isEmpty()
                    ? reply(1, "无法识别本机号码，请使用验证码登录", null) : login(devicePhone);
            case "Login/sendMsg" -> sendMsg(arg(p, "phone"));
            case "Login/login" -> checkCode(arg(p, "phone"), arg(p, "code"));
            case "Login/isLogin" -> phone == null ? reply(-1, EXPIRED, null) : loginData(arg(p, "keyword"), phone);
            default -> null;
        };
    }

    private JsonObject track(Map<String, String> p, String phone) {
        List<String> parts = new ArrayList<>();
        for (String key : List.of("actId", "chan", "deviceId", "android", "keyword", "phone", "pid", "apiKey",
                "subAct", "timeStr")) {
            String value = key.equals("android") ? key : key.equals("apiKey") ? setting("apiKey", "") : arg(p, key);
            if (!value.isEmpty()) {
                parts.add(value);
            }
        }
        if (!Http.md5hex(String.join("_", parts)).equalsIgnoreCase(arg(p, "sign"))) {
            return reply(2, "签名错误", null);
        }
        Map<String, String> action = new LinkedHashMap<>(p);
        action.put("user", phone == null ? "" : phone);
        actions.add(action);
        if (phone != null && !catalog.packageOf(arg(p, "pid")).isEmpty()) {
            addApplication(phone, arg(p, "pid"));
        }
        return ok(null);
    }

    private JsonObject home() {
        List<String> hot = catalog.section("hot");
        List<String> names = catalog.tickerUsers();
        JsonArray order = new JsonArray();
        for (int i = 0; i < 5; i++) {
            String id = hot.get(random.nextInt(hot.size()));
            int min = catalog.number(id, "min");
            int steps = (catalog.number(id, "max") - min) / 100;
            order.add(obj("user", names.get(random.nextInt(names.size())),
                    "amount", min + random.nextInt(steps + 1) * 100, "product", catalog.product(id)));
        }
        return ok(obj("banner", catalog.banners("banner"), "order", order, "list", catalog.products(hot)));
    }

    /** Seconds (1..86400) from now until the next newArrivalHour:00:00, server local time. */
    private long secondsUntilNewArrivals() {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.toLocalDate().atTime(intSetting("newArrivalHour", 10), 0).atZone(now.getZone());
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        long millis = next.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
        return Math.min(86400, Math.max(1, (millis + 999) / 1000));
    }

    private JsonObject sendMsg(String phone) {
        if (!phone.matches("1\\d{10}")) {
            return reply(1, "手机号格式不正确", null);
        }
        int sent = smsCounts.getOrDefault(phone, 0);
        if (sent >= intSetting("smsLimit", 5)) {
            return reply(-7, "发送次数过多，请稍后再试", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        smsCounts.put(phone, sent + 1);
        log("SMS to " + phone + ": 您的验证码是" + code);
        return reply(0, "验证码已发送", null);
    }

    private JsonObject checkCode(String phone, String hashedCode) {
        String code = smsCodes.get(phone);
        if (code == null || !Http.md5hex(code + setting("passwordSalt", "")).equalsIgnoreCase(hashedCode)) {
            return reply(3, "验证码错误", null);
        }
        smsCodes.remove(phone);
        return login(phone);
    }

    /** Logs {@code phone} in (creating the user if new) with a new session. */
    private JsonObject login(String phone) {
        users.computeIfAbsent(phone, User::new);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, phone);
        log("login " + phone);
        return loginData(token, phone);
    }

    private JsonObject loginData(String token, String phone) {
        return ok(obj("session", token, "notice", catalog.count("notices"), "act", catalog.count("activities"),
                "userInfo", userInfo(users.get(phone))));
    }

    private JsonObject userInfo(User user) {
        return obj("name", user.name, "img", avatarUrl(user), "phone", user.phone);
    }

    private String avatarUrl(User user) {
        return user.avatar == null ? "" : apiUrl() + "avatar/" + user.phone + ".png?v=" + user.avatarVersion;
    }

    private JsonObject userPhoto(User user, byte[] img) {
        if (img == null || img.length == 0) {
            return reply(1, "请选择图片", null);
        }
        user.avatar = img;
        user.avatarVersion++;
        log("avatar of " + user.phone + ": " + img.length + " bytes");
        return reply(0, "上传成功", obj("img", avatarUrl(user)));
    }

    private LinkedHashSet<String> applications(String phone) {
        return applications.computeIfAbsent(phone, k -> new LinkedHashSet<>());
    }

    /** Adds (or moves to newest) a product in the user's applications. */
    private void addApplication(String phone, String id) {
        LinkedHashSet<String> ids = applications(phone);
        ids.remove(id);
        ids.add(id);
    }
}
