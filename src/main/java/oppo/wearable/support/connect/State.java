package oppo.wearable.support.connect;

import android.os.Message;

/**
 * Base of the states run by {@link StateMachine}: entering and leaving do nothing, and no message
 * is handled.
 */
public class State implements IState {

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        // Returning NOT_HANDLED makes the machine log the message as unhandled.
        return NOT_HANDLED;
    }

    /**
     * The simple class name, e.g. "IdleState" for an inner class WearableStateMachine$IdleState.
     */
    @Override
    public String getName() {
        String name = getClass().getName();
        // With no '$', lastIndexOf gives -1, and the full name including the package is returned.
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
