/*
 * Process-wide singleton that stores four identifier sources in volatile fields, and each setter
 * trims its value. getOaid returns the first non-null value in the order developer, MSA,
 * manufacturer, Google, falling back to a random UUID that stays fixed for the process.
 * getSnapshot copies the three OAID sources but not the Google identifier.
 */
package com.tapsdk.tapad.internal.oaid;

import java.util.UUID;

/**
 * The SDK's cache of device identifiers. Each source hands its value in (the device services that
 * read them are outside the SDK); a value handed in is kept sanitized, and null clears it.
 */
public final class OaidHelper {
    private static final OaidHelper INSTANCE = new OaidHelper();

    /**
     * volatile makes a value set on one thread visible to readers on others. There is no lock
     * across fields, so a snapshot taken while setters run can mix old and new values.
     */
    private volatile String developerOaid;
    private volatile String msaOaid;
    private volatile String manufacturerOaid;
    private volatile String gaid;
    /**
     * Made once and kept for the process, for when no source gave an identifier.
     */
    private final String sdkId = UUID.randomUUID().toString();

    private OaidHelper() {
    }

    public static OaidHelper getInstance() {
        return INSTANCE;
    }

    public void setDeveloperOaid(String oaid) {
        // A blank string trims to empty, not null, so it still counts as set and outranks the
        // later sources in getOaid.
        developerOaid = OaidValidator.sanitize(oaid);
    }

    public void setMsaOaid(String oaid) {
        msaOaid = OaidValidator.sanitize(oaid);
    }

    public void setManufacturerOaid(String oaid) {
        manufacturerOaid = OaidValidator.sanitize(oaid);
    }

    public void setGaid(String gaid) {
        this.gaid = OaidValidator.sanitize(gaid);
    }

    public OaidSnapshot getSnapshot() {
        return new OaidSnapshot(developerOaid, msaOaid, manufacturerOaid);
    }

    public String getGaid() {
        return gaid;
    }

    /**
     * The first value handed in, in the order developer, MSA, manufacturer, Google; else the SDK's
     * own id.
     */
    public String getOaid() {
        // For example, with the developer value cleared and an MSA value set, the MSA value is
        // returned; with all four null, sdkId is returned.
        for (String value : new String[]{developerOaid, msaOaid, manufacturerOaid, gaid}) {
            if (value != null) {
                return value;
            }
        }
        return sdkId;
    }
}
