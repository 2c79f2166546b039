/*
 * Runs one HTTP request per thread instance against the configured server and delivers the body
 * back through a Handler. send checks the login state, create drops the secret entry, and run
 * builds the URL and a multipart form from the parameter map. run then executes a POST or GET and
 * posts a Message: what 0 carries the body, and what 1 carries an error text. ResponseHandler
 * calls onSuccess or onError on the thread that built the Handler, and it keeps a shared failure
 * count that limits how often a network error toast appears.
 */
package com.tordera.sfapp.userCenter.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.sfapp.R;
import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestThread extends Thread {

    private String action;
    private boolean postRequest;
    private Map<String, String> params;
    private ResponseCallback callback;
    private Handler handler;
    private List<String> requestedTypes = new ArrayList<String>();//正在发送的请求类型

    /**
     * The Handler is built here, on the caller's thread; a Handler made with no argument binds to
     * the current thread's Looper, so that thread needs one and it receives the callbacks.
     */
    private HttpRequestThread(Map<String, String> params, ResponseCallback callback) {
        this.callback = callback;
        this.params = params;
        this.handler = new ResponseHandler(this);
    }

    private static final class ResponseHandler extends Handler {
        private HttpRequestThread owner;

        private ResponseHandler(HttpRequestThread owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;
            if (owner == null) {
                Logger.log("HttpP", "instance == null");
                return;
            }
            // The codes come from run: 1 means no body was read, 0 means a non-empty body.
            if (msg.what == 1) {
                // 服务异常
                Logger.log(owner.action + ",HTTP_RESPONSE_ERROR = " + result);
                // run always puts text into error messages, so onError gets reason 100 with that
                // text.
                if (owner.callback != null && !TextUtils.isEmpty(result)) {
                    owner.callback.onError(msg.arg1, result);
                }
                com.tordera.sfapp.net.HttpRequestThread.errorCount++;//每失败一次就累加
                // The toast needs at least a second failure in a row and five minutes since the
                // last toast. The first failure makes the count 1 and shows nothing; the second
                // makes it 2 and shows the toast if lastToastTime is more than 300000 ms old.
                if (com.tordera.sfapp.net.HttpRequestThread.errorCount > 1 && //失败次数一次以后
                        System.currentTimeMillis() - com.tordera.sfapp.net.HttpRequestThread.lastToastTime > 300000L) { // 5分钟
                    com.tordera.sfapp.net.HttpRequestThread.lastToastTime = System.currentTimeMillis();
                    Toast.makeText(AnalyticsApplication.getAppContext(), "访问出错，请检查网络", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 0) {
                com.tordera.sfapp.net.HttpRequestThread.errorCount = 0;//每次成功，错误就清零
                Logger.log(owner.action + ",HTTP_RESPONSE_SUCCESS = " + result);
                if (owner.callback != null) {
                    owner.callback.onSuccess(result);
                }
            }

            // Clears anything else still queued on this handler once a response has been handled.
            owner.handler.removeCallbacksAndMessages(null);
        }
    }


    //去掉secret参数后创建请求线程
    private static HttpRequestThread create(Map<String, String> params, ResponseCallback callback) {
        // Removes the entry from the caller's own map, so it is gone there too and never reaches
        // the URL or the form.
        params.remove("secret");
        return new HttpRequestThread(params, callback);
    }

    /**
     * 发送POST请求，未登录时只允许发送登录相关的请求，否则转去登录
     */
    public static void send(Activity activity, Map<String, String> params,
                            ResponseCallback callback) {
        // An empty session means no login. Then only the three login TYPE values go through; any
        // other request restarts the app and never reaches the callback.
        if (TextUtils.isEmpty(ApiConstants.session)) {// 未登录
            if (!TextUtils.equals(params.get("TYPE"), "Login/login?") &&
                    !TextUtils.equals(params.get("TYPE"), "Login/sendMsg?") &&
                    !TextUtils.equals(params.get("TYPE"), "Login/isLogin?")) {
                RequestUtils.restartApp(activity);
                return;
            }
        }
        HttpRequestThread thread = create(params, callback);
        // send always chooses POST, so the GET branch in run is not reached through this method.
        thread.postRequest = true;
        thread.start();
    }

    @Override
    public void run() {
        Message msg;
        MultipartEntity formEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        StringBuilder urlParam, strParam;

        String type = params.get("TYPE");
        for (String tmp : requestedTypes) {
            if (TextUtils.equals(tmp, type)) {
                // 已经发送过类型为TYPE的请求
                return;
            }
        }
        requestedTypes.add(type);

        // The base URL is read from the string resource once and then kept in ServerConfig for
        // later requests.
        if (TextUtils.isEmpty(ServerConfig.reqUrl)) {
            ServerConfig.reqUrl = AnalyticsApplication.getAppContext()
                    .getResources().getString(R.string.req_url);
        }
        // The TYPE values checked in send end in '?', as in Login/login?, so the query pairs
        // follow them directly.
        String requestUrl = ServerConfig.reqUrl + type;

        urlParam = new StringBuilder(requestUrl);
        strParam = new StringBuilder("");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry != null && entry.getValue() != null
                    && !TextUtils.equals(entry.getKey(), "TYPE")) {

                String value = URLEncoder.encode(entry.getValue());

                // Adds '&' before every pair except the first one after the '?'. With TYPE
                // Login/login? and pairs phone=1 and code=2, the URL becomes base +
                // Login/login?phone=1&code=2, with the pairs in the map's iteration order.
                if (urlParam.charAt(urlParam.length() - 1) != '?') {
                    urlParam.append("&");
                    strParam.append("&");
                }
                // The URL-encoded action value is kept only to label log lines.
                if (TextUtils.equals("action", entry.getKey())) {
                    this.action = value;
                }
                strParam.append(entry.getKey());
                strParam.append("=");
                strParam.append(value);

                urlParam.append(entry.getKey());
                urlParam.append("=");
                urlParam.append(value);
                try {
                    // Each form part carries the same URL-encoded value as the query string.
                    formEntity.addPart(entry.getKey(), new StringBody(value,
                            Charset.forName("UTF-8")));
                } catch (UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                }
            }
        }

        StringBuilder resultContent = new StringBuilder();

        HttpClient mHttpClient = new DefaultHttpClient();
        try {
            // Connecting and reading each time out after 30 seconds (30 * 1000 ms).
            mHttpClient.getParams().setParameter("http.connection.timeout", 30 * 1000);
            mHttpClient.getParams().setParameter("http.socket.timeout", 30 * 1000);

            // Spaces are removed from the full URL; this is the GET address, and for POST it is
            // only logged.
            StringBuilder reqUrl = new StringBuilder(urlParam.toString().replace(" ", ""));

            HttpResponse httpResponse;
            if (postRequest) {
                Logger.log(action + ",request post = " + reqUrl);
                // POST goes to the URL without query pairs; the pairs travel only in the multipart
                // body.
                HttpPost post = new HttpPost(requestUrl);
                post.setEntity(formEntity);
                httpResponse = mHttpClient.execute(post);

            } else {
                Logger.log(action + ",request get = " + reqUrl);
                HttpGet httpGet = new HttpGet(reqUrl.toString());
                httpResponse = mHttpClient.execute(httpGet);

            }

            int code = httpResponse.getStatusLine().getStatusCode();

            // Any other status leaves resultContent empty, which the finally block reports as an
            // error.
            if (HttpStatus.SC_OK == code) {

                InputStream inputStream = httpResponse.getEntity().getContent();
                // Lines are joined without their line breaks.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    resultContent.append(line);
                }

                reader.close();
                requestedTypes.remove(type);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            // The finally block runs after success, after an IOException and after any other
            // exception, so every run that reaches the try posts one message.
            mHttpClient.getConnectionManager().shutdown();
            // 有返回内容按成功处理，否则按错误处理
            if (TextUtils.isEmpty(resultContent.toString())) {
                msg = new Message();
                msg.what = 1;
                // 100 is the reason passed to onError, with the text the callers show.
                msg.arg1 = 100;
                msg.obj = "网络不稳定，请求失败";
            } else {
                msg = new Message();
                msg.what = 0;
                msg.obj = resultContent.toString();
            }
            handler.sendMessage(msg);
        }
    }
}
