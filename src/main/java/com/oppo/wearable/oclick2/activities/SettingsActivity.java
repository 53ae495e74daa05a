/*
 * Shows the settings list and runs the firmware update from it. A tap on the first row checks the
 * link and the bundled image, and a confirm dialog starts the upgrade. A local receiver then
 * follows the upgrade's start, progress and end. Entering and leaving update mode are sent as
 * local command broadcasts, and the second one carries the result. The receiver is registered in
 * onCreate and removed in onDestroy, so progress is shown only while this screen exists.
 */
package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.customer.ui.AlertDialogFragment;
import com.oppo.customer.ui.ConfirmDialogFragment;
import com.oppo.customer.ui.ProgressDialogFragment;
import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.oad.OADManager2;
import com.oppo.wearable.oclick2.util.UserCommand;

import oppo.wearable.support.connect.BluetoothState;

/**
 * Screen listing firmware update, help and about; the firmware update is checked, confirmed and
 * followed here.
 */
public class SettingsActivity extends Activity implements AdapterView.OnItemClickListener,
		ConfirmDialogFragment.ConfirmResulltInterface {

	/**
	 * Positions in R.array.settings.
	 */
	private static final int OAD_ITEM = 0;
	private static final int HELP_ITEM = 1;
	private static final int ABOUT_ITEM = 2;

	/**
	 * Created when the upgrade reports its start and set back to null when it ends. Progress that
	 * arrives while it is null is dropped.
	 */
	private ProgressDialogFragment mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupViews();
		registerReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	private void setupViews() {
		ListView listView = (ListView) findViewById(R.id.list);
		// Rows come from R.array.settings in order, so a row's position is what onItemClick
		// compares with the item constants.
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.settings_item, R.id.title,
				getResources().getStringArray(R.array.settings)));
		listView.setOnItemClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.setting_title);
		LinearLayout backAndTitle = (LinearLayout) findViewById(R.id.back_and_title);
		backAndTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case OAD_ITEM:
			checkNewVersion();
			break;
		case HELP_ITEM:
			startActivity(new Intent(this, OclickHelpActivity.class));
			break;
		case ABOUT_ITEM:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * The fob's version is read once connected, so the update is offered only then and
	 * only for a newer bundled image.
	 */
	private void checkNewVersion() {
		// There are three outcomes: with no link the user is asked to connect; with a link but no
		// newer bundled image the up-to-date message shows; otherwise nothing is sent until the
		// user confirms.
		if (BluetoothState.getInstance().getBleState() != BluetoothState.STATE_CONNECTED) {
			showAlert(R.string.connect_to_read_fm);
		} else if (!OADManager2.getInstance().hasBetterLocalImg()) {
			showAlert(R.string.oad_not_need_update_message);
		} else {
			// This activity is the dialog's listener, so the answer comes back through
			// onPositiveButtonClick or onNegativeButtonClick.
			new ConfirmDialogFragment(R.string.oad_dialog_title, R.string.oad_message, this)
					.show(getFragmentManager(), "oad_confirm");
		}
	}

	private void showAlert(int msg) {
		AlertDialogFragment.newInstance(R.string.oad_dialog_title, msg).show(getFragmentManager(),
				"oad_alert");
	}

	@Override
	public void onPositiveButtonClick() {
		// The enter command goes out with oadSuccess false because there is no result yet. The
		// upgrade then reports back through the broadcasts that mReceiver handles.
		sendCommand(UserCommand.COMMAND_ENTER_OAD, false);
		OADManager2.getInstance().upgrade();
	}

	/**
	 * Declining leaves everything as it was.
	 */
	@Override
	public void onNegativeButtonClick() {
	}

	/**
	 * Both extras are always set; for the enter command the flag is simply false.
	 */
	private void sendCommand(int command, boolean oadSuccess) {
		Intent intent = new Intent(UserCommand.ACTION_COMMAND);
		intent.putExtra(UserCommand.EXTRA_COMMAND, command);
		intent.putExtra(UserCommand.EXTRA_OAD_SUCCESS, oadSuccess);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(OADManager2.ACTION_OAD_STARTED);
		intentFilter.addAction(OADManager2.ACTION_OAD_PROGRESS_UPDATE);
		intentFilter.addAction(OADManager2.ACTION_OAD_COMPLISHED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (OADManager2.ACTION_OAD_STARTED.equals(action)) {
				mProgressDialog = ProgressDialogFragment.newInstance(R.string.oad_dialog_title,
						R.string.oad_programming_hint);
				mProgressDialog.show(getFragmentManager(), "oad_progress");
			} else if (OADManager2.ACTION_OAD_PROGRESS_UPDATE.equals(action)) {
				// The manager sends the block counts as shorts.
				int sent = intent.getShortExtra(OADManager2.EXTRA_SENT, (short) 0);
				// A missing total reads as 1, so an absent extra cannot cause division by zero.
				// For example, sent 50 of total 200 gives 50 * 100 / 200 = 25 percent.
				int total = intent.getShortExtra(OADManager2.EXTRA_TOTAL, (short) 1);
				if (mProgressDialog != null) {
					mProgressDialog.updateProgress(sent * 100 / total);
				}
			} else if (OADManager2.ACTION_OAD_COMPLISHED.equals(action)) {
				if (mProgressDialog != null) {
					// Allowing state loss lets the dialog close even when the broadcast arrives
					// after the activity's state was saved, where a plain dismiss would throw.
					mProgressDialog.dismissAllowingStateLoss();
					mProgressDialog = null;
				}
				// A missing flag counts as failure. The same value is passed on in the exit
				// command and chooses the final message.
				boolean success = intent.getBooleanExtra(OADManager2.EXTRA_OAD_SUCCESS, false);
				sendCommand(UserCommand.COMMAND_EXIT_OAD, success);
				showAlert(success ? R.string.oad_success_message : R.string.oad_fail_message);
			}
		}
	};
}
