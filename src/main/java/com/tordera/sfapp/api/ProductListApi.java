/*
 * Loads one page of the product list from the "lists" action and splits the reply into products
 * and card items for a listener; on error no listener method runs.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.api.contract.ApiContract;
import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.tordera.sfapp.view.fragment.card.CardItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Product list API. */
public class ProductListApi implements ApiContract {

    public void fetchList(int page, ProductListListener listener) {
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("at", "lists");
        // The page number travels as a string but is left out of the signature, which covers only
        // the session, key and timestamp.
        params.put("page", String.valueOf(page));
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
                // Products reach onProducts before the cards are parsed and sent to onCards, both
                // from the same body.
                List<Product> products = JsonParser.parseProducts(body);
                listener.onProducts(products);
                List<CardItem> cards = JsonParser.parseCardItems(body);
                listener.onCards(cards);
            }
        });
    }

    /**
     * T is shared by both methods even though fetchList passes Product and CardItem lists, so
     * callers receive it as the raw type.
     */
    public interface ProductListListener<T> {
        void onProducts(List<T> items);
        void onCards(List<T> items);
    }
}
