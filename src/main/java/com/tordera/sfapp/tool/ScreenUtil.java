/*
 * Reads the screen width and scales sizes from a 750px-wide design to it.
 */
package com.tordera.sfapp.tool;

import com.tordera.sfapp.AnalyticsApplication;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtil {

    /**
     * 设计稿宽度(px)
     */
    private static final float DESIGN_WIDTH = 750f;

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth() {
        return AnalyticsApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 把 750px 宽设计稿上的尺寸按屏幕宽度换算成 px。例如 1080px 宽的屏幕上 scale(100) = 144。
     */
    public static int scale(int designPx) {
        // For example, 375 on a 720px-wide screen gives 375 * 720 / 750 = 360.
        return Math.round(designPx * getScreenWidth() / DESIGN_WIDTH);
    }
}
