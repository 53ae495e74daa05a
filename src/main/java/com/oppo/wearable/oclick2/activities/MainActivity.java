/*
 * Home screen with a status line that shows the BLE connection state and a list of feature
 * switches, each backed by a ConfigManager setting. The adapter loads switch states from
 * ConfigManager and writes them back when the user flips a switch. Turning message notification on
 * first opens a non-cancelable confirm dialog, and its answer writes the setting and reloads every
 * state. A local broadcast receiver refreshes the status text on BLE state changes and reloads the
 * switches when the remote state arrives.
 */
package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.customer.ui.ConfirmDialogFragment;
import com.oppo.customer.ui.OppoSwitcher;
import com.oppo.customer.ui.TipDialogFragment;
import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.util.ConfigManager;
import com.oppo.wearable.oclick2.util.Constants;

import oppo.wearable.support.connect.BluetoothState;
import oppo.wearable.support.util.LogUtil;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final static String TAG = "MainActivity";
	private TextView mConnectionStatus = null;
	private MyAdapter mAdapter = null;
	/**
	 * These indexes address list rows, mStates slots and the title and summary arrays alike; any
	 * other row has no config setting and no tip.
	 */
	private static final int REMOTE_CONTROL_INDEX = 0;
	private static final int CALL_PHONE_INDEX = 1;
	private static final int MESSAGE_NOTIFICATION_INDEX = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setUpViews();
		// The receiver stays registered until onDestroy, so broadcasts are also handled while the
		// activity is paused or stopped.
		registerReceivers();
	}

	private void setUpViews() {

		// register connect status click
		mConnectionStatus = (TextView) findViewById(R.id.connection_status);
		mConnectionStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ScanMainActivity.class));

			}
		});

		mAdapter = new MyAdapter(this);
		ListView listView = (ListView) findViewById(R.id.swtiches);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		Button settingBtn = (Button) findViewById(R.id.settings);
		settingBtn.setOnClickListener(this);
	}

	/**
	 * The state comes from the BluetoothState singleton, not from a broadcast extra, so onResume
	 * and the receiver read the same value.
	 */
	private void refreshUI() {
		// Unknown states leave the status text unchanged and skip the list refresh.
		int state = BluetoothState.getInstance().getBleState();
		switch (state) {

		case BluetoothState.STATE_DISCONNECTED:
			mConnectionStatus.setText(R.string.disconnected);
			enableButton();
			break;
		case BluetoothState.STATE_SCANNING:
			mConnectionStatus.setText(R.string.scanning);
			enableButton();
			break;
		case BluetoothState.STATE_CONNECTING:
			mConnectionStatus.setText(R.string.connecting);
			enableButton();
			break;
		case BluetoothState.STATE_CONFIGURING:
			mConnectionStatus.setText(R.string.configuring);
			enableButton();
			break;
		case BluetoothState.STATE_CONNECTED:
			mConnectionStatus.setText(R.string.connected);
			enableButton();
			break;

		}

	}

	/**
	 * Refresh the switch list
	 */
	private void enableButton() {
		// notifyDataSetChanged makes the ListView rebind its visible rows from the cached mStates;
		// it does not reload anything from ConfigManager.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		LogUtil.d(TAG, "onResume");
		// Brings the status text back in line with the current BLE state each time the screen
		// returns to the foreground.
		refreshUI();
		super.onResume();
	}

	/**
	 * Holds a switch_item row's three child views in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		TextView title;
		TextView summary;
		OppoSwitcher switcher;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showTipMessage(position);
	}

	/**
	 * Maps a row position to a tip picture, title and message; any other position leaves all three
	 * at 0, and the check below then shows no dialog.
	 */
	private void showTipMessage(int switchIndex) {
		int title = 0;
		int picture = 0;
		int message = 0;
		switch (switchIndex) {
		case REMOTE_CONTROL_INDEX:
			picture = R.drawable.tip_remote_control;
			title = R.string.title_take_photo;
			message = R.string.take_photo_message;
			break;
		case CALL_PHONE_INDEX:
			picture = R.drawable.tip_call_phone;
			title = R.string.title_find_phone;
			message = R.string.find_phone_message;
			break;
		case MESSAGE_NOTIFICATION_INDEX:
			picture = R.drawable.tip_msg_notification;
			title = R.string.title_breathing_light;
			message = R.string.message_tip;

			break;
		default:
			break;
		}
		if (title != 0 && picture != 0 && message != 0) {
			showDialogFragment(title, picture, message);
		}
	}

	private void showDialogFragment(int title, int picture, int message) {
		DialogFragment newFragment = TipDialogFragment.newInstance(title, picture, message);
		newFragment.show(getFragmentManager(), "tips");
	}

	private static class MyAdapter extends BaseAdapter
			implements ConfirmDialogFragment.ConfirmResulltInterface {

		private String[] titles;
		private String[] summarys;
		private Activity mContext = null;

		public MyAdapter(Activity context) {
			mContext = context;
			Resources resource = context.getResources();
			titles = resource.getStringArray(R.array.title);
			summarys = resource.getStringArray(R.array.summary);
			// mStates already exists here because Java runs field initializers before the
			// constructor body, even though the field is declared further down.
			initSwitchState();
		}

		// States of all the switches
		private boolean[] mStates = new boolean[Constants.MAX_SWITCHES];

		/**
		 * Reloads the cached states from ConfigManager; called from the constructor, from both
		 * confirm-dialog callbacks and on the remote-state broadcast.
		 */
		private void initSwitchState() {
			mStates[REMOTE_CONTROL_INDEX] = ConfigManager.getRemoteCtlState(mContext);
			mStates[CALL_PHONE_INDEX] = ConfigManager.getCallPhoneState(mContext);
			mStates[MESSAGE_NOTIFICATION_INDEX] = ConfigManager.getMsgNotificationState(mContext);
		}

		@Override
		public int getCount() {
			return Constants.MAX_SWITCHES;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Positions past the switches return convertView unchanged, which may be null.
			if (position < Constants.MAX_SWITCHES) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.switch_item, null);

					TextView title = (TextView) convertView.findViewById(R.id.title);
					TextView summary = (TextView) convertView.findViewById(R.id.summary);
					OppoSwitcher switcher = (OppoSwitcher) convertView
							.findViewById(R.id.switch_button);
					viewHolder = new ViewHolder();
					viewHolder.title = title;
					viewHolder.summary = summary;
					viewHolder.switcher = switcher;
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Id and listeners are set again on every bind because a recycled row may have
				// served another position; the switcher is its own click listener.
				viewHolder.switcher.setId(position);
				viewHolder.switcher.setOnClickListener(viewHolder.switcher);
				// The shown state comes from mStates, so a recycled row displays this position's
				// value, not the previous one.
				viewHolder.switcher.setOn(mStates[position]);
				viewHolder.switcher.setOnStatusChangeListener(new OppoSwitcher.OnStatusChangeListener() {

					@Override
					public void onStatusChanged(View v) {
						OppoSwitcher switcher = (OppoSwitcher) v;
						boolean isOn = switcher.isOn();
						// Only a real change is stored, so a repeated callback with the same state
						// writes nothing.
						if (mStates[position] != isOn) {
							mStates[position] = isOn;
							switchCheckChanged(position, isOn);
						}
					}
				});
				viewHolder.switcher.setClickable(true);
				viewHolder.title.setText(titles[position]);
				viewHolder.summary.setText(summarys[position]);
			}
			return convertView;
		}

		/**
		 * Remote control and call phone are written straight to ConfigManager. Message
		 * notification writes false at once when turned off, but turning it on only opens the
		 * dialog, and the dialog callbacks write the value.
		 */
		private void switchCheckChanged(int position, boolean isChecked) {
			LogUtil.d(TAG, "checkChanged position = " + position + " isChecked = " + isChecked);
			switch (position) {
			case REMOTE_CONTROL_INDEX:
				ConfigManager.setRemoteCtrlState(mContext, isChecked);
				break;
			case CALL_PHONE_INDEX:
				ConfigManager.setCallPhoneState(mContext, isChecked);
				break;
			case MESSAGE_NOTIFICATION_INDEX:
				if (isChecked) {
					DialogFragment newFragment = new ConfirmDialogFragment(R.string.security_title,
							R.string.security_content, this);
					// Not cancelable, so back presses and outside touches cannot dismiss the
					// dialog.
					newFragment.setCancelable(false);
					newFragment.show(mContext.getFragmentManager(), "PermissionConfirm");
				} else {
					ConfigManager.setMsgNotificationState(mContext, false);
				}
				break;

			}

		}

		@Override
		public void onPositiveButtonClick() {
			ConfigManager.setMsgNotificationState(mContext, true);
			initSwitchState();
			notifyDataSetChanged();
		}

		@Override
		public void onNegativeButtonClick() {
			// Declining writes false, then the reload resets mStates: the user flips the switch on
			// (mStates true), taps the negative button, the reload reads false, and the switch is
			// redrawn off.
			ConfigManager.setMsgNotificationState(mContext, false);
			initSwitchState();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d(TAG, "onReceive action " + action);

			if (BluetoothState.ACTION_BLE_STATE_CHANGE.equals(action)) {
				// The extra is used only for logging; refreshUI reads the state from
				// BluetoothState itself.
				int state = intent.getIntExtra(BluetoothState.EXTRA_BLUETOOTH_STATE,
						BluetoothState.STATE_DISCONNECTED);
				LogUtil.d(TAG, "onReceive ACTION_BLE_STATE_CHANGE state = " + state);
				refreshUI();
			} else if (Constants.BROADCAST_OCLICK_REMOTE_STATE_GOT.equals(action)) {
				// remote state received, reload the switches
				LogUtil.d(TAG, "receive remote state got");
				// States must be reloaded before the redraw, or the rows would be rebound from
				// stale mStates.
				mAdapter.initSwitchState();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private void registerReceivers() {
		IntentFilter intentFillter = new IntentFilter();
		intentFillter.addAction(BluetoothState.ACTION_BLE_STATE_CHANGE);
		intentFillter.addAction(Constants.BROADCAST_OCLICK_REMOTE_STATE_GOT);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFillter);

	}

	private void unregisterReceivers() {
		// Removes the same receiver instance that registerReceivers added in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

	}

}
