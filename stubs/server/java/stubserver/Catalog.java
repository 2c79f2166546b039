// Stand-in for the app's backend, which cannot be had: the catalogue (products, lenders, sections,
// notices, ...) read from /stubserver/data.json, its JSON forms and the small web pages built from it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    private static final List<String> PRODUCT_KEYS =
            List.of("name", "min", "max", "days", "tags", "colors", "rate", "applyNum", "desc");

    private static final Gson GSON = new Gson();

    private final JsonObject root;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final String apiUrl;
    private final String webUrl;

    /** A JSON object from key/value pairs; values may be strings, numbers, booleans or JSON elements. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            o.add((String) keyValues[i], value instanceof JsonElement e ? e : GSON.toJsonTree(value));
        }
        return o;
    }

    Catalog(String apiUrl, String webUrl) throws IOException {
        this.apiUrl = apiUrl;
        this.webUrl = webUrl;
        try (InputStream in = Catalog.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) {
                throw new IOException("/stubserver/data.json is not on the classpath");
            }
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : root.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            products.put(p.get("id").getAsString(), p);
        }
    }

    // ---- products ----

    boolean hasProduct(String id) {
        return id != null && products.containsKey(id);
    }

    List<String> productIds() {
        return new ArrayList<>(products.keySet());
    }

    /** The lender's Android app package of a product, "" when it has none. */
    String packageOf(String id) {
        JsonObject p = products.get(id);
        if (p == null || !p.has("lender")) {
            return "";
        }
        return root.getAsJsonObject("lenders").getAsJsonObject(p.get("lender").getAsString())
                .get("package").getAsString();
    }

    boolean isProductPackage(String pkg) {
        return !pkg.isEmpty() && products.keySet().stream().anyMatch(id -> packageOf(id).equals(pkg));
    }

    int number(String id, String key) {
        return products.get(id).get(key).getAsInt();
    }

    /** The product JSON the app gets: always exactly the contract's keys. */
    JsonObject product(String id) {
        JsonObject src = products.get(id);
        String pkg = packageOf(id);
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        for (String key : PRODUCT_KEYS) {
            p.add(key, src.get(key).deepCopy());
        }
        p.addProperty("icon", apiUrl + "img/" + id + ".png");
        p.addProperty("package", pkg);
        p.addProperty("link", pkg.isEmpty() ? webUrl + "apply/" + id : webUrl + "files/" + pkg + ".apk");
        p.add("regTime", src.get("regTime").deepCopy());
        return p;
    }

    JsonArray products(List<String> ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            array.add(product(id));
        }
        return array;
    }

    /** The product ids of the top n products by the given numeric key, highest first. */
    List<String> topBy(String key, int n, List<String> exclude) {
        return products.keySet().stream()
                .filter(id -> !exclude.contains(id))
                .sorted(Comparator.comparingLong((String id) -> products.get(id).get(key).getAsLong()).reversed())
                .limit(n)
                .toList();
    }

    // ---- sections, tiles, other data ----

    List<String> ids(JsonArray array) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : array) {
            ids.add(e.getAsString());
        }
        return ids;
    }

    /** A section that is a plain list of product ids (hot, recom, loanList). */
    List<String> section(String name) {
        return ids(sections().getAsJsonArray(name));
    }

    private JsonObject sections() {
        return root.getAsJsonObject("sections");
    }

    /** Banner items {"img":..,"product":P} of a banner section. */
    JsonArray banners(String name) {
        JsonArray array = new JsonArray();
        for (JsonElement e : sections().getAsJsonArray(name)) {
            JsonObject src = e.getAsJsonObject();
            array.add(obj("img", image(src.get("img").getAsString()),
                    "product", product(src.get("product").getAsString())));
        }
        return array;
    }

    /** Products of drainage list type 1..4, null for an unknown type. */
    JsonArray drainage(String type) {
        JsonArray array = sections().getAsJsonObject("drainage").getAsJsonArray(type);
        return array == null ? null : products(ids(array));
    }

    /**
     * Launch groups {"time":epochSec,"products":[P..]} of section today/tomorrow on {@code day} as
     * {"list":[..]}, with totals: "total" products and "left" places (quota of those not launched yet).
     */
    JsonObject launches(String name, LocalDate day, boolean withTotals) {
        long now = System.currentTimeMillis() / 1000;
        int total = 0;
        int left = 0;
        JsonArray list = new JsonArray();
        for (JsonElement e : sections().getAsJsonArray(name)) {
            JsonObject group = e.getAsJsonObject();
            long time = day.atTime(group.get("hour").getAsInt(), 0).atZone(ZoneId.systemDefault()).toEpochSecond();
            List<String> ids = ids(group.getAsJsonArray("products"));
            list.add(obj("time", time, "products", products(ids)));
            total += ids.size();
            for (String id : ids) {
                left += time > now ? products.get(id).get("quota").getAsInt() : 0;
            }
        }
        return withTotals ? obj("list", list, "total", total, "left", left) : obj("list", list);
    }

    /** Tiles of functionButton type "1" or "2", null for an unknown type. */
    JsonArray tiles(String type) {
        JsonArray src = root.getAsJsonObject("tiles").getAsJsonArray(type);
        if (src == null) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (JsonElement e : src) {
            JsonObject t = e.getAsJsonObject();
            String link = t.has("page") ? webUrl + t.get("page").getAsString()
                    : t.has("link") ? t.get("link").getAsString() : "";
            array.add(obj("title", t.get("title"), "img", image(t.get("img").getAsString()), "link", link,
                    "products", products(ids(t.getAsJsonArray("products")))));
        }
        return array;
    }

    List<String> tickerUsers() {
        return ids(root.getAsJsonArray("ticker"));
    }

    JsonObject about() {
        return root.getAsJsonObject("about").deepCopy();
    }

    /** Cards of the "lists" tab: the credit articles' id and title. */
    JsonArray cards() {
        JsonArray array = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("credit")) {
            array.add(obj("id", e.getAsJsonObject().get("id"), "title", e.getAsJsonObject().get("title")));
        }
        return array;
    }

    // ---- notices and activities ----

    /** "notices" or "activities", newest first, in the app's item form. */
    JsonArray messages(String kind) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray(kind)) {
            JsonObject src = e.getAsJsonObject();
            String id = src.get("id").getAsString();
            boolean article = src.has("article") && src.get("article").getAsBoolean();
            String img = src.has("img") ? src.get("img").getAsString() : "";
            items.add(obj("id", id, "name", src.get("name"), "brief", src.get("brief"),
                    "url", article ? webUrl + "api/articleDetail?id=" + id : "",
                    "img", img.isEmpty() ? "" : image(img), "times", src.get("times")));
        }
        items.sort(Comparator.comparingLong((JsonObject o) -> o.get("times").getAsLong()).reversed());
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    int count(String kind) {
        return root.getAsJsonArray(kind).size();
    }

    private String image(String name) {
        return apiUrl + "img/" + name + ".png";
    }

    // ---- web pages (under /m/) ----

    /** The HTML of a page under /m/, or null when there is no such page. */
    String page(String path, Map<String, String> params, String userPhone) {
        String id = params.getOrDefault("id", "");
        JsonObject credit = find("credit", id);
        JsonObject article = find("notices", id) != null ? find("notices", id) : find("activities", id);
        JsonObject pages = root.getAsJsonObject("pages");
        if (path.startsWith("apply/") && hasProduct(path.substring(6))) {
            JsonObject p = products.get(path.substring(6));
            return html(p.get("name").getAsString(), para(p.get("desc").getAsString())
                    + para("额度：" + p.get("min") + "~" + p.get("max") + "元，最快" + p.get("days").getAsString() + "天放款"
                    + "，日利率：" + p.get("rate") + "%") + "<button>立即申请</button>");
        }
        return switch (path) {
            case "Credit/index" -> {
                StringBuilder links = new StringBuilder();
                for (JsonElement e : root.getAsJsonArray("credit")) {
                    JsonObject c = e.getAsJsonObject();
                    links.append("<li><a href=\"").append(webUrl).append("Credit/detail?id=")
                            .append(c.get("id").getAsString()).append("\">")
                            .append(esc(c.get("title").getAsString())).append("</a></li>");
                }
                yield html("信用中心", "<ul>" + links + "</ul>"
                        + "<button onclick=\"AndroidWebView.changeReg()\">立即申请借款</button>");
            }
            case "Credit/detail" -> credit == null ? null
                    : html(credit.get("title").getAsString(), para(credit.get("text").getAsString()));
            case "Inspect/index" -> html("额度检测", para(pages.get("inspect").getAsString()));
            case "api/help" -> html("新手攻略", para(pages.get("help").getAsString()));
            case "Api/enquiry" ->
                    html("账户查询", para(userPhone == null ? "未登录，请先登录" : "当前账号：" + userPhone));
            case "api/articleDetail" -> article == null ? null : html(article.get("name").getAsString(),
                    para(article.get(article.has("text") ? "text" : "brief").getAsString()));
            default -> null;
        };
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : root.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String para(String text) {
        return "<p>" + esc(text) + "</p>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
