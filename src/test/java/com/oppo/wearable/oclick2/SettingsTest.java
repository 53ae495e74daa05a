/*
 * Robolectric tests of SettingsActivity's list, the firmware update it starts, and the fob's
 * version shown in about. setUp registers two local receivers that record, in order, every
 * UserCommand broadcast and every OAD started or completed event, so tests can check which
 * commands went out and when the update began and ended. connectFobRunning connects a fob running
 * a given image version. tapItem builds a new settings screen and taps a row, and
 * confirmAndWaitForTheEnd accepts the update dialog and then polls in real time. The tests cover
 * the help and about rows, the not-connected and up-to-date alerts, a full update, and an update
 * that fails after the fob goes quiet.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.wearable.oclick2.activities.AboutActivity;
import com.oppo.wearable.oclick2.activities.OclickHelpActivity;
import com.oppo.wearable.oclick2.activities.SettingsActivity;
import com.oppo.wearable.oclick2.oad.OADManager2;
import com.oppo.wearable.oclick2.util.UserCommand;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 11, 12 and 13: settings, the firmware update, and the fob's version in about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TestApp mApp;
    private SettingsActivity mSettings;
    /**
     * The receivers from setUp fill both lists and tests read them by index, so the order of
     * arrival matters.
     */
    private final List<Intent> mCommands = new ArrayList<Intent>();
    private final List<Intent> mOadEvents = new ArrayList<Intent>();

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mApp.app);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCommands.add(intent);
            }
        }, new IntentFilter(UserCommand.ACTION_COMMAND));
        IntentFilter oad = new IntentFilter(OADManager2.ACTION_OAD_STARTED);
        oad.addAction(OADManager2.ACTION_OAD_COMPLISHED);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOadEvents.add(intent);
            }
        }, oad);
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    private KeyFob connectFobRunning(int version) {
        KeyFob fob = new KeyFob("AA:BB:CC:DD:EE:01", -50);
        fob.runImage(version, 'A', 256);
        mApp.connect(null);
        fob.advertise();
        mApp.advance(3000);
        return fob;
    }

    private void tapItem(int position) {
        // Each call builds a new SettingsActivity and points mSettings at it, so the dialog
        // helpers always search the latest screen.
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mApp.draw();
        ListView list = (ListView) mSettings.findViewById(R.id.list);
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        mApp.idle();
    }

    private DialogFragment dialog(String tag) {
        mApp.idle();
        return (DialogFragment) mSettings.getFragmentManager().findFragmentByTag(tag);
    }

    private String message(String tag) {
        return ((TextView) dialog(tag).getView().findViewById(R.id.message)).getText().toString();
    }

    /** Confirms the update, then waits for its start, or its end. */
    private void confirmAndWaitForTheEnd(boolean untilEnd) throws Exception {
        tapItem(0);
        // Commands already recorded are skipped, so the index checked below is the first command
        // sent after the confirmation.
        int sent = mCommands.size();
        dialog("oad_confirm").getView().findViewById(R.id.positiveButton).performClick();
        // Polls up to 200 times at 20 ms, about 4 s of real time, for one event (the start) or two
        // (start and end), idling between sleeps; on timeout the loop just ends and the checks
        // after it decide.
        for (int i = 0; i < 200 && mOadEvents.size() < (untilEnd ? 2 : 1); i++) {
            Thread.sleep(20);
            mApp.idle();
        }
        // The first command after the confirmation must be 5; the default of 0 makes a missing
        // extra fail.
        assertEquals(5, mCommands.get(sent).getIntExtra(UserCommand.EXTRA_COMMAND, 0));
    }

    @Test
    public void helpAndAboutOpenTheirScreens() {
        tapItem(1);
        assertEquals(OclickHelpActivity.class.getName(),
                shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
        tapItem(2);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateAsksToConnectFirst() {
        mApp.command(3, null);
        tapItem(0);
        assertEquals("Connect the key fob to read its firmware version", message("oad_alert"));
    }

    @Test
    public void aFobAtTheBundledVersionNeedsNoUpdate() {
        // A fob at version 2 must get the up-to-date alert instead of an update offer.
        connectFobRunning(2);
        tapItem(0);
        assertEquals("The firmware is up to date.", message("oad_alert"));
    }

    @Test
    public void updateSendsTheOtherImageBlockByBlock() throws Exception {
        KeyFob fob = connectFobRunning(1);
        assertEquals("v001", AboutHelpTest.aboutValue(mApp, 1));
        confirmAndWaitForTheEnd(true);
        assertEquals(OADManager2.ACTION_OAD_STARTED, mOadEvents.get(0).getAction());
        // Once the end event has arrived the progress dialog must be gone.
        assertNull(dialog("oad_progress"));
        byte[] bundled = new byte[1024];
        // A single read must fill all 1024 bytes, and those bytes must equal the whole image the
        // fob received.
        try (InputStream in = mApp.app.getAssets().open("firmware/B002-002B.bin")) {
            assertEquals(1024, in.read(bundled));
        }
        assertArrayEquals(bundled, fob.getReceivedImage());
        // The last command must be 6 with success set; the default false makes a missing extra
        // fail.
        Intent exit = mCommands.get(mCommands.size() - 1);
        assertEquals(6, exit.getIntExtra(UserCommand.EXTRA_COMMAND, 0));
        assertTrue(exit.getBooleanExtra(UserCommand.EXTRA_OAD_SUCCESS, false));
        assertEquals("The firmware was updated.", message("oad_alert"));
    }

    @Test
    public void staleRequestsAreIgnoredAndSilenceFailsTheUpdate() throws Exception {
        KeyFob fob = connectFobRunning(1);
        // The fob stops asking for blocks at 10, so only the start event is awaited.
        fob.stopRequestingAt(10);
        confirmAndWaitForTheEnd(false);
        // Polls up to 100 times at 20 ms until ten block writes have reached the fob.
        for (int i = 0; i < 100 && fob.getBlockWrites() < 10; i++) {
            Thread.sleep(20);
            mApp.idle();
        }
        assertNotNull(dialog("oad_progress"));
        // Requests for blocks 3 and 9, which were already sent, must get no reply, so the count
        // stays at 10.
        fob.requestBlock(3);
        fob.requestBlock(9);
        mApp.idle();
        assertEquals(10, fob.getBlockWrites());
        // 10000 ms without requests must end the update as failed: the progress dialog closes, the
        // last command carries success false (the default true here makes a missing extra fail),
        // and the failure alert shows.
        mApp.advance(10000);
        assertNull(dialog("oad_progress"));
        assertFalse(mCommands.get(mCommands.size() - 1)
                .getBooleanExtra(UserCommand.EXTRA_OAD_SUCCESS, true));
        assertEquals("The firmware update failed.", message("oad_alert"));
    }
}
