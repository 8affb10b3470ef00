/*
 * Immutable holder that OaidHelper.getSnapshot fills from its three OAID fields; the Google
 * identifier is not part of it. The constructor is package-private, so only this package creates
 * one, and the getters return the stored values as they are, nulls included.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * The identifiers that the OAID sources had handed in at one moment; null where a source gave
 * none.
 */
public final class OaidSnapshot {
    private final String developerOaid;
    private final String msaOaid;
    private final String manufacturerOaid;

    OaidSnapshot(String developerOaid, String msaOaid, String manufacturerOaid) {
        this.developerOaid = developerOaid;
        this.msaOaid = msaOaid;
        this.manufacturerOaid = manufacturerOaid;
    }

    public String getDeveloperOaid() {
        return developerOaid;
    }

    public String getMsaOaid() {
        return msaOaid;
    }

    public String getManufacturerOaid() {
        return manufacturerOaid;
    }
}
