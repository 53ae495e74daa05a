package oppo.wearable.support.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import oppo.wearable.support.util.LogUtil;

/**
 * A flat state machine run on one looper. Messages are handled one at a time by the current
 * state's processMessage. A transition asked for inside processMessage or enter() takes effect
 * when that call returns: the current state's exit(), then the new state becomes current, then
 * its enter().
 */
public class StateMachine {
    // Internal commands use negative codes, so they never clash with a subclass's messages.
    private static final int SM_START_CMD = -1;
    private static final int SM_QUIT_CMD = -2;

    private final String mName;
    private final SmHandler mHandler;
    private final List<IState> mStates = new ArrayList<IState>();
    private IState mInitialState;
    /**
     * volatile because getCurrentState may be read off the looper thread. The other fields are
     * only touched on the looper.
     */
    private volatile IState mCurrentState;
    private IState mDestState;
    /**
     * Never cleared, so a machine that has quit cannot be started again.
     */
    private boolean mQuitted = false;

    protected StateMachine(String name, Looper looper) {
        mName = name;
        mHandler = new SmHandler(looper);
    }

    protected final void addState(IState state) {
        mStates.add(state);
    }

    protected final void setInitialState(IState initialState) {
        mInitialState = initialState;
    }

    /**
     * Enters the initial state on the looper, before any message sent after this call.
     */
    public void start() {
        // Without setInitialState this transitions to null. No state is then entered, and every
        // message is logged as unhandled.
        mHandler.sendMessage(mHandler.obtainMessage(SM_START_CMD));
    }

    /**
     * Takes effect after the messages already sent: the current state is left and later messages
     * are dropped.
     */
    public final void quit() {
        mHandler.sendMessage(mHandler.obtainMessage(SM_QUIT_CMD));
    }

    protected final IState getCurrentState() {
        return mCurrentState;
    }

    protected final void transitionTo(IState destState) {
        // Only recorded here. A second call before the handler returns replaces the first.
        mDestState = destState;
    }

    public final Message obtainMessage() {
        return Message.obtain(mHandler);
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * Delayed messages keep their what code, so removeMessages(what) can cancel them before they
     * fire.
     */
    public final void sendMessageDelayed(int what, long delayMillis) {
        mHandler.sendMessageDelayed(obtainMessage(what), delayMillis);
    }

    protected final void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    private Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    private void performTransitions() {
        // A loop because enter() may ask for another transition, which is then applied in turn.
        while (mDestState != null) {
            IState dest = mDestState;
            mDestState = null;
            if (mCurrentState != null) {
                // On the first transition there is no state to leave.
                mCurrentState.exit();
            }
            mCurrentState = dest;
            dest.enter();
        }
    }

    private class SmHandler extends Handler {

        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once quit, any message that still arrives is dropped.
            if (mQuitted) {
                return;
            }
            if (msg.what == SM_START_CMD) {
                transitionTo(mInitialState);
            } else if (msg.what == SM_QUIT_CMD) {
                if (mCurrentState != null) {
                    mCurrentState.exit();
                }
                mCurrentState = null;
                mQuitted = true;
                // Also clears delayed messages still waiting in the queue.
                removeCallbacksAndMessages(null);
                return;
            } else if (mCurrentState == null || !mCurrentState.processMessage(msg)) {
                LogUtil.d(mName, "unhandled message " + msg.what);
            }
            // Runs after unhandled messages too, so a transition asked for inside processMessage
            // is applied either way.
            performTransitions();
        }
    }
}
