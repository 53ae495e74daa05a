/*
 * Keeps a Bluetooth LE link to one remembered device and routes its traffic to a set of helper
 * objects. onCreate starts a background HandlerThread whose looper is shared by the state machine,
 * mOadManager and the setup handler, starts each helper, then tries to reconnect the saved
 * address. The state machine reports back through the BleCallback methods. Characteristic data
 * goes straight to the helpers, while state changes are rebroadcast locally and come back through
 * mReceiver, together with user commands and NFC connect requests. A connect runs a timed setup
 * chain on ConfigHanlder and shows a foreground notification; a disconnect cancels queued setup
 * and posts a plain notification.
 */
package com.oppo.wearable.oclick2.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.activities.MainActivity;
import com.oppo.wearable.oclick2.alert.ImportantInformationNotifyWorker;
import com.oppo.wearable.oclick2.callphone.CallPhoneWorker;
import com.oppo.wearable.oclick2.connectionReport.ConnectionChecker;
import com.oppo.wearable.oclick2.keyevent.KeyEventDispatcher;
import com.oppo.wearable.oclick2.oad.OADManager2;
import com.oppo.wearable.oclick2.util.CommandConstants;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;
import com.oppo.wearable.oclick2.util.Conversion;
import com.oppo.wearable.oclick2.util.UserCommand;

import java.lang.ref.WeakReference;

import oppo.wearable.support.connect.BleCallback;
import oppo.wearable.support.connect.BluetoothState;
import oppo.wearable.support.connect.WearableStateMachine;
import oppo.wearable.support.util.LogUtil;

public class WearableService extends Service implements BleCallback {

    private static final String TAG = "WearableService";

    private WearableStateMachine mStateMachine;
    private KeyEventDispatcher mKeyDispatcher;
    private CallPhoneWorker mCallPhoneWorker;
    private ImportantInformationNotifyWorker mNotifyWorker;
    private ConnectionChecker mConnectionChecker;
    private OADManager2 mOadManager;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private static final int NOTIFICATION_TYPE_CONNECTED = 1;
    private static final int NOTIFICATION_TYPE_DISCONNECTED = 2;
    private NotificationManager mNotificationManager;

    /**
     * Repeat calls are harmless: Android runs onCreate only when the service is not already
     * running, so no second state machine is built.
     */
    public static void startBackground(Context context) {
        Intent intent = new Intent(context, WearableService.class);

        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other components drive the service through local broadcasts of
        // UserCommand.ACTION_COMMAND and the NFC connect action.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");

        // Must be started before getLooper is called, because getLooper waits until the thread has
        // a looper.
        mHandlerThread = new HandlerThread("WearableServiceHandler");
        mHandlerThread.start();

        mStateMachine = WearableStateMachine.make(getApplicationContext(), this,
                mHandlerThread.getLooper());
        mKeyDispatcher = new KeyEventDispatcher(getApplicationContext());
        mCallPhoneWorker = new CallPhoneWorker(getApplicationContext());
        mNotifyWorker = new ImportantInformationNotifyWorker(getApplicationContext());
        mConnectionChecker = new ConnectionChecker(getApplicationContext());
        mOadManager = OADManager2.init(getApplicationContext(), mHandlerThread.getLooper());

        mKeyDispatcher.start();
        mCallPhoneWorker.start();
        mNotifyWorker.start();
        mConnectionChecker.start();
        mOadManager.start();

        // Registered before connecting, so the state changes produced by that connect reach
        // mReceiver.
        registerForStateChange();

        connectHistoryDevice();

        // handleStateChanged uses mHandler. State broadcasts arrive through LocalBroadcastManager
        // on the main thread, so they cannot be handled before onCreate returns and this
        // assignment is done.
        mHandler = new ConfigHanlder(mHandlerThread.getLooper(), this);
    }

    private void connectHistoryDevice() {
        // With Bluetooth off, no connect is tried and this class schedules no retry; a later
        // connect must come from a user command or an NFC request.
        if (!isBTEnbaled()) {
            LogUtil.w(TAG, "connectHistoryDevice ,but bt is off");
        } else {
            mStateMachine.connect(ConfigManager.getConnectedDevice(getApplicationContext()),
                    Constants.OCLICK_SERVICE_UUID);
        }
    }

    private static boolean isBTEnbaled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        // Quitting the looper first drops any queued setup messages. The helpers and the state
        // machine are then shut down, and listening for broadcasts stops last.
        mHandlerThread.quit();
        mKeyDispatcher.stop();
        mCallPhoneWorker.stop();
        mNotifyWorker.stop();
        mConnectionChecker.stop();
        mOadManager.stop();
        mStateMachine.destory();
        unregisterForStateChange();
    }

    private void registerForStateChange() {
        IntentFilter intentFilter = new IntentFilter(BluetoothState.ACTION_BLE_STATE_CHANGE);
        intentFilter.addAction(UserCommand.ACTION_COMMAND);
        intentFilter.addAction(Constants.NFC_CONNECT_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterForStateChange() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * The key dispatcher gets first look, then the connection checker; only data neither claims
     * goes to the firmware manager.
     */
    @Override
    public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        boolean handled = mKeyDispatcher.handleCharactersticChanged(characteristic);
        if (!handled) {
            handled = mConnectionChecker.handleCharactersticChanged(characteristic);
        }
        if (!handled) {
            handled = mOadManager.handleCharactersticChanged(characteristic);
        }
        return handled;
    }

    @Override
    public void onCharactersiticWritten(BluetoothGattCharacteristic characteristic, int status) {
        // Only mOadManager sees write completions; the other helpers get no write status.
        mOadManager.handleCharaterticWritten(characteristic, status);
    }

    @Override
    public void onBleDisconnectedAccidently() {
        // Only the connection checker is told of an unplanned drop.
        mConnectionChecker.onBleDisconnectedAccidently();
    }

    /**
     * The connected state means the link is ready. Leaving any state clears pending configuration
     * steps; the disconnect work runs only when the link was previously ready.
     */
    private void handleStateChanged(int newState, int oldState, String address) {
        // The helpers receive the state machine before beginConfig queues setup, so the setup
        // steps that call mConnectionChecker and mOadManager find them ready.
        if (newState == BluetoothState.STATE_CONNECTED) {
            mOadManager.onBleConnected(mStateMachine);
            mNotifyWorker.onBleConnected(mStateMachine);
            mConnectionChecker.onBleConnected(mStateMachine);
            // Only queues the first step; the setup chain runs later on mHandlerThread.
            beginConfig();
            // This is the address read back by ConfigManager.getConnectedDevice at boot and in
            // connectHistoryDevice.
            saveConnectedDeviceAddress(address);
            showNotification(NOTIFICATION_TYPE_CONNECTED);
        } else {
            // For example, a drop during the 2000 ms firmware-version wait removes the queued
            // parameter write, so updateConnectParams does not run for a link that is gone.
            mHandler.removeCallbacksAndMessages(null);
            // CONNECTED to DISCONNECTED runs the helpers' disconnect hooks and switches the
            // notification. CONNECTING to DISCONNECTED only clears the queue.
            if (oldState == BluetoothState.STATE_CONNECTED) {
                mOadManager.onBleDisconnected();
                mNotifyWorker.onBleDisconnected();
                mConnectionChecker.onBleDisconnected();
                mHandler.removeCallbacksAndMessages(null);
                showNotification(NOTIFICATION_TYPE_DISCONNECTED);
            }
        }
    }

    /**
     * Ten bytes: the connect class and its set-parameters subtype, then four little-endian 16-bit
     * values. 160 * 1.25 gives 200 (0x00C8, so bytes C8 00), 320 * 1.25 gives 400 (0x0190), then
     * 1, then 1000 (0x03E8).
     */
    private void updateConnectParams() {
        byte[] value = new byte[10];
        value[0] = CommandConstants.CMD_CLASS_CONN;
        value[1] = CommandConstants.CONN_CMD_SET_PAR;
        value[2] = Conversion.loUint16((short) (160 * 1.25f));
        value[3] = Conversion.hiUint16((short) (160 * 1.25f));

        value[4] = Conversion.loUint16((short) (320 * 1.25f));
        value[5] = Conversion.hiUint16((short) (320 * 1.25f));

        value[6] = Conversion.loUint16((short) (1));
        value[7] = Conversion.hiUint16((short) (1));

        value[8] = Conversion.loUint16((short) (1000));
        value[9] = Conversion.hiUint16((short) (1000));
        // Sent on the same key characteristic that carries key notifications; it is the last step
        // of the setup chain.
        mStateMachine.writeCharacteristic(Constants.OCLICK_SERVICE_UUID, Constants.OCLICK_KEY_CHARACTERSTIC_UUID, value);
    }

    private void beginConfig() {
        mHandler.sendEmptyMessage(ConfigHanlder.MSG_BEGIN_CONFIG);
    }

    private void saveConnectedDeviceAddress(String address) {
        // Persisted through ConfigManager, so the address survives a restart of the service or the
        // phone.
        ConfigManager.setConnectedDevice(getApplicationContext(), address);
    }

    private void enableInterestingNotificaion() {
        // Looks the service up among those the state machine knows. A missing service or
        // characteristic only logs, and the setup chain still moves on to the next step.
        BluetoothGattService service = mStateMachine.getGattService(Constants.OCLICK_SERVICE_UUID);
        if (service == null) {
            LogUtil.e(TAG, "enableInterestingNotificaion no service for: " + Constants.OCLICK_SERVICE_UUID);
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.OCLICK_KEY_CHARACTERSTIC_UUID);
            if (characteristic == null) {
                LogUtil.e(TAG, "enableInterestingNotificaion no Characteristic for: " + Constants.OCLICK_KEY_CHARACTERSTIC_UUID);
            } else {
                mStateMachine.setCharacteristicNotification(characteristic, true);
            }
        }
    }

    /**
     * Same lookup as enableInterestingNotificaion, but switches key notifications off. It is used
     * on entering OAD and after a user write.
     */
    private void disableInterestingNotificaion() {
        BluetoothGattService service = mStateMachine.getGattService(Constants.OCLICK_SERVICE_UUID);
        if (service == null) {
            LogUtil.e(TAG, "disableInterestingNotificaion no service for: " + Constants.OCLICK_SERVICE_UUID);
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.OCLICK_KEY_CHARACTERSTIC_UUID);
            if (characteristic == null) {
                LogUtil.e(TAG, "disableInterestingNotificaion no Characteristic for: " + Constants.OCLICK_KEY_CHARACTERSTIC_UUID);
            } else {
                mStateMachine.setCharacteristicNotification(characteristic, false);
            }
        }
    }

    /**
     * Scan connects to the given address, reset resets the state machine, write writes a
     * characteristic, entering and leaving OAD turn key notifications off and on. An unknown or
     * missing code does nothing.
     */
    private void handleUserCommand(Intent intent) {
        String action = intent.getAction();
        if (!UserCommand.ACTION_COMMAND.equals(action)) {
            LogUtil.e(TAG, "handleUserCommand can't handle action: " + action);
            return;
        }
        int cmd = intent.getIntExtra(UserCommand.EXTRA_COMMAND, UserCommand.COMMAND_INVALID);
        // Read for every command, but only COMMAND_SCAN uses it. Scan connects without resetting,
        // unlike the NFC path in tryToConnect.
        String address = intent.getStringExtra(UserCommand.EXTRA_ADDRESS);
        LogUtil.d(TAG, "handleUserCommand: " + cmd);
        switch (cmd) {
            case UserCommand.COMMAND_SCAN:
                mStateMachine.connect(address, Constants.OCLICK_SERVICE_UUID);
                break;
            case UserCommand.COMMAND_RESET:
                mStateMachine.resetStateMachine();
                break;
            case UserCommand.COMMAND_WRITE:
                // The UUIDs arrive as ParcelUuid extras and are unwrapped to plain UUIDs for the
                // state machine.
                ParcelUuid serviceUuid = intent.getParcelableExtra(UserCommand.EXTRA_SERVICE_UUID);
                ParcelUuid characteristicUuid = intent.getParcelableExtra(UserCommand.EXTRA_CHARACTERISTIC_UUID);
                byte[] value = intent.getByteArrayExtra(UserCommand.EXTRA_VALUE);
                mStateMachine.writeCharacteristic(serviceUuid.getUuid(), characteristicUuid.getUuid(), value);
                // A write also turns key notifications off, as entering OAD does. Only
                // COMMAND_EXIT_OAD turns them back on.
                disableInterestingNotificaion();
                break;
            case UserCommand.COMMAND_ENTER_OAD:
                disableInterestingNotificaion();
                break;
            case UserCommand.COMMAND_EXIT_OAD:
                enableInterestingNotificaion();
                intent.getBooleanExtra(UserCommand.EXTRA_OAD_SUCCESS, false);

                break;

        }
    }

    private void handleNFCConnect(String address) {
        tryToConnect(address);
    }

    private void tryToConnect(final String address) {
        // Example: while busy with device A, an NFC request for A does nothing, but a request for
        // B resets the state machine and then connects to B.
        if (!isDeviceConnectedOrConnecting(address)) {
            mStateMachine.resetStateMachine();
            mStateMachine.connect(address, Constants.OCLICK_SERVICE_UUID);
        }
    }

    private boolean isDeviceConnectedOrConnecting(String address) {
        // Reads the shared BluetoothState singleton, not any field of this service.
        int state = BluetoothState.getInstance().getBleState();
        // Connecting, configuring and connected count as busy. A null address never matches, so a
        // tap with no address always resets and reconnects.
        return (state == BluetoothState.STATE_CONNECTING ||
                state == BluetoothState.STATE_CONFIGURING ||
                state == BluetoothState.STATE_CONNECTED) && address != null &&
                address.equals(BluetoothState.getInstance().getDeviceAddress());
    }

    /**
     * Runs on the main thread because LocalBroadcastManager delivers there. It is registered in
     * onCreate and removed in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothState.ACTION_BLE_STATE_CHANGE.equals(action)) {
                // A missing state extra reads as disconnected, which is neither a new nor a prior
                // ready state.
                int newState = intent.getIntExtra(BluetoothState.EXTRA_BLUETOOTH_STATE,
                        BluetoothState.STATE_DISCONNECTED);
                int oldState = intent.getIntExtra(BluetoothState.EXTRA_BLUETOOTH_OLD_STATE,
                        BluetoothState.STATE_DISCONNECTED);
                String address = intent.getStringExtra(BluetoothState.EXTRA_BLUETOOTH_ADDRESS);
                handleStateChanged(newState, oldState, address);
            } else if (UserCommand.ACTION_COMMAND.equals(action)) {
                handleUserCommand(intent);
            } else if (Constants.NFC_CONNECT_INTENT.equals(action)) {
                String address = intent.getStringExtra(Constants.NFC_CONNECT_EXTRA_ADDRESS);
                handleNFCConnect(address);
            }
        }
    };

    @Override
    public void onConnectStateChanged(int newState, int oldState, String address) {
        // Rebroadcasting moves the handling into mReceiver on the main thread, whatever thread the
        // state machine calls from. Other local receivers of this action can see the change too.
        Intent intent = new Intent(BluetoothState.ACTION_BLE_STATE_CHANGE);
        intent.putExtra(BluetoothState.EXTRA_BLUETOOTH_STATE, newState);
        intent.putExtra(BluetoothState.EXTRA_BLUETOOTH_OLD_STATE, oldState);
        intent.putExtra(BluetoothState.EXTRA_BLUETOOTH_ADDRESS, address);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onReadRemoteRssi(int rssi, int status) {
        // The RSSI is only logged and never stored.
        LogUtil.d(TAG, "onReadRemoteRssi rssi: " + rssi + "  status : " + status);
    }

    /**
     * Runs the setup chain after a connect: enable notifications, then ask for the link-lose alert
     * level and wait 300 ms, then read the firmware version, wait 2000 ms, then send connection
     * parameters. Holds the service weakly so queued steps do not keep it alive; each
     * step is skipped if it is gone.
     */
    private static class ConfigHanlder extends Handler {

        private WeakReference<WearableService> mService;

        /**
         * The delay after the alert-level request before the firmware-version read is queued.
         */
        private static final long WRITE_READ_GATT_TIMEOUT = 300;
        /**
         * Message codes are not in run order. The chain runs 0, 2, 1, 3, 4, and each case queues
         * the next one.
         */
        static final int MSG_BEGIN_CONFIG = 0;
        static final int MSG_READ_LINK_ALERT_LEVEL = 1;
        static final int MSG_ENABLE_INTEREST_NOTIFICATION = 2;
        static final int MSG_READ_FM_VERSION = 3;
        static final int MSG_UPDATE_CONNECTION_PARAM = 4;

        /**
         * The delay after the firmware-version request before the parameter write. From begin to
         * the write, the total is 0 + 0 + 300 + 2000 = 2300 ms.
         */
        private static final long FETCH_FM_VERSION_TIMEOUT = 2000;

        public ConfigHanlder(Looper looper, WearableService service) {
            super(looper);
            mService = new WeakReference<WearableService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LogUtil.d(TAG, "handleMessage : " + what);
            // If the service has been collected, this is null and the step's work is skipped. The
            // next message is still queued, and it also finds null.
            WearableService service = mService.get();
            switch (what) {
                case MSG_BEGIN_CONFIG:
                    // Begin does no GATT work itself; it queues notification enabling at once.
                    sendEmptyMessage(MSG_ENABLE_INTEREST_NOTIFICATION);
                    break;
                case MSG_READ_LINK_ALERT_LEVEL:
                    if (service != null) {
                        service.mConnectionChecker.fetchLinkloseAlertLevel();
                    }
                    // The next step is queued even if the alert-level request failed, since this
                    // handler sees no result.
                    sendEmptyMessageDelayed(MSG_READ_FM_VERSION, WRITE_READ_GATT_TIMEOUT);
                    break;
                case MSG_READ_FM_VERSION:
                    if (service != null) {
                        service.mOadManager.fetchFirmwareVersion();
                    }
                    sendEmptyMessageDelayed(MSG_UPDATE_CONNECTION_PARAM, FETCH_FM_VERSION_TIMEOUT);
                    break;
                case MSG_UPDATE_CONNECTION_PARAM:
                    if (service != null) {
                        // The last step; nothing further is queued.
                        service.updateConnectParams();
                    }
                    break;
                case MSG_ENABLE_INTEREST_NOTIFICATION:
                    if (service != null) {
                        service.enableInterestingNotificaion();
                    }
                    // Queued with no delay after notifications are enabled.
                    sendEmptyMessage(MSG_READ_LINK_ALERT_LEVEL);
                    break;
                default:
                    break;
            }
        }
    }


    private void showNotification(int type) {
        Log.d(TAG, "showNotification " + type);
        // Clears first, so at most one of the connected and disconnected notifications is shown. A
        // type other than these two only clears.
        clearNotifications();
        Intent intent = new Intent(this, MainActivity.class);
        // Reuses an open MainActivity rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of
        // creating a new one each time.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        Notification notification;
        int resDrawable = R.drawable.oclick_notification_connected;
        String title = getString(R.string.app_name);
        String content;
        String ticker;
        if (type == NOTIFICATION_TYPE_CONNECTED) {
            resDrawable = R.drawable.oclick_notification_connected;
            content = getString(R.string.notification_content_connected);
            ticker = getString(R.string.notification_ticker_connected);
            builder.setSmallIcon(resDrawable);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setTicker(ticker);
            builder.setContentIntent(pIntent);
            notification = builder.build();
            // Makes the service foreground while connected. startForeground needs a non-zero id.
            startForeground(0x40, notification);
        } else if (type == NOTIFICATION_TYPE_DISCONNECTED) {
            resDrawable = R.drawable.oclick_notification_disconnected;
            content = getString(R.string.notification_content_disconnected);
            ticker = getString(R.string.notification_ticker_disconnected);
            builder.setSmallIcon(resDrawable);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setTicker(ticker);
            builder.setContentIntent(pIntent);
            notification = builder.build();
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            // Uses the type value 2 as the id of a plain notification. It is posted after
            // stopForeground, so the service is no longer foreground while disconnected.
            mNotificationManager.notify(type, notification);
        }
    }

    private void clearNotifications() {
        // stopForeground(true) removes the foreground notification; cancelAll then removes every
        // other notification this app has posted, including the disconnected one.
        stopForeground(true);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancelAll();
    }
}
