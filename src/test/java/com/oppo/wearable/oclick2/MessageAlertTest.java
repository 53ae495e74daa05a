/*
 * Robolectric tests of how phone-state and SMS broadcasts become writes to a connected KeyFob.
 * setUp turns message alerts on in ConfigManager, has one fob advertise and advances 3000 ms. The
 * written helper sends its broadcasts one at a time and returns only the writes the fob got from
 * then on, each shown as its first two bytes in hex. The tests check the pairs written for a
 * message, a missed call and an answered call, and that nothing is written while the switch is off
 * or the link has been dropped.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.oppo.wearable.oclick2.util.ConfigManager;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 8: calls and messages are written to the fob while connected and switched on. */
@RunWith(RobolectricTestRunner.class)
public class MessageAlertTest {
    private TestApp mApp;
    private KeyFob mFob;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        ConfigManager.setMsgNotificationState(mApp.app, true);
        mFob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mFob.advertise();
        mApp.advance(3000);
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** What the fob receives while the given broadcasts arrive, as hex pairs. */
    private List<String> written(Intent... broadcasts) {
        // Writes made before this point, such as any during setUp, are left out by taking the
        // sublist from this size.
        int before = mFob.getKeyWrites().size();
        for (Intent broadcast : broadcasts) {
            mApp.app.sendBroadcast(broadcast);
            // Each broadcast is idled on its own, so the receivers handle them one after another
            // in the given order.
            mApp.idle();
        }
        List<String> result = new ArrayList<String>();
        for (byte[] value : mFob.getKeyWrites().subList(before, mFob.getKeyWrites().size())) {
            // %02x prints a negative byte as two digits, since Formatter adds 256 to it; a write
            // shorter than two bytes would throw here.
            result.add(String.format("%02x %02x", value[0], value[1]));
        }
        return result;
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static Intent sms() {
        return new Intent("android.provider.Telephony.SMS_RECEIVED");
    }

    @Test
    public void aMessageIsMarkedUnread() {
        assertEquals("[02 01]", written(sms()).toString());
    }

    @Test
    public void anUnansweredCallIsMissed() {
        // The second write depends on whether an offhook state came between ringing and idle.
        assertEquals("[01 01, 01 02]", written(phone(TelephonyManager.EXTRA_STATE_RINGING),
                phone(TelephonyManager.EXTRA_STATE_IDLE)).toString());
    }

    @Test
    public void anAnsweredCallIsRead() {
        assertEquals("[01 01, 01 03]", written(phone(TelephonyManager.EXTRA_STATE_RINGING),
                phone(TelephonyManager.EXTRA_STATE_OFFHOOK),
                phone(TelephonyManager.EXTRA_STATE_IDLE)).toString());
    }

    @Test
    public void nothingIsWrittenWhenSwitchedOffOrDisconnected() {
        // The switch is turned back on before the link is dropped, so the second empty result
        // comes from the disconnection alone.
        ConfigManager.setMsgNotificationState(mApp.app, false);
        assertEquals("[]", written(sms(), phone(TelephonyManager.EXTRA_STATE_RINGING)).toString());
        ConfigManager.setMsgNotificationState(mApp.app, true);
        mFob.dropLink();
        mApp.idle();
        assertEquals("[]", written(sms()).toString());
    }
}
