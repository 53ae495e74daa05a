/*
 * Receives characteristic-change notifications from the clicker over Bluetooth GATT and keeps only
 * key packets on the key characteristic. The third byte of each packet goes to one of two
 * dispatchers, depending on whether the keyguard is locked at that moment. Each dispatcher is
 * built once and keeps its own long-press state, so a press that starts unlocked and ends locked
 * is tracked by two separate states.
 */
package com.oppo.wearable.oclick2.keyevent;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.oppo.wearable.oclick2.service.Worker;
import com.oppo.wearable.oclick2.util.CommandConstants;
import com.oppo.wearable.oclick2.util.Constants;

import java.util.UUID;

import oppo.wearable.support.util.LogUtil;

public class KeyEventDispatcher extends Worker {
	private static final String TAG = "KeyEventDispatcher";
	private KeyguardManager mKeyGuardManager = null;
	private KeyGuardLockedDispatcher mKeyGuardLockedDispatcher = null;
	private KeyGuardUnlockedDispatcher mKeyGuardUnlockedDispatcher = null; 

	public KeyEventDispatcher(Context context) {
		super(context);
		mKeyGuardManager = (KeyguardManager) mContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyGuardLockedDispatcher = new KeyGuardLockedDispatcher(context);
		mKeyGuardUnlockedDispatcher = new KeyGuardUnlockedDispatcher(context);
	}

	/**
	 * Returns true for every key packet, whether or not any dispatcher acted on it, and false for
	 * anything else.
	 */
	@Override
	public boolean handleCharactersticChanged(BluetoothGattCharacteristic characChanged) {
		if(!isKeyEvent(characChanged))
			return false;
		
		byte keycode = getKeycodeFromCharacteristic(characChanged);
		boolean keyguardlocked = mKeyGuardManager.isKeyguardLocked();
		boolean keyguardsecure = mKeyGuardManager.isKeyguardSecure();
		LogUtil.d(TAG, "keyguardlocked: "+keyguardlocked +" keycode:"+keycode +" isSecure:"+keyguardsecure);
		
		if(keyguardlocked){
			
			//keyevent handled here while the keyguard is locked
			mKeyGuardLockedDispatcher.setSecure(keyguardsecure);
			mKeyGuardLockedDispatcher.dispatchKey(keycode);
		}else{
			//keyevent handled here while the keyguard is unlocked
			mKeyGuardUnlockedDispatcher.dispatchKey(keycode);
		}
		
		return true;
	}
	
	/**
	 * A key packet needs at least 3 bytes with the key command class as its first byte. The key
	 * code is read from the third byte, so this length check guards that read.
	 */
	private boolean isKeyEvent(BluetoothGattCharacteristic characChanged){
		
		if(characChanged.getUuid().equals(Constants.OCLICK_KEY_CHARACTERSTIC_UUID)){
			byte [] value = characChanged.getValue();
			if(value!=null&&value.length>=3&&value[0]==CommandConstants.CMD_CLASS_KEY)
				return true;
		}
		
		return false;
	
	}
	
	/**
	 * Returns 0 when the UUID does not match. It is only called after isKeyEvent, so the
	 * three-byte read is already guarded.
	 */
	private byte getKeycodeFromCharacteristic(BluetoothGattCharacteristic characChanged){
		byte keyevent = 0;
		if(characChanged.getUuid().equals(Constants.OCLICK_KEY_CHARACTERSTIC_UUID)){
			byte[] value = characChanged.getValue();
			LogUtil.d(TAG, "byte:"+String.valueOf(value[0])+"   "+String.valueOf(value[1])+"   "+String.valueOf(value[2]));
			keyevent = value[2];
		}
		return keyevent;
	}

	@Override
	public UUID getInterestingCharactersitic() {
		return Constants.OCLICK_KEY_CHARACTERSTIC_UUID;
	}

}
