/*
 * Simulates boot by resolving the receivers the manifest declares for the boot broadcast and
 * calling them directly. It then checks which service, if any, they started for a given saved
 * address.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.pm.ResolveInfo;

import com.oppo.wearable.oclick2.service.WearableService;
import com.oppo.wearable.oclick2.util.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 2: after boot the service starts only when an address was saved. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /** Delivers the boot broadcast to the receivers that the manifest names for it. */
    private Intent bootAndGetStartedService(String savedAddress) throws Exception {
        TestApp app = TestApp.withBluetooth(true);
        // Services started while the test app was set up are cleared, so the next started service
        // can only come from the boot receiver.
        shadowOf(app.app).clearStartedServices();
        ConfigManager.setConnectedDevice(app.app, savedAddress);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // The manifest must declare exactly one boot receiver.
        assertEquals(1, receivers.size());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
                    .onReceive(app.app, boot);
        }
        // Null when nothing was started.
        return shadowOf(app.app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWithASavedAddress() throws Exception {
        Intent started = bootAndGetStartedService("AA:BB:CC:DD:EE:01");
        assertEquals(WearableService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheServiceStoppedWithoutOne() throws Exception {
        // With no saved address the receiver must start nothing.
        assertNull(bootAndGetStartedService(null));
    }
}
