/*
 * Blurs a bitmap on the CPU. It copies the pixels into an int array and runs three rounds of box
 * blur, rows then columns each round, ping-ponging between two arrays. The averaged pixels go into
 * a new ARGB_8888 bitmap, and the source is left unchanged.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap's pixels for versions without RenderEffect: three box-blur passes each way,
 * which come close to a Gaussian blur of the given radius.
 */
public final class BlurUtils {
    private BlurUtils() {
    }

    public static Bitmap blur(Context context, Bitmap source, float radius) {
        // The radius is spread over three passes. For example, 9 gives r = 3, a 7-pixel window per
        // pass, and any radius under 4.5 gives r = 1.
        int r = Math.max(1, Math.round(radius / 3f));
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows go from pixels into buffer, then columns from buffer back into pixels, so after
        // three rounds the result is in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, r, true);
            boxBlur(buffer, pixels, w, h, r, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel with its neighbours within r along one axis, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        // One routine serves both axes. A row is w pixels spaced 1 apart starting at line*w; a
        // column is h pixels spaced w apart starting at line.
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            long a = 0, red = 0, g = 0, b = 0;
            // Seeds the running sums with the window around index 0. Clamping repeats the edge
            // pixel for positions before the start.
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, len) * step];
                // Alpha uses >>> so the top byte comes out as 0 to 255 rather than negative.
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Integer division, so each channel's average rounds down.
                out[start + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                // Slides the window one step by adding the pixel that enters and removing the one
                // that leaves. With r = 1, moving from i = 0 to i = 1 adds index 2 and removes
                // index -1, clamped to 0. Each output therefore costs the same work whatever r is.
                int add = in[start + clamp(i + r + 1, len) * step];
                int sub = in[start + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
