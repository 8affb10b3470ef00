package com.norvabex.sspsdk.internal;

import android.util.Log;

public final class SspLog {
    /**
     * 0 logs timings too; higher levels log errors only.
     */
    public static int logLevel = 1;

    private SspLog() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
