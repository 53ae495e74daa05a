package oppo.wearable.support.connect;

import android.os.Message;

/**
 * {@hide}
 */
public interface IState {
    /**
     * Return values for processMessage, telling the caller whether this state consumed the
     * message.
     */
    static final boolean NOT_HANDLED = false;
    static final boolean HANDLED = true;

    /**
    * This will be called once after a new state has been setup and after the new state has
    * been made the current state. Subclasses implement this as desired.
    */
    void enter();

    /**
    * This will be called once before a new state is entered and before any new state has
    * been made current. Subclasses implement this as desired.
    */
    void exit();

    /**
     * Process a message.
     * @param msg that couldn't be handled.
     * @return HANDLED if processed and NOT_HANDLED otherwise.
     */
    boolean processMessage(Message msg);
    /**
     * Name of the state.
     */
    String getName();
}
