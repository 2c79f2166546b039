// Stand-in for the logging helper of the request-signing library of this package (obfuscated
// names), which no package registry serves. Writes the arguments as a warning log.
package com.alibaba.a.b.e;

import android.util.Log;

import java.util.Arrays;

public class i {

    public static void a(String tag, Object[] args) {
        Log.w(tag, args == null ? "" : Arrays.toString(args));
    }
}
