/*
 * Posted with a view and a code. The listener is read when the task runs, so a listener set or
 * cleared in between is the one used, and null means nothing happens.
 */
package com.norvabex.sspsdk.component.imageview2;

/**
 * Tells the view's listener, on the main thread, that a load failed.
 */
final class LoadFailedTask implements Runnable {
    private final QYImageView2 view;
    private final int code;

    LoadFailedTask(QYImageView2 view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public void run() {
        if (view.listener != null) view.listener.onLoadFailed(code);
    }
}
