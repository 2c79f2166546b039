/*
 * Result-screen contract taking one Progress and untyped today, history and future data objects.
 */
package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Progress;

/**
 * 结果界面
 */

public interface ResultView {
    void setNewEnterInfo(Progress progress);
    void setTodayData(Object obj);
    void setHistoryData(Object obj);
    void setFutureData(Object obj);
}
