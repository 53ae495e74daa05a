/*
 * Drives a Bluetooth LE link to a wearable through five states on the machine's looper: Idle waits
 * for a connect request or a scheduled retry, Scan runs an LE scan and picks a device, Connect
 * opens GATT, Config discovers services, and OK allows reads, writes and notifications. Public
 * calls, adapter broadcasts, scan results and GATT callbacks are turned into messages, so state
 * changes happen on the looper thread. mBusy is shared with caller threads and GATT callbacks so
 * that only one GATT operation is outstanding at a time. Failures from Scan onward return to Idle,
 * and a link lost from OK arms endless retries under a wake lock for at most ten minutes. Build it
 * with make, which starts the machine, and end it with destory.
 */
package oppo.wearable.support.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import junit.framework.Assert;

import oppo.wearable.support.util.LogUtil;

public class WearableStateMachine extends StateMachine {
	private static final String NAME = "WearableStateMachine";
	private static final String TAG = "WearableStateMachine";
	/**
	 * 600000 ms; after a link is lost from OK, retries and the wake lock last at most this long
	 * before MSG_RECONNECT_TIMEOUT restores the initial state.
	 */
	private static final long RECONNECT_DURATION = 10 /*min*/ * 60 /*s*/ * 1000 /*ms*/;
	private static final int MSG_SCAN_TIMEOUT = 3;
	private static final int MSG_DEVICE_FOUND = 4;
	private static final int MSG_CONNECTION_TIMEOUT = 5;
	private static final int MSG_GATT_CONNECTED = 6;
	private static final int MSG_GATT_DISCONNECTED = 7;
	private static final int MSG_GATT_SERVICE_DISCOVERYED = 8;
	private static final int MSG_GATT_DISCOVERY_SERVICE_TIMEOUT = 9;
	private static final int MSG_BT_STATE_CHANGED = 11;
	private static final int MSG_STATE_MACHINE_RESET = 12;
	private static final int MSG_RETRY_SCAN = 13;
	private static final int MSG_RECONNECT_TIMEOUT = 15;
	private static final int MSG_START_SCAN = 16;
	private static final int MSG_READ_REMOTE_RSSI = 17;

	public static final int GATT_WRITE_TIMEOUT = 100;

	private IdleState mIdleState = new IdleState();
	private ScanState mScanState = new ScanState();
	private ConnectState mConnectState = new ConnectState();
	private ConfigState mConfigState = new ConfigState();
	private OKState mOKState = new OKState();

	private BluetoothAdapter mAdapter;
	private Context mContext;
	private Receiver mReceiver;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * May be null; every use below checks it first.
	 */
	private BleCallback mCallback;

	/**
	 * True while a GATT operation started here awaits its callback. It is set by the write and
	 * RSSI paths and cleared by mGattCallback on another thread, hence volatile; checkState
	 * refuses new operations while it is set.
	 */
	private volatile boolean mBusy = false;

	private WearableStateMachine(Context context, BleCallback callback, Looper looper) {
		super(NAME, looper);
		mContext = context;
		mCallback = callback;
		init();
	}

	/**
	 * States are registered in the constructor, so start must follow construction before any
	 * message is handled; callers get a running machine.
	 */
	public static WearableStateMachine make(Context context, BleCallback callback, Looper looper) {
		WearableStateMachine wsm = new WearableStateMachine(context, callback, looper);
		wsm.start();
		return wsm;
	}

	private void init() {
		BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bm.getAdapter();
		initReceivers();
		initStateMachine();
	}

	private void initReceivers() {
		// Register for broadcasts when the adapter state changes
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Idle is the initial state, and with no retry pending its first entry publishes the
	 * disconnected state.
	 */
	private void initStateMachine() {
		addState(mIdleState);
		addState(mScanState);
		addState(mConnectState);
		addState(mConfigState);
		addState(mOKState);
		setInitialState(mIdleState);
	}

	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		LogUtil.d(TAG, "acquireWakeLock");
		if (null == mWakeLock) {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					TAG);
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		LogUtil.d(TAG, "releaseWakeLock");
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Unregisters the adapter receiver first so no more adapter broadcasts are posted, then queues
	 * a reset, which closes resources and returns to Idle, before asking the machine to quit.
	 */
	public void destory() {
		mContext.unregisterReceiver(mReceiver);
		sendMessage(MSG_STATE_MACHINE_RESET);
		quit();
	}

	private boolean isBTAvailable() {
		return mAdapter.isEnabled();
	}

	public IState getState() {
		return getCurrentState();
	}

	/**
	 * Checks only the state, not mBusy; BluetoothGatt.setCharacteristicNotification is a local
	 * call with no completion callback, so it neither waits for nor sets the flag.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		if (getCurrentState() != mOKState) {
			LogUtil.w(TAG, "trying to setCharacteristicNotification, but it's not OK State");
			return false;
		} else {
			return mOKState.setCharacteristicNotification(characteristic, enable);
		}
	}

	/**
	 * synchronized on the machine so the busy test in checkState and setting mBusy in OKState
	 * happen as one step between concurrent callers. False means not in OK, busy, or the GATT call
	 * was refused.
	 */
	public synchronized boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		return checkState() ? mOKState.writeCharacteristic(characteristic)
				: false;
	}

	/**
	 * Finds the characteristic by service and characteristic UUID among discovered services and
	 * stores value into it before writing; false also when either lookup finds nothing.
	 */
	public synchronized boolean writeCharacteristic(UUID servierUuid,
			UUID charactersticUUID, byte[] value) {
		return checkState() ? mOKState.writeCharacteristic(servierUuid,
				charactersticUUID, value) : false;
	}

	public synchronized boolean writeDescriptor(BluetoothGattDescriptor gattDescriptor) {
		return checkState() ? mOKState.writeDescriptor(gattDescriptor) : false;
	}

	/**
	 * Returns null outside OK, the same result as an unknown UUID inside OK.
	 */
	public BluetoothGattService getGattService(UUID uuid) {
		if (getCurrentState() != mOKState) {
			LogUtil.w(TAG, "getGattService but now it's not in OK State");
			return null;
		}
		return mOKState.getGattService(uuid);
	}

	/**
	 * Precondition for every GATT operation: the current state is OK and no earlier operation is
	 * still awaiting its callback.
	 */
	private boolean checkState() {
		boolean response = false;
		if (getCurrentState() != mOKState) {
			LogUtil.w(TAG, "trying commicate over gatt, but it's not OK State");
		} else if (mBusy) {
			LogUtil.w(TAG, "trying commicate over gatt, but it's still busy now");
		} else {
			response = true;
		}
		return response;
	}

	/**
	 * Polls mBusy every 10 ms, at most timeOut/10 - 1 times. Example: timeOut 100 gives count 10,
	 * so up to 9 checks over about 90 ms; true if the flag cleared in that time, false once count
	 * reaches 0. A timeOut below 20 gives no checks and false. An interrupt is printed and polling
	 * goes on.
	 */
	public boolean waitIdle(int timeOut) {
		int count = timeOut / 10;
		while (--count > 0) {
			if (mBusy) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		return count > 0;
	}

	/**
	 * Scans for devices advertising filterUuid and, with no address given, later picks the
	 * strongest one.
	 */
	public void connect(UUID filterUuid) {
		connect(null, filterUuid);
	}

	/**
	 * Posts MSG_START_SCAN with the filters; only IdleState handles it, so none of the other
	 * states act on a request made while scanning, connecting or connected.
	 */
	public void connect(String filterMac, UUID filterUUID) {
		LogUtil.d(TAG, "connect :  filterMac: " + filterMac + " filterUUID: " + filterUUID);
		Message msg = obtainMessage();
		msg.what = MSG_START_SCAN;
		FilterInfo filterInfo = new FilterInfo();
		filterInfo.mMac = filterMac;
		filterInfo.mFilterUUID = filterUUID;
		msg.obj = filterInfo;
		msg.sendToTarget();
	}

	/**
	 * Posted rather than run here: the current state's base handler closes its resources, clears
	 * reconnect conditions and returns to Idle.
	 */
	public void resetStateMachine() {
		Message msg = obtainMessage();
		msg.what = MSG_STATE_MACHINE_RESET;
		msg.sendToTarget();
	}

	/**
	 * Only OKState handles this message; the value arrives through onReadRemoteRssi on the
	 * callback.
	 */
	public void readRemoteRssi() {
		Message msg = obtainMessage();
		msg.what = MSG_READ_REMOTE_RSSI;
		msg.sendToTarget();
	}

	/**
	 * Receiver for broadcast
	 */
	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.d(TAG, "Receiver onReceive: " + action);
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Message msg = obtainMessage();
				msg.what = MSG_BT_STATE_CHANGED;
				msg.arg1 = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				sendMessage(msg);
			}
		}
	}

	/**
	 * Carries connect filters to IdleState; a null mMac means take the strongest device, a null
	 * mFilterUUID means scan with no service filter.
	 */
	private static class FilterInfo {
		UUID mFilterUUID;
		String mMac;
	}

	/**
	 * IdleState
	 * 
	 * 具备如下功能: 等待记录扫描条件 1.用户主动请求扫描 2.连接中断自行触发重连 3.处理重连超时 4.响应BT状态变化
	 */
	class IdleState extends WearableBaseState {
		private Retrydelay mRetrydelay = new Retrydelay();
		private RetryCount mRetryCount = new RetryCount();
		/**
		 * Address the next scans look for; set by a connect request or setConditionForReconnect,
		 * cleared by clear.
		 */
		private String mWantedDevice;
		private UUID mWantedUUID;

		/**
		 * 连接重试的次数控制
		 */
		class RetryCount {
			/**
			 * Counter values used here: -1 retries without end, a positive count allows that many
			 * more scans, and 0 allows none.
			 */
			private static final int RETRY_COUNT_ININITE = -1;
			private static final int RETRY_COUNT_INVALID = -2;
			private static final int RETRY_COUNT_INITIAL = 0;
			private int mCount = RETRY_COUNT_INITIAL;

			void reset() {
				mCount = RETRY_COUNT_INITIAL;
			}

			boolean needsRetry() {
				LogUtil.d(TAG, "retryCount: " + mCount);
				return (mCount == RETRY_COUNT_ININITE) || (mCount > 0);
			}

			void decrease() {
				if (mCount > 0) {
					mCount--;
				}
			}

			/**
			 * Adds one allowed scan unless retries are already endless. Example: a connect request
			 * on a reset counter goes 0 to 1, enterScanIfPossible spends it back to 0, so a failed
			 * scan ends in Idle with no retry.
			 */
			void increase() {
				if (mCount > RETRY_COUNT_ININITE) {
					if (mCount == RETRY_COUNT_INVALID) {
						mCount = 1;
					} else {
						mCount++;
					}
				}
			}

			void enterInfinite() {
				LogUtil.d(TAG, "enterInfinite: " + mCount);
				mCount = RETRY_COUNT_ININITE;
			}
		}

		/**
		 * 连接重试的延时控制
		 */
		class Retrydelay {
			private static final int DELAY_INITIAL = 2000;
			private static final int DELAY_STEP = 2000;
			private static final int DELAY_MAX = 6000;
			private int mDelay = DELAY_INITIAL;

			/**
			 * Called before each scan, so the wait before the next retry grows 2000, 4000, 6000 ms
			 * and then stays at 6000.
			 */
			void moveOneStep() {
				mDelay = Math.min(DELAY_MAX, mDelay + DELAY_STEP);
				LogUtil.d(TAG, "moveOneStep : " + mDelay);
			}

			int getDelay() {
				LogUtil.d(TAG, "getDelay : " + mDelay);
				return mDelay;
			}

			void reset() {
				mDelay = DELAY_INITIAL;
				LogUtil.d(TAG, "reset : " + mDelay);
			}
		}

		@Override
		public void enter() {
			super.enter();
			if (mRetryCount.needsRetry()) {
				sendMessageDelayed(MSG_RETRY_SCAN, mRetrydelay.getDelay());
			}
		}

		@Override
		public void exit() {
			super.exit();
		}

		@Override
		protected void onStop() {

		}

		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {

			case MSG_START_SCAN: { // 用户请求重新SCAN
				// clear drops any queued retry and resets both counters, so a new request replaces
				// an earlier target, delay and endless retry count.
				clear();
				FilterInfo filterInfo = (FilterInfo) msg.obj;
				mWantedDevice = filterInfo.mMac;
				mWantedUUID = filterInfo.mFilterUUID;
				mRetryCount.increase();
				enterScanIfPossible();
				handled = true;
				break;
			}
			case MSG_RETRY_SCAN:
				enterScanIfPossible();
				handled = true;
				break;
			default:
				break;
			}
			return handled || super.processMessage(msg);

		}

		/**
		 * Called from OKState.onError before the switch to Idle. It keeps the lost device's
		 * address, restarts the delay at 2000 ms and makes retries endless; the wake lock is
		 * released and taken again and any earlier timeout removed, so one lock and one ten-minute
		 * deadline are live. mWantedUUID is left as it was, so retry scans keep the last UUID
		 * filter.
		 */
		void setConditionForReconnect(String oldConnectedDevice) {
			mWantedDevice = oldConnectedDevice;
			mRetrydelay.reset();
			mRetryCount.enterInfinite();
			releaseWakeLock();
			removeMessages(MSG_RECONNECT_TIMEOUT);
			acquireWakeLock();
			sendMessageDelayed(MSG_RECONNECT_TIMEOUT, RECONNECT_DURATION);
		}

		/**
		 * Ends any reconnect cycle; called on entering OK and on every reset, so the wake lock is
		 * held only while reconnecting.
		 */
		void resetConditionForReconnect() {
			clear();
			releaseWakeLock();
			removeMessages(MSG_RECONNECT_TIMEOUT);
		}

		/**
		 * Spends one retry and lengthens the delay before scanning. When the adapter is off it
		 * only reschedules with the current delay and leaves the count untouched, so the retry is
		 * kept.
		 */
		private void enterScanIfPossible() {
			if (mRetryCount.needsRetry()) {
				if (isBTAvailable()) {
					mRetryCount.decrease();
					mRetrydelay.moveOneStep();
					mScanState.setWantedDevice(mWantedDevice, mWantedUUID);
					transitionTo(mScanState);
				} else {
					LogUtil.w(TAG, "enterScanIfPossible : UserCommand.COMMAND_SCAN."
							+ "But bt is off");
					sendMessageDelayed(MSG_RETRY_SCAN, mRetrydelay.getDelay());
				}
			}
		}

		private boolean needsRetry() {
			return mRetryCount.needsRetry();
		}

		@Override
		protected void clear() {
			mWantedDevice = null;
			removeMessages(MSG_RETRY_SCAN);
			mRetrydelay.reset();
			mRetryCount.reset();
		}

		/**
		 * Idle reports scanning, as ScanState does, while a retry is pending, and disconnected
		 * when nothing is scheduled.
		 */
		@Override
		protected int toBluetoothState() {
			return needsRetry() ? BluetoothState.STATE_SCANNING
					: BluetoothState.STATE_DISCONNECTED;
		}

		@Override
		protected String getDeviceAddress() {
			return mWantedDevice;
		}
	}

	/**
	 * ScanState
	 * 
	 * 具备如下功能: 进行扫描 1.用户期望指定设备 2.未指定期望设备
	 */
	class ScanState extends WearableBaseState {

		/**
		 * 20000 ms scan window; it ends early once a result meets needsStopScaning.
		 */
		private static final int SCAN_TIME = 1000 * 20;
		private static final int GOOD_RSSI_THRSHHOLD = -70;
		private static final int CONNECTABLE_RSSI = -85;
		private String mWantedDevice;
		private UUID mWantedUUID;
		/**
		 * Latest result per device address, so repeated advertisements from one device keep only
		 * the newest RSSI.
		 */
		private Map<String, BleScanResult> mScanResults = new HashMap<String, BleScanResult>();

		void setWantedDevice(String wantedDevice, UUID uuid) {
			mWantedDevice = wantedDevice;
			mWantedUUID = uuid;
		}

		private boolean isScanningWantedDevice() {
			return null != mWantedDevice;
		}

		/**
		 * Reached when the scan cannot start or no usable result was found; exit then stops the
		 * scan, and Idle retries only if its counter allows.
		 */
		@Override
		protected void onError() {
			super.onError();
			transitionTo(mIdleState);
		}

		@Override
		protected void onStop() {
		}

		@Override
		public void enter() {
			super.enter();
			startScan();
		}

		@Override
		public void exit() {
			super.exit();
			clear();
		}

		/**
		 * Passes a one-element UUID filter, or null for no filter. The timeout is armed only when
		 * the scan started; otherwise the state falls back to Idle straight from enter.
		 */
		private void startScan() {
			UUID[] uuids = null;
			if (null != mWantedUUID) {
				uuids = new UUID[1];
				uuids[0] = mWantedUUID;
			}
			boolean scanStarted = mAdapter.startLeScan(uuids, mScanCallback);
			LogUtil.i(TAG, "startScan scanStarted: " + scanStarted);
			if (scanStarted) {
				sendMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_TIME);
			} else {
				onError();
			}
		}

		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
			case MSG_SCAN_TIMEOUT:
				handled = handleScanTimeout();
				break;
			case MSG_DEVICE_FOUND:
				handled = handleDeviceFound((BleScanResult) msg.obj);
				break;
			default:
				break;
			}
			return handled || super.processMessage(msg);
		}

		/**
		 * Serves both the real timeout and an early stop. With a wanted address only that exact
		 * device may be chosen, even if others were seen; otherwise the strongest result wins.
		 * Example: results at -80 and -75 dBm pick -75.
		 */
		private boolean handleScanTimeout() {
			stopScan();
			BleScanResult scanResult = null;
			if (isScanningWantedDevice()) {
				scanResult = mScanResults.get(mWantedDevice);
			} else {
				scanResult = findBestRssiScanResult();
			}
			if (null != scanResult) {
				mConnectState.setBluetoothDevice(scanResult.mDevice);
				transitionTo(mConnectState);
			} else {
				onError();
			}
			return true;
		}

		private BleScanResult findBestRssiScanResult() {
			BleScanResult bestScanResult = null;
			for (BleScanResult scanResult : mScanResults.values()) {
				if (null == bestScanResult) {
					bestScanResult = scanResult;
				} else if (scanResult.mRssi > bestScanResult.mRssi) {
					bestScanResult = scanResult;
				}
			}
			return bestScanResult;
		}

		/**
		 * Removing the pending timeout before posting a new one keeps a single MSG_SCAN_TIMEOUT
		 * queued, so the choice is made once.
		 */
		private boolean handleDeviceFound(BleScanResult scanResult) {
			LogUtil.d(TAG, "handleDeviceFound " + scanResult);
			mScanResults.put(scanResult.mDevice.getAddress(), scanResult);
			if (needsStopScaning(scanResult)) {
				removeMessages(MSG_SCAN_TIMEOUT);
				sendMessage(MSG_SCAN_TIMEOUT);
			}
			return true;
		}

		/**
		 * Stops early on seeing the wanted address, or with no address on a result at -70 dBm or
		 * stronger; -72 keeps scanning until the timeout.
		 */
		private boolean needsStopScaning(BleScanResult scanReuslt) {
			return isScanningWantedDevice() ? mWantedDevice
					.equals(scanReuslt.mDevice.getAddress()) : scanReuslt.mRssi >= GOOD_RSSI_THRSHHOLD;
		}

		/**
		 * Called by the Bluetooth stack, so it only filters and posts; mScanResults is changed
		 * only on the looper in handleDeviceFound.
		 */
		private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				if (isValidDevice(device, rssi)) {
					BleScanResult scanResult = new BleScanResult(device, rssi);
					Message msg = obtainMessage();
					msg.what = MSG_DEVICE_FOUND;
					msg.obj = scanResult;
					sendMessage(msg);
				}
			}
		};

		/**
		 * Drops results weaker than -85 dBm: -86 is ignored, -85 is kept. The name is read only
		 * for logging.
		 */
		private boolean isValidDevice(BluetoothDevice device, int rssi) {
			String name = device.getName();
			LogUtil.d(TAG, "isValidDevice rssi: " + rssi + " name :" + name
					+ " addr: " + device.getAddress());
			boolean response = true;
			if (rssi < CONNECTABLE_RSSI) {
				response = false;
				LogUtil.d(TAG, " too low rssi");
			}
			return response;
		}

		private void stopScan() {
			mAdapter.stopLeScan(mScanCallback);
		}

		@Override
		protected int toBluetoothState() {
			return BluetoothState.STATE_SCANNING;
		}

		/**
		 * Runs on exit, so every way out of scanning stops the LE scan and drops queued results
		 * and timeouts; setWantedDevice must be called again before the next entry.
		 */
		@Override
		protected void clear() {
			mScanResults.clear();
			mWantedDevice = null;
			mWantedUUID = null;
			removeMessages(MSG_SCAN_TIMEOUT);
			removeMessages(MSG_DEVICE_FOUND);
			stopScan();
		}

		@Override
		protected String getDeviceAddress() {
			return mWantedDevice;
		}

	}

	/**
	 * ConnectState
	 * 
	 * 具备如下功能: 尝试连接远程设备 1.连接成功，进入下一阶段 2.连接失败，释放资源，重回到Idle状态
	 */
	class ConnectState extends WearableBaseState {
		/**
		 * 30000 ms for the GATT link to come up; it also ends a connect that reports failure,
		 * since only a successful connect is posted.
		 */
		private static final int CONNECTION_TIME = 1000 * 30;
		private BluetoothDevice mDevice;
		private BluetoothGatt mBluetoothGatt;

		/**
		 * Closes the half-open GATT before returning to Idle; exit only drops the reference.
		 */
		@Override
		protected void onError() {
			super.onError();
			clear();
			transitionTo(mIdleState);
		}

		@Override
		protected void onStop() {
		}

		@Override
		public void enter() {
			super.enter();
			// setBluetoothDevice must come before transitionTo; ScanState does this in
			// handleScanTimeout.
			Assert.assertNotNull(getName() + " enter ", mDevice);
			startConnect();
		}

		/**
		 * Only drops references: on success the open GATT has been handed to ConfigState, and on
		 * failure onError has already closed it.
		 */
		@Override
		public void exit() {
			super.exit();
			mDevice = null;
			mBluetoothGatt = null;
			removeMessages(MSG_CONNECTION_TIMEOUT);
		}

		/**
		 * autoConnect false requests a direct connection. A null GATT means the request could not
		 * be made, and the state falls back to Idle at once.
		 */
		private void startConnect() {
			assert null != mDevice;
			mBluetoothGatt = mDevice.connectGatt(mContext, false,
					mGattCallback);
			if (null != mBluetoothGatt) {
				sendMessageDelayed(MSG_CONNECTION_TIMEOUT, CONNECTION_TIME);
			} else {
				LogUtil.e(TAG, "ConnectState start connect failed");
				onError();
			}
		}

		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
			// Device and GATT go to ConfigState before the transition because its enter asserts
			// both are set.
			case MSG_GATT_CONNECTED:
				handled = true;
				mConfigState.setConnectedDevice(mDevice);
				mConfigState.setConnectedGatt(mBluetoothGatt);
				transitionTo(mConfigState);
				break;
			case MSG_CONNECTION_TIMEOUT:
				onError();
				handled = true;
				break;
			default:
				break;
			}
			return handled || super.processMessage(msg);
		}

		public void setBluetoothDevice(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		protected int toBluetoothState() {
			return BluetoothState.STATE_CONNECTING;
		}

		/**
		 * Reached through onError or a reset; an existing GATT is disconnected and closed before
		 * the references are dropped.
		 */
		@Override
		protected void clear() {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
			mBluetoothGatt = null;
			mDevice = null;
			removeMessages(MSG_CONNECTION_TIMEOUT);
		}

		@Override
		protected String getDeviceAddress() {
			if (mDevice != null) {
				return mDevice.getAddress();
			}
			return null;
		}
	}

	/**
	 * WearableConnectedState
	 * 
	 * 握手成功，或者配置完毕的连接状态
	 * 该阶段，有任何错误都需要重置资源
	 */
	abstract class WearableConnectedState extends WearableBaseState {
		/**
		 * The open link passed forward from ConnectState to ConfigState to OKState; a disconnect
		 * in either subclass goes through onError, closing the GATT and returning to Idle.
		 */
		protected BluetoothDevice mConnectedDevice;
		protected BluetoothGatt mConnectedGatt;

		public void setConnectedDevice(BluetoothDevice connectedDevice) {
			mConnectedDevice = connectedDevice;
		}

		public void setConnectedGatt(BluetoothGatt gatt) {
			mConnectedGatt = gatt;
		}

		@Override
		protected void onError() {
			super.onError();
			clear();
			transitionTo(mIdleState);
		}

		@Override
		public void enter() {
			super.enter();
			Assert.assertNotNull(getName() + " enter ", mConnectedDevice);
			Assert.assertNotNull(getName() + " enter ", mConnectedGatt);
		}

		@Override
		public void exit() {
			super.exit();
			mConnectedDevice = null;
			mConnectedGatt = null;
		}

		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			LogUtil.d(getState().getName(), "processMessage" + msg.what);
			switch (msg.what) {
			case MSG_GATT_DISCONNECTED:
				handled = true;
				onError();
				break;
			default:
				break;
			}
			return handled || super.processMessage(msg);
		}

		/**
		 * The null check makes this do nothing once the GATT is already closed.
		 */
		@Override
		protected void clear() {
			if (mConnectedGatt != null) {
				mConnectedGatt.disconnect();
				mConnectedGatt.close();
				mConnectedGatt = null;
			}
			mConnectedDevice = null;
		}

		@Override
		protected String getDeviceAddress() {
			return mConnectedDevice != null ? mConnectedDevice.getAddress() : null;
		}
	}

	/**
	 * ConfigState
	 * 
	 * 设备连接成功后，进入该阶段，主要完成该成如下功能: 1. 完成发现Service
	 */
	class ConfigState extends WearableConnectedState {
		/**
		 * 30000 ms for service discovery before failing back to Idle.
		 */
		private static final int DISCOVERY_SERVICE_TIME = 1000 * 30;

		@Override
		protected void onStop() {
		}

		@Override
		public void enter() {
			super.enter();
			discoverServices();
		}

		@Override
		public void exit() {
			super.exit();
			removeMessages(MSG_GATT_DISCOVERY_SERVICE_TIMEOUT);
		}

		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
			// OKState gets device and GATT first, as its enter asserts them; ConfigState's exit
			// then clears only its own copies.
			case MSG_GATT_SERVICE_DISCOVERYED:
				mOKState.setConnectedDevice(mConnectedDevice);
				mOKState.setConnectedGatt(mConnectedGatt);
				transitionTo(mOKState);
				handled = true;
				break;
			case MSG_GATT_DISCOVERY_SERVICE_TIMEOUT:
				onError();
				handled = true;
				break;
			default:
				break;
			}
			return handled || super.processMessage(msg);
		}

		/**
		 * The timeout is armed only if discovery started; a refused start fails at once, closing
		 * the GATT.
		 */
		private void discoverServices() {
			assert null != mConnectedGatt;
			boolean discoveryStarted = mConnectedGatt.discoverServices();
			if (discoveryStarted) {
				sendMessageDelayed(MSG_GATT_DISCOVERY_SERVICE_TIMEOUT,
						DISCOVERY_SERVICE_TIME);
			} else {
				onError();
			}
		}

		@Override
		protected int toBluetoothState() {
			return BluetoothState.STATE_CONFIGURING;
		}

	}

	/**
	 * OKState
	 * 
	 * 设备连接成功，服务配置成功后进入该阶段，该阶段可以对设备进行各种操作，直到有错误发生 模块对外提供服务也仅限于该阶段
	 */
	class OKState extends WearableConnectedState {

		@Override
		protected void onStop() {
		}

		/**
		 * Reaching OK ends any reconnect cycle: retry counters reset, wake lock released,
		 * ten-minute timeout removed.
		 */
		@Override
		public void enter() {
			super.enter();
			mIdleState.resetConditionForReconnect();
		}

		/**
		 * A link lost while the adapter is on arms endless reconnects to the same address and
		 * tells the callback; in any other adapter state, such as turning off, it just returns to
		 * Idle. The reconnect setup must run before super.onError, whose clear nulls
		 * mConnectedDevice and whose transition makes Idle.enter schedule the first retry.
		 */
		@Override
		protected void onError() {
			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
				mIdleState.setConditionForReconnect(mConnectedDevice
						.getAddress());
				if (null != mCallback) {
					mCallback.onBleDisconnectedAccidently();
				}
			}
			super.onError();
		}
		
		/**
		 * Runs on the looper and keeps the same busy rule as writes, clearing mBusy itself when
		 * the request is refused, since no callback will come.
		 */
		private boolean readRemoteRSSI() {
			boolean response = false;
			assert null != mConnectedGatt;
			if (checkState()) {
				mBusy = true;
				if (mConnectedGatt.readRemoteRssi()) {
					response = true;
				} else {
					mBusy = false;
				}
			}
			return response;
		}

		
		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
			case MSG_READ_REMOTE_RSSI: {
				readRemoteRSSI();
				handled = true;
			}
				break;
			default:
				break;
			}
			return handled
					|| super.processMessage(msg);
		}
		
		public boolean setCharacteristicNotification(
				BluetoothGattCharacteristic characteristic, boolean enable) {
			assert null != mConnectedGatt;
			return mConnectedGatt.setCharacteristicNotification(
					characteristic, enable);
		}

		public BluetoothGattService getGattService(UUID uuid) {
			assert null != mConnectedGatt;
			return mConnectedGatt.getService(uuid);
		}

		/**
		 * Reached from the outer writeCharacteristic after checkState, so it does not check again.
		 */
		public boolean writeCharacteristic(UUID sUUID, UUID cUUID, byte[] value) {
			assert null != mConnectedGatt;
			boolean response = false;
			BluetoothGattService service = getGattService(sUUID);
			if (null == service) {
				LogUtil.w(TAG, "no service found for " + sUUID);
			} else {
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(cUUID);
				if (null == characteristic) {
					LogUtil.w(TAG, "no characteristic found for " + cUUID);
				} else {
					characteristic.setValue(value);
					response = writeCharacteristic(characteristic);
				}
			}
			return response;
		}

		/**
		 * Marks busy before issuing the write so a fast callback still finds the flag to clear; if
		 * the stack refuses the write no callback follows, so the flag is cleared here.
		 */
		public boolean writeCharacteristic(
				BluetoothGattCharacteristic characteristic) {
			assert null != mConnectedGatt;
			boolean response = true;
			mBusy = true;
			boolean writeSuccessed = mConnectedGatt
					.writeCharacteristic(characteristic);
			if (!writeSuccessed) {
				mBusy = false;
				response = false;
			}
			return response;
		}

		/**
		 * Same busy rule as writeCharacteristic; onDescriptorWrite clears it on completion.
		 */
		public boolean writeDescriptor(BluetoothGattDescriptor gattDescriptor) {
			assert null != mConnectedGatt;
			boolean response = true;
			mBusy = true;
			boolean writeSuccessed = mConnectedGatt
					.writeDescriptor(gattDescriptor);
			if (!writeSuccessed) {
				mBusy = false;
				response = false;
			}
			return response;
		}

		@Override
		protected int toBluetoothState() {
			return BluetoothState.STATE_CONNECTED;
		}
	}

	/**
	 * WearableBaseState 抽取所有具备的基本功能
	 */
	abstract class WearableBaseState extends State {

		/**
		 * Every entry publishes the new state, so listeners see each transition, including returns
		 * to Idle.
		 */
		@Override
		public void enter() {
			super.enter();
			LogUtil.i(TAG, "enter state: " + getName());
			publishConnectState();
		}

		@Override
		public void exit() {
			super.exit();
			LogUtil.i(TAG, "exit state: " + getName());
		}

		protected void onError() {
			LogUtil.e(TAG, "onError : " + getName());
		}

		/**
		 * Fallback that each state's processMessage reaches when it did not handle a message:
		 * adapter off, reset and reconnect timeout are handled the same way in every state, and
		 * anything else returns false.
		 */
		@Override
		public boolean processMessage(Message msg) {
			boolean handled = false;
			switch (msg.what) {
			case MSG_BT_STATE_CHANGED:
				handled = true;
				handleBTStateChanged(msg.arg1);
				break;
			case MSG_STATE_MACHINE_RESET:
				handled = true;
				handleStateMachineReset();
				break;
			case MSG_RECONNECT_TIMEOUT:
				handled = true;
				releaseWakeLock();
				restoreInitialState();
				break;
			default:
				break;
			}
			return handled;
		}

		protected void onFinalize() {
			clear();
		}

		/**
		 * Only STATE_OFF resets; other adapter states, including turning on, change nothing.
		 */
		private boolean handleBTStateChanged(int newState) {
			if (BluetoothAdapter.STATE_OFF == newState) {
				restoreInitialState();
			}
			return true;
		}

		private void handleStateMachineReset() {
			restoreInitialState();
		}

		/**
		 * Order matters: the current state's clear first releases its own resources, such as a
		 * GATT or a running scan, then Idle's retry conditions and wake lock are dropped. Already
		 * in Idle no transition happens, so the state is published directly and reads
		 * disconnected.
		 */
		private void restoreInitialState() {
			onFinalize();
			mIdleState.resetConditionForReconnect();
			if (getCurrentState() != mIdleState) {
				transitionTo(mIdleState);
			} else {
				publishConnectState();
			}
		}

		/**
		 * Reads the previous value from the shared BluetoothState before overwriting it, so the
		 * callback gets new state, old state and address.
		 */
		private void publishConnectState() {
			int oldState = BluetoothState.getInstance().getBleState();
			int newState = toBluetoothState();
			LogUtil.i(TAG, "publishConnectState : " + oldState + " ---> "
					+ newState);
			BluetoothState.getInstance().setBleState(newState);
			BluetoothState.getInstance().setDeviceAddress(getDeviceAddress());
			if (null != mCallback) {
				mCallback.onConnectStateChanged(newState, oldState, getDeviceAddress());
			}
		}

		protected abstract void onStop();

		protected abstract void clear();

		protected abstract int toBluetoothState();

		protected abstract String getDeviceAddress();

	}

	/**
	 * Called by the Bluetooth stack; it only clears mBusy, posts messages or forwards data to
	 * mCallback, leaving every transition to the looper.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Every GATT callback that ends an operation clears mBusy, whatever the outcome, so a
			// failed operation never leaves the machine stuck as busy.
			mBusy = false;
			// Only a successful connect counts; one that fails is left to CONNECTION_TIMEOUT. A
			// disconnect is posted whatever its status, as a lost link reports a timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					sendMessage(MSG_GATT_CONNECTED);
				}
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendMessage(MSG_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is not posted; ConfigState's timeout then ends the attempt.
			mBusy = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MSG_GATT_SERVICE_DISCOVERYED);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// A notification ends no operation, so a pending write stays busy.
			if (null != mCallback) {
				mCallback.onCharacteristicChanged(characteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			mBusy = false;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			mBusy = false;
			// Every write result is forwarded, success or not, with its status.
			if (null != mCallback) {
				mCallback.onCharactersiticWritten(characteristic, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Completes readRemoteRSSI; rssi and status are passed on as reported.
			mBusy = false;
			if (null != mCallback) {
				mCallback.onReadRemoteRssi(rssi, status);
			}
		}
	};
}
