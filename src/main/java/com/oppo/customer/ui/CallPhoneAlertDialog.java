/*
 * Keeps at most one system-level alert dialog alive and closes it when a local cancel broadcast
 * arrives. getInstance creates and initialises the dialog on first use, and init registers the
 * receiver. onDismiss clears the single instance and unregisters the receiver, so the next
 * getInstance builds a new dialog.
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

public class CallPhoneAlertDialog extends NoActivityDialog {
    private static CallPhoneAlertDialog sDialog;

    private CallPhoneAlertDialog(Context context) {
        super(context);
    }

    public synchronized static boolean isDialogExists() {
    	return (sDialog != null);
    }
    
	public synchronized static Dialog getInstance(Context ctx) {
		if (sDialog == null) {
			sDialog = new CallPhoneAlertDialog(ctx);
			sDialog.init();
		}
		return sDialog;
	}
	
	protected void init() {
		// The base init sets the content, window type, ring and wake lock, and registers this
		// dialog as its own dismiss listener, which is what makes onDismiss below run.
		super.init(R.string.alerts_dialog_title, R.string.find_phone_notice_message);
		IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_OCLICK_CALL_PHONE_CANCEL);
	    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);
	    // Clearing the field here makes isDialogExists return false and lets getInstance create a
	    // new dialog after this one closes.
	    sDialog = null;
	    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
	}
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    // Any other action is ignored. Dismissing here runs onDismiss, which unregisters this
		    // receiver.
		    if(Constants.BROADCAST_OCLICK_CALL_PHONE_CANCEL.equals(action)) {
		        dismiss();
		    }
		}
	};
}
