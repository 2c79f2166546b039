/*
 * Loads home page data with two signed requests: the function button list, and a combined "loan"
 * response that is split into banner sections and products. Each method builds a fresh parameter
 * map holding the session, a timestamp and a signature, sends it through HttpRequestThread, and on
 * success parses the body with JsonParser before calling the caller back. Failures produce no
 * callback.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.bean.HomeData;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.bean.Section;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Home page API — function buttons, sections and products. */
public class HomeApi implements ApiContract {

    /**
     * Sends type 2 and signs with the same "2"; ProductApi.fetchFunctionButtonsType1 asks the same
     * action for type 1. The buttons are read from the body's "data" field.
     */
    public void fetchFunctionButtons(ResultCallback callback) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "Home/functionButton");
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
                List<HomeData> labels = JsonParser.parseHomeDataList(body, "data");
                callback.onResult(labels);
            }
        });
    }

    public void fetchBanners(HomeListener listener) {
        String timeStr = RequestUtils.currentTimestamp();
        Logger.log("getBannerData ");


        Map<String, String> params = new HashMap<>();
        params.put("at", "loan");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        // No type parameter is sent here, so the signature covers only the session, key and
        // timestamp.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));

        HttpRequestThread.execute(params, new ResponseCallback() {
            @Override
            public void onError(int statusCode, String message) {
                // Errors are ignored.
            }

            @Override
            public void onSuccess(String body) {
                // Both lists come from the one body, delivered to onBanners before onProducts.
                List<Section> sections = JsonParser.parseSections(body);
                listener.onBanners(sections);
                List<Product> products = JsonParser.parseProducts(body);
                listener.onProducts(products);
            }
        });
    }

    public interface HomeListener <T>{
        void onBanners(List<T> items);
        void onProducts(List<T> items);
    }

}
