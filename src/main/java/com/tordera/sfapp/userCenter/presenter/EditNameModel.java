/*
 * Sends a changed nickname to the server and closes the editing screen when the server accepts it.
 * submitName URL-decodes the name, signs the request and sends it through HttpRequestThread. The
 * view passed in is a progress indicator, and both reply paths hide it. The context must be an
 * Activity, because it is cast both to send the request and to call finish().
 */
package com.tordera.sfapp.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.JsonParser;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.callback.NameEditor;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 更改昵称的逻辑类
 */
public class EditNameModel implements NameEditor {
    // log输出
    private String logTag = "EditNameModel";
    // 操作的上下文
    private Context context;
    // 为true时修改成功后不关闭页面
    private boolean keepOpen = false;

    // 初始化，传递上下文参数
    public EditNameModel(Context context) {
        // The same context serves toasts, the request cast and finish(), so it must be the
        // Activity hosting the editor.
        this.context = context;
    }

    // 返回NameEditor接口
    public NameEditor asEditor(){
        return this;
    }

    // 提交新昵称
    @Override
    public void submitName(final View view, String name) {
        // 点击时获取的timestamp
        String timestamp = RequestUtils.currentTimestamp();

        // 对名称进行URL解码
        String new_Name = "";
        // If decoding throws UnsupportedEncodingException, the empty default stays in place and is
        // sent as the name.
        try {
            new_Name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 请求参数
        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/userName?");
        params.put("keyword", ApiConstants.session);
        params.put("name", new_Name);
        params.put("timeStr", timestamp);
        // Session, key and timestamp are the same values that go into keyword and timeStr; the
        // timestamp is taken once at the top of the method.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, name, ApiConstants.key, timestamp));

        // 发出名字更新的请求
        HttpRequestThread.send((Activity)context, params, new ResponseCallback(){
            @Override
            public void onError(int errorCode, String message) {
                // The indicator is hidden on failure as well as on success, so it never stays
                // visible after a reply.
                view.setVisibility(View.GONE);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseText) {
                Logger.log(logTag, responseText);

                // 隐藏进度图标
                view.setVisibility(View.GONE);

                // 解析修改结果
                ApiResult result = JsonParser.parseResult(responseText);

                // 更改失败
                if (!TextUtils.equals(result.getCode(), "0")) {
                    // On a failure code the screen stays open and only the server message is
                    // shown.
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // 更改成功
                else{
                    // keepOpen starts false, so by default a success finishes the Activity and
                    // returns to the previous screen; when it is true the screen stays.
                    if (!keepOpen) {
                        // 返回上一界面
                        ((Activity)context).finish();
                    }
                }
            }
        });
    }
}
