/*
 * One-method callback for failed image loads. The fetch and file-read failures shown here pass
 * code 0.
 */
package com.norvabex.sspsdk.internal;

/**
 * Told on the main thread when an image can't be loaded.
 */
public interface ImageLoadListener {
    void onLoadFailed(int code);
}
