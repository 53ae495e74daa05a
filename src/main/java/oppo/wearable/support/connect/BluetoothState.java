/*
 * Holds one process-wide record of the link state and device address, reached through a lazily
 * created singleton. The five int constants name the states, and the string constants name a
 * broadcast action and its extras. The setters store any value without checks or locking.
 */
package oppo.wearable.support.connect;

public class BluetoothState{
    public final static int STATE_DISCONNECTED = 1;
    public final static int STATE_SCANNING = 2;
    public final static int STATE_CONNECTING = 3;
    public final static int STATE_CONFIGURING = 4;
    public final static int STATE_CONNECTED = 5;

    public static final String ACTION_BLE_STATE_CHANGE = "action.ble.state.changed";
    public static final String EXTRA_BLUETOOTH_STATE = "extra.ble.state";
    public static final String EXTRA_BLUETOOTH_OLD_STATE = "extra.ble.state.old";
    public static final String EXTRA_BLUETOOTH_ADDRESS = "extra.ble.address";

    /**
     * Starts as STATE_DISCONNECTED with no address until a setter runs.
     */
    private int mCurrentState = STATE_DISCONNECTED;
    private String mDeviceAddress = null;
    
    private BluetoothState() {
    }
    
    public int getBleState() {
        return mCurrentState;
    }
    
    public void setBleState(int state) {
        this.mCurrentState = state;
    }
    
    public void setDeviceAddress(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public static BluetoothState getInstance() {
        // The unlocked test skips locking once the instance exists, and the second test inside the
        // lock stops two racing threads from each creating one.
        if (sInstance == null) {
            synchronized (BluetoothState.class) {
                if (sInstance == null) {
                    sInstance = new BluetoothState();
                }
            }
        }
        return sInstance;
    }
    private static BluetoothState sInstance;
}
