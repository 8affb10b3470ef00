/*
 * Robolectric tests of ProjectDeviceIdBridge.readCachedIdentifier, which answers JSON with status,
 * identifier, kind and provider. Identifiers are handed to the shared OaidHelper singleton, and
 * the privacy switch is flipped through AndroidPrivacyPolicy. Setup turns the switch on, and
 * teardown clears every source and turns it off, so no test sees another's state. The tests pin
 * the statuses disabled, unavailable, not_available and available, and which source wins.
 */
package com.albedor.identity;

import static org.junit.Assert.assertEquals;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ProjectDeviceIdBridgeTest {
    /**
     * A singleton, so values set here persist across tests until clear runs.
     */
    private final OaidHelper helper = OaidHelper.getInstance();

    /**
     * A device lookup that fails, or during which the app turns the switch off and on again.
     */
    @Implements(OaidHelper.class)
    public static class ShadowOaidHelper {
        /**
         * Static, so a test can choose the lookup's behaviour before calling the bridge.
         */
        static boolean fail;

        @Implementation
        protected String getOaid() {
            if (fail) {
                throw new IllegalStateException("identifier service died");
            }
            // The switch is turned off and back on during the lookup; the result must still be
            // disabled even though the switch ends up on.
            AndroidPrivacyPolicy.setAllowOaid(false);
            AndroidPrivacyPolicy.setAllowOaid(true);
            return "abc-123";
        }
    }

    @Before
    public void allow() {
        AndroidPrivacyPolicy.setAllowOaid(true);
    }

    @After
    public void clear() {
        helper.setDeveloperOaid(null);
        helper.setMsaOaid(null);
        helper.setManufacturerOaid(null);
        helper.setGaid(null);
        AndroidPrivacyPolicy.setAllowOaid(false);
    }

    private static String read(String key) throws Exception {
        return new JSONObject(ProjectDeviceIdBridge.readCachedIdentifier()).getString(key);
    }

    private static void assertResult(String identifier, String kind, String provider, String status) throws Exception {
        JSONObject json = new JSONObject(ProjectDeviceIdBridge.readCachedIdentifier());
        assertEquals(status, json.getString("status"));
        assertEquals(identifier, json.getString("identifier"));
        assertEquals(kind, json.getString("kind"));
        assertEquals(provider, json.getString("provider"));
    }

    @Test
    public void switchedOffGivesDisabled() throws Exception {
        helper.setMsaOaid("abc-123");
        AndroidPrivacyPolicy.setAllowOaid(false);
        // The switch wins even when an identifier is set.
        assertResult("", "", "", "disabled");
    }

    @Test
    @Config(shadows = ShadowOaidHelper.class)
    public void switchTurnedDuringTheLookupGivesDisabledAndAFailingLookupUnavailable() throws Exception {
        ShadowOaidHelper.fail = false;
        assertResult("", "", "", "disabled");
        ShadowOaidHelper.fail = true;
        // A lookup that throws is reported as unavailable rather than propagating.
        assertResult("", "", "", "unavailable");
    }

    @Test
    public void placeholdersAreNotAvailable() throws Exception {
        // Blank, null-like and all-f values count as not_available, and the test expects a value
        // starting with 0000 to be available.
        for (String placeholder : new String[]{"", "  ", "null", "UNKNOWN", "ffffffff-ffff-ffff", "0000ffff-ffff-ffff-ffff"}) {
            helper.setDeveloperOaid(placeholder);
            String expected = placeholder.startsWith("0000") ? "available" : "not_available";
            assertEquals(placeholder, expected, read("status"));
        }
        // A short all-f value is accepted.
        helper.setDeveloperOaid("ffff");
        assertEquals("available", read("status"));
    }

    @Test
    public void eachSourceIsCreditedInOrder() throws Exception {
        // Each newly set source outranks those set before it, in the order gaid, manufacturer,
        // msa, developer; the msa value is trimmed.
        helper.setGaid("g-1");
        assertResult("g-1", "gaid", "google", "available");
        helper.setManufacturerOaid("m-1");
        assertResult("m-1", "manufacturer_id", "manufacturer", "available");
        helper.setMsaOaid(" msa-1 ");
        assertResult("msa-1", "oaid", "msa", "available");
        helper.setDeveloperOaid("dev-1");
        assertResult("dev-1", "sdk_id", "developer", "available");
        // With developer cleared and manufacturer holding msa's value, msa is still credited,
        // because it outranks manufacturer.
        helper.setDeveloperOaid(null);
        helper.setManufacturerOaid("msa-1");
        assertResult("msa-1", "oaid", "msa", "available");
    }

    @Test
    public void nothingHandedInGivesTheSdksOwnId() throws Exception {
        // With no source set, the SDK supplies its own id, and a second read returns the same one.
        String first = read("identifier");
        assertResult(first, "sdk_id", "sdk_fallback", "available");
        assertEquals(first, read("identifier"));
    }

}
