/*
 * Static helpers for the request and picker code: screen width, a timestamp in seconds, hex MD5,
 * timestamp formatting, request signing and a relaunch of the launcher activity. ImageUploadTask
 * pairs signParams with currentTimestamp to sign each upload.
 */
package com.tordera.sfapp.userCenter.imageupload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("DefaultFileTemplate")
public class RequestUtils {

    /**
     * 获取屏幕的宽度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static String currentTimestamp() {
        // Whole seconds since the epoch; for example, 12345 ms gives "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Converts a string to MD5.
     *
     * @param str The string to convert to MD5.
     * @return The MD5 version of the string passed in.
     */
    public static String md5(String str) {
        // Sanity check.
        if (null == str) {
            return "";
        }

        byte[] bytesOfMessage;
        try {
            bytesOfMessage = str.getBytes("UTF-8");

            MessageDigest md;
            md = MessageDigest.getInstance("MD5");

            byte[] theMD5digest = md.digest(bytesOfMessage);

            StringBuilder hexString = new StringBuilder(theMD5digest.length * 2);
            for (byte aTheMD5digest : theMD5digest) {
                // Masking turns a signed byte such as -1 into 255, and values below 16 get a
                // leading zero, so each byte gives two hex digits and the result has 32
                // characters.
                int b = (aTheMD5digest & 0xFF);
                if (b < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(b));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(String pattern, long timeStamp) {
        // Zero means no time and yields an empty string; any other value is taken as seconds and
        // scaled to milliseconds for Date.
        if (timeStamp == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(timeStamp * 1000));
    }

    /*
     * 将参数以"_"连接后取MD5生成签名
     */
    public static String signParams(String... params) {
        String strParams = "";
        // Example: ("a", "", "b") builds "a_b_", and the trailing underscore is cut off before
        // hashing, giving md5("a_b").
        for(int i = 0; i < params.length; i++){
            if(params[i] != null && params[i].length() > 0) {
                strParams += params[i] + "_";
            }
        }
        strParams = strParams.substring(0, strParams.length() - 1);
        return md5(strParams);
    }

    public static void restartApp(Activity context) {
        Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show();

        //清除栈顶的Activity并重新进入应用的启动Activity
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP finishes the activities above an existing launcher activity in the task
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
