// Stand-in for the image banner library of this package (obfuscated names), which no package
// registry serves. Image loader: a(context, path, imageView) shows the image at path.
package com.youth.banner.b;

import android.content.Context;
import android.widget.ImageView;

public abstract class a {

    public a() {
    }

    public abstract void a(Context context, Object path, ImageView imageView);
}
