/*
 * Uploads a picture file to the server's user/userPhoto endpoint on a background thread and
 * reports the outcome through a Handler. The constructor builds the signed request parameters, and
 * run() turns every parameter except TYPE into a multipart part: img is sent as a file and the
 * rest as UTF-8 text. The response body, or a fixed failure text when the body is empty, is posted
 * to UploadHandler, which calls the Resettable's reset() only when a body arrived. The Handler is
 * built in the constructor, so the constructing thread needs a Looper, and start() must be used so
 * the network work leaves that thread.
 */
package com.tordera.sfapp.userCenter.imageupload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.callback.Resettable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * 图片上传接口请求Task
 */
public class ImageUploadTask extends Thread {
    private Map<String, String> params;// 接口请求URL的参数
    private Handler handler;// 用于接收接口请求结果

    /**
     * 传入上传成功后的回调及图片路径
     */
    public ImageUploadTask(Resettable context, String path) {
        // The handler binds to the constructing thread's Looper, so handleMessage runs there and
        // not on the upload thread.
        handler = new UploadHandler(this, context);// 创建一个Handler
        String timeStr = RequestUtils.currentTimestamp();// 获取当前时间字符串
        params = new HashMap<>();
        // TYPE is never sent as a part; run() appends it to the base URL to form the request
        // address.
        params.put("TYPE", "user/userPhoto?");// 请求接口的type值

        // 向params中添加参数
        params.put("keyword", ApiConstants.session);
        params.put("timeStr", timeStr);
        // The signature is the MD5 of the session, ApiConstants.key and timeStr joined with
        // underscores, with null or empty values skipped.
        params.put("sign", RequestUtils.signParams(ApiConstants.session, ApiConstants.key, timeStr));
        // This is a local file path; run() uploads the file it names instead of sending the path
        // as text.
        params.put("img", path);

    }

    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();// 用于接收接口返回的结果
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

        // When no base URL has been set, the req_url string resource is used and stored in
        // ServerConfig for later requests.
        if (TextUtils.isEmpty(ServerConfig.reqUrl)) {
            ServerConfig.reqUrl = AnalyticsApplication.getAppContext().getResources().getString(R.string.req_url);
        }
        String name = params.get("TYPE");
        // The TYPE value ends in '?', which leaves an empty query on the URL; all parameters
        // travel in the multipart body.
        String strReq = ServerConfig.reqUrl + name;

        HttpClient client = new DefaultHttpClient();
        try {

            Iterator<Map.Entry<String, String>> it = null;// 参数迭代器
            if (params != null && !params.isEmpty()) {// 把参数放入请求实体中
                it = params.entrySet().iterator();  // 利用迭代器输出map中的内容
                Map.Entry<String, String> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    ContentBody body;
                    // Every entry except TYPE becomes a part, in HashMap iteration order, which is
                    // unspecified.
                    if (!TextUtils.equals(entry.getKey(), "TYPE")) {
                        if ("img".equals(entry.getKey())) {
                            body = new FileBody(new File(entry.getValue()));
                            entity.addPart(entry.getKey(), body);
                            continue;
                        }
                        body = new StringBody(entry.getValue(), Charset.forName("UTF-8"));
                        entity.addPart(entry.getKey(), body);
                    }
                }
            }

            Log.d("httpImageUpload", "strReq = " + strReq);
            HttpPost httppost = new HttpPost(strReq);
            httppost.setEntity(entity);
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            Log.d("httpImageUpload", "entity = " + httppost.getEntity());

            HttpResponse response = client.execute(httppost);
            Log.d("httpImageUpload", "StatusCode = " + response.getStatusLine().getStatusCode());
            // Only a 200 response has its body read; any other status leaves builder empty, and
            // that is reported below as a failure.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                InputStream is = response.getEntity().getContent();
                BufferedReader br;   //换行读取，适合文本较多时采用
                br = new BufferedReader(new InputStreamReader(is));
                String readline;

                while ((readline = br.readLine()) != null) {
                    builder.append(readline);
                }
                br.close(); //关闭流
            }
        } catch (IllegalArgumentException | IOException e) {
            // I/O and argument errors are only printed; they leave builder empty, so they also end
            // in the failure message.
            e.printStackTrace();
        } finally {
            // Shuts down the client's connections whether or not the request succeeded.
            client.getConnectionManager().shutdown();
        }

        Message message;
        String result = builder.toString();
        // An empty body counts as a failure even when the status was 200.
        if (result.length() > 0) {// 接口请求有结果数据获得
            // 获得Handler的一个Message,用于封装消息
            message = Message.obtain();
            message.obj = result;
            message.what = 0;// 已从服务器获得结果数据
            handler.sendMessage(message);// 发送消息
        } else {
            message = Message.obtain();
            message.obj = "网络不稳定，请求失败";
            message.what = 1;// 请求失败
            handler.sendMessage(message);
        }
    }


    /**
     * Handler static nested class
     */
    private static final class UploadHandler extends Handler {
        /**
         * This callback gets reset() once for each upload that returned a non-empty body.
         */
        private Resettable callback;
        private ImageUploadTask owner;

        private UploadHandler(ImageUploadTask owner, Resettable callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;// 得到返回的结果
            if (owner == null) {
                Logger.error("httpImageUpload", "instance == null");
                return;
            }
            if (msg.what == 1) {
                Logger.info("httpImageUpload", ",HTTP_RESPONSE_ERROR = " + result);
            } else if (msg.what == 0) {
                Logger.info("httpImageUpload", "HTTP_RESPONSE_SUCCESS = " + result);
                // reset() is the only signal the caller receives; failures are only logged.
                callback.reset();
            }
            // Clears any other messages still queued on this handler once one result has been
            // handled.
            owner.handler.removeCallbacksAndMessages(null);
        }
    }

}
