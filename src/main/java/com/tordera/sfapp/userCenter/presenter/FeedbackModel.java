/*
 * Submits feedback text and contact details and closes the screen when the server accepts them.
 * submit shows the given progress view, URL-decodes both fields, signs the request and sends it.
 * On reply it hides the view and toasts the server message whatever the code. cancel() sets a flag
 * that only stops the view from being shown or hidden; toasts and finish() still run on a reply.
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.callback.FeedbackSubmitter;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户反馈
 */
public class FeedbackModel implements FeedbackSubmitter{
    // 取消
    private boolean cancelled = false;
    // 操作上下文
    private Context context;

    // 初始化
    public FeedbackModel(Context context) {
        // The context must be an Activity, because it is cast both for sending and for finish().
        this.context = context;
    }

    // 取消了反馈操作
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void submit(final String feedback, final String contact, final View view) {
        // A submit after cancel() still sends the request; only the view is left alone.
        if (!cancelled){
            view.setVisibility(View.VISIBLE);
        }

        // 对内容和联系方式进行URL解码
        String new_content="";
        String new_contact="";

        // Both decodes share one try block. If the first throws, both fields are sent empty; if
        // only the second throws, only the contact is empty.
        try {
            new_content = URLDecoder.decode(feedback, "UTF-8");
            new_contact = URLDecoder.decode(contact, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 反馈点击时获取的timestamp
        String timestamp = RequestUtils.currentTimestamp();

        // 添加Post Body
        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/feedback?");
        params.put("contact", new_contact);
        params.put("content", new_content);
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timestamp);
        // Unlike the page and name requests, this signature covers only session, key and
        // timestamp, not the content or contact.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timestamp));

        // 发出反馈请求
        HttpRequestThread.send((Activity) context, params, new ResponseCallback() {
            @Override
            public void onError(int errorCode, String message) {
                if (!cancelled){
                    view.setVisibility(View.GONE);
                }
                // Errors are toasted even after cancel().
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            // Unlike the other presenters, this shows the message on success as well as failure.
            // Only code "0" finishes the Activity, and it does so even after cancel().
            @Override
            public void onSuccess(String responseText) {
                if (!cancelled){
                    view.setVisibility(View.GONE);
                }

                // 解析请求结果
                ApiResult result = JsonParser.parseResult(responseText);

                // 提示请求结果
                Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                // 更改成功
                if (TextUtils.equals(result.getCode(), "0")) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    // 返回FeedbackSubmitter接口
    public FeedbackSubmitter asFeedbackSubmitter(){
        // Returns this same object, typed as FeedbackSubmitter.
        return this;
    }
}
