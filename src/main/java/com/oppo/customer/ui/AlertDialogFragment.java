/*
 * Shows a frameless alert with a title, a message and one button that closes it, built from two
 * string resource ids kept in the fragment arguments. Callers create it through newInstance, may
 * register a dismiss listener and then call show. onCreateView reads the ids back and fills the
 * dialog_alert layout, and onDismiss passes the close on to the listener after the framework has
 * handled it.
 */
package com.oppo.customer.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;

public class AlertDialogFragment extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MSG = "extra_msg";
    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * The ids are stored in the arguments bundle rather than in fields, so onCreateView can read
     * them again when the framework rebuilds the fragment.
     */
    public static AlertDialogFragment newInstance(int title, int msg) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_MSG, msg);
        dialogFragment.setArguments(bundle);
        // STYLE_NO_FRAME leaves all framing of the dialog to the dialog_alert layout and the
        // theme.
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME,
                R.style.Widget_OPPO_TIPS_Dialog);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int title = bundle.getInt(EXTRA_TITLE);
        int msg = bundle.getInt(EXTRA_MSG);

        View view = inflater.inflate(R.layout.dialog_alert, container, false);

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);

        TextView msgTV = (TextView) view.findViewById(R.id.message);
        msgTV.setText(msg);

        Button ok = (Button) view.findViewById(R.id.positiveButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's dismissal runs first, so the listener is called while the dialog is
        // already closing.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Replaces any earlier listener, and null stops the forwarding.
     */
    public void setOnDimissLisenter(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the host state is already saved, the fragment transaction throws
        // IllegalStateException; the stack trace is printed and the dialog is simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
