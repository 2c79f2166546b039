/*
 * Loads one page of the activity list from the server and prepends it to a list the caller owns.
 * loadPage builds a signed parameter map and sends it through HttpRequestThread. On a success code
 * it parses the items into a temporary list before merging them. The context is cast to Activity
 * for the request, used for toasts, and cast to PageLoadListener to report the page, so it must be
 * an Activity that implements that interface. cancel() sets a flag that stops a late reply from
 * touching the list or the listener.
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.callback.ActionListView;
import com.tordera.sfapp.userCenter.callback.PageLoadListener;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动列表
 */
public class ActionListModel implements ActionListView {
    // log
    private String logTag = "MyActionModel";
    // 操作上下文
    private Context context;
    // 返回
    private boolean cancelled = false;

    // 传递参数并初始化
    public ActionListModel(Context context) {
        this.context = context;
    }

    /**
     * This only raises a flag; a request already in flight still completes, and its error toast
     * still shows.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void loadPage(final int page, final List<ListItem> records) {
        // 加载活动的请求
        String timestamp = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/Active?");
        params.put("keyword", ApiConstants.session);
        params.put("page", String.valueOf(page));
        params.put("timeStr", timestamp);
        // The signature covers the session, page number, key and timestamp. timeStr must carry the
        // same timestamp, which is why both use the one value taken above.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, String.valueOf(page), ApiConstants.key, timestamp));

        HttpRequestThread.send((Activity) context, params, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                // 初始化活动
                List<ListItem> tempRecord = new ArrayList<>();

                // 得到返回结果并解析
                ApiResult result = JsonParser.parseListResult(responseText, tempRecord);

                // 检查初始化的List，判断是否已经加载完全
                boolean loadingMore = tempRecord.size() > 0;

                // Any code other than "0", including a null code, shows the server message and
                // leaves records unchanged.
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // The flag is checked here, at reply time, so a reply arriving after cancel()
                    // is dropped. A page of 10 items calls onPageLoaded(true, 10). An empty page
                    // calls onPageLoaded(false, 0), the only case where loadingMore is false.
                    if (!cancelled) {
                        // 把新加载的Item添加到列表头部
                        records.addAll(0, tempRecord);
                        // 返回是否已经加载完成
                        ((PageLoadListener) context).onPageLoaded(loadingMore, tempRecord.size());
                    }
                }
            }
        });
    }

    // 返回activity调用的listview
    public ActionListView asListView() {
        // Returns this same object, typed as its interface.
        return this;
    }

}
