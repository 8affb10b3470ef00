/*
 * Thin wrappers over android.util.Log; loge falls back from message to the throwable's message,
 * then to an empty string.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    @JvmStatic
    fun logi(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun logw(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: throwable?.message ?: "", throwable)
    }
}
