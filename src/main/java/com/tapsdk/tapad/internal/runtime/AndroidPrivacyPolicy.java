/*
 * Static flag for whether the OAID may be used, plus a counter of its changes. Every access is
 * synchronized on the class.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * The app's switch for using the OAID. Off until the app turns it on; every change bumps the
 * generation, so a lookup that started before a change can tell that its result is stale.
 */
public final class AndroidPrivacyPolicy {
    /**
     * Both fields are guarded by the class lock taken in every method, so neither needs to be
     * volatile.
     */
    private static boolean sAllowOaid;
    private static long sOaidGeneration;

    private AndroidPrivacyPolicy() {
    }

    public static synchronized void setAllowOaid(boolean allow) {
        // Setting the same value again leaves the generation alone, so an unchanged switch never
        // invalidates a lookup that is in flight.
        if (sAllowOaid != allow) {
            sAllowOaid = allow;
            sOaidGeneration++;
        }
    }

    public static synchronized boolean allowsOaid() {
        return sAllowOaid;
    }

    public static synchronized long oaidGeneration() {
        return sOaidGeneration;
    }

    /**
     * True only while use is allowed and the switch has not changed since generation.
     */
    public static synchronized boolean allowsOaidResult(long generation) {
        // For example, a lookup that read generation 2 and then saw the switch turn off and on
        // again finds 4 and discards its result, even though use is allowed again.
        return sAllowOaid && sOaidGeneration == generation;
    }
}
