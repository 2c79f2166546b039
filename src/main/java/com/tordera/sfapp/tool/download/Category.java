/*
 * Downloads one URL to one file on the AsyncTask background thread, appending to a partial file
 * through an HTTP Range request when asked. The copy loop runs in 8 KB chunks until the stream
 * ends or stop() is called, reporting to the listener at most every 300 ms. Results travel only
 * through the listener: completion, or state 3 on any failure. A stop reports nothing and leaves
 * the partial file for a later resume.
 */
package com.tordera.sfapp.tool.download;

import android.content.Context;
import android.os.AsyncTask;

import com.tordera.sfapp.tool.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 下载任务：把 url 下载到 path，支持断点续传(resume)和暂停(stop)。
 * 回调在后台线程中执行。
 */
public class Category extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "Download";
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_PAUSED = 3;
    private static final long REPORT_INTERVAL = 300;

    private final String name;
    private final String url;
    private final String path;
    private final DownloadListener2 listener;
    private final boolean resume;
    /**
     * Volatile because stop() is called from another thread while the copy loop reads the flag.
     */
    private volatile boolean stopped;

    public Category(Context context, String name, String url, String path, DownloadListener2 listener, boolean resume) {
        this.name = name;
        this.url = url;
        this.path = path;
        this.listener = listener;
        this.resume = resume;
    }

    /**
     * 暂停下载，已下载的部分保留，下次 resume 时继续
     */
    public void stop() {
        stopped = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        long downloaded = 0;
        long total = -1;
        HttpURLConnection conn = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // A range is requested only when resuming and the file already exists; otherwise the
            // download starts at byte 0.
            long existing = resume && file.exists() ? file.length() : 0;
            conn = open(existing);
            int code = conn.getResponseCode();
            // 416 means the server cannot serve the requested range, for example when the local
            // file is already as long as the remote one or longer.
            if (existing > 0 && code == 416) {
                // 本地文件与服务器不符，重新下载
                conn.disconnect();
                existing = 0;
                conn = open(0);
                code = conn.getResponseCode();
            }
            // Appending needs both a range request and a 206 reply; a server that ignores Range
            // answers 200 with the whole file, which then overwrites the partial one.
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                throw new IOException("HTTP " + code);
            }
            downloaded = append ? existing : 0;
            long length = contentLength(conn);
            // For a 206, Content-Length counts only the remaining bytes, so existing is added: 2
            // MB on disk plus 3 MB remaining gives a total of 5 MB. An unknown length keeps total
            // at -1.
            total = length < 0 ? -1 : downloaded + length;

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                long lastTime = now();
                long lastBytes = downloaded;
                int n;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more chunk or blocking read.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = now();
                    // The speed covers only the bytes received since the last report, not the
                    // whole download.
                    if (now - lastTime >= REPORT_INTERVAL) {
                        report(downloaded, total, speed(downloaded - lastBytes, now - lastTime), STATE_DOWNLOADING);
                        lastTime = now;
                        lastBytes = downloaded;
                    }
                }
                out.flush();
            } finally {
                close(out);
                close(in);
            }
            if (stopped) {
                // 暂停由调用方自己更新界面
                return null;
            }
            // A stream that ended early counts as a failure and is reported below; when the total
            // is unknown, this check is skipped.
            if (total >= 0 && downloaded < total) {
                throw new IOException("connection closed at " + downloaded + "/" + total);
            }
            if (listener != null) {
                listener.onDownloadComplete(formatSize(downloaded), path);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "download failed: " + e);
            // A failure after stop() is not reported, so a paused task never shows as failed.
            if (!stopped) {
                report(downloaded, total, "0KB/s", STATE_PAUSED);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private HttpURLConnection open(long from) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and each read give up after 15 seconds; either timeout ends up in the
        // catch as a failure.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (from > 0) {
            // An open-ended range, from byte from to the end of the file.
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        return conn;
    }

    private static long contentLength(HttpURLConnection conn) {
        try {
            // A missing or non-numeric header, as with chunked responses, gives -1.
            return Long.parseLong(conn.getHeaderField("Content-Length"));
        } catch (Exception e) {
            return -1;
        }
    }

    private void report(long downloaded, long total, String speed, int state) {
        if (listener == null) {
            return;
        }
        String size = formatSize(downloaded) + "/" + (total < 0 ? "?" : formatSize(total));
        // Per mille, in long arithmetic: 2.5 MB of 5 MB gives 500; with a total of 0 or an unknown
        // total it stays 0.
        int progress = total > 0 ? (int) (downloaded * 1000 / total) : 0;
        listener.onProgressUpdate(size, speed, progress, state, name);
    }

    /** 单调递增的毫秒时间 */
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private static String speed(long bytes, long millis) {
        // Integer KB per second: 109568 bytes in 300 ms gives 109568000 / 300 / 1024 = 356.
        return (millis <= 0 ? 0 : bytes * 1000 / millis / 1024) + "KB/s";
    }

    private static String formatSize(long bytes) {
        // Locale.US keeps the decimal point a dot; 1258291 bytes gives "1.2M".
        return String.format(Locale.US, "%.1fM", bytes / 1048576f);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
