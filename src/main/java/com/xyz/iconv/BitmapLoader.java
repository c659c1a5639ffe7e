package com.xyz.iconv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files with BitmapFactory; null when a file is not a readable image.
 */
public class BitmapLoader {
    /**
     * Thumbnails are decoded at the largest power-of-two reduction that keeps both sides at least
     * this many pixels, enough for a large grid cell.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Full-size decode, for conversion; thumbnails use loadThumbnail.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap loadThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // An unknown size means the file is not decodable, and the second pass is skipped.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // 4000 x 3000 gives sample 8 (500 x 375); 300 x 200 stays at 1.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
