/*
 * Shows a two-button confirmation dialog whose title and message come from string resource ids
 * stored in the fragment arguments. The listener passed to the constructor is called after the
 * dialog is dismissed: onPositiveButtonClick for the positive button and onNegativeButtonClick for
 * the negative one.
 */
package com.oppo.customer.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MSG = "extra_msg";
    /**
     * The listener is held only in this field and not in the arguments, so a fragment made with
     * the no-argument constructor has none, and its buttons only close the dialog.
     */
    private ConfirmResulltInterface mListener;

    /** For the framework, which recreates the dialog from its saved arguments. */
    public ConfirmDialogFragment() {
    }

    public ConfirmDialogFragment(int title, int msg, ConfirmResulltInterface listener) {
        mListener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_MSG, msg);
        this.setArguments(bundle);
        // The style is set in the constructor, before the fragment is shown, so the no-title style
        // and the theme apply when the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Widget_OPPO_TIPS_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        int title = bundle.getInt(EXTRA_TITLE);
        int msg = bundle.getInt(EXTRA_MSG);

        View view = inflater.inflate(R.layout.dialog_confirm, container, false);

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);

        TextView msgTV = (TextView) view.findViewById(R.id.message);
        msgTV.setText(msg);

        Button ok = (Button) view.findViewById(R.id.positiveButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In both buttons, dismissal comes before the callback. With a null listener the
                // button still closes the dialog.
                dismiss();
                if (mListener != null) {
                    mListener.onPositiveButtonClick();
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.negativeButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onNegativeButtonClick();
                }
            }
        });

        return view;
    }

    /**
     * Callback for the dialog's result; one press runs only the method matching that button.
     */
    public interface ConfirmResulltInterface {
        void onPositiveButtonClick();

        void onNegativeButtonClick();
    }
}
