/*
 * Converts dp to pixels using the display density of the application context.
 */
package com.tordera.sfapp.tool;

import com.tordera.sfapp.AnalyticsApplication;

/**
 * dp 与 px 换算
 */
public class DensityUtil {

    /**
     * dp 转 px，按屏幕密度换算并四舍五入。
     */
    public static int dip2px(float dp) {
        float density = AnalyticsApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds instead of truncating: 10dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }
}
