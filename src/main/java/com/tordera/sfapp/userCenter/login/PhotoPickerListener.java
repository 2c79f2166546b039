package com.tordera.sfapp.userCenter.login;

/**
 * Callback with one method for confirm and one for cancel.
 */
public interface PhotoPickerListener {

    void onConfirm();
    void onCancel();
}
