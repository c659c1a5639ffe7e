package com.xyz.iconv;

import android.graphics.Bitmap;

/**
 * Loads one image on demand; called on the TaskQueue thread, so it may block. Null means the load
 * failed.
 */
public interface BitmapSupplier {
    /**
     * Must not touch views, as it runs on the TaskQueue thread.
     */
    Bitmap getBitmap();
}
