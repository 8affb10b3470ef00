/*
 * Converts dp to pixels using the display density, rounding half up: 10 dp at density 2.625 gives
 * 26.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
