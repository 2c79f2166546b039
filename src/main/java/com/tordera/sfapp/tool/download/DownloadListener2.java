/*
 * Callback interface the download task uses to report progress and completion.
 */
package com.tordera.sfapp.tool.download;

/**
 * 下载进度回调，可能在后台线程中调用
 */
public interface DownloadListener2 {

    /**
     * @param size     已下载/总大小，例如 "1.2M/5.0M"
     * @param speed    下载速度，例如 "356KB/s"
     * @param progress 0..1000 的千分比进度
     * @param state    1 下载中，3 暂停/失败
     * @param extra    任务名
     */
    void onProgressUpdate(String size, String speed, int progress, int state, String extra);

    /**
     * Called once after all bytes have arrived; size is the downloaded total in the same "%.1fM"
     * form, and filePath is the destination path.
     */
    void onDownloadComplete(String size, String filePath);
}
