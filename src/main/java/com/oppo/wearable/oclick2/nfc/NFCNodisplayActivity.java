/*
 * Turns an NFC tap carrying a custom-scheme URI into a local broadcast that asks for a connection
 * to the device address in that URI. If Bluetooth is off, the activity first asks the user to
 * enable it and carries on only when the result is OK. When this activity is the base of the top
 * task, it also opens the app's launcher screen and sends the broadcast one second later. In every
 * case where the broadcast is sent, the activity finishes right after sending it.
 */
package com.oppo.wearable.oclick2.nfc;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.wearable.oclick2.util.Constants;

import oppo.wearable.support.util.LogUtil;

public class NFCNodisplayActivity extends Activity {

	private static final String TAG = NFCNodisplayActivity.class
			.getSimpleName();

	private static final int REQUEST_ENABLE_BT = 1;
	private static final String NFC_URI_SCHEME = "oppo_wearable_oclick2";
	private static final String URI_DELIMITER = "://";

	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		myHandler = new MyHandler();
		// Connecting is attempted only once Bluetooth is on. Otherwise onActivityResult resumes
		// the flow.
		if (bluetoothAdapter.isEnabled()) {

			startConnectNFC();
		} else {
			requestBTEnable();
		}

	}

	private void startConnectNFC() {
		if (IAmAlone()) {
			LaunchApp(getIntent());
			// send connect request after 1s
			myHandler.removeMessages(MyHandler.MSG_SEND_CONNECT_REQ);
			myHandler.sendEmptyMessageDelayed(MyHandler.MSG_SEND_CONNECT_REQ,
					MyHandler.SEND_CONNECT_REQ_DELAY);
		} else {
			// The app is already running underneath, so the request goes out at once.
			sendConnectReqAndFinish();
		}
	}

	private void sendConnectReqAndFinish() {
		Uri uri = getIntent().getData();
		String address = getNfcAddress(uri);

		LogUtil.d(TAG, "sendBroadcast uri " + uri);
		LogUtil.d(TAG, "getNfcAddress is " + address);

		Intent intent = new Intent(
				Constants.NFC_CONNECT_INTENT);
		intent.putExtra(Constants.NFC_CONNECT_EXTRA_ADDRESS, address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		finish();
	}

	private void requestBTEnable() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	private boolean IAmAlone() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Takes the single top task and checks whether this activity started it, that is, whether
		// no other screen of the app sits below it.
		ActivityManager.RunningTaskInfo runningTaskInfo = manager
				.getRunningTasks(1).get(0);
		ComponentName componentInfo = runningTaskInfo.baseActivity;
		if (componentInfo.getClassName().equals(
				this.getComponentName().getClassName())) { // am alone !!!
			return true;
		}
		return false;
	}

	/**
	 * extract nfc address from URI
	 */
	private String getNfcAddress(Uri uri) {
		// With no URI, the broadcast carries a null address.
		String address = null;
		if (uri != null) {
			String uriContent = uri.toString();
			// The prefix is not matched, only skipped by length: the first 24 characters are
			// dropped and the rest is the address.
			String prefix = NFC_URI_SCHEME + URI_DELIMITER;
			address = uriContent.subSequence(prefix.length(),
					uriContent.length()).toString();
		}
		return address;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.e(TAG, "onDestroy");
	}

	private void LaunchApp(Intent intent) {

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
				this.getPackageName());
		startActivity(launchIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes other than OK and CANCELED leave the activity open and do nothing.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
			finish();
		else if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK)
		{
			startConnectNFC();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Built in onCreate, so its messages run on the main thread's looper.
	 */
	private class MyHandler extends Handler {

		static final int MSG_SEND_CONNECT_REQ = 1;
		static final long SEND_CONNECT_REQ_DELAY = 1000;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_CONNECT_REQ:
				// Runs one second after the launcher screen opens and reads the address from the
				// intent at that moment.
				sendConnectReqAndFinish();
				break;
			}
		}
	}
}
