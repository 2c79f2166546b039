/*
 * Fills its whole bounds with one rounded rectangle in a single color; changes to alpha and color
 * filter go to the paint and trigger a redraw.
 */
package com.tordera.sfapp.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 纯色圆角背景
 */
public class RoundBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so drawing allocates nothing.
     */
    private final RectF rect = new RectF();
    private final float radius;

    /**
     * @param radiusDp 圆角半径(dp)
     * @param colorRes 颜色资源 id
     */
    public RoundBackgroundDrawable(Context context, int radiusDp, int colorRes) {
        // The radius is converted to pixels once, at construction.
        radius = DensityUtil.dip2px(radiusDp);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(colorRes));
    }

    @Override
    public void draw(Canvas canvas) {
        // Copied from the bounds on each draw, so a resized view draws at its new size.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
