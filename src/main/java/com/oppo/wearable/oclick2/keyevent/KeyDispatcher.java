/*
 * Turns each key code from the clicker into an action by trying handlers in a fixed order. Call
 * handling and camera launch come first. If remote control is on, the key is next injected into a
 * listed foreground app, and last it goes to a background path that broadcasts music commands or
 * posts volume messages. Long-press state is kept across calls in three fields, so a pending long
 * press is closed with a synthetic release before a new click is handled. Camera launch turns the
 * screen on first if needed, through PowerHandler, and then calls the subclass hook
 * executeAfterScreenon.
 */
package com.oppo.wearable.oclick2.keyevent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.oppo.customer.ui.CallPhoneAlertDialog;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

import java.lang.ref.WeakReference;
import java.util.List;

import oppo.wearable.support.util.LogUtil;

@TargetApi(19)
public abstract class KeyDispatcher{

	private static final String TAG = "KeyDispatcher";
	protected Context mContext;
	/**
	 * Injects synthetic key events into the window that has focus; its send calls are synchronous
	 * and return only after the event has been delivered.
	 */
	private Instrumentation mInstrumentation = new Instrumentation();
	private AudioManager mAudioManager = null;
	private AudioHandler mAudioHandler = null;	
	private PowerHandler mPowerHandler = null;
	
	/**
	 * These three fields are always written together by OnLongPressBegin and onLongPressEnd.
	 * mLastHandledByIndex records which layer received the long click, so the matching release can
	 * later be sent to that same layer.
	 */
	private boolean mInLongPress = false;
	private OClickKeyEvent mCurDispatchKeyEvent = null;
	private int mLastHandledByIndex = LAST_HANDLED_BY_NONE;
	private static final int LAST_HANDLED_BY_NONE = 0;
	private static final int LAST_HANDLED_BY_FOREGROUND = 1;
	private static final int LAST_HANDLED_BY_BACKGROUND = 2;
	
	
	/**
	 * Delay in milliseconds between finding the screen off and taking the wake lock that turns it
	 * on.
	 */
	private static final int  SCREEN_ON_DEALY_TIME = 500;
	
	
	public KeyDispatcher(Context ctx){
		mContext = ctx;
		mAudioManager = (AudioManager)mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		mAudioHandler = new AudioHandler(mAudioManager);
		PowerManager pm = (PowerManager)mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken,
		// and ON_AFTER_RELEASE keeps it lit for a while after the short timed hold in PowerHandler
		// ends.
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		// PowerHandler keeps only a weak reference to this dispatcher, so a delayed wake-up
		// message does not keep the dispatcher alive.
		mPowerHandler = new PowerHandler(wakelock, this);
	}
    
    /**
     * Order matters. Call handling runs even when remote control is off, as long as its own
     * setting allows it; the camera's setting is the remote control switch. Foreground and
     * background handling only run when remote control is enabled.
     */
    public void dispatchKey(byte originCode){
    	OClickKeyEvent oclickKey = OClickKeyEvent.fromOriginCode(originCode);
    	LogUtil.d(TAG, " dispatchKey "+oclickKey);
    	// handleByTopPriority reads the remote control setting itself for its camera branch, so
    	// the check below repeats it for the remaining handlers.
    	if( handleByTopPriority(oclickKey))
    		return;
    	if(!ConfigManager.getRemoteCtlState(mContext))
    		return;
    	if(handleByForground(oclickKey))
    		return;
    	handleByBackground(oclickKey);   	
    }
    
	
	@SuppressLint("NewApi")
	protected boolean handleByBackground(OClickKeyEvent oClickKey){

		// Starts as true and becomes false only when the key matches none of the listed actions.
		boolean handled = true;
		// Runs before any matching, so even a key that matches nothing still closes a pending long
		// press.
		preHandleForLongPressPair(oClickKey, LAST_HANDLED_BY_BACKGROUND);

		LogUtil.d(TAG, "handleByBackground after preHandleForLongPressPair "+oClickKey);
		
		if (ActionConst.MUSIC_PALY_PAUSE.equals(oClickKey)){		
			Intent i = new Intent(ActionConst.ACTION_SERVICE_MUSIC_TOGGLE_PAUSE);
			mContext.sendBroadcast(i);
		}else if (ActionConst.MUSIC_PALY_PRE.equals(oClickKey)) {		
			Intent i = new Intent(ActionConst.ACTION_SERVICE_MUSIC_PREVIOUS);
			mContext.sendBroadcast(i);
		}else if (ActionConst.MUSIC_PALY_NEXT.equals(oClickKey)) {
			Intent i = new Intent(ActionConst.ACTION_SERVICE_MUSIC_NEXT);
			mContext.sendBroadcast(i);
		}else if (ActionConst.VOLUME_UP.equals(oClickKey)) {
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_UP_SINGLE);			
		}else if (ActionConst.VOLUME_DOWN.equals(oClickKey)) {
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_DOWN_SINGLE);
		}else if(ActionConst.MUSIC_BACKWARD_START.equals(oClickKey)){
			Intent i = new Intent(ActionConst.ACTION_SERVICE_SEEK_START);
	        i.putExtra(ActionConst.EXTRA_SERVICE_SEEK_DIRECTION, ActionConst.SEEK_DIRECTION_PRE);
	        mContext.sendBroadcast(i);
		}else if(ActionConst.MUSIC_FORWARD_START.equals(oClickKey)){
			Intent i = new Intent(ActionConst.ACTION_SERVICE_SEEK_START);
	        i.putExtra(ActionConst.EXTRA_SERVICE_SEEK_DIRECTION, ActionConst.SEEK_DIRECTION_NEXT);
	        mContext.sendBroadcast(i);
		}else if(ActionConst.MUSIC_BACKWARD_END.equals(oClickKey)){
			Intent i = new Intent(ActionConst.ACTION_SERVICE_SEEK_END);
	        i.putExtra(ActionConst.EXTRA_SERVICE_SEEK_DIRECTION, ActionConst.SEEK_DIRECTION_PRE);
	        mContext.sendBroadcast(i);
		}else if(ActionConst.MUSIC_FORWARD_END.equals(oClickKey)){
			Intent i = new Intent(ActionConst.ACTION_SERVICE_SEEK_END);
	        i.putExtra(ActionConst.EXTRA_SERVICE_SEEK_DIRECTION, ActionConst.SEEK_DIRECTION_NEXT);
	        mContext.sendBroadcast(i);
		}else if(ActionConst.VOLUME_SUCCESSIVE_UP_START.equals(oClickKey)){
			// Starts a self-repeating volume raise that continues until the matching END message
			// removes the pending repeats or the volume reaches its limit.
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_UP);
		}else if(ActionConst.VOLUME_SUCCESSIVE_UP_END.equals(oClickKey)){
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_UP_END);
		}else if(ActionConst.VOLUME_SUCCESSIVE_DOWN_START.equals(oClickKey)){
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_DOWN);
		}else if(ActionConst.VOLUME_SUCCESSIVE_DOWN_END.equals(oClickKey)){
			mAudioHandler.sendEmptyMessage(AudioHandler.MSG_VOLUME_DOWN_END);
		}else{
			handled = false;
		}
		
		return handled;
	}
		
	/**
	 * Takes the key only when the top task's package is in ActionConst.OClickAppExceptMusic; in
	 * that case sendKeyEventByForeground returns true, so the background path never sees the key.
	 */
	protected boolean handleByForground(OClickKeyEvent oclickKey){
		if(!isForegroundAppForOClick(mContext)){
			return false;
		}
		LogUtil.d(TAG, "handleKeyForScreenOn dispatch to forground app");
		preHandleForLongPressPair(oclickKey, LAST_HANDLED_BY_FOREGROUND);		
		return sendKeyEventByForeground(oclickKey);
	}
	
	/**
	 * Runs before every dispatch so that a long press interrupted by a new click or press gets a
	 * synthetic release first. A long click starts a long press, a none click ends it, and single
	 * and double clicks are other presses that close any open long press.
	 */
	private void preHandleForLongPressPair(OClickKeyEvent oClickKey, int handledIndex) {
		LogUtil.d(TAG, "preHandleForLongPressPair "+oClickKey);
		// There is no default case, so any other event type leaves the long-press state untouched.
		switch(oClickKey.getType()){
		case OClickKeyEvent.KEY_TYPE_SINGLE_CLICK:
			checkAndSendFakeEvent();
			break;
		case OClickKeyEvent.KEY_TYPE_LONG_CLICK:
			checkAndSendFakeEvent();
			// The old long press is released before OnLongPressBegin overwrites the state. Without
			// this, a second long click with no release in between would leave the first key held.
			OnLongPressBegin(oClickKey, handledIndex);
			break;
		case OClickKeyEvent.KEY_TYPE_DOUBLE_CLICK:
			checkAndSendFakeEvent();
			break;
		case OClickKeyEvent.KEY_TYPE_NONE_CLICK:
			onLongPressEnd();
			break;
		}		
	}

	/**
	 * Single and double clicks send a full down/up pair. A long click sends only a down and a none
	 * click only an up, so the foreground app sees one held key. This always returns true, so a
	 * foreground app consumes every key.
	 */
	private boolean sendKeyEventByForeground(OClickKeyEvent oclickKey) {
		switch(oclickKey.getType()){
		case OClickKeyEvent.KEY_TYPE_LONG_CLICK: {
			KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_DOWN, oclickKey.getAppKey());
			mInstrumentation.sendKeySync(keyevent);
			break;
		}
		case OClickKeyEvent.KEY_TYPE_SINGLE_CLICK:
			mInstrumentation.sendKeyDownUpSync(oclickKey.getAppKey());
			break;
		case OClickKeyEvent.KEY_TYPE_DOUBLE_CLICK:
			mInstrumentation.sendKeyDownUpSync(oclickKey.getAppKey());
			break;
		case OClickKeyEvent.KEY_TYPE_NONE_CLICK: {
			KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_UP, oclickKey.getAppKey());
			mInstrumentation.sendKeySync(keyevent);
			break;
		}    			
		}
		return true;
	}

	/**
	 * Stores the event itself so that its code can be reused for the synthetic release.
	 */
	private void OnLongPressBegin(OClickKeyEvent oclickKey, int handledIndex) {
		mInLongPress = true;
		mLastHandledByIndex = handledIndex;
		mCurDispatchKeyEvent = oclickKey;
	}

	private void onLongPressEnd() {
		mInLongPress = false;
		mLastHandledByIndex = LAST_HANDLED_BY_NONE;
		mCurDispatchKeyEvent = null;
	}
	
	/**
	 * Sends the release only to the layer that took the long-press start, so a background seek or
	 * volume repeat is ended by the background path and never by an injected key. Either way the
	 * long press is then over.
	 */
	private void checkAndSendFakeEvent(){
		if(mInLongPress && mLastHandledByIndex == LAST_HANDLED_BY_FOREGROUND){
			sendFakeEventForeground(mCurDispatchKeyEvent);
			// The foreground release is injected directly, without passing through
			// preHandleForLongPressPair, so the state must be cleared here.
			onLongPressEnd();
		}else if(mInLongPress && mLastHandledByIndex == LAST_HANDLED_BY_BACKGROUND){
			// No explicit clear is needed here. handleByBackground runs the synthetic none click
			// through preHandleForLongPressPair, which calls onLongPressEnd, so the recursion
			// stops after one step.
			sendFakeEventBackground(mCurDispatchKeyEvent);
		}
	}

	/**
	 * Builds a none-click event with the same code as the pending long press, the same as a real
	 * release.
	 */
	private void sendFakeEventForeground(OClickKeyEvent lastEvent) {
		// Does nothing when no event is stored or the stored event is not a long click.
		if(null == lastEvent || lastEvent.getType() != OClickKeyEvent.KEY_TYPE_LONG_CLICK)
			return;
		OClickKeyEvent fakeEvent = OClickKeyEvent.fromCodeAndType(lastEvent.getCode(),
				OClickKeyEvent.KEY_TYPE_NONE_CLICK);		
		sendKeyEventByForeground(fakeEvent);
		LogUtil.d(TAG, "sendFakeEventForeground : " + fakeEvent);
	}
	
	private void sendFakeEventBackground(OClickKeyEvent lastEvent) {
		if(null == lastEvent || lastEvent.getType() != OClickKeyEvent.KEY_TYPE_LONG_CLICK)
			return;
		OClickKeyEvent fakeEvent = OClickKeyEvent.fromCodeAndType(lastEvent.getCode(),
				OClickKeyEvent.KEY_TYPE_NONE_CLICK);
		handleByBackground(fakeEvent);
		LogUtil.d(TAG, "sendFakeEventBackground : " + fakeEvent);
	}
    
    protected abstract void executeAfterScreenon();
    
    /**
     * Short-circuits: if call handling consumes the key, the camera check never runs. Each branch
     * is gated by its own setting, so the call key works with remote control off.
     */
    private boolean handleByTopPriority(OClickKeyEvent oclickKeyEvent){
    	return (ConfigManager.getCallPhoneState(mContext)&&handleByCallPhone(oclickKeyEvent))||
    			(ConfigManager.getRemoteCtlState(mContext)&&handleByOpenCamera(oclickKeyEvent));
    }
    
    /**
     * The call key toggles the call dialog: it cancels an open dialog or requests a new one. A
     * single click on the same key only cancels an open dialog. Any other key is swallowed while
     * the dialog is shown, so media keys cannot act behind it.
     */
    private boolean handleByCallPhone(OClickKeyEvent oclickKeyEvent){
    	boolean handled = true;
    	int appCode = oclickKeyEvent.getAppKey();
    	// Compares only app key codes, so any click type on the call key toggles the dialog.
    	if(appCode==ActionConst.CALL_PHONE.getAppKey()){
    		if(findPhoneDialogExists()){
    			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_OCLICK_CALL_PHONE_CANCEL));
    			LogUtil.d(TAG, " handleByCallPhone findPhoneDialogExists"+oclickKeyEvent);
    		}else{
    			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_OCLICK_CALL_PHONE));
        		LogUtil.d(TAG, " handleByCallPhone "+oclickKeyEvent);
    		}
    	}else if(appCode==ActionConst.MUSIC_PALY_PAUSE.getAppKey()){
    		if(findPhoneDialogExists()){
    			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_OCLICK_CALL_PHONE_CANCEL));
	    		LogUtil.d(TAG, " handleByCallPhone "+oclickKeyEvent);
    		}else{
    			handled = false;
    		}
    	}else {
    		// Returning true here consumes the key, so dispatchKey stops before the foreground and
    		// background handlers.
    		if(findPhoneDialogExists())
    			return true;
    		handled = false;
    	}
    	return handled;
    }
    
    private boolean findPhoneDialogExists(){
    	return CallPhoneAlertDialog.isDialogExists();
    }
    
    /**
     * The camera key is consumed for every click type, but only a long click opens the camera;
     * single and double clicks on it do nothing.
     */
    protected boolean handleByOpenCamera(OClickKeyEvent oclickKeyEvent){
    	boolean handled = true;
    	if(isKeyForOpenCamera(oclickKeyEvent)){
    		if(oclickKeyEvent.getType()==OClickKeyEvent.KEY_TYPE_LONG_CLICK){
    			openCamera();
        		LogUtil.d(TAG, " handleByOpenCamera "+oclickKeyEvent);
    		}  		
    	}else{
    		handled = false;
    	}
    	return handled;
    }
    
    private boolean isKeyForOpenCamera(OClickKeyEvent oclickKeyEvent){
    	return oclickKeyEvent.getAppKey()==ActionConst.OPEN_CAMERA.getAppKey();
    }

	private void dispatchMediaKeyDownAndUpEvent(int keycode) {
		KeyEvent keyevent = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
		mAudioManager.dispatchMediaKeyEvent(keyevent);
		keyevent = new KeyEvent(KeyEvent.ACTION_UP, keycode);
		mAudioManager.dispatchMediaKeyEvent(keyevent);
	}
	
	protected boolean isCameraForeground(){
		ActivityManager am = (ActivityManager)(mContext.getSystemService(Context.ACTIVITY_SERVICE));
		// Asks only for the single top task and compares its top activity's package with the fixed
		// camera package.
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if(tasksInfo.size() > 0){
			String packageName = tasksInfo.get(0).topActivity.getPackageName();    
			LogUtil.d(TAG, "isForgroundAppForOClick package: " + packageName);
			if(packageName.equals("com.oppo.camera"))
			{				
				return true;				
			}			
		}
		LogUtil.d(TAG, "isForgroundAppForOClick = false");
		return false;
	}
	
	/**
	 * Returns false when there are no tasks or no listed package matches the top activity.
	 */
	private boolean isForegroundAppForOClick(Context cxt){
		ActivityManager am = (ActivityManager)cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if(tasksInfo.size() > 0){
			String packageName = tasksInfo.get(0).topActivity.getPackageName();
			for(String strPackage : ActionConst.OClickAppExceptMusic){
				LogUtil.d(TAG, "isForgroundAppForOClick package: " + strPackage);
				if(strPackage.equals(packageName)){
					return true;
				}
			}
		}
		LogUtil.d(TAG, "isForgroundAppForOClick = false");
		return false;
	}
	
	private void screenOn(){
		LogUtil.d(TAG, "screenOn");
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		if(!pm.isScreenOn()){
			LogUtil.d(TAG, "openCamera screen is off");
			// Removing first means repeated long clicks collapse into one pending wake-up. For
			// example, clicks 200 ms apart leave one message, which fires 500 ms after the second
			// click.
			mPowerHandler.removeMessages(PowerHandler.MSG_ACIQUIRE_WAKELOCK);
			mPowerHandler.sendEmptyMessageDelayed(PowerHandler.MSG_ACIQUIRE_WAKELOCK, SCREEN_ON_DEALY_TIME);
		}else{
			// With the screen already on, the subclass hook runs at once on the calling thread
			// rather than after the delay.
			executeAfterScreenon();
		}
		
	}
	
	/**
	 * Only makes sure the screen is on; the actual launch is the subclass's executeAfterScreenon.
	 */
	protected void openCamera(){
		screenOn();
	}
	
	/**
	 * Created with the default Handler constructor in the KeyDispatcher constructor, so it runs on
	 * the looper of the thread that built the dispatcher. Repeating volume changes are driven by
	 * self-posted delayed messages.
	 */
	private static class AudioHandler extends Handler{
		static final int MSG_VOLUME_UP = 1;
		static final int MSG_VOLUME_UP_END = 2;
		static final int MSG_VOLUME_DOWN = 3;
		static final int MSG_VOLUME_DOWN_END = 4;
		static final int MSG_VOLUME_UP_SINGLE = 5;
		static final int MSG_VOLUME_DOWN_SINGLE = 6;
		
		/**
		 * Multiplies the platform key repeat delay. For example, a 50 ms repeat delay gives one
		 * volume step every 100 ms.
		 */
		private static final int INTERVAL = 2;
		private AudioManager mAudioManager = null;
		public AudioHandler(AudioManager mamager){
			mAudioManager = mamager;
		}
		
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(TAG, "AudioHandler  handle message :"+msg.what);
			switch(msg.what){
			case MSG_VOLUME_UP:
				// The repeat is re-posted only after a successful step, so it also stops on its
				// own at maximum volume or when music stops.
				if(adjustMusicVolume(AudioManager.ADJUST_RAISE, 0)){
					sendEmptyMessageDelayed(MSG_VOLUME_UP, ViewConfiguration.getKeyRepeatDelay()*INTERVAL);
				}				
				break;
			case MSG_VOLUME_UP_END:
				removeMessages(MSG_VOLUME_UP);
				break;
			case MSG_VOLUME_DOWN:
				if(adjustMusicVolume(AudioManager.ADJUST_LOWER,0)){
					sendEmptyMessageDelayed(MSG_VOLUME_DOWN, ViewConfiguration.getKeyRepeatDelay()*INTERVAL);
				}					
				break;
			case MSG_VOLUME_DOWN_END:
				removeMessages(MSG_VOLUME_DOWN);
				break;
			case MSG_VOLUME_UP_SINGLE:
				adjustMusicVolume(AudioManager.ADJUST_RAISE,1);
				break;
			case MSG_VOLUME_DOWN_SINGLE:
				adjustMusicVolume(AudioManager.ADJUST_LOWER,1);
				break;
			default:
				break;
		}
			
		}
		
		/**
		 * Changes the music stream by one step, with the volume UI shown, only while music is
		 * playing and the volume is not already at its bound. It returns whether a step was taken;
		 * for example, with max 15 and current 15, a raise returns false.
		 */
		private boolean adjustMusicVolume(int dirction, int flags){
			boolean musicActive = mAudioManager.isMusicActive();
			boolean handled = false;
			LogUtil.d(TAG, "music active: "+musicActive);
			if(musicActive){
				int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				LogUtil.d(TAG, "maxVolume: "+maxVolume+" curVolume: " + curVolume);
				if((dirction == AudioManager.ADJUST_RAISE && curVolume<maxVolume)||
						(dirction==AudioManager.ADJUST_LOWER&&curVolume>0)){
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, dirction, AudioManager.FLAG_SHOW_UI);
					handled = true;
					LogUtil.d(TAG, "after adjust volume");
				}				
			}	
			return handled;
		}
	}
	
	/**
	 * Runs the delayed screen-on step: it takes the wake lock to light the screen and then calls
	 * the dispatcher's hook if the dispatcher still exists.
	 */
	private static class PowerHandler extends Handler{
		private static final int MSG_ACIQUIRE_WAKELOCK = 1;
		private PowerManager.WakeLock mWakeLock = null;
		private WeakReference<KeyDispatcher> mDispatcherReference;
		public PowerHandler(PowerManager.WakeLock wakelock, KeyDispatcher dispatcher){
			mWakeLock = wakelock;
			mDispatcherReference = new WeakReference<KeyDispatcher>(dispatcher);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == MSG_ACIQUIRE_WAKELOCK){
				// The argument is a timeout in milliseconds, so the lock releases itself after 20
				// ms. Its flags have already woken the screen and keep it on after release.
				mWakeLock.acquire(20);
				KeyDispatcher dispatcher = mDispatcherReference.get();
				if(null != dispatcher){
					dispatcher.executeAfterScreenon();
				}
			}
			super.handleMessage(msg);
		}	
	}
}
