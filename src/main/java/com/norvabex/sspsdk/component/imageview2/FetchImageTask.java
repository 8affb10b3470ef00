/*
 * Runs on a background thread and downloads one address through ImageLoader.fetch. Before acting
 * on the outcome, it compares the address with the view's current imageUrl, so a view that has
 * since asked for another image ignores the result. Success goes to QYImageView2.decodeAndShow; a
 * failure goes to notifyLoadFailedOf with code 0.
 */
package com.norvabex.sspsdk.component.imageview2;

import com.norvabex.sspsdk.internal.ImageLoader;
import com.norvabex.sspsdk.internal.ImageViewCallback;
import com.norvabex.sspsdk.internal.SspLog;

/**
 * Fetches a URL's bytes off the main thread and hands them to the view's decoder, unless a newer
 * request has replaced this one meanwhile.
 */
final class FetchImageTask implements Runnable {
    private final ImageLoader loader;
    private final String key;
    private final ImageViewCallback callback;
    private final String url;
    private final long start;

    FetchImageTask(ImageLoader loader, String key, ImageViewCallback callback, String url, long start) {
        this.loader = loader;
        this.key = key;
        this.callback = callback;
        this.url = url;
        this.start = start;
    }

    @Override
    public void run() {
        QYImageView2 view = callback.view;
        byte[] data;
        try {
            data = loader.fetch(url);
        } catch (Throwable t) {
            // Any Throwable is caught, not only IOException, and it is logged with the cache key.
            SspLog.error("ssp_ImageView2", "fetch failed: " + url + " (" + key + ")", t);
            if (url.equals(view.imageUrl)) QYImageView2.notifyLoadFailedOf(view, 0);
            return;
        }
        // The check comes after the download, which can take seconds, so it sees the view's latest
        // request.
        if (url.equals(view.imageUrl)) QYImageView2.decodeAndShow(view, data, url);
    }
}
