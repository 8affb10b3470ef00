/*
 * Opens the local file that a source string names and wraps it as a MediaDataSource for a player
 * to read. Strings starting with file: are parsed as URIs and their path is used; anything else is
 * taken as a plain path. The RandomAccessFile stays open until the data source is closed.
 */
package com.tapsdk.tapad.internal.runtime;

import android.media.MediaDataSource;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Media data for a resolved source: the local file that a path or a file: URI names.
 */
final class RustResolvedAsset {
    private RustResolvedAsset() {
    }

    static MediaDataSource mediaDataSource(String source) throws IOException {
        String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        final RandomAccessFile file = new RandomAccessFile(path, "r");
        return new MediaDataSource() {
            @Override
            public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                // Returns -1 at or past the end, which MediaDataSource treats as end of stream.
                if (position >= file.length()) {
                    return -1;
                }
                // seek and read share one file pointer, so the methods are synchronized to keep
                // concurrent reads from interleaving.
                file.seek(position);
                // May return fewer bytes than size was asked for.
                return file.read(buffer, offset, size);
            }

            @Override
            public synchronized long getSize() throws IOException {
                return file.length();
            }

            @Override
            public synchronized void close() throws IOException {
                file.close();
            }
        };
    }
}
