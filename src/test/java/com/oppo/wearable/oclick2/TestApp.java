package com.oppo.wearable.oclick2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.customer.ui.CallPhoneAlertDialog;
import com.oppo.customer.ui.DisconnectAlertDialog;
import com.oppo.wearable.oclick2.oad.OADManager2;
import com.oppo.wearable.oclick2.service.WearableService;
import com.oppo.wearable.oclick2.util.UserCommand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import oppo.wearable.support.connect.BluetoothState;
import oppo.wearable.support.connect.WearableStateMachine;

/**
 * Starts the app as the phone does: the manifest's Application has asked for the service, which is
 * created from that recorded start. Process-wide singletons are cleared first, as in a new process.
 */
public class TestApp {
    public final Application app = RuntimeEnvironment.getApplication();
    public WearableService service;
    private Looper mServiceLooper;

    public static TestApp withBluetooth(boolean on) {
        // These static fields are cleared by name: renaming one in the app makes this throw, and
        // leaving one set carries state from an earlier test into the next.
        ReflectionHelpers.setStaticField(OADManager2.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothState.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CallPhoneAlertDialog.class, "sDialog", null);
        ReflectionHelpers.setStaticField(DisconnectAlertDialog.class, "sDialog", null);
        // Animation frames wait for the clock like everything else, instead of moving it.
        ShadowChoreographer.setPaused(true);
        // This must be set before start(), since the service reads the adapter when it is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        return new TestApp();
    }

    public TestApp start() {
        // This takes the start that the Application recorded and removes it from the list, so
        // start() runs once per TestApp.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(WearableService.class, started).create().get();
        // The service's own thread is found by field name, and its looper is idled alongside the
        // main one.
        HandlerThread thread = ReflectionHelpers.getField(service, "mHandlerThread");
        mServiceLooper = thread.getLooper();
        idle();
        return this;
    }

    public WearableStateMachine machine() {
        return ReflectionHelpers.getField(service, "mStateMachine");
    }

    /**
     * Runs what is due on the service's thread and the main thread until both are quiet. A shown
     * window holds later work on its thread behind its next frame (a sync barrier): the clock is
     * then moved on by one frame, and that thread is let draw it.
     */
    public void idle() {
        // Three quiet passes in a row are needed because work run on one looper can post to the
        // other. At most 100 frames move the clock, so one idle() moves it by at most 100 frame
        // delays.
        for (int quiet = 0, frames = 0; quiet < 3; ) {
            boolean idle = true;
            for (Looper looper : new Looper[] {mServiceLooper, Looper.getMainLooper()}) {
                // Synchronous work behind a barrier can't run until the next frame's asynchronous
                // message is due, so the clock moves one frame.
                if (looper == Looper.getMainLooper() && frames < 100 && blockedByFrame(looper)) {
                    frames++;
                    idle = false;
                    shadowOf(looper).idleFor(ShadowChoreographer.getFrameDelay());
                }
                // A background looper is idled past a barrier only once its frame is due.
                if (looper == mServiceLooper && barrierAtHead(looper)) {
                    // The main looper's idleFor moves the clock, which this looper shares, so that
                    // its frame falls due.
                    if (!hasDue(looper, true) && frames < 100) {
                        frames++;
                        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                    }
                    if (!hasDue(looper, true)) {
                        // Once 100 frames are spent, a barrier that never clears counts as quiet,
                        // so the loop can end.
                        idle &= frames >= 100;
                        continue;
                    }
                    idle = false;
                }
                shadowOf(looper).idle();
                idle &= shadowOf(looper).isIdle();
            }
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static boolean barrierAtHead(Looper looper) {
        Message head = ReflectionHelpers.getField(looper.getQueue(), "mMessages");
        // MessageQueue marks a sync barrier as a message with no target.
        return head != null && head.getTarget() == null;
    }

    /** Whether due work on this looper waits behind a frame's sync barrier. */
    private static boolean blockedByFrame(Looper looper) {
        return barrierAtHead(looper) && hasDue(looper, false);
    }

    /** Whether a due message of this kind (a frame's is asynchronous) waits on the looper. */
    private static boolean hasDue(Looper looper, boolean asynchronous) {
        // The whole queue is walked, since a due message may sit behind the barrier at the head.
        for (Message message = ReflectionHelpers.getField(looper.getQueue(), "mMessages");
                message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getTarget() != null && message.isAsynchronous() == asynchronous
                    && message.getWhen() <= SystemClock.uptimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /** Lets shown screens lay out and draw their next frames. */
    public void draw() {
        advance(50);
    }

    /** Moves the clock on, running what falls due on the way, in order. */
    public void advance(long millis) {
        // The end is fixed before idle(), because idle() can itself move the clock by frames.
        long end = SystemClock.uptimeMillis() + millis;
        idle();
        while (SystemClock.uptimeMillis() < end) {
            long next = end;
            for (Looper looper : new Looper[] {mServiceLooper, Looper.getMainLooper()}) {
                // A time of 0 is taken as nothing scheduled on that looper.
                long due = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (due > 0 && due < next) {
                    // Overdue work gives a step of 0, not a negative one: at 1000 ms, a task due
                    // at 990 gives next 1000.
                    next = Math.max(due, SystemClock.uptimeMillis());
                }
            }
            // With the clock at 1000, the end at 1050 and a task due at 1020, this moves 20 ms;
            // idle() then runs that task before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            idle();
        }
    }

    /** A service command, as the screens send it. */
    public void command(int command, String address) {
        Intent intent = new Intent(UserCommand.ACTION_COMMAND);
        intent.putExtra(UserCommand.EXTRA_COMMAND, command);
        intent.putExtra(UserCommand.EXTRA_ADDRESS, address);
        // The screens' receiver runs on the main thread, so the idle() after the send lets the
        // service act before this returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** A fresh connection, as the scan screen asks for it: reset, then connect. */
    public void connect(String address) {
        command(3, null);
        command(1, address);
    }

    public boolean scanning() {
        // This is true while any LE scan callback is registered with the adapter.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    public int state() {
        return BluetoothState.getInstance().getBleState();
    }

    public void stop() {
        if (service != null) {
            // onDestroy is called directly, so it runs on the test's thread.
            service.onDestroy();
        }
    }
}
