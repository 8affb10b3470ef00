package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Bitmap;

/**
 * Shows a still bitmap on the main thread, unless the request it answers has been replaced.
 */
final class ShowBitmapTask implements Runnable {
    private final QYImageView2 view;
    private final Bitmap bitmap;
    private final String request;

    ShowBitmapTask(QYImageView2 view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
        this.request = view.imageUrl;
    }

    @Override
    public void run() {
        if (request == null || !request.equals(view.imageUrl)) return;
        view.setImageBitmap(bitmap);
    }
}
