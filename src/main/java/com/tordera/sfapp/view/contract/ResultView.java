package com.tordera.sfapp.view.contract;

import com.tordera.sfapp.bean.Progress;

/**
 * 结果界面
 */

public interface ResultView {
    void showResult(Progress progress);
    /**
     * These take Object, so implementers check the type before casting.
     */
    void showSuccess(Object obj);
    void showError(Object obj);
    void showWarning(Object obj);
}
