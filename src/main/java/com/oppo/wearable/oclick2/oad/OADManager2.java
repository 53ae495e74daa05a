/*
 * Drives an over-the-air firmware upgrade of a BLE device through a GATT service with two
 * characteristics, identify and block. Connection events, block requests, write completions,
 * version fetches and the upgrade job are turned into messages or runnables on one SendHandler
 * looper, so header, progress and buffer state change in order on that thread; only the identify
 * reply is parsed on the calling thread. The expected order is onBleConnected, then
 * fetchFirmwareVersion, then hasBetterLocalImg and upgrade once the device's reply has arrived.
 * The image goes out in 16-byte blocks in batches of five, each batch opened by a block request
 * from the device, and start, progress and completion are sent as local broadcasts.
 */
package com.oppo.wearable.oclick2.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.wearable.oclick2.service.Worker;
import com.oppo.wearable.oclick2.util.Constants;
import com.oppo.wearable.oclick2.util.Conversion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oppo.wearable.support.connect.WearableStateMachine;
import oppo.wearable.support.util.LogUtil;

public class OADManager2 extends Worker {
	public static final String ACTION_OAD_STARTED = "action.oad.started";
	public static final String ACTION_OAD_PROGRESS_UPDATE = "action.oad.progress.update";
	/**
	 * Extras of the progress broadcast: blocks written so far and blocks in the image.
	 */
	public static final String EXTRA_SENT = "extra.next";
	public static final String EXTRA_TOTAL = "extra.total";

	public static final String ACTION_OAD_COMPLISHED = "action.oad.complished";
	/**
	 * Boolean extra of the completion broadcast, true only when every block of a non-empty image
	 * was written.
	 */
	public static final String EXTRA_OAD_SUCCESS = "extra.oad.success";


	private static final String TAG = "OADManager";

	private WearableStateMachine mSM;
	private BluetoothGattService mOADService;
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharBlock = null;

	private Handler mHandler;

	/**
	 * Header read from the image file by loadFile; its len sets the block count of the transfer.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	/**
	 * Header reported by the device through the identify characteristic; ver 0 means it has not
	 * been fetched yet.
	 */
	private ImgHdr mTargImgHdr = new ImgHdr();


	/**
	 * Image files are read into a buffer of this fixed size, so at most 16384 blocks of 16 bytes
	 * can be addressed.
	 */
	private static final int FILE_BUFFER_SIZE = 256*1024;
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_BLOCK_SIZE = 16;
	/**
	 * Each block write carries a 2-byte block index followed by 16 data bytes.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	private static final int OAD_IMG_HDR_SIZE = 8;
	/**
	 * After a block request, sending continues on write completions until the count reaches a
	 * multiple of five, then waits for the next request.
	 */
	private static final int BLOCKS_PER_BATCH = 5;

	private static final String FIRMWARE_DIR = "firmware";

	/**
	 * Progress is broadcast every 50 blocks and at the last one.
	 */
	private static final int UPDATE_UI_INTERVAL = 50;


	/**
	 * Reused for every block write.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	private byte[] mFileBuffer;

	private ProgInfo mProgInfo = new ProgInfo();


	private static OADManager2 sInstance;

	private String mImgAPath;
	private String mImgBPath;

	/**
	 * Version parsed from the local file name; 0 until fetchLocalImgInfo finds a match.
	 */
	private int mImgFileVer;

	/**
	 * True from startProgramming until stopProgramming; it keeps a second transfer from starting
	 * and a second completion broadcast from going out.
	 */
	private boolean mProgramming = false;

	private long mStart = 0;
	private long mEnd = 0;

	/**
	 * Creates the singleton once; later calls return it and ignore their context and looper.
	 */
	public static synchronized OADManager2 init(Context context, Looper looper) {
		LogUtil.d(TAG, "init");
		if(sInstance == null) {
			sInstance = new OADManager2(context, looper);
		}
		return sInstance;
	}

	/**
	 * Returns null until init has run.
	 */
	public static OADManager2 getInstance() {
		LogUtil.d(TAG, "getInstance");
		if(sInstance != null) {
			return sInstance;
		}

		LogUtil.d(TAG, "getInstance but it has not been init");
		return null;
	}


	private OADManager2(Context context) {
		super(context);
	}

	public OADManager2(Context context, Looper looper) {
		super(context);
		mHandler = new SendHandler(looper);
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Clears everything tied to the connection, so a new connection must find the characteristics
	 * again and refetch both versions.
	 */
	private void reset() {
		mSM = null;
		mOADService = null;
		mCharIdentify = null;
		mCharBlock = null;
		mFileImgHdr.reset();
		mTargImgHdr.reset();
		mImgAPath = null;
		mImgBPath = null;
		mImgFileVer = 0;
		mProgInfo.reset();
	}


	/**
	 * Hands the state machine to the handler thread, where the service lookup runs.
	 */
	public void onBleConnected(WearableStateMachine sm) {
		LogUtil.d(TAG, "onBleConnected");
		Message msg = mHandler.obtainMessage(SendHandler.MSG_STATE_CONNECTED);
		msg.obj = sm;
		msg.sendToTarget();
	}

	public void onBleDisconnected() {
		LogUtil.d(TAG, "onBleDisconnected");
		Message msg = mHandler.obtainMessage(SendHandler.MSG_STATE_DISCONNECTED);
		msg.sendToTarget();
	}

	/**
	 * Takes the first two characteristics of the OAD service by position, the first as identify
	 * and the second as block; with fewer than two both stay null, and the version fetch and
	 * notification handling then do nothing.
	 */
	private void handleBleConnected(WearableStateMachine sm) {
		LogUtil.d(TAG, "handleBleConnected");
		mSM = sm;
		mOADService = mSM.getGattService(Constants.OAD_SERVICE_UUID);
		if (mOADService != null) {
			List<BluetoothGattCharacteristic> charListOad = mOADService.getCharacteristics();
			if(charListOad.size() >= 2) {
				mCharIdentify = charListOad.get(0);
				mCharBlock = charListOad.get(1);
				LogUtil.d(TAG, "IDENTIFY: " + mCharIdentify.getUuid());
				LogUtil.d(TAG, "BLOCK: " + mCharBlock.getUuid());
			}
		}
	}

	private void handleBleDisconnected() {
		LogUtil.d(TAG, "handleBleDisconnected");
		// Ends a running transfer before reset, because the completion broadcast reads the
		// progress counts that reset sets back to zero.
		stopProgramming();
		reset();
	}

	/**
	 * Local file names are scanned first, then the device is asked for its header; its answer
	 * comes later as an identify notification.
	 */
	private void handleFetchFirmwareVerison() {
		fetchLocalImgInfo();
		fetchTargetImageInfo();
	}

	@Override
	public boolean handleCharactersticChanged(BluetoothGattCharacteristic characteristic) {
		boolean request = false;
		UUID changedUUID = characteristic.getUuid();
		// Before the OAD service is found, or without one, nothing here is claimed.
		if(mCharIdentify != null && changedUUID.equals(mCharIdentify.getUuid())) {
			byte[] value = characteristic.getValue();
			// Bytes 0–1 hold the version with the image type in bit 0, bytes 2–3 the image length
			// in words. For example verWithType 21 gives version 10 and type B, and 20 gives
			// version 10 and type A.
			mTargImgHdr.verWithType = Conversion.buildUint16(value[1], value[0]);
			mTargImgHdr.ver = mTargImgHdr.verWithType >> 1;
			mTargImgHdr.imgType = (mTargImgHdr.verWithType & 1) == 1 ? 'B' : 'A';
			mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
			LogUtil.d(TAG, "target image fetched: " + mTargImgHdr);
			request = true;
		} else if(mCharBlock != null && changedUUID.equals(mCharBlock.getUuid())) {
			// The first two bytes, read as an unsigned little-endian value, are the block index
			// the device wants next.
			Integer wantedBlock = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			LogUtil.d(TAG, "handleCharactersticChanged: mCharBlock wanted: " + wantedBlock);
			// Drops any queued older request so only the newest is acted on.
			mHandler.removeMessages(SendHandler.MSG_BLOCK_REQ);
			Message msg = mHandler.obtainMessage();
			msg.what = SendHandler.MSG_BLOCK_REQ;
			msg.arg1 = wantedBlock;
			mHandler.sendMessage(msg);
		}
		// True only for an identify notification; block requests are queued and reported as false.
		return request;
	}

	/**
	 * Every write on the block characteristic is claimed; only a successful one queues the next
	 * block, so after a failed write the transfer waits for a new request or the timeout.
	 */
	public boolean handleCharaterticWritten(BluetoothGattCharacteristic characteristic, int status) {
		boolean handled = false;
		UUID uuid = characteristic.getUuid();
		if(mCharBlock != null && uuid.equals(mCharBlock.getUuid())) {
			if(status == BluetoothGatt.GATT_SUCCESS) {
				mHandler.sendEmptyMessage(SendHandler.MSG_BLOCK_WRITTEN);
			}
			handled = true;
		}
		return handled;
	}


	/**
	 * Switches notifications from block to identify, then writes four zero bytes to identify; the
	 * reply is expected as an identify notification. Each step runs only if the one before it
	 * succeeded.
	 */
	private void fetchTargetImageInfo() {
		if(mSM  == null || mCharIdentify == null) {
			return;
		}
		boolean ok = enableNotification(mCharBlock, false);
		if(ok) ok = enableNotification(mCharIdentify, true);
		byte[] data = {0, 0, 0, 0};
		if(ok) ok = writeCharacteristic(mCharIdentify, data);
		LogUtil.d(TAG, "getTargetImageInfo " + ok);
	}

	/**
	 * Sets the local notification flag, writes the client configuration descriptor and blocks
	 * until the state machine is idle or the write timeout passes. Returns false if any step fails
	 * or the characteristic has no such descriptor.
	 */
	private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean succ = mSM.setCharacteristicNotification(characteristic, enable);
		if(!succ) {
			LogUtil.d(TAG, "fail to " + (enable ? "enable " : "disalbe ") + characteristic.getUuid() );
			return false;
		}

		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG);
		if(clientConfig == null) {
			return false;
		}
		if(enable) {
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		succ = mSM.writeDescriptor(clientConfig);

		if(succ) {
			succ = mSM.waitIdle(WearableStateMachine.GATT_WRITE_TIMEOUT);
		}
		LogUtil.d(TAG, "notification :"  +characteristic.getUuid() + " enable: " + enable + " result: " + succ);

		return succ;
	}

	/**
	 * Unlike sendBlock, this waits for the GATT operation to finish before returning.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] b) {
		LogUtil.d(TAG, "writeCharacteristic " + characteristic.getUuid());
		boolean ok = true;
		if(mSM == null) {
			return false;
		} else {
			characteristic.setValue(b);
			ok = mSM.writeCharacteristic(characteristic);
			if(ok) {
				ok = mSM.waitIdle(WearableStateMachine.GATT_WRITE_TIMEOUT);
			}
		}
		return ok;
	}

	public void fetchFirmwareVersion() {
		mHandler.sendEmptyMessage(SendHandler.MSG_STATE_FETCH_IMAGE_VERSION);
	}

	/**
	 * A zero version on either side means it has not been fetched, and the answer is false. For
	 * example local 105 against target 104 gives true; equal versions give false.
	 */
	public boolean hasBetterLocalImg() {
		boolean result = false;
		if(mImgFileVer == 0) {
			LogUtil.w(TAG, "hasBetterLocalImg it hasn't not fetched local img info yet");
		} else if(mTargImgHdr.ver == 0) {
			LogUtil.w(TAG, "hasBetterLocalImg it hasn't not fetched target img info yet");
		} else {
			LogUtil.w(TAG, "hasBetterLocalImg local version :" + mImgFileVer + " targetImgVer: " + mTargImgHdr.ver);
			if(mImgFileVer > mTargImgHdr.ver) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The result is cached: once both paths are set, the asset list is not scanned again until
	 * reset on disconnect.
	 */
	private boolean  fetchLocalImgInfo() {
		if(mImgAPath != null && mImgBPath != null) {
			return true;
		}

		// Group 1 is the version digits, group 2 the type letter with the extension.
		String reg = "B\\d{3}-(\\d{3,4})([A|B]\\.bin)";
		Pattern pattern = Pattern.compile(reg);

		String[] fileNames;

		try {
			fileNames= mContext.getAssets().list(FIRMWARE_DIR);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The first matching asset wins. For a name B123-0105A.bin the version is 105, and the
		// paths become firmware/B123-0105A.bin and firmware/B123-0105B.bin whichever type matched.
		for (String file : fileNames) {
			Matcher matcher = pattern.matcher(file);
			LogUtil.d(TAG, "fetchLocalImgInfo check: " + file);
			if (matcher.matches()) {
				String version = matcher.group(1);
				String type = matcher.group(2);
				LogUtil.d(TAG, "fetchLocalImgInfo check: " + file + " version "+ version + " type " +type);
				mImgFileVer = Integer.parseInt(version);
				mImgAPath = file.replace(type, "A.bin");
				mImgBPath = file.replace(type, "B.bin");
				LogUtil.d(TAG, "fetchLocalImgInfo mImgAFile: " + mImgAPath + " mImgBFile: " + mImgBPath);
				mImgAPath = new File(FIRMWARE_DIR, mImgAPath).getPath();
				mImgBPath = new File(FIRMWARE_DIR, mImgBPath).getPath();
				LogUtil.d(TAG, "fetchLocalImgInfo mImgAPath: " + mImgAPath + " mImgBPath: " + mImgBPath);
				return true;
			}
		}

		return false;
	}

	public boolean upgrade() {
		// The transfer starts on the handler's thread, in order with connection events and block
		// requests; loadFile and startProgramming block it on sleeps and waitIdle calls.
		if(!hasBetterLocalImg()) {
			LogUtil.w(TAG, "stateUpdate has no newer img");
			return false;
		}

		Runnable upgradTaskRunnable = new Runnable() {
			@Override
			public void run() {
				// A transfer under way keeps its image, and a disconnect since the call has
				// cleared what the transfer needs.
				if(mProgramming || !hasBetterLocalImg()) return;
				// The file of the other type than the one the device reports is loaded: target A
				// gets the B image, anything else the A image.
				loadFile(mTargImgHdr.imgType.charValue() == 'A' ? mImgBPath : mImgAPath);
				startProgramming();
			}
		};
		mHandler.post(upgradTaskRunnable);

		// True means only that the job was posted.
		return true;
	}

	/**
	 * Fills a fresh buffer from the asset and reads the header from it: bytes 4–5 version with
	 * type, 6–7 length in words, 8–11 the unique id. Returns false if the asset cannot be opened
	 * or read.
	 */
	private boolean loadFile(String fileName) {
		LogUtil.d(TAG, "loadFile : " + fileName);
		mFileBuffer = new byte[FILE_BUFFER_SIZE];

		InputStream is = null;
		try {
			is = mContext.getAssets().open(fileName);
			// A single read may return fewer bytes than asked for, so reading goes on to the end of
			// the image. The rest of the 256 KiB buffer stays zero.
			int total = 0;
			int read;
			while(total < mFileBuffer.length
					&& (read = is.read(mFileBuffer, total, mFileBuffer.length - total)) > 0) {
				total += read;
			}
		} catch (IOException e) {
			LogUtil.w(TAG, "failed to open local imgfile :" + fileName);
			return false;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mFileImgHdr.verWithType = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7],mFileBuffer[6]);
		mFileImgHdr.imgType = (mFileImgHdr.verWithType & 1) == 1 ? 'B' : 'A';
		LogUtil.d(TAG, "local Image: before shift:" + mFileImgHdr.verWithType + " after shift: " + (mFileImgHdr.verWithType >> 1));
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
		return true;
	}

	/**
	 * Must follow loadFile, since mProgInfo.reset takes the block count from the loaded header.
	 * Switches notifications from identify to block, writes a 12-byte header whose last four bytes
	 * stay zero, and arms the 10-second timeout; block requests from the device then drive the
	 * transfer.
	 */
	private void startProgramming() {
		LogUtil.d(TAG, "startProgramming : " + mProgramming + " Thread: " + Thread.currentThread().getId());
		if(mProgramming) return;
		mProgramming = true;
		mProgInfo.reset();
		mStart = System.currentTimeMillis();

		tryToSleep();
		enableNotification(mCharBlock, true);
		enableNotification(mCharIdentify, false);
		tryToSleep();
		byte[] buf = new byte[12];

		// ImageHeader.len is in words.
		buf[0] = Conversion.loUint16(mFileImgHdr.verWithType);
		buf[1] = Conversion.hiUint16(mFileImgHdr.verWithType);
		buf[2] = Conversion.loUint16(mFileImgHdr.len);
		buf[3] = Conversion.hiUint16(mFileImgHdr.len);

		System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
		writeCharacteristic(mCharIdentify, buf);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_OAD_STARTED));

		mHandler.removeMessages(SendHandler.MSG_WAIT_NEXT_BLOCK_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(SendHandler.MSG_WAIT_NEXT_BLOCK_TIMEOUT,
				SendHandler.WAIT_NEXT_BLOCK_TIMEOUT);
	}

	private static void tryToSleep() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs at most once per transfer; drops the image buffer and broadcasts completion with the
	 * success flag.
	 */
	private void stopProgramming() {
		LogUtil.d(TAG, "stopProgramming : " + mProgramming);
		if(!mProgramming) return;
		mProgramming = false;
		mEnd = System.currentTimeMillis();
		mFileBuffer = null;

		Intent intent = new Intent(ACTION_OAD_COMPLISHED);
		intent.putExtra(EXTRA_OAD_SUCCESS, isOADSuccess());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		LogUtil.d(TAG, "programing costs :" + (mEnd - mStart));
	}

	private boolean isOADSuccess() {
		// With 1024 blocks, success needs all 1024 written; a timeout at 1000 reports failure, and
		// a zero-length header never succeeds.
		boolean res = mProgInfo.nBlocks > 0 && mProgInfo.iBlocks == mProgInfo.nBlocks;
		LogUtil.d(TAG, "isOADSuccess total : " + mProgInfo.nBlocks + " sent: " + mProgInfo.iBlocks + " result: " + res);
		return res;
	}

	/**
	 * Each call rearms the timeout, sends block iBlocks and advances the count only if the write
	 * was accepted. Once the count reaches the total, the next call ends the transfer.
	 */
	private void sendNextBlock() {
		boolean keepGoing = mProgInfo.iBlocks < mProgInfo.nBlocks;
		mHandler.removeMessages(SendHandler.MSG_WAIT_NEXT_BLOCK_TIMEOUT);
		if(keepGoing) {
			mHandler.sendEmptyMessageDelayed(SendHandler.MSG_WAIT_NEXT_BLOCK_TIMEOUT,
					SendHandler.WAIT_NEXT_BLOCK_TIMEOUT);
			boolean ok = sendBlock(mProgInfo.iBlocks);
			if(ok) mProgInfo.iBlocks++;
			publishProgress();
		} else {
			stopProgramming();
		}

	}

	private void publishProgress() {
		if(shouldPublishProgressNow()) {
			Intent progressUpdate = new Intent(ACTION_OAD_PROGRESS_UPDATE);
			progressUpdate.putExtra(EXTRA_SENT, mProgInfo.iBlocks);
			progressUpdate.putExtra(EXTRA_TOTAL, mProgInfo.nBlocks);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(progressUpdate);
		}
	}

	private boolean shouldPublishProgressNow() {
		// With 1024 blocks this broadcasts at 50, 100 and so on up to 1000, and at 1024.
		return mProgInfo.nBlocks > 0 && ((mProgInfo.iBlocks % UPDATE_UI_INTERVAL == 0)
				|| mProgInfo.iBlocks == mProgInfo.nBlocks);
	}
	/**
	 * Send the next block over BLE.
	 */
	private boolean sendBlock(short blockNum) {
		boolean ok = false;
		if(mFileBuffer == null) {
			LogUtil.e(TAG, "sendBlock but fileBuffer null");
		} else {
			mOadBuffer[0] = Conversion.loUint16(blockNum);
			mOadBuffer[1] = Conversion.hiUint16(blockNum);

			// The block's data starts at blockNum times 16 in the file buffer, so block 3 copies
			// bytes 48 to 63; block 0 holds the header itself.
			System.arraycopy(mFileBuffer, blockNum * OAD_BLOCK_SIZE, mOadBuffer, 2, OAD_BLOCK_SIZE);

			mCharBlock.setValue(mOadBuffer);
			// The write is only queued here; its completion comes back through
			// handleCharaterticWritten as MSG_BLOCK_WRITTEN.
			ok = mSM.writeCharacteristic(mCharBlock);
		}

		return ok;
	}

	/**
	 * Handles each step of the transfer on one looper thread, so block requests, write completions
	 * and timeouts are processed one at a time in arrival order.
	 */
	class SendHandler extends Handler {
		static final int MSG_BLOCK_WRITTEN = 1;
		static final int MSG_BLOCK_REQ = 2;
		static final int MSG_STATE_CONNECTED = 3;
		static final int MSG_STATE_DISCONNECTED = 4;
		static final int MSG_STATE_FETCH_IMAGE_VERSION = 5;
		static final int MSG_WAIT_NEXT_BLOCK_TIMEOUT = 6;
		static final long WAIT_NEXT_BLOCK_TIMEOUT = 10 * 1000;

		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_STATE_CONNECTED:
					WearableStateMachine sm = (WearableStateMachine) msg.obj;
					handleBleConnected(sm);
					break;
				case MSG_STATE_DISCONNECTED:
					handleBleDisconnected();
					break;
				case MSG_BLOCK_REQ:
					int wantedBlock = msg.arg1;
					// A request for any block but the next unsent one is ignored; after five
					// blocks iBlocks is 5 and only a request for block 5 continues.
					if(wantedBlock == mProgInfo.iBlocks) {
						sendNextBlock();
					}
					break;
				case MSG_BLOCK_WRITTEN:
					// Write completions chain the rest of a batch: after blocks 0 to 4 the count
					// is 5, so sending pauses until the device requests block 5.
					if(mProgInfo.iBlocks % BLOCKS_PER_BATCH != 0) {
						sendNextBlock();
					}
					break;
				case MSG_WAIT_NEXT_BLOCK_TIMEOUT:
					// Ten seconds without a sent block end the transfer; it counts as success only
					// if every block had already been written.
					stopProgramming();
					break;

				case MSG_STATE_FETCH_IMAGE_VERSION:
					handleFetchFirmwareVerison();
					break;
			}
		}
	}

	private class ProgInfo
	{
		// Variables used for Over-the-air image upgrade
		short iBlocks;		// Number of blocks sent
		short nBlocks; 		// Number of blocks in the image
		ProgInfo() {
			iBlocks = 0;
			nBlocks = 0;
		}
		void reset() {
			iBlocks = 0;
			// The length is in 4-byte words and a block is 16 bytes, so four words make one block:
			// len 4096 gives 1024 blocks.
			nBlocks = (short)(mFileImgHdr.len / 4);
		}
	}


	public String getTargetFMVerion() {
		// Version 7 gives v007; null until the device has reported a version.
		return mTargImgHdr.ver > 0 ? String.format("v%03d", mTargImgHdr.ver) : null;
	}

	/**
	 * A parsed image header, used once for the file and once for the device, and cleared on
	 * disconnect.
	 */
	private static class ImgHdr {
		byte [] uid; // 4 byte Unique ID.
		short verWithType; 	    // Version of the local image with type bit.
		int ver; // version
		short len;		// Length of the local image in 4 byte blocks.
		Character imgType; // 'A' or 'B'

		ImgHdr() {
			uid = new byte[4];
		}

		@Override
		public String toString() {
			int imgVer = verWithType;
			// len counts 4-byte words, so 4096 gives 16384 bytes.
			int imgSize = len * HAL_FLASH_WORD_SIZE;

			String s = String.format(Locale.ENGLISH,
					"Type: %c VerWithType.: %d ver : %d Size: %d",
					imgType, imgVer, ver, imgSize);
			return s;
		}

		public void reset() {
			verWithType = 0;
			ver = 0;
			len = 0;
			imgType = null;
			for(int i = 0; i < uid.length; i++) {
				uid[i] = 0;
			}
		}
	}
}
