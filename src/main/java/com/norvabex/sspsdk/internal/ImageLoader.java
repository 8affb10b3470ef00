/*
 * Downloads an address's full body as bytes with HttpURLConnection and treats any non-2xx status
 * as an IOException. It also holds the shared MemoryCache. fetch can block for up to ten seconds
 * on connect and again per read, so callers such as FetchImageTask run it off the main thread.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images over HTTP; decoded stills are kept in memoryCache.
 */
public class ImageLoader {
    /**
     * Not assigned in this class; code that creates a loader sets and reads it.
     */
    public static volatile ImageLoader instance;

    public final MemoryCache memoryCache;

    public ImageLoader(Context context) {
        // Every loader refers to the same process-wide cache.
        memoryCache = MemoryCache.getInstance(context);
    }

    /**
     * @return the body of a successful response
     * @throws IOException when the address can't be reached or answers with an error status
     */
    public byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            // A redirect that HttpURLConnection does not follow, such as one to another protocol,
            // also lands here as a 3xx.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until end of stream, so the whole body, of any length,
                // ends up in memory.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // The finally block disconnects on success and on the status error alike.
            conn.disconnect();
        }
    }
}
