package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oppo.customer.ui.WaveView;
import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.util.Constants;
import com.oppo.wearable.oclick2.util.UserCommand;

import java.util.Timer;
import java.util.TimerTask;

import oppo.wearable.support.connect.BluetoothState;
import oppo.wearable.support.util.LogUtil;

/**
 * This activity controls Bluetooth to communicate with other devices.
 */
public class ScanMainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ScanMainActivity";
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Delay in milliseconds between reaching the connected state and leaving this screen.
	 */
	private static final int DELAY_TIME_AFTER_CONNECTED = 2000;

	private WaveView mWaveView = null;
	private Button mBtnControl = null;
	private TextView mTvConnectState = null;
	/**
	 * Set when the intent's "from" extra is "WelcomeActivity"; in that case leaving opens
	 * MainActivity instead of just finishing.
	 */
	private boolean bFromWelcome = false;
	private boolean bHasArrangeAutoClose = false;
	private boolean bResumed = false;
	private Timer mCloseTimer = null;

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get incoming parameter
		String strFrom = getIntent().getStringExtra(Constants.INTENT_KEY_FROM_WHERE);
		if (Constants.INTENT_VALUE_FROM_WELCOME.equals(strFrom)) {
			bFromWelcome = true;
		}

		setContentView(R.layout.scan_main);

		setUpViews();
		registerForStateChange();
	}

	private void setUpViews() {
		mWaveView = (WaveView) findViewById(R.id.waveview);
		mTvConnectState = (TextView) findViewById(R.id.tvConnectInfo);
		mBtnControl = (Button) findViewById(R.id.control);
		mBtnControl.setOnClickListener(this);
		mWaveView.setOnClickListener(this);

		LinearLayout backAndTitle = (LinearLayout) findViewById(R.id.back_and_title);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.bluetooth_searching_scan_back_title);
		backAndTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goMain();
			}
		});
	}

	private void goMain() {
		if (bFromWelcome) {
			// If launched by Welcome, go to main interface
			Intent intent = new Intent(ScanMainActivity.this, MainActivity.class);
			// CLEAR_TOP reuses a MainActivity already on the stack rather than stacking a second
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Finish current activity
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterForStateChange();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		bResumed = true;
		// With Bluetooth off no scan is started; the user is asked to enable it, and
		// onActivityResult starts the scan on success.
		if (!mBluetoothAdapter.isEnabled()) {
			refreshUI();
			requestBTEnable();
		} else {
			checkAndBeginScan();
		}

		super.onResume();

	}

	@Override
	protected void onPause() {
		bResumed = false;
		// A pending auto-close is cancelled so the timer does not finish the activity after it has
		// left the foreground.
		if (bHasArrangeAutoClose && mCloseTimer != null) {
			bHasArrangeAutoClose = false;
			mCloseTimer.cancel();
			mCloseTimer.purge();
			mCloseTimer = null;
		}
		mWaveView.stopAnimation();
		super.onPause();
	}

	/**
	 * Check the State and decide toimpolement the scan operation
	 */
	private void checkAndBeginScan() {
		if (needsToScan()) {
			beginScan();
		}
		refreshUI();
	}

	/**
	 * Check whether to begin scanning The logic is simple. If the current state
	 * is one of the following:
	 * <p>
	 * CONNECTTING CONFIGURING CONNECTED
	 * <p>
	 * No more scan process need. In other condition, there is need to treat it
	 * as a fresh connection.
	 * 
	 * @return true if need to scan
	 */
	private boolean needsToScan() {
		int state = BluetoothState.getInstance().getBleState();
		String deviceString = BluetoothState.getInstance().getDeviceAddress();
		LogUtil.d(TAG, "state:" + state + " deviceString: " + deviceString);
		switch (state) {

		// A link already in progress or established is kept; any other state, including unknown
		// values, starts a fresh scan.
		case BluetoothState.STATE_CONNECTING:
		case BluetoothState.STATE_CONFIGURING:
		case BluetoothState.STATE_CONNECTED:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Begin the scan process
	 */
	private void beginScan() {
		// The current connection is dropped before the scan command is sent.
		disconnect();
		LocalBroadcastManager localbm = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent();
		intent.setAction(UserCommand.ACTION_COMMAND);
		intent.putExtra(UserCommand.EXTRA_COMMAND, UserCommand.COMMAND_SCAN);
		localbm.sendBroadcast(intent);
	}

	/**
	 * Disconnect the current connection
	 */

	private void disconnect() {
		LocalBroadcastManager localbm = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent();
		intent.setAction(UserCommand.ACTION_COMMAND);
		intent.putExtra(UserCommand.EXTRA_COMMAND, UserCommand.COMMAND_RESET);
		localbm.sendBroadcast(intent);
	}

	private void registerForStateChange() {
		// The same receiver is registered twice, locally for link state and system-wide for
		// adapter on/off; both must be unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter(BluetoothState.ACTION_BLE_STATE_CHANGE));

		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, intentFilter);

	}

	private void unregisterForStateChange() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		unregisterReceiver(mReceiver);
	}

	/**
	 * Receiver for BlueTooth RegisterForStateChange
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothState.ACTION_BLE_STATE_CHANGE.equals(action)) {
				handleConnectStateChange(intent);

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				handleAdapterStateChange(intent);
			}
		}

	};

	private void handleConnectStateChange(Intent intent) {
		int state = intent.getIntExtra(BluetoothState.EXTRA_BLUETOOTH_STATE,
				BluetoothState.STATE_DISCONNECTED);
		LogUtil.d(TAG, "onReceive ACTION_BLE_STATE_CHANGE state = " + state);
		if (state == BluetoothState.STATE_CONNECTED) {
			// The flag stops repeated connected broadcasts from scheduling more than one close
			// timer.
			if (!bHasArrangeAutoClose) {
				mCloseTimer = new Timer("ScanMain");
				mCloseTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Runs on the timer's thread, not the UI thread.
						goMain();
					}
				}, DELAY_TIME_AFTER_CONNECTED);
				bHasArrangeAutoClose = true;
			}
		} else {
			if (bHasArrangeAutoClose && mCloseTimer != null) {
				bHasArrangeAutoClose = false;
				mCloseTimer.cancel();
				mCloseTimer.purge();
				mCloseTimer = null;
			}
		}
		refreshUI();

	}

	private void refreshUI() {

		int state = BluetoothState.getInstance().getBleState();
		LogUtil.d(TAG, "refreshUI : " + state);

		switch (state) {

		case BluetoothState.STATE_DISCONNECTED:
			mTvConnectState.setText(R.string.bluetooth_no_devices_found);
			mBtnControl.setText(R.string.goto_scan);
			break;
		case BluetoothState.STATE_SCANNING:
			mBtnControl.setText(R.string.stop_search);
			mTvConnectState.setText(R.string.bluetooth_no_devices_found);

			break;
		case BluetoothState.STATE_CONNECTING:
			mBtnControl.setText(R.string.stop_search);
			mTvConnectState.setText(R.string.connecting);
			break;
		case BluetoothState.STATE_CONFIGURING:
			mBtnControl.setText(R.string.stop_search);
			mTvConnectState.setText(R.string.configuring);
			break;
		case BluetoothState.STATE_CONNECTED:
			mBtnControl.setText(R.string.disconnect);
			mTvConnectState.setText(R.string.bluetooth_searching_scan_title_connect);
			break;

		}
		updateWaveView();
	}

	private void handleAdapterStateChange(Intent intent) {
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF);
		// When Bluetooth turns off while this screen is in front the user is asked to enable it
		// again; behind another screen, onResume asks on return.
		if (state == BluetoothAdapter.STATE_OFF && bResumed) {
			requestBTEnable();
		}
	}

	// Animate the wave only while scanning, connecting or configuring
	private void updateWaveView() {
		int state = BluetoothState.getInstance().getBleState();
		LogUtil.d(TAG, "updateWaveView " + state);

		// Disconnected and connected stop the wave; every other value, including unknown ones,
		// keeps it animating.
		if (state != BluetoothState.STATE_CONNECTED
				&& state != BluetoothState.STATE_DISCONNECTED) {
			mWaveView.startAnimation();
		} else {
			mWaveView.stopAnimation();
		}
	}

	/**
	 * Handling user providing clicks
	 */
	@Override
	public void onClick(View view) {
		if(!mBluetoothAdapter.isEnabled()){
			
		requestBTEnable();
		}else{
			adjustState(view.getId());
			refreshUI();
		}

	}

	/**
	 * Handling button logic based on the current state and button pushed
	 * operation
	 * 
	 * @param btnId
	 */
	private void adjustState(int btnId) {
		int state = BluetoothState.getInstance().getBleState();
		
		// When disconnected, either the button or the wave starts a scan; in other states only the
		// button disconnects and a wave tap does nothing.
		if (state == BluetoothState.STATE_DISCONNECTED) {
			beginScan();
		} else if (btnId == R.id.control) {
			disconnect();
		}
	}

	/**
	 * Request user to open the Bluetooth service
	 */
	private void requestBTEnable() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining to enable Bluetooth closes the screen, since nothing here works without the
		// adapter.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}else if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK){
			checkAndBeginScan();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
