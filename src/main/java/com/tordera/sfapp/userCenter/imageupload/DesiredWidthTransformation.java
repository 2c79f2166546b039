/*
 * Picasso transformation that shrinks a bitmap wider than desiredWidth to exactly that width,
 * keeping its height-to-width ratio, and passes narrower or zero-sized bitmaps through unchanged.
 */
package com.tordera.sfapp.userCenter.imageupload;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class DesiredWidthTransformation implements Transformation {

    /**
     * Height from the most recent scaling pass; it is left as it was when a bitmap is returned
     * unscaled.
     */
    public int scaledHeight;
    public int desiredWidth;



    public DesiredWidthTransformation(int desiredWidth) {
        this.desiredWidth = desiredWidth;
    }


    @Override
    public String key() {
        return "transformation desiredWidth" + desiredWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        if (source.getWidth() == 0) {
            return source;
        }


        //如果图片小于设置的宽度，则返回原图
        if (source.getWidth() < desiredWidth) {
            return source;
        } else {
            //如果图片大于设置的宽度，则按照比例缩放
            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
            // Example: a 1000x500 source with desiredWidth 400 gives a ratio of 0.5 and a height
            // of 200, and the int cast truncates any fraction.
            scaledHeight = (int) (desiredWidth * aspectRatio);
            if (scaledHeight == 0 || desiredWidth == 0) {
                return source;
            }
            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, scaledHeight, false);
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }
    }

}
