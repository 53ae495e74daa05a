/*
 * Listens for incoming SMS and phone-state broadcasts and turns them into commands written to the
 * fob's key characteristic. The link is handed in through onBleConnected and withdrawn by
 * onBleDisconnected. While there is no link, or while the message-notification setting is off,
 * events are dropped rather than queued. Phone states are tracked across broadcasts so that each
 * ring is followed by at most one answered or missed report.
 */
package com.oppo.wearable.oclick2.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.oppo.wearable.oclick2.service.Worker;
import com.oppo.wearable.oclick2.util.Command;
import com.oppo.wearable.oclick2.util.CommandConstants;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

import oppo.wearable.support.connect.WearableStateMachine;
import oppo.wearable.support.util.LogUtil;

/**
 * Tells the device of incoming messages and calls while a link is held and the message
 * notification switch is on.
 */
public class ImportantInformationNotifyWorker extends Worker {

    private static final String TAG = "ImportantInformationNotifyWorker";
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Null whenever no link is held; notifyDevice checks it before every write.
     */
    private WearableStateMachine mStateMachine;
    // Set while a call rings, so that answering or hanging up afterwards is reported once.
    private boolean mRinging = false;

    public ImportantInformationNotifyWorker(Context context) {
        super(context);
    }

    @Override
    public void start() {
        super.start();
        IntentFilter intentFilter = new IntentFilter(ACTION_SMS_RECEIVED);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registered in start and removed in stop, so stop must follow a start: unregistering a
        // receiver that is not registered throws.
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void stop() {
        super.stop();
        mContext.unregisterReceiver(mReceiver);
    }

    public void onBleConnected(WearableStateMachine stateMachine) {
        mStateMachine = stateMachine;
    }

    public void onBleDisconnected() {
        mStateMachine = null;
    }

    /**
     * Example: RINGING sends incoming and sets mRinging, and a later OFFHOOK sends read or a later
     * IDLE sends missed, both clearing it. An outgoing call goes OFFHOOK without ringing first, so
     * mRinging stays false and nothing is sent. A null or unknown state matches no branch.
     */
    private void handlePhoneState(String state) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // The flag is set even when the write is dropped, so the follow-up report depends only
            // on the phone's states.
            mRinging = true;
            notifyDevice(CommandConstants.CMD_CLASS_CALL, CommandConstants.CALL_CMD_SET_INCOMING);
        } else if (mRinging && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            mRinging = false;
            notifyDevice(CommandConstants.CMD_CLASS_CALL, CommandConstants.CALL_CMD_SET_READ);
        } else if (mRinging && TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            mRinging = false;
            notifyDevice(CommandConstants.CMD_CLASS_CALL, CommandConstants.CALL_CMD_SET_MISSED);
        }
    }

    private void notifyDevice(byte type, byte subtype) {
        if (mStateMachine != null && ConfigManager.getMsgNotificationState(mContext)) {
            LogUtil.d(TAG, "notifyDevice type: " + type + " subtype: " + subtype);
            mStateMachine.writeCharacteristic(Constants.OCLICK_SERVICE_UUID,
                    Constants.OCLICK_KEY_CHARACTERSTIC_UUID,
                    Command.packCommand(new Command(type, subtype, null)));
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SMS_RECEIVED.equals(action)) {
                notifyDevice(CommandConstants.CMD_CLASS_MSG, CommandConstants.MSG_CMD_SET_UNREAD);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                handlePhoneState(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
            }
        }
    };
}
