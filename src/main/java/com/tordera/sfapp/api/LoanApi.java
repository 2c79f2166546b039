/*
 * Sends three signed loan requests through HttpRequestThread: fetching a product list, deleting an
 * application and reporting a product. Each builds a map with the route under "at", the session
 * keyword and a timestamp, then signs its own selection of values together with ApiConstants.key.
 * Only loadCutList hands a result back, through ResultCallback; the other two ignore both
 * outcomes.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanApi implements ApiContract {

    public void loadCutList(int type, ResultCallback<List<Product>> callback) {
        String timeStr = RequestUtils.currentTimestamp();
        // Type 5 is sent as 2, and the signature uses the remapped value, so the signed and sent
        // types match.
        if (type == 5) {
            type = 2;
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("at", "User/drainageCutList");
        maps.put("type", type + "");
        maps.put("keyword", ApiConstants.session);
        maps.put("timeStr", timeStr);
        // Each method passes its values to signParams in its own order; here it is session, key,
        // time, then type.
        maps.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr, "" + type));

        HttpRequestThread.execute(maps, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // onError is empty, so the callback is not called at all when the request fails.
                List<Product> list = JsonParser.parseProductList(response);
                callback.onResult(list);
            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }

    /**
     * The id is both sent and placed first in the signature.
     */
    public void deleteApply(String id) {
        String timeStr = RequestUtils.currentTimestamp();

        Map<String, String> maps = new HashMap<>();
        maps.put("at", "Loan/delApply");
        maps.put("keyword", ApiConstants.session);
        maps.put("timeStr", timeStr);
        maps.put("id", id);
        maps.put("sign", RequestUtils.signParams(id, ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(maps, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }

    /**
     * Sends pid and title to the Api/andRoot route, signed as pid, session, title, key, time.
     */
    public void sendAndRoot(String pid, String title) {
        final String timeStr = RequestUtils.currentTimestamp();

        Map<String, String> maps = new HashMap<>();
        maps.put("at", "Api/andRoot");
        maps.put("keyword", ApiConstants.session);
        maps.put("timeStr", timeStr);
        maps.put("pid", pid);
        maps.put("title", title);
        maps.put("sign", RequestUtils.signParams(pid, ApiConstants.session, title, ApiConstants.key, timeStr));

        HttpRequestThread.execute(maps, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }


}
