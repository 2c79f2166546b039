/*
 * Builds and fires an analytics action report: send turns a variable list of strings into request
 * parameters, signs them and hands them to HttpRequestThread with a callback that ignores the
 * outcome. Position matters: params[0] is the action id, params[1] is a device id or a pid
 * depending on the id's first character, params[2] a phone and params[3] a sub-action. The static
 * lastParams is shared by all calls and suppresses an immediate repeat.
 */
package com.tordera.sfapp.api;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.AppConfig;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.net.ResponseCallback;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.imageupload.RequestUtils;

import java.util.HashMap;
import java.util.Map;

public class ActionSender {
    /**
     * Newline-joined params of the last call with three or more values that passed the repeat
     * check; it is stored before the request is sent.
     */
    private static String lastParams;

    /**
     * Calling with no arguments throws ArrayIndexOutOfBoundsException at params[0]; a null first
     * value returns before anything is logged or sent.
     */
    public static void send(String ... params) {
        String versionName = AppUtil.getVersionName(AnalyticsApplication.getAppContext());
        if (params[0] == null) {
            return;
        }

        Logger.info("~~~sendAction~~~" + params[0]);
        String timeStr = RequestUtils.currentTimestamp();
        Map<String, String> maps = new HashMap<>();
        String parmsActId = params[0];
        String parmsDeviceId = "";
        String parmsPhone = "";
        String parmsPid = "";
        String parmsSubAct = "";
        String channel = AppConfig.channel;
        maps.put("at", "Api/index");
        maps.put("actId", parmsActId);
        maps.put("version", versionName);
        maps.put("chan", channel);
        maps.put("smId", String.valueOf(AppConfig.smsId));
        maps.put("from", "android");
        maps.put("keyword", ApiConstants.session);
        if (params.length > 1) {
            // An action id starting with '1', e.g. "105", sends params[1] as deviceId; any other,
            // e.g. "205", sends it as pid.
            if (parmsActId.charAt(0) == '1') {
                parmsDeviceId = params[1];
                maps.put("deviceId", parmsDeviceId);
            } else {
                parmsPid = params[1];
                maps.put("pid", parmsPid);
            }
        }

        // skip an action identical to the previous one
        if (params.length > 2) {
            // Only calls with three or more params are deduplicated, and only against the previous
            // such call. Each value ends with a separator, so ("1","23","4") and ("12","3","4")
            // stay apart.
            StringBuilder tmpParam = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                tmpParam.append(params[i]).append('\n');
            }
            Logger.info("tmpParam = " + tmpParam);
            if (tmpParam.toString().equals(lastParams)) {
                Logger.info("~~~sendAction~~~" + " return");
                return;
            } else {
                lastParams = tmpParam.toString();
            }
        }

        // This runs only after the repeat check, so a suppressed call never reaches the phone or
        // subAct fields.
        if (params.length > 2) {
            parmsPhone = params[2];
            maps.put("phone", parmsPhone);
        }

        if (params.length > 3) {
            parmsSubAct = params[3];
            maps.put("subAct", parmsSubAct);
        }
        maps.put("timeStr", timeStr);
        // Fields not supplied enter the signature as empty strings, so the argument order stays
        // fixed whatever the param count; version, chan, smId and from are sent, and of these only
        // the literal "android" is signed.
        maps.put("sign", RequestUtils.signParams(parmsActId, channel, parmsDeviceId, "android", ApiConstants.session, parmsPhone, parmsPid, ApiConstants.key, parmsSubAct, timeStr));
        // Both callbacks are empty, so a failure goes no further than HttpRequestThread's own
        // error handling.
        HttpRequestThread.execute(maps, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(int code, String error) {

            }
        });
    }

}
