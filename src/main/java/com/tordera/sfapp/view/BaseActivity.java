package com.tordera.sfapp.view;

import android.support.v7.app.AppCompatActivity;

/**
 * 界面基类
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Sets up the views. Each subclass calls it itself, once its layout is set.
     */
    protected void initViews() {
    }
}
