/*
 * Prints what ProjectDeviceIdBridge.readCachedIdentifier returns in three states of the
 * process-wide OaidHelper and privacy switch: OAID allowed with a developer value, allowed with
 * only an MSA value, then disallowed. The singletons keep every change, so call order decides each
 * printed result.
 */
package com.albedor.identity.example;

import com.albedor.identity.ProjectDeviceIdBridge;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game engine asking the bridge for the device's identifier.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdExample {
    @Test
    public void run() {
        OaidHelper helper = OaidHelper.getInstance();
        AndroidPrivacyPolicy.setAllowOaid(true);
        helper.setDeveloperOaid("dev-0a1b2c3d");
        System.out.println("[identity] developer OAID: " + ProjectDeviceIdBridge.readCachedIdentifier());

        // OaidHelper ranks the developer value first, so it is cleared before the MSA value is
        // set.
        helper.setDeveloperOaid(null);
        helper.setMsaOaid("msa-4e5f6a7b");
        System.out.println("[identity] MSA OAID only: " + ProjectDeviceIdBridge.readCachedIdentifier());

        AndroidPrivacyPolicy.setAllowOaid(false);
        System.out.println("[identity] OAID use off:  " + ProjectDeviceIdBridge.readCachedIdentifier());
    }
}
