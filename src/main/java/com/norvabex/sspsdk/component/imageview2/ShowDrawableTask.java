/*
 * Main-thread step that shows a decoded drawable, but only if its request string still equals the
 * view's imageUrl.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Shows a decoded drawable on the main thread and sets the aspect ratio from it; an animated one
 * is started. A result whose request has been replaced is dropped.
 */
final class ShowDrawableTask implements Runnable {
    private final QYImageView2 view;
    private final Drawable drawable;
    private final String request;

    ShowDrawableTask(QYImageView2 view, Drawable drawable, String request) {
        this.view = view;
        this.drawable = drawable;
        this.request = request;
    }

    @Override
    public void run() {
        if (request == null || !request.equals(view.imageUrl)) return;
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as a ColorDrawable, report -1. The ratio then
        // keeps its previous value: a 300x100 drawable gives 3.0, but -1x-1 changes nothing.
        if (w > 0 && h > 0) view.aspectRatio = (float) w / h;
        view.setImageDrawable(drawable);
        // Started after it is set on the view, so an animated drawable begins playing once it is
        // shown.
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }
}
