/*
 * Builds a JSON string that describes the device identifier the SDK has cached, checking the
 * privacy policy both before and after the lookup. The identifier is read from OaidHelper and
 * cleaned by OaidValidator, and isUsable rejects placeholder values. The code then labels the
 * identifier's kind and provider by comparing it with the snapshot's sources. Every outcome,
 * including thrown errors, goes through result, so callers always get at least identifier and
 * status keys.
 */
package com.albedor.identity;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidSnapshot;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.json.JSONObject;

public final class ProjectDeviceIdBridge {
    private ProjectDeviceIdBridge() {
    }

    public static String readCachedIdentifier() {
        try {
            // Read before any lookup, so the later policy check can be given the generation the
            // lookup started under.
            long oaidGeneration = AndroidPrivacyPolicy.oaidGeneration();
            if (!AndroidPrivacyPolicy.allowsOaid()) {
                return result("", "", "", "disabled");
            }

            OaidHelper helper = OaidHelper.getInstance();
            OaidSnapshot snapshot = helper.getSnapshot();
            String raw = helper.getOaid();
            String identifier = OaidValidator.sanitize(raw);
            // isUsable calls isEmpty on the sanitized value, so a null from sanitize ends in the
            // Exception branch with status unavailable.
            if (!isUsable(identifier)) {
                return result("", "", "", "not_available");
            }

            // These defaults stay when no known source matches. The checks run in this order, so a
            // value equal to both the developer and the MSA value is reported as provider
            // developer with kind sdk_id.
            String kind = "sdk_id";
            String provider = "sdk_fallback";
            if (identifier.equals(snapshot.getDeveloperOaid())) {
                provider = "developer";
            } else if (identifier.equals(snapshot.getMsaOaid())) {
                kind = "oaid";
                provider = "msa";
            } else if (identifier.equals(snapshot.getManufacturerOaid())) {
                kind = "manufacturer_id";
                provider = "manufacturer";
            } else if (identifier.equals(helper.getGaid())) {
                kind = "gaid";
                provider = "google";
            }
            if (!AndroidPrivacyPolicy.allowsOaidResult(oaidGeneration)) {
                return result("", "", "", "disabled");
            }
            return result(identifier, kind, provider, "available");
        } catch (LinkageError ignored) {
            return result("", "", "", "unsupported_sdk");
        } catch (Exception ignored) {
            return result("", "", "", "unavailable");
        }
    }

    private static boolean isUsable(String value) {
        // Rejects empty, "null" and "unknown" in any letter case. It also rejects runs of 16 or
        // more f characters once dashes are removed: ffffffff-ffff-ffff-ffff-ffffffffffff compacts
        // to 32 f's and is rejected, while "fff" is too short and passes.
        if (value.isEmpty() || "null".equalsIgnoreCase(value) || "unknown".equalsIgnoreCase(value)) {
            return false;
        }
        String compact = value.replace("-", "");
        return !(compact.length() >= 16 && compact.matches("(?i)f+"));
    }

    private static String result(String identifier, String kind, String provider, String status) {
        try {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("kind", kind)
                    .put("provider", provider)
                    .put("status", status)
                    .toString();
        } catch (Exception ignored) {
            // This fallback carries only identifier and status; it has no kind or provider keys.
            return "{\"identifier\":\"\",\"status\":\"unavailable\"}";
        }
    }
}
