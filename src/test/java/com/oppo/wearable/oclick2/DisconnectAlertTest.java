/*
 * Connects a simulated fob with a chosen alert level and checks that the level becomes the
 * disconnection-reminder setting. It also checks that a lost link shows a ringing alert dialog
 * that closes when the fob reconnects, and that no alert appears with the reminder off or
 * Bluetooth off.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.customer.ui.DisconnectAlertDialog;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the fob's alert level is the reminder setting, and a lost link rings. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectAlertTest {
    private TestApp mApp;
    private KeyFob mFob;
    /**
     * Counts the remote-state broadcasts; two connections are expected to give two.
     */
    private int mRemoteStates;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        mFob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        // Every media source reports a length of 60000 ms and no preparation delay, so the ring
        // can start playing under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        LocalBroadcastManager.getInstance(mApp.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mRemoteStates++;
            }
        }, new IntentFilter(Constants.BROADCAST_OCLICK_REMOTE_STATE_GOT));
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    private void connectWithAlertLevel(int level) {
        mFob.setAlertLevel(level);
        mFob.advertise();
        // 3000 ms covers connecting and reading the level from the fob.
        mApp.advance(3000);
    }

    private boolean reminder() {
        return ConfigManager.getState(mApp.app, ConfigManager.KEY_DISCONNECTION_REMINDER);
    }

    @Test
    public void theFobsAlertLevelIsTheReminderSetting() {
        connectWithAlertLevel(0);
        assertFalse(reminder());
        mApp.connect(null);
        // A second connection with level 1 turns the setting back on.
        connectWithAlertLevel(1);
        assertTrue(reminder());
        assertEquals(2, mRemoteStates);
    }

    @Test
    public void aLostLinkRingsUntilTheNextConnection() {
        // A phone whose alarm volume goes up to 7: the ring is at most that loud, then the alarm
        // volume is back where it was.
        AudioManager audio = (AudioManager) mApp.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(7);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        connectWithAlertLevel(1);
        // The alert is a window of the service's thread, whose frames Robolectric draws unpaused.
        ShadowChoreographer.setPaused(false);
        mFob.dropLink();
        mApp.idle();
        // The dialog and its ring player are private, so they are read by reflection.
        Dialog dialog = ReflectionHelpers.getStaticField(DisconnectAlertDialog.class, "sDialog");
        assertTrue(dialog.isShowing());
        Object ring = ReflectionHelpers.getField(dialog, "mRingHelper");
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(ring, "mPlayer")).isPlaying());
        // 2000 ms is the first retry gap, after which the fob can reconnect.
        mApp.advance(2000);
        mFob.advertise();
        mApp.idle();
        assertEquals(5, mApp.state());
        assertFalse(dialog.isShowing());
        // The alarm volume of 3 set before the ring is restored once the dialog closes.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void noAlertWithTheReminderOffOrBluetoothOff() {
        connectWithAlertLevel(0);
        mFob.dropLink();
        mApp.idle();
        assertFalse(DisconnectAlertDialog.isDialogExists());

        mApp.advance(2000);
        // The reminder is switched on directly, so only Bluetooth being off accounts for the
        // second missing dialog.
        ConfigManager.setState(mApp.app, ConfigManager.KEY_DISCONNECTION_REMINDER, true);
        mFob.setAlertLevel(1);
        mFob.advertise();
        mApp.advance(3000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mFob.dropLink();
        mApp.idle();
        assertFalse(DisconnectAlertDialog.isDialogExists());
    }
}
