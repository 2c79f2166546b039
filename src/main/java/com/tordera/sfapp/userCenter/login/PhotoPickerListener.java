package com.tordera.sfapp.userCenter.login;

/**
 * Login result: the saved session still holds, or the login panel has logged in.
 */
public interface PhotoPickerListener {

    void onAlreadyLoggedIn();
    void onLoginSuccess();
}
