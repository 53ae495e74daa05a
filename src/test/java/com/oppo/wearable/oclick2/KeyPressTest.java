/*
 * Connects a simulated fob for each test, presses key codes on it and checks what happens on the
 * phone. The outcomes checked are music broadcasts, music volume steps, camera launches, the
 * find-phone ring dialog, and key events for a listed foreground app. Broadcasts are collected
 * from Robolectric's record after it is cleared. Private dialog and dispatcher fields are reached
 * by reflection.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.oppo.customer.ui.CallPhoneAlertDialog;
import com.oppo.wearable.oclick2.util.ConfigManager;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 5 and 6: key presses from the fob, and the find-phone ring. */
@RunWith(RobolectricTestRunner.class)
public class KeyPressTest {
    /**
     * Each code holds the key in its high nibble and the press kind in its low nibble: 1 single, 2
     * double, 3 held, 0 release.
     */
    private static final int CENTRE_SINGLE = 0x11;
    private static final int CENTRE_DOUBLE = 0x12;
    private static final int CENTRE_LONG = 0x13;
    private static final int UP_SINGLE = 0x21;
    private static final int UP_LONG = 0x23;
    private static final int UP_RELEASE = 0x20;
    private static final int LEFT_LONG = 0x53;
    private static final int LEFT_RELEASE = 0x50;

    private TestApp mApp;
    private KeyFob mFob;
    private AudioManager mAudio;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        mFob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        mFob.advertise();
        // 3000 ms lets the fob connect before any key is pressed.
        mApp.advance(3000);
        mAudio = (AudioManager) mApp.app.getSystemService(Context.AUDIO_SERVICE);
        // Media sources report 60000 ms and no preparation delay, so the find-phone ring can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** The broadcasts that the app sends to other apps while these keys are pressed. */
    private List<String> broadcasts(int... codes) {
        shadowOf(mApp.app).clearBroadcastIntents();
        for (int code : codes) {
            mFob.press(code);
            mApp.idle();
        }
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(mApp.app).getBroadcastIntents()) {
            // A missing direction reads as -1 and adds nothing, so "seek.start 0" means direction
            // 0 was sent.
            int direction = intent.getIntExtra("com.oppo.music.service.seek.direction", -1);
            actions.add(intent.getAction() + (direction >= 0 ? " " + direction : ""));
        }
        return actions;
    }

    @Test
    public void centreClickTogglesMusicOnlyWithRemoteControl() {
        assertEquals("[com.oppo.music.service.togglepause]", broadcasts(CENTRE_SINGLE).toString());
        ConfigManager.setRemoteCtrlState(mApp.app, false);
        // With remote control off, the same click sends nothing.
        assertEquals("[]", broadcasts(CENTRE_SINGLE).toString());
    }

    @Test
    public void upStepsTheMusicVolumeAndAHeldUpRepeatsUntilReleased() {
        shadowOf(mAudio).setIsMusicActive(true);
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mFob.press(UP_SINGLE);
        mApp.idle();
        assertEquals(4, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A held up key keeps stepping, taking 4 to 7 within 250 ms. After the release the volume
        // is expected to stay at 7 for a full second.
        mFob.press(UP_LONG);
        mApp.advance(250);
        assertEquals(7, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mFob.press(UP_RELEASE);
        mApp.advance(1000);
        assertEquals(7, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void heldLeftSeeksBackAndANewClickEndsAnUnreleasedSeek() {
        assertEquals("[com.oppo.music.service.seek.start 0, com.oppo.music.service.seek.end 0]",
                broadcasts(LEFT_LONG, LEFT_RELEASE).toString());
        // A centre click while the seek is still held first ends the seek, then toggles playback.
        assertEquals("[com.oppo.music.service.seek.start 0, com.oppo.music.service.seek.end 0, "
                + "com.oppo.music.service.togglepause]",
                broadcasts(LEFT_LONG, CENTRE_SINGLE).toString());
    }

    private Intent cameraAfter(int millis) {
        mFob.press(CENTRE_LONG);
        mApp.advance(millis);
        // Null when no activity was started within the given time.
        return shadowOf(mApp.app).getNextStartedActivity();
    }

    @Test
    public void heldCentreOpensTheCamera() {
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, cameraAfter(0).getAction());

        KeyguardManager keyguard = (KeyguardManager) mApp.app.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked, secure keyguard switches to the camera action with the screen-off gesture
        // extras.
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        Intent secure = cameraAfter(0);
        assertEquals("com.oppo.action.CAMERA", secure.getAction());
        assertTrue(secure.getBooleanExtra("IsScreenoffGesture", false));
        assertTrue(secure.getBooleanExtra("IsSecureLock", false));
        assertEquals("mFromScreenGesture", secure.getStringExtra("comeFrom"));

        // With the screen also off, the camera starts only after a delay: nothing at 499 ms,
        // started at 500 ms.
        shadowOf((PowerManager) mApp.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertNull(cameraAfter(499));
        mApp.advance(1);
        assertEquals("com.oppo.action.CAMERA", shadowOf(mApp.app).getNextStartedActivity().getAction());
    }

    private static boolean ringing(Dialog dialog) {
        Object ring = ReflectionHelpers.getField(dialog, "mRingHelper");
        MediaPlayer player = ReflectionHelpers.getField(ring, "mPlayer");
        // A null player means the ring was never started.
        return player != null && player.isPlaying();
    }

    @Test
    public void doubleClickRingsThePhoneUntilTheNextOne() {
        mFob.press(CENTRE_DOUBLE);
        mApp.draw();
        Dialog dialog = ReflectionHelpers.getStaticField(CallPhoneAlertDialog.class, "sDialog");
        assertTrue(dialog.isShowing());
        assertTrue(ringing(dialog));
        // While the ring dialog shows, a single click and an up press send no broadcasts.
        assertEquals("[]", broadcasts(CENTRE_SINGLE, UP_SINGLE).toString());
        mFob.press(CENTRE_DOUBLE);
        mApp.draw();
        // The second double click closes the dialog and stops the player.
        assertFalse(dialog.isShowing());
        assertFalse(ringing(dialog));
    }

    @Test
    public void findPhoneOffShowsNoDialog() {
        ConfigManager.setCallPhoneState(mApp.app, false);
        mFob.press(CENTRE_DOUBLE);
        mApp.idle();
        // With find-phone off, no dialog is created at all.
        assertFalse(CallPhoneAlertDialog.isDialogExists());
    }

    @Test
    public void aListedForegroundAppGetsTheKeyAsAKeyEvent() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.oppo.video", "com.oppo.video.Player");
        ActivityManager am = (ActivityManager) mApp.app.getSystemService(Context.ACTIVITY_SERVICE);
        // Puts the video player's activity at the top of the task list.
        shadowOf(am).setTasks(Collections.singletonList(task));
        final List<Integer> keys = new ArrayList<Integer>();
        // The dispatcher used while the keyguard is unlocked is reached through the service's
        // private key dispatcher.
        Object dispatcher = ReflectionHelpers.getField(
                ReflectionHelpers.getField(mApp.service, "mKeyDispatcher"), "mKeyGuardUnlockedDispatcher");
        // The key injection is the phone's part: it is recorded here instead.
        ReflectionHelpers.setField(dispatcher, "mInstrumentation", new Instrumentation() {
            @Override
            public void sendKeyDownUpSync(int key) {
                keys.add(key);
            }

            @Override
            public void sendKeySync(KeyEvent event) {
                keys.add(event.getKeyCode());
            }
        });
        assertEquals("[]", broadcasts(CENTRE_SINGLE).toString());
        // The click reaches the foreground app as key code 319 instead of a music broadcast.
        assertEquals("[319]", keys.toString());
    }
}
