/*
 * Default behaviour for a helper that holds a Context: start and stop do nothing, every
 * characteristic change returns NOT_HANDLED, and no characteristic is named. A subclass overrides
 * only the parts it needs.
 */
package com.oppo.wearable.oclick2.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

public class Worker {


    protected static final boolean HANDLED = true;
    protected static final boolean NOT_HANDLED = false;

    protected Context mContext;

    public Worker(Context context){
        mContext = context;
    }

    //Start to work
    public void start(){

    }

    //Stop work.
    public void stop(){

    }

    public boolean handleCharactersticChanged(BluetoothGattCharacteristic characteristic) {
        return NOT_HANDLED;
    }

    public UUID getInterestingCharactersitic() {
        return null;
    }

}
