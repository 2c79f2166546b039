// Stand-in for the image banner library of this package (obfuscated names), which no package
// registry serves. Holds the default page transformer class, which leaves pages as they are.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

public class b_2 {

    public static final Class<? extends ViewPager.PageTransformer> a = Default.class;

    public static class Default implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
        }
    }
}
