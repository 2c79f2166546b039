/*
 * Fetches product and home data over several signed actions and keeps the last recommendation
 * result in two fields. Each fetch builds a parameter map, usually with the session, a timestamp
 * and a signature, sends it through HttpRequestThread and, on success, parses the body with
 * JsonParser and reports to a listener or ResultCallback. fetchRecommend is the only method that
 * writes products and recommended, and getProductList reads them, so getProductList reflects the
 * most recent successful fetchRecommend. fetchHome also copies four parsed parts of its response
 * into static AppConfig fields.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.AppConfig;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.bean.AboutInfo;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.OrderItem;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.tordera.sfapp.view.ProductDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Product HTTP API. */
public class ProductApi implements ApiContract {

    /**
     * Holds the list already merged by fetchRecommend, not the raw parsed products.
     */
    private List<Product> products;
    private List<Product> recommended;
    private String keyword = "";

    /**
     * Merges products and recommended again, with false as the flag. Before fetchRecommend
     * succeeds both fields are null, so mergeDisplayList receives two nulls. After a fetch, the
     * input is the list that was already merged with true.
     */
    public List<Product> getProductList() {
        return ProductDetailActivity.mergeDisplayList(products, recommended, false);
    }

    /**
     * Delivers three lists in a fixed order: sections to onBanners, order items to onBroadcasts
     * and products to onCuts.
     */
    public void fetchHome(ProductListener listener) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            // The three parses of the same body run in sequence, and each result is delivered
            // before the next parse starts.
            @Override
            public void onSuccess(String body) {
                List<Section> sections = JsonParser.parseSections(body);
                listener.onBanners(sections);
                List<OrderItem> banners = JsonParser.parseOrderItems(body);
                listener.onBroadcasts(banners);
                List<Product> cuts = JsonParser.parseProducts(body);
                listener.onCuts(cuts);

                // The static AppConfig fields are set only after all three listener calls, so code
                // run inside those callbacks still sees the values from the previous fetchHome.
                AppConfig.homeBanners = JsonParser.parseHomeBanners(body);
                AppConfig.homeFunctions = JsonParser.parseHomeFunctions(body);
                AppConfig.homeRecommends = JsonParser.parseHomeRecommends(body);
                AppConfig.homeCuts = JsonParser.parseHomeCuts(body);

            }
        });
    }

    /**
     * All three callbacks share one T, while fetchHome sends them lists of three different element
     * types; this works only because the method takes the raw interface.
     */
    public interface ProductListener <T>{
        void onBanners(List<T> items);
        void onBroadcasts(List<T> items);
        void onCuts(List<T> items);
    }

    public void fetchAbout(ResultCallback callback) {
        // Only the action is sent: no session, timestamp or signature.
        Map<String, String> params = new HashMap<>();
        params.put("at", "User/about");
        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                AboutInfo info = JsonParser.parseAbout(body);
                callback.onResult(info);
            }
        });
    }

    public void fetchRecommend(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/recom");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                // Both fields are overwritten on every success, and products is reassigned to its
                // merged form before the callback. The caller therefore receives the merged list,
                // the same one getProductList later merges again.
                recommended = JsonParser.parseRecommends(body);
                products = JsonParser.parseProducts(body);
                products = ProductDetailActivity.mergeDisplayList(products, recommended, true);
                callback.onResult(products);
            }
        });
    }

    /**
     * Same action as HomeApi.fetchFunctionButtons but with type 1, which is repeated in the
     * signature.
     */
    public void fetchFunctionButtonsType1(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/functionButton");
        params.put("type", "1");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr, "1"));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                List<HomeData> functions = JsonParser.parseHomeDataList(body, "data");
                callback.onResult(functions);
            }
        });
    }

    public void fetchHomeStart(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/homeStart");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                // The reply yields a single product rather than a list.
                Product loan = JsonParser.parseHomeStartProduct(body);
                callback.onResult(loan);
            }
        });
    }

    public void fetchApplyHistory(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Loan/applyHistory");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                // Apply history entries are parsed into Product objects.
                List<Product> records = JsonParser.parseApplyHistory(body);
                callback.onResult(records);
            }
        });
    }
}
