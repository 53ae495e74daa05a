/*
 * Robolectric tests of NFCNodisplayActivity, which is started by a VIEW intent whose URI puts a
 * fob address after the app's scheme. The tap helper first sets the task list through the shadow
 * ActivityManager, so the activity finds either MainActivity or itself at the base of the task,
 * and then builds the activity and idles. The tests check that the tagged address gets connected
 * even when a nearer fob advertises, that a second tap leaves a live link alone, that a tap with
 * nothing else running launches the app first, and that with Bluetooth off the activity asks for
 * it before connecting.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oppo.wearable.oclick2.activities.MainActivity;
import com.oppo.wearable.oclick2.nfc.NFCNodisplayActivity;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** Job 15: a tag's address connects the fob. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * It is set inside each test rather than in a Before method, because each test picks its own
     * Bluetooth state; tearDown needs it set.
     */
    private TestApp mApp;

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** A tag tapped while the task list has this activity at its base or not. */
    private NFCNodisplayActivity tap(String address, Class<?> baseActivity) {
        // The task list has a single entry, so the only task the activity can see is one with
        // baseActivity at its base.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(mApp.app, baseActivity);
        ActivityManager am = (ActivityManager) mApp.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("oppo_wearable_oclick2://" + address));
        NFCNodisplayActivity nfc = Robolectric.buildActivity(NFCNodisplayActivity.class, intent)
                .setup().get();
        mApp.idle();
        return nfc;
    }

    @Test
    public void aTagConnectsItsAddressAndLeavesALiveLinkAlone() {
        mApp = TestApp.withBluetooth(true).start();
        // The other fob has the stronger signal, -40 against -80, so the connection to the tagged
        // fob shows that the address chooses the device, not the signal.
        KeyFob other = new KeyFob("AA:BB:CC:DD:EE:01", -40);
        KeyFob tagged = new KeyFob("AA:BB:CC:DD:EE:FF", -80);
        NFCNodisplayActivity nfc = tap(tagged.getAddress(), MainActivity.class);
        // The activity finishes right after setup and shows nothing; the connection completes
        // after it is gone.
        assertTrue(nfc.isFinishing());
        other.advertise();
        tagged.advertise();
        mApp.idle();
        assertTrue(tagged.isConnected());

        tap(tagged.getAddress(), MainActivity.class);
        // A second tap on the address that is already connected must leave the state at 5 and keep
        // the link.
        assertEquals(5, mApp.state());
        assertTrue(tagged.isConnected());
    }

    @Test
    public void aloneItStartsTheAppFirst() {
        mApp = TestApp.withBluetooth(true).start();
        KeyFob tagged = new KeyFob("AA:BB:CC:DD:EE:FF", -80);
        // With NFCNodisplayActivity as the task's base, the activity must first start the
        // package's launch intent.
        NFCNodisplayActivity nfc = tap(tagged.getAddress(), NFCNodisplayActivity.class);
        Intent launched = shadowOf(nfc).getNextStartedActivity();
        assertEquals(mApp.app.getPackageManager().getLaunchIntentForPackage(mApp.app.getPackageName())
                .getComponent(), launched.getComponent());
        // The fob only advertises after 1000 ms have passed, so the connection request must still
        // be waiting by then.
        mApp.advance(1000);
        tagged.advertise();
        mApp.idle();
        assertTrue(tagged.isConnected());
    }

    @Test
    public void bluetoothOffAsksFirst() {
        mApp = TestApp.withBluetooth(false).start();
        NFCNodisplayActivity nfc = tap("AA:BB:CC:DD:EE:FF", MainActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(nfc).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter is switched on before RESULT_OK is delivered; the fob is created before the
        // result but advertises only afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        KeyFob tagged = new KeyFob("AA:BB:CC:DD:EE:FF", -80);
        shadowOf(nfc).receiveResult(request.intent, Activity.RESULT_OK, null);
        mApp.idle();
        tagged.advertise();
        mApp.idle();
        assertTrue(tagged.isConnected());
    }
}
