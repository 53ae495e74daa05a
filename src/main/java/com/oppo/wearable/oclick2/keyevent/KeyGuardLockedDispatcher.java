/*
 * Handles keys while the keyguard is locked, reusing KeyDispatcher's routing and supplying only
 * the camera launch. setSecure must be called before each dispatchKey because the launch reads
 * mIsSecure. Without a secure lock, the keyguard is dismissed and the standard still-image camera
 * action is started. With a secure lock, a vendor camera action is started instead, with extras
 * marking it as coming from a screen-off gesture on a secure lock.
 */
package com.oppo.wearable.oclick2.keyevent;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.MediaStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oppo.wearable.support.util.LogUtil;

public class KeyGuardLockedDispatcher extends KeyDispatcher{
	
	private static final String TAG = "ScreenOffDispatcher";
	private static final String START_CAMERA = "com.oppo.action.CAMERA";
	private static final String EXTRA_DATA_GESTRUE = "IsScreenoffGesture";
	private static final String EXTRA_DATA_CAMERA = "comeFrom";
	private static final String EXTRA_DATA_CAMERA_VALUE = "mFromScreenGesture";
	private static final String EXTRA_DATA_SECURE_LOCK = "IsSecureLock";
	
	private boolean mIsSecure = false;
	
	
	public KeyGuardLockedDispatcher(Context cxt) {
		super(cxt);
	}

	public void setSecure(boolean issecure){
		mIsSecure = issecure;
	}
	
	@Override
	protected void executeAfterScreenon() {
		openScreenOffApp();	
	}
	
	private void openScreenOffApp(){	
		
		Intent intent = null;
		if(!mIsSecure){
			dismissKeyguard();
			intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}else{
			intent = new Intent(START_CAMERA);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(EXTRA_DATA_GESTRUE, true);
			intent.putExtra(EXTRA_DATA_SECURE_LOCK, mIsSecure);
			intent.putExtra(EXTRA_DATA_CAMERA, EXTRA_DATA_CAMERA_VALUE);
		}
        mContext.startActivity(intent);
	}		
	
	/**
	 * Reaches the window manager service through reflection on hidden platform classes. Any
	 * reflection failure listed below is printed and ignored, and the caller still starts the
	 * camera intent afterwards.
	 */
	private void dismissKeyguard(){
		
		LogUtil.d(TAG, "begin dismisskeyguard");
		Class<?> clsServiceManager;
		try {
			clsServiceManager = Class.forName("android.os.ServiceManager");
			Method getService = clsServiceManager.getMethod("getService", String.class);
			Object objWinService = getService.invoke(clsServiceManager, "window");
			
			Class<?> clsStub = Class.forName("android.view.IWindowManager$Stub");
			Method asInterface = clsStub.getMethod("asInterface", IBinder.class);
			Object objIWindowManager = asInterface.invoke(clsStub, objWinService);
			
			Class<?> IWindowManger = Class.forName("android.view.IWindowManager");
			Method dismissKeyguard = IWindowManger.getMethod("dismissKeyguard");
			dismissKeyguard.invoke(objIWindowManager);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		LogUtil.d(TAG, "end dismisskeyguard");
	}

}
