/*
 * Builds an alert dialog that can appear without an activity. init fills the dialog_alert layout
 * with a title and a message, sets the window to a system alert type, and prepares a ring helper
 * and a wake lock that brightens the screen. The dialog registers itself as its own show and
 * dismiss listener, so showing it starts the ring, and dismissing it stops the ring and releases
 * the wake lock. init must be called before the dialog is shown, because mRingHelper and mWakeLock
 * are only created there.
 */
package com.oppo.customer.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.util.RingHelper;

public class NoActivityDialog extends Dialog implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener {
	private static final String TAG = "NoActivityDialog";
	private RingHelper mRingHelper;
	private PowerManager.WakeLock mWakeLock;
    public NoActivityDialog(Context context) {
		super(context, R.style.Widget_OPPO_TIPS_Dialog);
	}
    public NoActivityDialog(Context context, int theme) {
       super(context, R.style.Widget_OPPO_TIPS_Dialog);
    }
    
    public void init(int title, int msg) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert, null, false);
        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);
        TextView msgTV = (TextView) view.findViewById(R.id.message);
        msgTV.setText(msg);
        setContentView(view);
        Button ok = (Button) view.findViewById(R.id.positiveButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A system alert window type lets the dialog be shown from a non-activity context such as
        // a service, and it needs the system alert window permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mRingHelper = new RingHelper(getContext());
        mWakeLock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).
        		newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // A subclass that overrides onDismiss must call super to stop the ring and release the
        // lock. A later setOnDismissListener call would replace this dialog as the listener.
        setOnShowListener(this);
        setOnDismissListener(this);
        acquireWakeLock();
    }
    
    private void startAlert() {
        mRingHelper.start();
	}
	private void stopAlert() {
	    mRingHelper.stop();
	}
	
	@SuppressLint("Wakelock")
    private void acquireWakeLock() {
	    // A lock that is already held is released before acquiring again. acquire(10000) then
	    // frees the lock by itself after 10 seconds unless the dialog is dismissed first.
	    if(mWakeLock.isHeld()) {
	        mWakeLock.release();
	    }
	    mWakeLock.acquire(10000);
    }
	private void releaseWakeLock() {
        if(mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
	
	@Override
	public void onShow(DialogInterface dialog) {
		startAlert();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		stopAlert();
		releaseWakeLock();
	}
}
