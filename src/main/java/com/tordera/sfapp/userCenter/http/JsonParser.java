/*
 * Turns the server's JSON replies into ApiResult objects and, for some replies, into shared state.
 * Every public parser reads code and msg. Only when code is the text 0 does it read data: list
 * items into the caller's list, the login session into ApiConstants, and user and count fields
 * into UserCache. The private helpers return null, 0 or an empty array instead of throwing on
 * missing keys or bad JSON, so a reply that is not JSON yields an ApiResult whose code and message
 * are null.
 */
package com.tordera.sfapp.userCenter.http;

import android.text.TextUtils;

import com.tordera.sfapp.tool.Logger;
import com.tordera.sfapp.userCenter.bean.ApiResult;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.bean.UserCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static ApiResult parseResult(String response) {
        ApiResult result = new ApiResult();
        JSONObject json = getJsonObject(null, response);
        result.setCode(getString(json, "code"));
        result.setMessage(getString(json, "msg"));
        return result;
    }

    //获得列表数据
    public static ApiResult parseListResult(String response, List<ListItem> list) {
        ApiResult result = new ApiResult();
        JSONObject json = getJsonObject(null, response);
        result.setCode(getString(json, "code"));
        result.setMessage(getString(json, "msg"));

        // Numeric and string codes both pass, since getString turns the number 0 into the text 0.
        if (TextUtils.equals(result.getCode(), "0")) {
            JSONArray dataArray = getJsonArray(json, "data");
            // getJsonArray never returns null, so a missing or empty data field adds nothing.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject object = getObject(dataArray, i);
                ListItem messageItem = new ListItem();
                //id(按照ID排列)
                messageItem.id = getString(object, "id");
                //名称
                messageItem.name = getString(object, "name");
                //简介
                messageItem.brief = getString(object, "brief");
                messageItem.url = getString(object, "url");
                //图片
                messageItem.image = getString(object, "img");
                //发布时间戳
                messageItem.timestamp = Long.parseLong(getString(object, "times"));
                // Items are appended, so entries already in the list stay and are sorted together
                // with the new ones.
                list.add(messageItem);
            }
            //按照id排序
            Collections.sort(list, new MessageIdComparator());
        }
        return result;
    }

    /**
     * Raw Comparator, so compare casts both arguments to ListItem, and any other element type
     * throws ClassCastException.
     */
    public static class MessageIdComparator implements Comparator {
        public int compareById(ListItem lhs, ListItem rhs) {
            // Ids are compared as numbers, so "9" sorts before "10". A missing id throws.
            return Long.valueOf(lhs.id).compareTo(Long.valueOf(rhs.id));
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareById((ListItem) o1, (ListItem) o2);
        }
    }

    public static ApiResult parseLoginResult(String response) {
        ApiResult result = new ApiResult();
        Logger.log("getLoginJson = " + response);
        JSONObject json = getJsonObject(null, response);
        //返回状态码
        result.setCode(getString(json, "code"));
        //返回描述信息
        result.setMessage(getString(json, "msg"));

        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject data = getJsonObject(json, "data");
            // A successful login stores the session here, which lets send pass requests other than
            // the login ones.
            ApiConstants.session = getString(data, "session");
            String notice = getString(data, "notice");
            // Counts are only overwritten when present, and a non-numeric value makes
            // Integer.parseInt throw.
            if (!TextUtils.isEmpty(notice)) {
                //通知数量
                UserCache.notificationCount = Integer.parseInt(notice);
            }
            String act = getString(data, "act");
            if (!TextUtils.isEmpty(act)) {
                //活动数量
                UserCache.actionCount = Integer.parseInt(act);
            }
            JSONObject userInfo = getJsonObject(data, "userInfo");
            // Without userInfo, the cached name, avatar and phone stay as they were.
            if (userInfo != null) {
                UserCache.name = getString(userInfo, "name");
                UserCache.headImgUrl = getString(userInfo, "img");
                UserCache.phone = getString(userInfo, "phone");
            }
        }
        return result;
    }

    //获取用户信息
    public static ApiResult parseUserInfo(String response) {
        ApiResult result = new ApiResult();
        JSONObject json = getJsonObject(null, response);
        result.setCode(getString(json, "code"));
        result.setMessage(getString(json, "msg"));
        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject data = getJsonObject(json, "data");
            String imgUrl = getString(data, "img");
            // The avatar is kept when img is empty, but name and phone are overwritten even
            // with null.
            if (!TextUtils.isEmpty(imgUrl)) {
                //用户头像
                UserCache.headImgUrl = imgUrl;
            }
            //名称
            UserCache.name = getString(data, "name");
            //电话号
            UserCache.phone = getString(data, "phone");
        }
        return result;
    }


    //获取通知和活动数量
    public static ApiResult parseNotice(String response) {
        ApiResult result = new ApiResult();
        JSONObject json = getJsonObject(null, response);
        result.setCode(getString(json, "code"));
        result.setMessage(getString(json, "msg"));
        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject data = getJsonObject(json, "data");
            String notice = getString(data, "notice");
            // As at login, an empty field keeps the previous count.
            if (!TextUtils.isEmpty(notice)) {
                //通知数量
                UserCache.notificationCount = Integer.parseInt(notice);
            }
            String act = getString(data, "act");
            if (!TextUtils.isEmpty(act)) {
                //活动数量
                UserCache.actionCount = Integer.parseInt(act);
            }
        }
        return result;
    }

    public static int parseCode(String response) {
        JSONObject json = getJsonObject(null, response);
        // Returns 0 when the reply is not JSON or has no code, which is the same value a code of 0
        // gives.
        return getInt(json, "code");
    }

    /**
     * Does two jobs. With parseJson null, key is the JSON text itself to parse; otherwise key
     * names a field of parseJson. Empty text, a null field or a parse error each give null.
     */
    private static JSONObject getJsonObject(JSONObject parseJson, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        JSONObject retJson = null;
        try {
            if (parseJson == null) {
                retJson = new JSONObject(key);
            } else if (!parseJson.isNull(key)) {
                retJson = parseJson.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retJson;
    }

    private static String getString(JSONObject parseJson, String key) {
        if (parseJson == null) {
            return null;
        }

        String retStr = null;
        try {
            // isNull is true for both a missing key and a JSON null, so both give null; any other
            // value is turned into text, e.g. 0 becomes "0".
            if (!parseJson.isNull(key)) {
                retStr = parseJson.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    private static int getInt(JSONObject parseJson, String key) {
        if (parseJson == null) {
            return 0;
        }
        int retInt = 0;
        try {
            if (!parseJson.isNull(key)) {
                // getInt also accepts a numeric string such as "5"; any other value is caught and
                // leaves 0.
                retInt = parseJson.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retInt;
    }


    private static JSONArray getJsonArray(JSONObject parseJson, String key) {
        // Starts as an empty array so callers can loop without a null check; a value that is not
        // an array is caught and also leaves it empty.
        JSONArray dataJson = new JSONArray();
        if (parseJson != null && !parseJson.isNull(key)) {
            try {
                //值为"[]"时直接返回空数组
                if (!"[]".equals(parseJson.getString(key))) {
                    dataJson = parseJson.getJSONArray(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dataJson;
    }

    private static JSONObject getObject(JSONArray array, int pos) {
        if (array == null) {
            return null;
        }

        JSONObject object = null;
        try {
            // An element that is not an object gives null, and getString then reads every field of
            // it as null.
            object = array.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }


}
