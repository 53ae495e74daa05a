/*
 * Pairs a scanned Bluetooth device with its signal strength and renders both as one log-friendly
 * line.
 */
package oppo.wearable.support.connect;

import android.bluetooth.BluetoothDevice;

class BleScanResult {
    BluetoothDevice mDevice;
    int mRssi;

    public BleScanResult(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The device must be non-null, since its name and address are read directly.
        sb.append("device: ").append(mDevice.getName()).append(" ").append(" add :")
                .append(mDevice.getAddress()).append("rssi:").append(mRssi);
        return sb.toString();
    }

}
