/*
 * Checks that starting the app with a saved device address begins reconnecting to it in state 2,
 * and that the fob advertising then brings the link to state 5.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;

import com.oppo.wearable.oclick2.util.ConfigManager;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oppo.wearable.support.connect.BluetoothState;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private TestApp mApp;

    @After
    public void tearDown() {
        mApp.stop();
    }

    @Test
    public void startReconnectsToTheSavedAddress() {
        mApp = TestApp.withBluetooth(true);
        // Saved before start so the startup path finds it. The fob advertises only later, so the
        // first check sees the state before any fob answers.
        ConfigManager.setConnectedDevice(mApp.app, "AA:BB:CC:DD:EE:01");
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -60);
        mApp.start();
        assertEquals(2, mApp.state());
        assertEquals("AA:BB:CC:DD:EE:01", BluetoothState.getInstance().getDeviceAddress());
        fob.advertise();
        mApp.idle();
        assertEquals(5, mApp.state());
    }
}
