/*
 * Robolectric tests of the service after a KeyFob connects; setUp makes one fob at -50 advertise
 * and idles. The tests check the last setup write after 3000 ms, the saved connected address, and
 * the foreground notification. They check that a dropped link replaces it with a disconnected
 * notification posted with id 2. They also cover a fob without the firmware service, and a write
 * command sent as a local broadcast that reaches the fob's key characteristic.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.UserCommand;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

import java.util.List;

/** Jobs 4 and 17: the service's setup after connecting, its notifications and its commands. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private TestApp mApp;
    private KeyFob mFob;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        mFob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mFob.advertise();
        mApp.idle();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    @Test
    public void readyLinkIsSetUpSavedAndShownInTheForeground() {
        // Only the last of the fob's key writes is compared, byte for byte, with the setup value.
        mApp.advance(3000);
        List<byte[]> writes = mFob.getKeyWrites();
        assertArrayEquals(new byte[] {0x07, 0x02, (byte) 0xC8, 0x00, (byte) 0x90, 0x01, 0x01, 0x00,
                (byte) 0xE8, 0x03}, writes.get(writes.size() - 1));
        assertEquals(mFob.getAddress(), ConfigManager.getConnectedDevice(mApp.app));
        Notification connected = shadowOf(mApp.service).getLastForegroundNotification();
        assertEquals("The key fob is connected.", shadowOf(connected).getContentText());

        // Dropping the link must take the service out of the foreground and post the disconnected
        // text as notification 2.
        mFob.dropLink();
        mApp.idle();
        assertTrue(shadowOf(mApp.service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) mApp.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotification disconnected = shadowOf(shadowOf(manager).getNotification(2));
        assertEquals("The key fob is disconnected.", disconnected.getContentText());
    }

    @Test
    public void aFobWithoutTheFirmwareServiceIsSetUpAndItsOtherValuesIgnored() {
        // Command 3 is sent first for the setUp fob, then command 1 before the second fob
        // advertises.
        mApp.command(3, null);
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:02", -50).withoutFirmwareService();
        mApp.command(1, null);
        fob.advertise();
        mApp.advance(3000);
        List<byte[]> writes = fob.getKeyWrites();
        // Only the first byte of the last write is checked, the same first byte as the full setup
        // value in the test above.
        assertEquals(0x07, writes.get(writes.size() - 1)[0]);
        // A value sent by this fob must leave the state at 5.
        fob.send((byte) 0x01);
        mApp.idle();
        assertEquals(5, mApp.state());
    }

    @Test
    public void writeCommandReachesTheDevice() {
        Intent intent = new Intent(UserCommand.ACTION_COMMAND);
        intent.putExtra(UserCommand.EXTRA_COMMAND, UserCommand.COMMAND_WRITE);
        intent.putExtra(UserCommand.EXTRA_SERVICE_UUID, new ParcelUuid(KeyFob.KEY_SERVICE));
        intent.putExtra(UserCommand.EXTRA_CHARACTERISTIC_UUID, new ParcelUuid(KeyFob.KEY));
        intent.putExtra(UserCommand.EXTRA_VALUE, new byte[] {0x03, 0x01});
        // The intent goes through LocalBroadcastManager, so it reaches only receivers registered
        // with it inside the app's process.
        LocalBroadcastManager.getInstance(mApp.app).sendBroadcast(intent);
        mApp.idle();
        List<byte[]> writes = mFob.getKeyWrites();
        assertArrayEquals(new byte[] {0x03, 0x01}, writes.get(writes.size() - 1));
    }
}
