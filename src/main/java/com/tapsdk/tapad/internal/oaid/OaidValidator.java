/*
 * Normalizes raw identifiers before OaidHelper stores them. It only trims, so blank input becomes
 * an empty string.
 */
package com.tapsdk.tapad.internal.oaid;

public final class OaidValidator {
    private OaidValidator() {
    }

    /**
     * The raw value trimmed; null stays null.
     */
    public static String sanitize(String raw) {
        return raw == null ? null : raw.trim();
    }
}
