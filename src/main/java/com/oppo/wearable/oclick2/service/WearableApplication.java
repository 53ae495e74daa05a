/*
 * Starts WearableService each time the app process is created, without the saved-device check that
 * the boot receiver makes.
 */
package com.oppo.wearable.oclick2.service;

import android.app.Application;
import android.content.Intent;

public class WearableApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(WearableApplication.this, WearableService.class);
        startService(intent);
    }
}
