/*
 * Shows the call-phone alert dialog when a local call-phone broadcast arrives while the call-phone
 * setting is on. start registers the receiver and stop unregisters it, so broadcasts are handled
 * only between those calls.
 */
package com.oppo.wearable.oclick2.callphone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.customer.ui.CallPhoneAlertDialog;
import com.oppo.wearable.oclick2.service.Worker;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

public class CallPhoneWorker extends Worker {
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read on each broadcast, so turning it off takes effect without
            // re-registering the receiver.
            if (ConfigManager.getCallPhoneState(mContext))
                showAlertDialog(context);
        }
    };

    public CallPhoneWorker(Context cxt) {
        super(cxt);
    }

    @Override
    public void start() {
        super.start();
        // Registered with the local broadcast manager, so only broadcasts sent through it within
        // this app process arrive here.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mBroadcastReceiver, new IntentFilter(Constants.BROADCAST_OCLICK_CALL_PHONE));
    }

    @Override
    public void stop() {
        super.stop();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    private void showAlertDialog(Context cxt) {
        Dialog alertDialog = CallPhoneAlertDialog.getInstance(cxt);
        alertDialog.show();
    }
}
