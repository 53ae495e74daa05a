/*
 * Shows a progress dialog with a title, a message, a percent label and a progress bar, built from
 * string resource ids stored in the fragment arguments. onCreateView binds the label and the bar
 * and starts them at 0, and callers then push new values through updateProgress. show catches
 * IllegalStateException, so a show call that comes too late does not crash.
 */
package com.oppo.customer.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;

import oppo.wearable.support.util.LogUtil;

public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = "ProgressDialogFragment";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MSG = "extra_msg";
    private TextView mPercent;
    private ProgressBar mProgressBar;

    public static ProgressDialogFragment newInstance(int title, int msg) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_MSG, msg);
        dialogFragment.setArguments(bundle);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Widget_OPPO_Progress_Dialog);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int title = bundle.getInt(EXTRA_TITLE);
        int msg = bundle.getInt(EXTRA_MSG);

        View view = inflater.inflate(R.layout.dialog_progress, container,
                false);

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);

        TextView msgTV = (TextView) view.findViewById(R.id.message);
        msgTV.setText(msg);

        mPercent = (TextView) view.findViewById(R.id.percent_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Progress restarts at 0 % each time the view is built, so a recreated fragment shows 0
        // until the next updateProgress call.
        updateProgress(0);

        return view;
    }

    public void updateProgress(int percent) {
        // Before onCreateView both fields are null, so an update sent then is dropped, not queued.
        if (mPercent != null) {
            LogUtil.d(TAG, "updateProgress percent " + percent);
            mPercent.setText(percent + "%");
        }
        if (mProgressBar != null) {
            // The percent is scaled to the bar's max with integer math: max 1000 at 37 % gives
            // 370. Multiplying before dividing keeps precision, while the label shows the raw
            // number unchanged.
            mProgressBar.setProgress(mProgressBar.getMax() * percent / 100);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the host state is already saved, the transaction throws IllegalStateException; the
        // stack trace is printed and the dialog is not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
