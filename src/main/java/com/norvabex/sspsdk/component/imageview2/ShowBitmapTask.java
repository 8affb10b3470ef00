/*
 * Main-thread step that shows a decoded still and records its width-to-height ratio on the view.
 * It does this only if its request string still equals the view's imageUrl.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Bitmap;

/**
 * Shows a still bitmap on the main thread and sets the aspect ratio from it, unless the request it
 * answers has been replaced.
 */
final class ShowBitmapTask implements Runnable {
    private final QYImageView2 view;
    private final Bitmap bitmap;
    private final String request;

    ShowBitmapTask(QYImageView2 view, Bitmap bitmap, String request) {
        this.view = view;
        this.bitmap = bitmap;
        this.request = request;
    }

    @Override
    public void run() {
        // A null request never matches, so its bitmap is dropped.
        if (request == null || !request.equals(view.imageUrl)) return;
        view.resetAnimation();
        // Float division, so for example 1080x1920 gives 0.5625.
        view.aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        // The ratio is set before the bitmap, so any layout that setImageBitmap triggers already
        // sees it.
        view.setImageBitmap(bitmap);
    }
}
