/*
 * Drives the connection state machine against simulated key fobs and records each published state
 * change as a "state address" string. The tests cover how the scan picks a device by signal
 * strength or by wanted address, and what ends a connection. They also cover how a lost link is
 * retried before the machine gives up and returns to state 1.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import oppo.wearable.support.connect.BluetoothState;
import oppo.wearable.support.connect.WearableStateMachine;

/** Job 3: scan, connect, discover, ready, and the rules around them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TestApp mApp;
    /**
     * One entry per state broadcast, e.g. "3 AA:BB:CC:DD:EE:02". The address is null while no
     * device is chosen.
     */
    private final List<String> mPublished = new ArrayList<String>();

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        LocalBroadcastManager.getInstance(mApp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPublished.add(intent.getIntExtra(BluetoothState.EXTRA_BLUETOOTH_STATE, 0) + " "
                        + intent.getStringExtra(BluetoothState.EXTRA_BLUETOOTH_ADDRESS));
            }
        }, new IntentFilter(BluetoothState.ACTION_BLE_STATE_CHANGE));
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    @Test
    public void connectsTheStrongestDeviceAtTheScanTimeout() {
        KeyFob weak = new KeyFob("AA:BB:CC:DD:EE:01", -80);
        KeyFob strong = new KeyFob("AA:BB:CC:DD:EE:02", -75);
        KeyFob tooWeak = new KeyFob("AA:BB:CC:DD:EE:03", -86);
        mApp.connect(null);
        weak.advertise();
        strong.advertise();
        // None of these signals is strong enough to end the scan early, so the state stays 2 until
        // the 20000 ms scan runs out. Then the strongest acceptable signal, -75, wins; -86 is
        // below what the scan accepts, as the weak-only test shows.
        tooWeak.advertise();
        mApp.idle();
        assertEquals(2, mApp.state());
        mApp.advance(20000);
        assertEquals(5, mApp.state());
        assertTrue(strong.isConnected());
        assertFalse(weak.isConnected());
        assertEquals("[1 null, 2 null, 3 AA:BB:CC:DD:EE:02, 4 AA:BB:CC:DD:EE:02, 5 AA:BB:CC:DD:EE:02]",
                mPublished.toString());
        assertEquals("AA:BB:CC:DD:EE:02", BluetoothState.getInstance().getDeviceAddress());
    }

    @Test
    public void aGoodSignalEndsTheScanAtOnce() {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -70);
        mApp.connect(null);
        // -70 is strong enough to stop the scan as soon as it is seen, with no timeout.
        fob.advertise();
        mApp.idle();
        assertEquals(5, mApp.state());
    }

    @Test
    public void onlyWeakDevicesLeaveTheScanEmpty() {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -86);
        mApp.connect(null);
        fob.advertise();
        mApp.advance(20000);
        assertEquals(1, mApp.state());
        assertFalse(fob.isConnected());
        assertFalse(mApp.scanning());
    }

    @Test
    public void aWantedAddressConnectsOnlyThatDevice() {
        KeyFob other = new KeyFob("AA:BB:CC:DD:EE:01", -40);
        KeyFob wanted = new KeyFob("AA:BB:CC:DD:EE:02", -84);
        // With a wanted address, even a -40 device is ignored, while the wanted one at -84
        // connects without waiting for the timeout.
        mApp.connect(wanted.getAddress());
        other.advertise();
        mApp.idle();
        assertEquals(2, mApp.state());
        wanted.advertise();
        mApp.idle();
        assertEquals(5, mApp.state());
        assertTrue(wanted.isConnected());
        assertFalse(other.isConnected());
    }

    @Test
    public void resetDisconnects() {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mApp.connect(null);
        fob.advertise();
        mApp.idle();
        // The command sent here drops the link and returns the machine to state 1.
        mApp.command(3, null);
        assertEquals(1, mApp.state());
        assertFalse(fob.isConnected());
    }

    @Test
    public void aDeviceThatNeverAnswersGoesBackToIdle() {
        mApp.connect("AA:BB:CC:DD:EE:09");
        KeyFob.advertiseSilentDevice("AA:BB:CC:DD:EE:09", -50);
        mApp.idle();
        // The silent device never answers, so the machine stays in state 3 and is back in state 1
        // within 30000 ms.
        assertEquals(3, mApp.state());
        mApp.advance(30000);
        assertEquals(1, mApp.state());
    }

    @Test
    public void aLostLinkRetriesWithGrowingDelaysUntilTheWindowCloses() {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mApp.connect(null);
        fob.advertise();
        mApp.idle();
        fob.dropLink();
        mApp.idle();
        // Retry trace: the last published state is 2 with the old address, and no scan runs for
        // the first 2000 ms. A scan lasts 20000 ms, and the next gap is 4000 ms (off at 3999, on
        // at 4000). After another scan the gap is 6000 ms. Within ten more minutes the window
        // closes at state 1 with no scan running.
        assertEquals("2 AA:BB:CC:DD:EE:01", mPublished.get(mPublished.size() - 1));
        assertFalse(mApp.scanning());
        mApp.advance(2000);
        assertTrue(mApp.scanning());
        mApp.advance(20000);
        assertFalse(mApp.scanning());
        mApp.advance(3999);
        assertFalse(mApp.scanning());
        mApp.advance(1);
        assertTrue(mApp.scanning());
        mApp.advance(20000 + 5999);
        assertFalse(mApp.scanning());
        mApp.advance(1);
        assertTrue(mApp.scanning());
        mApp.advance(10 * 60 * 1000);
        assertEquals(1, mApp.state());
        assertFalse(mApp.scanning());
    }

    @Test
    public void theDeviceComingBackInTheWindowReconnects() {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mApp.connect(null);
        fob.advertise();
        mApp.idle();
        fob.dropLink();
        mApp.advance(2000);
        // The fob returns during the first retry scan, and the new link holds through the rest of
        // the retry window.
        fob.advertise();
        mApp.idle();
        assertEquals(5, mApp.state());
        mApp.advance(10 * 60 * 1000);
        assertEquals(5, mApp.state());
    }

    @Test
    public void waitIdleTellsWhetherTheLinkIsFree() {
        new KeyFob("AA:BB:CC:DD:EE:01", -50).advertise();
        mApp.idle();
        WearableStateMachine machine = mApp.machine();
        assertTrue(machine.waitIdle(100));
        assertFalse(machine.waitIdle(10));
        // mBusy is forced by reflection; with it set, even a 100 ms wait reports the link as not
        // free.
        ReflectionHelpers.setField(machine, "mBusy", true);
        assertFalse(machine.waitIdle(100));
    }
}
