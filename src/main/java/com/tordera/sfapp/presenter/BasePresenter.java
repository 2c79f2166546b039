/*
 * Base of the page presenters, with the shared way to open a product, a product list or a web
 * page; each opening first sends an action code through ActionSender. Opening a product also
 * rewrites the per-account browse records in the preferences as a {"data":[..]} string, which
 * JsonParser.parseProductList reads back. The destroyed flag is set by destroy() and checked by
 * subclasses before they hand results to their views.
 */
package com.tordera.sfapp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.userCenter.WebActivity;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.Pre1Activity;
import com.tordera.sfapp.view.Pre2Activity;
import com.tordera.sfapp.view.ProductListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 页面跳转, shared by the presenters: each opening sends its action code first.
 */
public class BasePresenter {
    // 页面已销毁, results that arrive later are dropped
    protected boolean destroyed = false;

    /**
     * Once this is set, the subclasses' callbacks no longer touch their views.
     */
    public void destroy() {
        destroyed = true;
    }

    /**
     * Keeps the product in the browse records, then opens its app's application record when it
     * names a lender's app, else its apply page.
     */
    public void openProduct(String code, Activity activity, Product product) {
        // The order of steps is: report the action with the product id, store the record, keep the
        // product, then open a page.
        ActionSender.send(code, product.getId());
        keepRecord(activity, product);
        // The product is kept in ProductHolder.product for the page being opened, alongside the id
        // passed as download_id.
        ProductHolder.product = product;
        // A non-empty package name chooses Pre2Activity. Otherwise the product's link opens in
        // WebActivity, with the product name as its title.
        if (!TextUtils.isEmpty(product.getPackageName())) {
            Intent intent = new Intent(activity, Pre2Activity.class);
            intent.putExtra("download_id", product.getId());
            activity.startActivity(intent);
        } else {
            openWebPage(activity, product.getLink(), product.getName());
        }
    }

    /**
     * Opens a product list: the given one, or with a null list the list of that type from the server.
     */
    public void openProductGroup(String code, Activity activity, int type, String title, List<Product> products) {
        ActionSender.send(code);
        Intent intent = new Intent(activity, ProductListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("sta_type", code);
        // The list is copied into an ArrayList because the extra takes one, which also requires
        // Product to be Parcelable. With a null list no list extra is set.
        if (products != null) {
            intent.putParcelableArrayListExtra("list", new ArrayList<>(products));
        }
        activity.startActivity(intent);
    }

    public void openLink(String code, Activity activity, String url, String title) {
        ActionSender.send(code);
        openWebPage(activity, url, title);
    }

    private void openWebPage(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("webUrl", url);
        intent.putExtra("webTitle", title);
        activity.startActivity(intent);
    }

    // 浏览记录, newest first, one entry per product, kept per account under "recordList" + account
    private void keepRecord(Activity activity, Product product) {
        // The account value from the preferences is appended to the key, so each account has its
        // own records.
        String key = "recordList" + PrefsHelper.getPref(activity, "account");
        // The in-memory Pre1Activity.records is used when it is set; otherwise the saved string is
        // parsed. In the first case this method changes that list itself.
        List<Product> records = Pre1Activity.records != null ? Pre1Activity.records
                : JsonParser.parseProductList(PrefsHelper.getPref(activity, key));
        JSONArray array = new JSONArray();
        try {
            // All entries with the same id are removed before the product goes to index 0, so a
            // product viewed again moves to the front and appears once. For example, [B, A, C]
            // after viewing A becomes [A, B, C].
            for (Iterator<Product> it = records.iterator(); it.hasNext(); ) {
                if (it.next().getId().equals(product.getId())) {
                    it.remove();
                }
            }
            records.add(0, product);
            for (Product record : records) {
                JSONArray tags = new JSONArray(record.getTags());
                // The key names must match those parseProduct reads (min, max, package, colors and
                // the rest), or saved records come back with default values.
                array.put(new JSONObject().put("id", record.getId()).put("name", record.getName())
                        .put("icon", record.getIcon()).put("min", record.getMinAmount())
                        .put("max", record.getMaxAmount()).put("days", record.getDays())
                        .put("rate", record.getRate()).put("applyNum", record.getApplyNum())
                        .put("link", record.getLink()).put("package", record.getPackageName())
                        .put("regTime", record.getRegTime()).put("tags", tags)
                        .put("colors", new JSONArray(record.getTagColors())));
            }
            PrefsHelper.savePref(activity, key, new JSONObject().put("data", array).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
