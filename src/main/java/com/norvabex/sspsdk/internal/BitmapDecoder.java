/*
 * Decodes image bytes with BitmapFactory. When both requested dimensions are positive, it first
 * reads only the bounds, then picks the largest power-of-two sample size that keeps both sides at
 * or above the request.
 */
package com.norvabex.sspsdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a still image, scaled down by a power of two when a requested size is given.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * @return the bitmap, or null when the bytes don't decode
     */
    public static Bitmap decode(byte[] data, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Null or empty input returns null without calling BitmapFactory.
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            // A passed-in options object is changed in place: inJustDecodeBounds and inSampleSize
            // are overwritten.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            // Doubles the sample while halving again still meets both targets. For 4000x3000 and a
            // request of 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8 would give 500, so
            // it stops at 4. Unreadable bounds report -1 and leave the sample at 1.
            while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
            opts.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
