/*
 * Loads one page of the notice list from the server and prepends it to a list the caller owns.
 * loadPage sends a signed request with the page number through HttpRequestThread and logs the raw
 * reply. On code "0" it merges the parsed items and reports the page count to the context as a
 * PageLoadListener. The context must therefore be an Activity implementing PageLoadListener.
 * cancel() only keeps late replies from changing the list or calling the listener.
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.callback.NoticeListView;
import com.tordera.sfapp.userCenter.callback.PageLoadListener;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知列表
 */
public class NoticeListModel implements NoticeListView {
    // log
    private String logTag = "MyNotifiModel";
    private Context context;
    // 返回
    private boolean cancelled = false;

    // 传递参数并初始化
    public NoticeListModel(Context context) {
        // This one context is used for toasts, the Activity cast and the listener cast.
        this.context = context;
    }


    @Override
    public void cancel() {
        // The request is not stopped; the flag is checked only when a successful reply arrives.
        cancelled = true;
    }

    @Override
    public void loadPage(final int page, final List<ListItem> records) {
        // 发送请求
        String timestamp = RequestUtils.currentTimestamp();

        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/notice?");
        params.put("keyword", ApiConstants.session);
        params.put("page", String.valueOf(page));
        params.put("timeStr", timestamp);
        // The signature covers session, page, key and the same timestamp sent as timeStr.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, String.valueOf(page), ApiConstants.key, timestamp));

        HttpRequestThread.send((Activity)context, params, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                // The raw reply is logged before parsing, on success replies only.
                Logger.log(logTag, responseText);
                // 返回的List
                List<ListItem> tempRecord = new ArrayList<>();

                // 获取result
                ApiResult result = JsonParser.parseListResult(responseText, tempRecord);

                // 本页是否有数据
                boolean loadingMore = tempRecord.size() > 0;

                // A non-"0" or null code toasts the message and leaves records and the listener
                // untouched.
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    if (!cancelled) {
                        // New items go to the front of records in server order. With 4 existing
                        // items and a page of 3, the three new ones take indexes 0 to 2 and the
                        // old ones move to 3 to 6, and onPageLoaded(true, 3) follows.
                        records.addAll(0, tempRecord);
                        ((PageLoadListener) context).onPageLoaded(loadingMore, tempRecord.size());
                    }
                }
            }
        });
    }

    // 返回主页面的view对象
    public NoticeListView asListView() {
        // Returns this same object, typed as NoticeListView.
        return this;
    }

}
