/*
 * Stand-in for the Bluetooth LE key fob, a device that can't be had here. It plays the fob over
 * Robolectric's Bluetooth shadows: it advertises at an address with an RSSI, accepts the app's
 * connection, offers the key service and the firmware service on discovery, records what the app
 * writes and answers from it, and sends key presses or drops the link when a test says so.
 */
package keyfob;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class KeyFob {
    public static final UUID KEY_SERVICE = UUID.fromString("00002200-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int BLOCK_SIZE = 16;
    private static final int BLOCKS_PER_REQUEST = 5;

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattService mKeyService;
    private BluetoothGattService mOadService;
    private final List<byte[]> mKeyWrites = new ArrayList<byte[]>();
    private final HashSet<UUID> mNotifying = new HashSet<UUID>();
    private int mAlertLevel;
    private boolean mFirmwareService = true;
    // The status that a disconnection reports: a link timeout while the fob drops the link.
    private int mDisconnectStatus = BluetoothGatt.GATT_SUCCESS;

    // The running image: version with the type bit (bit 0 set for image B) and length in words.
    private int mVerWithType;
    private int mLenWords;
    // The image being received: its header as written to identify, and the bytes so far.
    private byte[] mNewHeader;
    private byte[] mNewImage;
    private int mStopRequestsAt = -1;
    private int mBlockWrites;

    public KeyFob(String address, int rssi) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mRssi = rssi;
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
    }

    /** Reports this fob to every running LE scan. */
    public void advertise() {
        advertise(mDevice, mRssi);
    }

    private static void advertise(BluetoothDevice device, int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** A device at this address that advertises but never answers a connection. */
    public static void advertiseSilentDevice(String address, int rssi) {
        advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), rssi);
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** Every value that the app wrote to the key characteristic, oldest first. */
    public List<byte[]> getKeyWrites() {
        return mKeyWrites;
    }

    /** Whether the app switched on notifications of this characteristic with its descriptor. */
    public boolean isNotifying(UUID characteristic) {
        return mNotifying.contains(characteristic);
    }

    /** A fob whose firmware offers no update service. */
    public KeyFob withoutFirmwareService() {
        mFirmwareService = false;
        return this;
    }

    public void setAlertLevel(int level) {
        mAlertLevel = level;
    }

    /** The firmware that the fob runs: its version and image type, 'A' or 'B'. */
    public void runImage(int version, char type, int lenWords) {
        mVerWithType = (version << 1) | (type == 'B' ? 1 : 0);
        mLenWords = lenWords;
    }

    /** The fob asks for no block from this index on, as when it stops answering mid-update. */
    public void stopRequestingAt(int block) {
        mStopRequestsAt = block;
    }

    /** Asks for a block, as the fob does during an update. */
    public void requestBlock(int index) {
        answerLater(mOadService.getCharacteristic(OAD_BLOCK),
                new byte[] {(byte) index, (byte) (index >> 8)});
    }

    /** How many block writes the fob received. */
    public int getBlockWrites() {
        return mBlockWrites;
    }

    /** The image received by the last update, or null. */
    public byte[] getReceivedImage() {
        return mNewImage;
    }

    /** A key event: bits 4-6 the key, bits 0-3 the click type. */
    public void press(int code) {
        // Unlike a real link, this reaches the app at once, on the caller's thread.
        notifyApp(mKeyService.getCharacteristic(KEY), new byte[] {5, 0, (byte) code});
    }

    /** A value that the fob sends on its key characteristic. */
    public void send(byte... value) {
        notifyApp(mKeyService.getCharacteristic(KEY), value);
    }

    /** The link is lost, as when the fob goes out of range: the phone reports a link timeout (8). */
    public void dropLink() {
        mDisconnectStatus = 8;
        mGatt.disconnect();
        mDisconnectStatus = BluetoothGatt.GATT_SUCCESS;
    }

    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mAppCallback = shadow.getGattCallback();
        mKeyService = service(KEY_SERVICE, KEY);
        mOadService = service(OAD_SERVICE, OAD_IDENTIFY, OAD_BLOCK);
        for (BluetoothGattService service : mFirmwareService
                ? Arrays.asList(mKeyService, mOadService) : Arrays.asList(mKeyService)) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new Link());
        gatt.connect();
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mAppCallback.onCharacteristicChanged(mGatt, characteristic);
    }

    /** An answer comes over the air a little later, on the phone's Bluetooth thread. */
    private void answerLater(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // This answer arrives only when a test idles the main looper. Android instead delivers
        // GATT callbacks on a background Bluetooth thread, not on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyApp(characteristic, value);
            }
        });
    }

    /** The fob's side of what the app wrote. */
    private void answer(UUID uuid, byte[] value) {
        if (KEY.equals(uuid)) {
            mKeyWrites.add(value);
            if (value.length == 2 && value[0] == 0x08 && value[1] == 0x01) {
                answerLater(mKeyService.getCharacteristic(KEY), new byte[] {0x08, 0x01, (byte) mAlertLevel});
            }
        } else if (OAD_IDENTIFY.equals(uuid)) {
            int verWithType = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            if (verWithType == 0) {
                answerLater(mOadService.getCharacteristic(OAD_IDENTIFY), new byte[] {(byte) mVerWithType,
                        (byte) (mVerWithType >> 8), (byte) mLenWords, (byte) (mLenWords >> 8)});
            } else if ((verWithType & 1) != (mVerWithType & 1)) {
                int lenWords = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
                mNewHeader = value;
                mNewImage = new byte[0];
                if (lenWords > 0) {
                    requestBlock(0);
                }
            }
        } else if (OAD_BLOCK.equals(uuid) && mNewImage != null) {
            mBlockWrites++;
            receiveBlock(value);
        }
    }

    private void receiveBlock(byte[] value) {
        int index = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        if (index * BLOCK_SIZE != mNewImage.length) {
            return;
        }
        mNewImage = Arrays.copyOf(mNewImage, mNewImage.length + BLOCK_SIZE);
        System.arraycopy(value, 2, mNewImage, index * BLOCK_SIZE, BLOCK_SIZE);
        int lenWords = (mNewHeader[2] & 0xFF) | ((mNewHeader[3] & 0xFF) << 8);
        int blocks = lenWords * 4 / BLOCK_SIZE;
        int next = index + 1;
        if (next == blocks) {
            // The whole image is here: the fob now runs it.
            mVerWithType = (mNewHeader[0] & 0xFF) | ((mNewHeader[1] & 0xFF) << 8);
            mLenWords = lenWords;
        } else if (next % BLOCKS_PER_REQUEST == 0 && next != mStopRequestsAt) {
            requestBlock(next);
        }
    }

    /** The link as the app sees it: every callback goes on to the app, writes reach the fob. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mAppCallback.onConnectionStateChange(gatt,
                    newState == BluetoothProfile.STATE_DISCONNECTED ? mDisconnectStatus : status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            answer(characteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    descriptor.getValue())) {
                mNotifying.add(characteristic);
            } else {
                mNotifying.remove(characteristic);
            }
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mAppCallback.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
