/*
 * Shows at most one system-level alert dialog, which closes itself once a local connected
 * broadcast arrives. getInstance builds and initialises the single dialog, and init registers the
 * receiver for the connected action. onDismiss unregisters the receiver and clears the instance,
 * so a later getInstance creates a new dialog and isDialogExists returns false until then.
 */
package com.oppo.customer.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.util.Constants;

import oppo.wearable.support.util.LogUtil;

public class DisconnectAlertDialog extends NoActivityDialog {
	
	private static final String TAG = "DisconnectAlertDialog";
	
	private static DisconnectAlertDialog sDialog;

    private DisconnectAlertDialog(Context context) {
        super(context);
    }

    public static boolean isDialogExists() {
    	return (sDialog != null);
    }
    
	public static Dialog getInstance(Context ctx) {
		if (sDialog == null) {
			sDialog = new DisconnectAlertDialog(ctx);
			sDialog.init();
		}
		return sDialog;
	}
	
	protected void init() {
		// The base init must run first. It sets the content, window type, ring and wake lock, and
		// registers this dialog as its own dismiss listener, which is how onDismiss below is
		// reached.
		super.init(R.string.alerts_dialog_title, R.string.avoid_lost_notice_message);
		
		IntentFilter intentFilter = new IntentFilter(Constants.ACTION_OCLICK_CONNECTED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The instance is cleared before unregistering, so the single-instance slot is free even
		// for code that runs during the dismissal.
		sDialog = null;
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
	}
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	String receivedAction = intent.getAction();
            LogUtil.d(TAG, "onReceive: " + receivedAction);
            // The filter already delivers only this action, so the check is a second guard;
            // dismissing then unregisters this receiver through onDismiss.
            if(receivedAction.equals(Constants.ACTION_OCLICK_CONNECTED)) {
            	DisconnectAlertDialog.this.dismiss();
            }
        }
    };
}
