/*
 * Robolectric tests of ScanMainActivity, which shows and drives the connection through its control
 * button, wave view and info text. Each test starts TestApp with the Bluetooth state it needs. The
 * tests cover the enable-Bluetooth request when the adapter is off, including a request that must
 * wait until a stopped screen comes back. They also follow one full run: scanning, the scan
 * ending, a rescan from the wave, a press of the control button, a connection, a disconnection,
 * and the screen closing itself after a connection made through TestApp.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.customer.ui.WaveView;
import com.oppo.wearable.oclick2.activities.ScanMainActivity;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the scan screen drives the connection through the service's commands. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private TestApp mApp;
    private ScanMainActivity mScan;

    @After
    public void tearDown() {
        mApp.stop();
    }

    private String button() {
        return ((Button) mScan.findViewById(R.id.control)).getText().toString();
    }

    /**
     * WaveView's private inDiffuse field is read by reflection; getField's generic return type
     * lets it be returned as a boolean.
     */
    private boolean waving() {
        WaveView wave = (WaveView) mScan.findViewById(R.id.waveview);
        return ReflectionHelpers.getField(wave, "inDiffuse");
    }

    @Test
    public void bluetoothOffAsksAndDecliningCloses() {
        mApp = TestApp.withBluetooth(false).start();
        mScan = Robolectric.buildActivity(ScanMainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(mScan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Cancelling the enable request must finish the scan screen.
        shadowOf(mScan).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mScan.isFinishing());
    }

    @Test
    public void bluetoothTurnedOffBehindAnotherScreenAsksOnReturn() {
        mApp = TestApp.withBluetooth(true).start();
        ActivityController<ScanMainActivity> controller =
                Robolectric.buildActivity(ScanMainActivity.class).setup().pause().stop();
        mScan = controller.get();
        // The adapter is turned off and the matching state broadcast is sent while the screen is
        // stopped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mApp.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        mApp.idle();
        // No request may be started while the screen is stopped; it must come only on restart and
        // resume.
        assertNull(shadowOf(mScan).getNextStartedActivityForResult());
        controller.restart().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(mScan).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scanConnectDisconnectAndLeave() throws Exception {
        mApp = TestApp.withBluetooth(true).start();
        // Command 3 is sent before the screen opens, so the screen starts from the state that
        // follows it.
        mApp.command(3, null);
        mScan = Robolectric.buildActivity(ScanMainActivity.class).setup().get();
        mApp.idle();
        assertTrue(mApp.scanning());
        assertEquals("Stop", button());
        assertTrue(waving());

        // With no fob advertising, 20000 ms must end the scan: state 1, the Search label and the
        // wave stopped.
        mApp.advance(20000);
        assertEquals(1, mApp.state());
        assertEquals("Search", button());
        assertFalse(waving());
        mScan.findViewById(R.id.waveview).performClick();
        mApp.idle();
        assertEquals(2, mApp.state());
        mApp.advance(20000);
        // Whatever state the second 20000 ms wait leaves behind, pressing the control button must
        // bring back state 2.
        mScan.findViewById(R.id.control).performClick();
        mApp.idle();
        assertEquals(2, mApp.state());

        new KeyFob("AA:BB:CC:DD:EE:01", -50).advertise();
        mApp.idle();
        assertEquals("Disconnect", button());
        assertEquals("Key fob connected",
                ((TextView) mScan.findViewById(R.id.tvConnectInfo)).getText().toString());
        assertFalse(waving());
        mScan.findViewById(R.id.control).performClick();
        mApp.idle();
        assertEquals(1, mApp.state());

        // This connection is requested through TestApp rather than the screen, and a second fob
        // then connects.
        mApp.connect(null);
        new KeyFob("AA:BB:CC:DD:EE:02", -50).advertise();
        mApp.idle();
        assertFalse(mScan.isFinishing());
        // The screen closes itself only after a delay: it is still open right after the
        // connection, and only real time passing, not an advance, lets it finish here.
        Thread.sleep(2500);
        assertTrue(mScan.isFinishing());
    }
}
