/*
 * A toggle switch view that inflates switch_view into itself and shows its on, off and disabled
 * states by swapping the background drawables of its inner images. The view implements
 * OnClickListener but does not register itself here, so its owner has to attach it as the click
 * listener. onClick flips isOn, swaps the artwork and notifies the status listener. setOn changes
 * the state without notifying, and setClickable updates both the click flag and the disabled
 * artwork.
 */
package com.oppo.customer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oppo.wearable.oclick2.R;

public class OppoSwitcher extends RelativeLayout implements View.OnClickListener {
	
	public interface OnStatusChangeListener {
		void onStatusChanged(View sender);
	}

	private boolean isOn = false;
	/**
	 * Mirrors the clickable flag so onClick can ignore presses while the switch is disabled, even
	 * if it is still attached as a click listener.
	 */
	private boolean isClickable = true;
	private ImageView iv;
	private Context mContext;
	private OnStatusChangeListener mOnStatusChangeListener;
	
	public OppoSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.switch_view, this, true);
		mContext = context;
		iv = (ImageView) findViewById(R.id.switcher);
	}
	
	public boolean isOn() {
		return isOn;
	}
	
	/**
	 * Sets the state and artwork directly without calling the status listener, so it suits
	 * restoring a saved value.
	 */
	public void setOn(boolean isOn) {
		this.isOn = isOn;
		if(isOn) {
			iv.setBackgroundResource(R.drawable.oppo_switch_on);
		} else {
			iv.setBackgroundResource(R.drawable.oppo_switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		if(!isClickable) {
			return;
		}
		
		// Both branches play a slide-out, swap the background and play a slide-in. Then the flag
		// flips and the listener receives the clicked view v.
		if(isOn) {
			iv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_left));
			iv.setBackgroundResource(R.drawable.oppo_switch_off);
			iv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_right));
			isOn = false;
		} else {
			iv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_left));
			iv.setBackgroundResource(R.drawable.oppo_switch_on);
			iv.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_right));
			isOn = true;
		}
		if(mOnStatusChangeListener != null) {
			mOnStatusChangeListener.onStatusChanged(v);
		}
	}
	
	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		mOnStatusChangeListener = listener;
	}
	
	@Override
	public void setClickable(boolean b) {
		super.setClickable(b);
		isClickable = b;
		// The switcher_pint and switcher images both switch to the disabled or the normal artwork,
		// chosen by the current on state.
		if(!b) {
			findViewById(R.id.switcher_pint).setBackgroundResource(R.drawable.oppo_switch_pint_disabled);
			if(isOn) {
				findViewById(R.id.switcher).setBackgroundResource(R.drawable.oppo_switch_on_disabled);
			} else {
				findViewById(R.id.switcher).setBackgroundResource(R.drawable.oppo_switch_off_disabled);
			}
		} else {
			findViewById(R.id.switcher_pint).setBackgroundResource(R.drawable.oppo_switch_pint);
			if(isOn) {
				findViewById(R.id.switcher).setBackgroundResource(R.drawable.oppo_switch_on);
			} else {
				findViewById(R.id.switcher).setBackgroundResource(R.drawable.oppo_switch_off);
			}
		}
	}
}
