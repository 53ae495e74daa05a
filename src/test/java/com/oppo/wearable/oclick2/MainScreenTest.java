/*
 * Robolectric tests of MainActivity's screen. Each test starts TestApp with Bluetooth on, builds
 * and sets up the activity, and draws it before acting on its views. The tests check the status
 * text, the settings that the switches save through ConfigManager, the tip dialog and the
 * message-alert confirmation dialog, and which activities the buttons start. The confirmation is
 * checked on accept, on decline, on back, and after the activity is rebuilt from saved state. The
 * switcher and dialog helpers find a view by row index or by fragment tag, and tearDown stops
 * TestApp after every test.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.customer.ui.OppoSwitcher;
import com.oppo.wearable.oclick2.activities.MainActivity;
import com.oppo.wearable.oclick2.activities.ScanMainActivity;
import com.oppo.wearable.oclick2.activities.SettingsActivity;
import com.oppo.wearable.oclick2.util.ConfigManager;

import keyfob.KeyFob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the main screen's status, switches, tips and buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setUp creates all three fresh for each test; mController is kept so a test can save state
     * and destroy the activity.
     */
    private TestApp mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(true).start();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        mApp.draw();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    /**
     * row is a child index of the laid-out list, not an adapter position, so it only matches while
     * the list shows its first rows; it needs the rows drawn, as setUp's draw leaves them.
     */
    private OppoSwitcher switcher(int row) {
        ListView list = (ListView) mMain.findViewById(R.id.swtiches);
        // The adapter gives each row's switch its position as id.
        return (OppoSwitcher) list.getChildAt(row).findViewById(row);
    }

    /**
     * A shown DialogFragment is added through a fragment transaction that is not committed at
     * once, so idle comes before the lookup; an absent tag gives null.
     */
    private DialogFragment dialog(String tag) {
        mApp.idle();
        return (DialogFragment) mMain.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void statusFollowsTheConnection() {
        TextView status = (TextView) mMain.findViewById(R.id.connection_status);
        // Before any fob advertises, the status must show the searching text, then Connected once
        // the fob at -50 is picked up.
        assertEquals("Searching…", status.getText().toString());
        new KeyFob("AA:BB:CC:DD:EE:01", -50).advertise();
        mApp.idle();
        assertEquals("Connected", status.getText().toString());
        // Command 3 with no data must bring the status to the tap-to-connect prompt.
        mApp.command(3, null);
        assertEquals("Not connected. Tap to connect", status.getText().toString());
    }

    @Test
    public void switchesSaveTheirSettings() {
        // Each click toggles its setting, so row 1 is clicked twice to show the value turns back
        // on rather than only being cleared.
        switcher(0).performClick();
        assertFalse(ConfigManager.getRemoteCtlState(mApp.app));
        switcher(1).performClick();
        assertFalse(ConfigManager.getCallPhoneState(mApp.app));
        switcher(1).performClick();
        assertTrue(ConfigManager.getCallPhoneState(mApp.app));
    }

    @Test
    public void aRowTapShowsItsTip() {
        ListView list = (ListView) mMain.findViewById(R.id.swtiches);
        // The row view, its position and its id are passed, with the id equal to the position.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TextView title = (TextView) dialog("tips").getView().findViewById(R.id.title);
        assertEquals("Find phone", title.getText().toString());
    }

    @Test
    public void messageAlertsAskBeforeTurningOn() {
        // Switching message alerts on must not save right away: the setting stays off until the
        // PermissionConfirm dialog's positive button is pressed, and the draw after it lets isOn
        // show the saved value.
        switcher(2).performClick();
        assertFalse(ConfigManager.getMsgNotificationState(mApp.app));
        dialog("PermissionConfirm").getView().findViewById(R.id.positiveButton).performClick();
        mApp.draw();
        assertTrue(ConfigManager.getMsgNotificationState(mApp.app));
        assertTrue(switcher(2).isOn());
    }

    @Test
    public void declinedMessageAlertsStayOff() {
        switcher(2).performClick();
        TextView message = (TextView) dialog("PermissionConfirm").getView().findViewById(R.id.message);
        // Only the start of the message is compared.
        assertTrue(message.getText().toString().startsWith("The app will read incoming calls"));
        dialog("PermissionConfirm").getView().findViewById(R.id.negativeButton).performClick();
        mApp.draw();
        assertFalse(ConfigManager.getMsgNotificationState(mApp.app));
        assertFalse(switcher(2).isOn());
    }

    @Test
    public void backLeavesTheMessageAlertConfirmationOpen() {
        switcher(2).performClick();
        DialogFragment confirm = dialog("PermissionConfirm");
        // Back is sent to the dialog itself and must neither dismiss it nor save the setting, so
        // the fragment stays added and showing.
        confirm.getDialog().onBackPressed();
        mApp.draw();
        assertTrue(confirm.isAdded() && confirm.getDialog().isShowing());
        assertFalse(ConfigManager.getMsgNotificationState(mApp.app));
    }

    @Test
    public void theMessageAlertConfirmationComesBackAfterARotation() {
        switcher(2).performClick();
        mApp.idle();
        Bundle state = new Bundle();
        // The Bundle holds the fragment manager's saved state, so the new activity built with
        // setup(state) brings the confirmation back with no new click.
        mController.saveInstanceState(state).pause().stop().destroy();
        // mMain is replaced so the dialog helper searches the rebuilt activity.
        mMain = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        TextView message = (TextView) dialog("PermissionConfirm").getView().findViewById(R.id.message);
        assertTrue(message.getText().toString().startsWith("The app will read incoming calls"));
    }

    @Test
    public void buttonsOpenScanAndSettings() {
        // getNextStartedActivity takes started intents off in order, so the second check sees only
        // the launch made by the settings click.
        mMain.findViewById(R.id.connection_status).performClick();
        assertEquals(ScanMainActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        mMain.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }
}
