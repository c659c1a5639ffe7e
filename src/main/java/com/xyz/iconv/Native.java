/*
 * Loads native-lib once, on first use of the class, and exposes two static native calls that
 * return a bitmap or a thumbnail for a file path.
 */
package com.xyz.iconv;

import android.graphics.Bitmap;
import android.util.Log;

public class Native {
    static {
        Log.i("Native", "load library begin");

        System.loadLibrary("native-lib");
        Log.i("Native", "load library ok");
    }

    // Native methods must be linked to their implementation(s)!
    public native static Bitmap loadBitmapNative(String path);
    public native static Bitmap loadThumbnailNative(String path);
}
