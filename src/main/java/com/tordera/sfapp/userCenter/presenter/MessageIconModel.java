/*
 * Decides whether the notification and activity icons on the main page show a new-item marker.
 * showMessageIcons sends a signed request and runs JsonParser.parseNotice on the reply. It then
 * compares, for each icon, a count held in UserCache with a count stored in preferences under
 * "msgNotification" or "msgAction". When the cached count is larger, the doc image is loaded at 20
 * by 20 pixels; otherwise the arr image is loaded unresized. Either load falls back to
 * AppUtil.getErrorResId on failure. The context must be an Activity.
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.callback.MessageIconView;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理不同数目的消息
 */
public class MessageIconModel implements MessageIconView {
    // log
    private String logTag = "MyMsgModel";
    // 操作上下文
    private Context context;
    // 页面是否销毁
    private boolean destroyed = false;

    // 初始化
    public MessageIconModel(Context context) {
        // The context is cast to Activity for the request and also used for preferences, toasts
        // and Picasso.
        this.context = context;
    }

    // 返回MessageIconView接口
    public MessageIconView asMessageIconView(){
        // Returns this same object, typed as MessageIconView.
        return this;
    }


    /**
     * 获取通知、动态数量
     */
    @Override
    public void showMessageIcons(final ImageView imgNotificatons, final ImageView imgActions) {
        // 发送加载新消息的请求
        String timestamp = RequestUtils.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/message?");
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timestamp);
        // Signed over session, key and timestamp only, like the other requests that carry no page
        // or content.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timestamp));


        HttpRequestThread.send((Activity) context, params, new ResponseCallback(){
            @Override
            public void onError(int errorCode, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                Logger.log(logTag, responseText);

                // Below, only the code and message are read from result; the two counts compared
                // come from UserCache.
                ApiResult result = JsonParser.parseNotice(responseText);

                // On a failure code both icons are left as they were.
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // Preference values are strings. A null or empty one counts as zero; any other
                    // must be a decimal integer, or Integer.parseInt throws NumberFormatException.
                    String nyNotifications = PrefsHelper.getPref(context, "msgNotification");
                    String myAction = PrefsHelper.getPref(context, "msgAction");
                    Logger.log(logTag, "" + nyNotifications);
                    Logger.log(logTag, "" + myAction);

                    // 设置ActionsImage（在页面没有被destroy的情况下）
                    if (!destroyed){

                        int displayAction;

                        if (TextUtils.isEmpty(myAction)) {
                            displayAction = 0;
                        } else {
                            displayAction = Integer.parseInt(myAction);
                        }

                        // Example: actionCount 5 with a stored "3" gives 5 - 3 = 2 > 0, so the
                        // marker shows. A stored "5" or "7" gives 0 or less, so the plain arrow
                        // shows.
                        boolean actionsFlag = UserCache.actionCount - displayAction > 0;

                        if (actionsFlag) {
                            // Only the marker image is resized to 20 by 20; the arrow loads at its
                            // own size.
                            Picasso.with(context).load(R.mipmap.doc).error(AppUtil.getErrorResId(context)).resize(20, 20).into(imgActions);
                        } else {
                            Picasso.with(context).load(R.mipmap.arr).error(AppUtil.getErrorResId(context)).into(imgActions);
                        }

                        int displayNote;

                        if (TextUtils.isEmpty(nyNotifications)) {
                            displayNote = 0;
                        }
                        else {
                            displayNote = Integer.parseInt(nyNotifications);
                        }

                        // Same rule for notifications. notificationCount 0 with an empty
                        // preference gives 0 - 0 = 0, so no marker is shown.
                        boolean notificationFlag = UserCache.notificationCount - displayNote > 0;

                        if (notificationFlag) {
                            Picasso.with(context).load(R.mipmap.doc).error(AppUtil.getErrorResId(context)).resize(20, 20).into(imgNotificatons);
                        } else {
                            Picasso.with(context).load(R.mipmap.arr).error(AppUtil.getErrorResId(context)).into(imgNotificatons);
                        }

                    }

                }
            }
        });
    }


}
