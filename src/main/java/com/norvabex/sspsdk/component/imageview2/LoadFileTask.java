/*
 * Background task that reads a whole file into memory and passes the bytes to
 * QYImageView2.decodeAndShow under the request string imageUrl. It stops before reading if the
 * view has already moved to another request. A read failure is logged and reported as code 0.
 */
package com.norvabex.sspsdk.component.imageview2;

import com.norvabex.sspsdk.internal.SspLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads a file off the main thread and hands its bytes to the view's decoder.
 */
final class LoadFileTask implements Runnable {
    private final QYImageView2 view;
    private final String imageUrl;
    private final File file;
    private final String filePath;

    LoadFileTask(QYImageView2 view, String imageUrl, File file, String filePath) {
        this.view = view;
        this.imageUrl = imageUrl;
        this.file = file;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        // imageUrl is the request string this task answers and may differ from filePath, which
        // only appears in the log.
        if (!imageUrl.equals(view.imageUrl)) return;
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (Throwable t) {
            SspLog.error("ssp_ImageView2", "read file failed: " + filePath, t);
            QYImageView2.notifyLoadFailedOf(view, 0);
            return;
        }
        QYImageView2.decodeAndShow(view, data, imageUrl);
    }
}
