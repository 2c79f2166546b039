/*
 * Holds shared static values: the login session that JsonParser sets and send checks, an API key,
 * and five request codes.
 */
package com.tordera.sfapp.userCenter.http;

public class ApiConstants {
    public static String session = "";  //登录凭证
    public static String key = "YOUR_API_KEY"; //API密钥
    public static int requestAlbum = 101;
    public static int requestCamera = 102;
    public static int requestCrop = 103;
    public static int requestStoragePermission = 104;
    public static int requestCameraPermission = 105;
}
