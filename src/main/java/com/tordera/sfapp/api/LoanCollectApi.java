/*
 * Sends one "Loan/collect" request for a product id and phone number, and returns the product
 * parsed from the reply through the callback; on error the callback is never called.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.HashMap;
import java.util.Map;

/** Loan collect API. */
public class LoanCollectApi implements ApiContract {

    public void collect(String id, String phone, ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();

        Map<String, String> params = new HashMap<>();
        params.put("at", "Loan/collect");
        params.put("phone", phone);
        params.put("id", id);
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        // The signature takes its inputs in the order id, session, phone, key, timestamp. That
        // order differs from the order the map is filled in, which has no effect because a HashMap
        // keeps no order.
        params.put("sign", RequestUtils.signParams(id, ApiConstants.session, phone, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                Product product = JsonParser.parseCollectProduct(body);
                callback.onResult(product);
            }
        });
    }
}
