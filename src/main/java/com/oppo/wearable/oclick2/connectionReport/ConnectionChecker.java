/*
 * Reacts to BLE link changes and to link-loss notifications from the device. onBleConnected stores
 * the state machine and broadcasts the connected action, and onBleDisconnected clears it, so
 * fetchLinkloseAlertLevel writes its request only between the two. The device's reply arrives
 * through handleCharactersticChanged, which saves the disconnection-reminder setting from the
 * reported alert level and broadcasts that the remote state was received.
 * onBleDisconnectedAccidently reads that same setting to decide whether to show the disconnect
 * dialog.
 */
package com.oppo.wearable.oclick2.connectionReport;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.customer.ui.DisconnectAlertDialog;
import com.oppo.wearable.oclick2.service.Worker;
import com.oppo.wearable.oclick2.util.CommandConstants;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

import oppo.wearable.support.connect.WearableStateMachine;
import oppo.wearable.support.util.LogUtil;

public class ConnectionChecker extends Worker {

    private static final String TAG = "ConnectionChecker";
    /**
     * Null while no link is held; only the connect and disconnect callbacks change it.
     */
    private WearableStateMachine mStateMachine;

    public ConnectionChecker(Context context) {
        super(context);
    }

    /**
     * BLE链接建立
     * 
     * @param stateMachine
     */
    public void onBleConnected(WearableStateMachine stateMachine) {
        mStateMachine = stateMachine;
        hideConnectionLost();
    }

    /**
     * BLE链接断开
     */
    public void onBleDisconnected() {
        // Only clears the link; showing the alert is left to onBleDisconnectedAccidently.
        mStateMachine = null;
    }

    private void hideConnectionLost() {
        LogUtil.d(TAG, "hideConnectionLost");
        Intent intent = new Intent(Constants.ACTION_OCLICK_CONNECTED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onBleDisconnectedAccidently() {
        // The setting read here is the one savaConfigState writes from the device's alert level,
        // so the device's own reply decides whether the alert appears.
        boolean moreState = ConfigManager.getState(mContext, ConfigManager.KEY_DISCONNECTION_REMINDER);
        if(moreState)
            showConnectionLost();
    }

    private void showConnectionLost() {
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        // No dialog while the adapter is off or changing state, for example when Bluetooth has
        // been switched off.
        if(state == BluetoothAdapter.STATE_ON){
            Dialog alertDialog = DisconnectAlertDialog.getInstance(mContext);
            alertDialog.show();
        }
    }
    
    @Override
    public boolean handleCharactersticChanged(BluetoothGattCharacteristic characChanged) {
        boolean result = isLinkloseEvent(characChanged);
        // Returns true only when the notification was a link-loss reply parsed here; any other
        // notification yields false without being touched.
        return result ? handleLinkLose(characChanged) : false;
    }

    private boolean handleLinkLose(BluetoothGattCharacteristic characChanged) {
        boolean result = false;
        byte[] characVal = null;
        if (characChanged != null)
            characVal = characChanged.getValue();
        if (characVal != null && characVal.length >= 3) {
            // Byte 0 is the command class and byte 1 is not read; the level is byte 2.
            byte alertLevel = characVal[2];
            LogUtil.d(TAG, "remote linklose alertlevel is " + alertLevel);
            // Saving before broadcasting means a receiver of the remote-state broadcast that reads
            // the setting sees the new value.
            savaConfigState(alertLevel);
            sendAlertLevelGot(alertLevel);
            result = true;
        }
        return result;
    }

    public void fetchLinkloseAlertLevel() {
        LogUtil.d(TAG, "fetchLinkloseAlertLevel");
        if (mStateMachine != null) {
            // Writes the alert level request whose reply is parsed by handleLinkLose; does nothing
            // while no BLE link is held.
            mStateMachine.writeCharacteristic(Constants.OCLICK_SERVICE_UUID,
                    Constants.OCLICK_KEY_CHARACTERSTIC_UUID,
                    new byte[] {CommandConstants.CMD_CLASS_LINKLOSE,
                            CommandConstants.LINKLOSE_CMD_GET_ALERT_LEVEL});
        }
    }

    private boolean isLinkloseEvent(BluetoothGattCharacteristic characChanged) {
        boolean result = false;
        // Only notifications on the key characteristic whose first byte is the link-lose class and
        // that hold at least three bytes count as link-loss replies; everything else falls through
        // unhandled.
        if (characChanged.getUuid().equals(Constants.OCLICK_KEY_CHARACTERSTIC_UUID)) {
            byte[] characVal = characChanged.getValue();
            if(characVal != null && characVal.length >= 3
                    && characVal[0] == CommandConstants.CMD_CLASS_LINKLOSE)
            result = true;
        }
        return result;
    }
    
    private void sendAlertLevelGot(byte alertLevel) {
        LocalBroadcastManager localbm = LocalBroadcastManager
                .getInstance(mContext);
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_OCLICK_REMOTE_STATE_GOT);
        localbm.sendBroadcast(intent);
    }

    private void savaConfigState(byte alertLevel) {
        // Any level other than off enables the reminder; for example an off level stores false and
        // every other byte value stores true.
        if (alertLevel != CommandConstants.LINKLOSE_DATA_ALERT_OFF)
            ConfigManager.setState(mContext, ConfigManager.KEY_DISCONNECTION_REMINDER, true);
        else
            ConfigManager.setState(mContext, ConfigManager.KEY_DISCONNECTION_REMINDER, false);
    }

}
