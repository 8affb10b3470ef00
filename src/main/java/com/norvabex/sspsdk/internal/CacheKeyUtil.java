/*
 * Hashes an address's UTF-8 bytes with MD5 and writes the 16 bytes as 32 lowercase hex characters,
 * so every address gives a key of the same length.
 */
package com.norvabex.sspsdk.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns an address into a fixed-length cache key (its MD5 in hex).
 */
public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String toKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x keeps leading zeros and formats a negative byte as unsigned: 5 gives "05"
                // and -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the key falls back to the decimal hashCode, which is shorter
            // and can be negative.
            return String.valueOf(url.hashCode());
        }
    }
}
