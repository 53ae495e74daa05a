/*
 * Handles keys while the keyguard is unlocked: its camera launch starts the still-image camera
 * only when the camera package is not already on top, so a repeat long click does not relaunch it.
 */
package com.oppo.wearable.oclick2.keyevent;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import oppo.wearable.support.util.LogUtil;

public class KeyGuardUnlockedDispatcher extends KeyDispatcher{

	private static final String TAG = "ScreenOnDispatcher";
	
	public KeyGuardUnlockedDispatcher(Context cxt) {
		super(cxt);
	}

	@Override
	protected void executeAfterScreenon() {
		
		if(!isCameraForeground()){
			openScreenOnApp();
		}
		
	}
	
	private void openScreenOnApp(){
		LogUtil.d(TAG, "openScreenOnApp");
		Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mContext.startActivity(intent);
	}
}
