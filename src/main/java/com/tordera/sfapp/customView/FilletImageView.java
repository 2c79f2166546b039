/*
 * An ImageView that clips its own drawing to a rounded rectangle. The corner radius is a fifth of
 * the shorter side and is worked out again on every draw, so it follows size changes.
 */
package com.tordera.sfapp.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片，圆角半径为短边的五分之一
 */
public class FilletImageView extends ImageView {

    /**
     * The path and rectangle are reused on every draw instead of being allocated inside onDraw.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public FilletImageView(Context context) {
        super(context);
    }

    public FilletImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilletImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // For example, a 200×100 view gets a radius of 100 / 5 = 20.
        float radius = Math.min(width, height) / 5f;
        clipPath.reset();
        rect.set(0, 0, width, height);
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving first and restoring to that count after super.onDraw keeps the clip from applying
        // to anything drawn later on the same canvas.
        int count = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
