/*
 * Requests the cut list screen's data from the "Home/newCutList" action in three variants, chosen
 * by the type parameter 1, 2 or 3. Each call builds its own parameter map with the session under
 * "keyword", a fresh timestamp and a signature from RequestUtils.signParams.
 * HttpRequestThread.execute sends the map and hands the body to a ResponseCallback. On success the
 * body is parsed by JsonParser and passed on; on error nothing reaches the caller.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.bean.KeyedList;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Progress;
import com.tordera.sfapp.bean.TimeRecord;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Cut list page API. */
public class CutListApi implements ApiContract {

    /**
     * Type 1: one response feeds two listener calls, first onItems with the grouped list and then
     * onSummary with the progress parsed from the same body, so within one response the items
     * always arrive before the summary.
     */
    public void fetchCutOverview(CutListListener listener) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "1");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        // The type literal is passed into the signature as well, so the sent value and the signed
        // value both carry the same "1".
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr, "1"));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                List<KeyedList<TimeRecord, Product>> items = JsonParser.parseCutList(body, 1);
                listener.onItems(items);
                Progress progress = JsonParser.parseProgress(body);
                listener.onSummary(progress);
            }
        });
    }

    /**
     * T is unbound, and fetchCutOverview takes the raw type, so onItems receives the list of
     * KeyedList groups typed only by whatever cast the caller makes.
     */
    public interface CutListListener <T>{
        void onItems(T items);
        void onSummary(Progress summary);
    }

    public void fetchNewCuts(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "2");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr, "2"));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                List<Product> products = JsonParser.parseProducts(body);
                callback.onResult(products);
            }
        });
    }

    public void fetchCutHistory(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/newCutList");
        params.put("type", "3");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr, "3"));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                // The parser gets 2 here while the request's type is 3; fetchCutOverview pairs
                // type 1 with parser argument 1.
                List<KeyedList<TimeRecord, Product>> items = JsonParser.parseCutList(body, 2);
                callback.onResult(items);
            }
        });
    }
}
