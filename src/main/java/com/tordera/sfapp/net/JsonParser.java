/*
 * Turns server response strings into the app's beans with org.json. Every public method starts
 * from root, which gives an empty object for empty or malformed text. It then goes through data,
 * object, item or array, which give empty containers for missing keys, and the opt getters fill
 * defaults (empty strings, 0, false). Product fields are read only in parseProduct, and both the
 * lists here and the browse records saved by BasePresenter depend on it. Only isSuccess looks at
 * code; parseCollectProduct and parseHomeStartProduct use it to decide on null.
 */
package com.tordera.sfapp.net;

import android.text.TextUtils;

import com.tordera.sfapp.bean.AboutInfo;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.KeyedList;
import com.tordera.sfapp.bean.Order;
import com.tordera.sfapp.bean.OrderItem;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Progress;
import com.tordera.sfapp.bean.Section;
import com.tordera.sfapp.bean.TimeRecord;
import com.tordera.sfapp.view.fragment.card.CardItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the answers of the server, shaped {"code":0,"msg":"..","data":..}. A failed answer or a
 * missing key gives empty lists and default values, so the views never see null lists; a single
 * product of a failed answer is null.
 */
public class JsonParser {

    /**
     * The stack trace is printed and parsing goes on with an empty object, so callers need no null
     * checks.
     */
    private static JSONObject root(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Also covers a key whose value is not an object, such as "data":[..], which optJSONObject
     * reports as null.
     */
    private static JSONObject object(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    private static JSONObject data(String response) {
        return object(root(response), "data");
    }

    /**
     * A non-object element, such as a string or null inside the array, becomes an empty object.
     * The element still produces a bean with default values, so the list keeps its length.
     */
    private static JSONObject item(JSONArray array, int index) {
        JSONObject object = array.optJSONObject(index);
        return object == null ? new JSONObject() : object;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    // 产品
    private static Product parseProduct(JSONObject json) {
        // Missing keys become "" for strings and 0 for numbers. rate passes 0 as its default
        // because optDouble would otherwise give NaN.
        Product product = new Product();
        product.setId(json.optString("id"));
        product.setName(json.optString("name"));
        product.setIcon(json.optString("icon"));
        product.setMinAmount(json.optInt("min"));
        product.setMaxAmount(json.optInt("max"));
        product.setDays(json.optString("days"));
        product.setRate((float) json.optDouble("rate", 0));
        product.setApplyNum(json.optInt("applyNum"));
        product.setLink(json.optString("link"));
        product.setPackageName(json.optString("package"));
        // regTime is a long. In parseHomeStartProduct the same field holds the seconds left.
        product.setRegTime(json.optLong("regTime"));
        JSONArray tags = array(json, "tags");
        JSONArray colors = array(json, "colors");
        // The number of tags decides the length of both lists. Colors are matched by index, with
        // "#999999" for missing ones: 3 tags and 1 color give the 2nd and 3rd tag that grey.
        // Colors past the last tag are ignored.
        for (int i = 0; i < tags.length(); i++) {
            // The lists are filled through getTags and getTagColors, so Product has to provide
            // them non-null.
            product.getTags().add(tags.optString(i));
            product.getTagColors().add(colors.optString(i, "#999999"));
        }
        return product;
    }

    private static List<Product> parseProducts(JSONArray array) {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            products.add(parseProduct(item(array, i)));
        }
        return products;
    }

    public static boolean isSuccess(String response) {
        // The default -100 makes a missing code, or an unparsable answer, count as failure. Only
        // an explicit 0 is success.
        return root(response).optInt("code", -100) == 0;
    }

    // 热更新: whether a patch waits for this version
    public static boolean needsUpdate(String response) {
        // Gives false when data or update is missing.
        return data(response).optBoolean("update");
    }

    // 产品列表 {"data":{"list":[..]}}
    public static List<Product> parseProducts(String response) {
        // Reads data.list, unlike parseProductList, which reads data itself as the array.
        return parseProducts(array(data(response), "list"));
    }

    // 产品列表 {"data":[..]}, also the browse records kept in the preferences
    public static List<Product> parseProductList(String response) {
        // optJSONArray gives null when data is an object or absent, and that becomes an empty
        // list. This is the shape that keepRecord writes.
        JSONArray array = root(response).optJSONArray("data");
        return parseProducts(array == null ? new JSONArray() : array);
    }

    public static List<Product> parseApplyHistory(String response) {
        return parseProductList(response);
    }

    public static List<Product> parseRecommends(String response) {
        return parseProducts(array(data(response), "recom"));
    }

    public static Product parseCollectProduct(String response) {
        // On success, data itself is the product. A success without data gives a product with
        // default fields, not null.
        return isSuccess(response) ? parseProduct(data(response)) : null;
    }

    // 首页在线人数和新口子倒计时: the online count as maxAmount, the seconds left as regTime
    public static Product parseHomeStartProduct(String response) {
        // A failure gives null, which HomePresenter checks before it uses the fields.
        if (!isSuccess(response)) {
            return null;
        }
        JSONObject json = data(response);
        Product product = new Product();
        product.setMaxAmount(json.optInt("online"));
        product.setRegTime(json.optLong("left"));
        return product;
    }

    // 轮播图
    public static List<Section> parseSections(String response) {
        List<Section> sections = new ArrayList<>();
        // Each banner entry gives img and its nested product. A missing product still yields a
        // Product with default values.
        JSONArray array = array(data(response), "banner");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = item(array, i);
            Section section = new Section();
            section.setImage(json.optString("img"));
            section.setProduct(parseProduct(object(json, "product")));
            sections.add(section);
        }
        return sections;
    }

    // 下款播报
    public static List<OrderItem> parseOrderItems(String response) {
        List<OrderItem> items = new ArrayList<>();
        // Each order entry gives user, amount and its nested product, with the same defaults.
        JSONArray array = array(data(response), "order");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = item(array, i);
            OrderItem item = new OrderItem();
            item.setUser(json.optString("user"));
            item.setAmount(json.optInt("amount"));
            item.setProduct(parseProduct(object(json, "product")));
            items.add(item);
        }
        return items;
    }

    // 功能入口: link is a url on the home page and a short text on the loan page
    public static List<HomeData> parseHomeDataList(String response, String key) {
        // The array is read from the top level under the caller's key, not from data as in
        // parseHomeFunctions.
        return parseHomeData(array(root(response), key));
    }

    private static List<HomeData> parseHomeData(JSONArray array) {
        List<HomeData> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = item(array, i);
            HomeData homeData = new HomeData();
            homeData.setTitle(json.optString("title"));
            homeData.setImage(json.optString("img"));
            homeData.setLink(json.optString("link"));
            // The nested products of each entry are parsed with the same rules as any product
            // list.
            homeData.products.addAll(parseProducts(array(json, "products")));
            list.add(homeData);
        }
        return list;
    }

    // 新口子分组: each group's launch time with its products; type tells today (1) from tomorrow (2)
    public static List<KeyedList<TimeRecord, Product>> parseCutList(String response, int type) {
        List<KeyedList<TimeRecord, Product>> groups = new ArrayList<>();
        // type is copied into every TimeRecord because the answer does not carry it. time is the
        // group's timestamp exactly as sent.
        JSONArray array = array(data(response), "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = item(array, i);
            TimeRecord record = new TimeRecord();
            record.setType(type);
            record.setTimestamp(json.optLong("time"));
            groups.add(new KeyedList<>(record, parseProducts(array(json, "products"))));
        }
        return groups;
    }

    // 今日上新
    public static Progress parseProgress(String response) {
        // Missing values give 0 for both total and left.
        JSONObject data = data(response);
        Progress progress = new Progress();
        progress.setTotal(data.optInt("total"));
        progress.setLeft(data.optInt("left"));
        return progress;
    }

    // 版本更新: see UpdateChecker for the fields
    public static Order parseUpdateInfo(String response) {
        JSONObject data = data(response);
        // Here Order carries the update fields. force is false when absent.
        Order order = new Order();
        order.setVersionCode(data.optInt("versionCode"));
        order.setVersionName(data.optString("versionName"));
        order.setUrl(data.optString("url"));
        order.setDescribe(data.optString("describe"));
        order.setForce(data.optBoolean("force"));
        return order;
    }

    // 合作方式
    public static AboutInfo parseAbout(String response) {
        JSONObject data = data(response);
        AboutInfo info = new AboutInfo();
        info.setMail(data.optString("mail"));
        info.setWx(data.optString("wx"));
        return info;
    }

    public static List<CardItem> parseCardItems(String response) {
        List<CardItem> cards = new ArrayList<>();
        for (int i = 0; i < array(data(response), "cards").length(); i++) {
            cards.add(new CardItem());
        }
        return cards;
    }

    public static List<Section> parseHomeBanners(String response) {
        // The same banner array under data as in parseSections.
        return parseSections(response);
    }

    public static List<HomeData> parseHomeFunctions(String response) {
        // The function array under data, parsed the same way as the entries of parseHomeDataList.
        return parseHomeData(array(data(response), "function"));
    }

    public static List<Product> parseHomeRecommends(String response) {
        // The recom array under data, as in parseRecommends.
        return parseRecommends(response);
    }

    public static List<Product> parseHomeCuts(String response) {
        // The data.list array, read as in parseProducts.
        return parseProducts(response);
    }
}
