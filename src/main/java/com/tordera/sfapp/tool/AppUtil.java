/*
 * Static helpers that read this app's package data (name, version, signature), the device and
 * resource ids, today's date and file paths, and that launch the installer. Reads that can fail
 * return a fallback such as "" or 0 instead of throwing; package lookups go through
 * getPackageInfo, which logs and returns null.
 */
package com.tordera.sfapp.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.tordera.sfapp.AnalyticsApplication;
import com.tordera.sfapp.R;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 应用信息相关工具
 */
public class AppUtil {

    private static final String TAG = "AppUtil";
    /**
     * Must equal the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws and installApk only logs.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.tordera.sfapp.fileProvider";

    /**
     * 应用名称(application label)
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        // When no label is set, loadLabel gives the package name.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /**
     * 读取失败时返回 ""
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Settings.Secure.ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 第一个签名证书的 MD5(小写十六进制)，没有签名时返回 ""
     */
    public static String getAppSign(Context context) {
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        // A missing package, a null array and an empty one all give "".
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        Signature signature = info.signatures[0];
        try {
            // Hashes the encoded certificate bytes, not the APK.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255, so each byte gives exactly two
                // lowercase digits: -1 becomes "ff" and 10 becomes "0a". The 16 MD5 bytes make a
                // 32-character string.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.warn(TAG, "getAppSign failed: " + e);
            return "";
        }
    }

    /**
     * 读取失败时返回 0
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 图片加载失败时显示的图片
     */
    public static int getErrorResId(Context context) {
        // Ignores context and always returns the app icon.
        return R.mipmap.a_icon;
    }

    /**
     * 按名称查找应用包中的 mipmap，找不到再查 drawable，都没有返回 0
     */
    public static int getResourceId(String name) {
        // Null or empty names return 0 without any lookup.
        if (name == null || name.length() == 0) {
            return 0;
        }
        // Uses the application context, so callers need no Context, but AnalyticsApplication must
        // already have one to hand out.
        Context context = AnalyticsApplication.getAppContext();
        int id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        // getIdentifier returns 0 when nothing matches, which triggers the drawable lookup; when
        // both miss, that 0 is passed on.
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        return id;
    }

    /**
     * 已安装应用的包名
     */
    public static List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<>();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        // A null list gives an empty result, not null.
        if (packages != null) {
            for (PackageInfo info : packages) {
                names.add(info.packageName);
            }
        }
        return names;
    }

    public static boolean isFileExists(String path) {
        // Null or empty paths give false without touching the file system.
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * 今天的日期，yyyyMMdd 格式的整数，例如 20261216
     */
    public static int getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; with the day in the last two digits and the
        // month in the two before, later days always give larger ints.
        return calendar.get(Calendar.YEAR) * 10000
                + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 调起系统安装界面。API 24+ 通过 FileProvider 提供文件并授予读权限。
     */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older versions accept a plain file URI.
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            // 路径不在 FileProvider 配置里或没有能处理安装的界面
            Logger.error(TAG, "installApk failed: " + e);
        }
    }

    /**
     * 应用的外部文件目录，以 "/" 结尾；不可用时使用内部 files 目录
     */
    public static String getAppDir(Context context) {
        // getExternalFilesDir returns null when external storage is not available.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The trailing slash lets callers append a file name directly, as in getAppDir(c) +
        // "app.apk".
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Looks up this app's own package; flags select extra data such as signatures.
     * NameNotFoundException is the only failure caught, and it turns into null.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "getPackageInfo failed: " + e);
            return null;
        }
    }
}
