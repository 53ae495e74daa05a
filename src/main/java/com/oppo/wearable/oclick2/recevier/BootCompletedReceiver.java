/*
 * Starts WearableService after the phone boots, but only when a device address has been saved. A
 * phone that has never connected a device does not start the service here.
 */
package com.oppo.wearable.oclick2.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oppo.wearable.oclick2.service.WearableService;
import com.oppo.wearable.oclick2.util.ConfigManager;

import oppo.wearable.support.util.LogUtil;

public class BootCompletedReceiver extends BroadcastReceiver{

    private static final String TAG = "BootCompletedRecevier";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "receive boot comleted action");
        String action = intent.getAction();
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            // Non-null only after WearableService has saved an address on a successful connect.
            // Other actions are logged and ignored.
            if(ConfigManager.getConnectedDevice(context)!=null){
                WearableService.startBackground(context);

         }
    }
}
}
