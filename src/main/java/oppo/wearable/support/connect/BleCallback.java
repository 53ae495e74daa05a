package oppo.wearable.support.connect;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Adaption of the {@link android.bluetooth.BluetoothGattCallback}. Documentation can be found in
 * the related official Android SDK documentation.
 */
public interface BleCallback {
    /**
     * Unlike the platform callback, this passes the device address instead of the gatt object.
     */
    public void onConnectStateChanged(int newState, int oldState, String address);
    public void onCharactersiticWritten(BluetoothGattCharacteristic characteristic, int status);
    /**
     * Unlike the platform callback, this returns a boolean result to the caller.
     */
    public boolean onCharacteristicChanged(final BluetoothGattCharacteristic characteristic);
    public void onReadRemoteRssi(final int rssi, final int status);
    public void onBleDisconnectedAccidently();
}
