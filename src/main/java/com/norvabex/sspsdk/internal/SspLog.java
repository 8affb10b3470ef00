/*
 * Forwards an error message and its throwable to android.util.Log.e under the caller's tag.
 */
package com.norvabex.sspsdk.internal;

import android.util.Log;

public final class SspLog {
    private SspLog() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
