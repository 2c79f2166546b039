/*
 * Runs one HTTP request per thread and delivers its outcome through a Handler bound to the calling
 * thread's Looper. execute creates the thread, sets it to GET and starts it. run builds the URL
 * from ServerConfig.reqUrl, the "at" route and URL-encoded query pairs, performs the request, then
 * posts one success or error Message to the thread's ResponseHandler. The handler calls the
 * caller's ResponseCallback, counts consecutive errors for a throttled toast and triggers a
 * relogin when the body's code is -1; lastToastTime, errorCount and sessionExpired are static and
 * shared by every request.
 */
package com.tordera.sfapp.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.R;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.view.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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
    /**
     * Time of the last network-error toast, so at most one toast is shown per five minutes.
     */
    public static long lastToastTime;
    /**
     * Failed responses in a row across all requests; any successful response resets it to 0.
     */
    public static int errorCount;
    /**
     * Set when a -1 code triggers a relogin, so the next -1 is passed to onSuccess instead of
     * starting another relogin.
     */
    public static boolean sessionExpired;
    private String action;
    private boolean post;
    private Map<String, String> params;
    private ResponseCallback callback;
    /**
     * Created in the constructor, so it binds to the Looper of the thread that calls execute, and
     * that thread must have one.
     */
    private ResponseHandler handler;

    private HttpRequestThread(Map<String, String> params, ResponseCallback callback) {
        this.callback = callback;
        this.params = params;
        this.handler = new ResponseHandler(this);
    }

    public static void execute(Map<String, String> maps, ResponseCallback callback) {
        HttpRequestThread thread = HttpRequestThread.create(maps, callback);
        if (thread != null) {
            // execute always sets post to false, so requests started here take the GET branch in
            // run.
            thread.post = false;
            thread.start();
        }
    }

    private static HttpRequestThread create(Map<String, String> maps, ResponseCallback callback) {
        return new HttpRequestThread(maps, callback);
    }


    @Override
    public void run() {

        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

        // append params
        StringBuilder stringBuilder = null;
        // The base URL is read from the req_url string resource on first use and cached in the
        // static ServerConfig.reqUrl.
        if (TextUtils.isEmpty(ServerConfig.reqUrl)) {
            ServerConfig.reqUrl = AnalyticsApplication.getAppContext().getResources().getString(R.string.req_url);
        }
        String url = ServerConfig.reqUrl;
        stringBuilder = new StringBuilder(url);
        StringBuilder getParamsBuilder = new StringBuilder("");
        String at = "";
        // Entries with null values are skipped. The at value is appended to the path with "?" and
        // kept in action for logging and the route checks; every other entry goes URL-encoded into
        // both the query string and the multipart body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry != null && entry.getValue() != null) {
                String encodeValue = URLEncoder.encode(entry.getValue());
                if ("at".equals(entry.getKey())) {
                    String at_value = entry.getValue();
                    at = at_value;
                    action = at_value;
                    stringBuilder.append(at_value);
                    stringBuilder.append("?");
                    continue;
                }
                // Example: pairs a=1 and b="x y" become a=1&b=x+y.
                if (getParamsBuilder.length() > 0) {
                    getParamsBuilder.append("&");
                }
                getParamsBuilder.append(entry.getKey());
                getParamsBuilder.append("=");
                getParamsBuilder.append(encodeValue);
                try {
                    multipartEntity.addPart(entry.getKey(), new StringBody(encodeValue, Charset.forName("UTF-8")));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }
        stringBuilder.append(getParamsBuilder);

        String result = null;
        StringBuilder responseText = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            // Set connection time-out time
            client.getParams().setParameter("http.connection.timeout", 30000);
            // Set socket time-out time
            client.getParams().setParameter("http.socket.timeout", 30000);
            result = stringBuilder.toString();
            // Removes spaces from the whole URL, base and route included; the encoded values hold
            // none at this point.
            result = result.replace(" ", "");
            HttpResponse response;
            if (post) {
                Logger.info("LPP_SEND", action + ",request post = " + result);
                HttpPost httpPost = new HttpPost(url + at);
                httpPost.setEntity(multipartEntity);
                response = client.execute(httpPost);
            } else {
                Logger.info("LPP_SEND", action + ",request get = " + result);
                HttpGet httpGet = new HttpGet(result);
                response = client.execute(httpGet);
            }

            // A non-200 status leaves responseText empty, which the finally block reports as an
            // error, the same as an IOException.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line = "";
                while ((line = reader.readLine()) != null) {
                    responseText.append(line);
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
            // An empty body from any cause becomes what=1 with arg1 100; the Message is posted in
            // the finally block, so it goes out even when the request threw.
            final String body = responseText.toString();
            Message msg;
            if (!TextUtils.isEmpty(body)) {
                msg = new Message();
                msg.what = 0;
                msg.obj = body;
                // arg2 1 marks the Api/index route, so its failures never raise the network toast.
                if (!"Api/index".equals(action)) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
            } else {
                msg = new Message();
                msg.what = 1;
                msg.arg1 = 100;
                if (!"Api/index".equals(action)) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
            }
            // Sending through the handler moves callback work from this background thread to the
            // caller's Looper thread.
            handler.sendMessage(msg);
        }
    }


    /**
     * Holds its owner explicitly and dispatches that owner's single Message to its callback.
     */
    private final static class ResponseHandler extends Handler {
        private HttpRequestThread owner;

        private ResponseHandler(HttpRequestThread owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = (String) msg.obj;
            if (owner == null) {
                Logger.warn("LPP_RCV", "instance == null");
                return;
            }

            // On the error path obj is null, because errors are only posted when the body was
            // empty, so onError receives arg1 100 and a null message.
            if (msg.what == 1) {
                Logger.info("LPP_RCV", owner.action + ",HTTP_RESPONSE_ERROR = " + result);
                if (owner.callback != null) {
                    owner.callback.onError(msg.arg1, (String) msg.obj);
                }
                errorCount++;
                // The toast needs at least two errors in a row, more than 300000 ms since the last
                // toast, and a route other than Api/index. Example: a second error six minutes
                // after the last toast shows it; a third one minute later does not.
                if (errorCount > 1 && System.currentTimeMillis() - lastToastTime > 5 * 60 * 1000 && msg.arg2 == 0) {
                    lastToastTime = System.currentTimeMillis();
                    Toast.makeText(AnalyticsApplication.getAppContext(), "访问出错，请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 0) {
                // Any non-empty body counts as a success and ends the error streak; the parsed
                // code decides what happens next.
                errorCount = 0;
                Logger.info("LPP_RCV", owner.action + ",HTTP_RESPONSE_SUCCESS = " + result);
                int code = com.tordera.sfapp.userCenter.http.JsonParser.parseCode(result);
                Logger.info("LPP_RCV", owner.action + ",code = " + code);
                // A code of -1 calls relogin and skips onSuccess, except for the device login, whose
                // own callback handles it. A second -1 in a row takes the else branch, clears the
                // flag and passes the response to onSuccess.
                if (code == -1 && !sessionExpired && !"Login/loginPhone".equals(owner.action)) {
                    sessionExpired = true;

                    MainActivity.relogin(false);
                } else {
                    sessionExpired = false;
                    if (owner.callback != null) {
                        owner.callback.onSuccess(result);
                    }
                }

            }
            // Clears anything still queued on this handler; each request has its own handler, so
            // other requests are unaffected.
            owner.handler.removeCallbacksAndMessages(null);
        }
    }

}
