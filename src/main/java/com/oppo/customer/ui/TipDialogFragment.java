/*
 * Shows a tip dialog with a title, a picture and a message, all given as resource ids through
 * newInstance and kept in the fragment arguments. onCreateView reads the three ids back and fills
 * the dialog_tips layout. No click handlers are set here, so closing is left to the framework or
 * to a caller's dismiss.
 */
package com.oppo.customer.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;

public class TipDialogFragment extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_PICTURE = "extra_picture";
    private static final String EXTRA_MSG = "extra_msg";

    /**
     * title and msg must be valid string resource ids, because TextView.setText with an int looks
     * the text up as a resource when the view is built.
     */
    public static TipDialogFragment newInstance(int title, int picture,
            int msg) {
        TipDialogFragment dialogFragment = new TipDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_PICTURE, picture);
        bundle.putInt(EXTRA_MSG, msg);
        dialogFragment.setArguments(bundle);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Widget_OPPO_TIPS_Dialog);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The ids are read from the arguments rather than from fields, so a fragment rebuilt by
        // the framework shows the same content.
        Bundle bundle = getArguments();
        int title = bundle.getInt(EXTRA_TITLE);
        int picture = bundle.getInt(EXTRA_PICTURE);
        int msg = bundle.getInt(EXTRA_MSG);

        View view = inflater.inflate(R.layout.dialog_tips, container,
                false);

        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(title);

        ImageView iamgeView = (ImageView) view.findViewById(R.id.picture);
        iamgeView.setImageResource(picture);

        TextView msgTV = (TextView) view.findViewById(R.id.message);
        msgTV.setText(msg);

        return view;
    }

}
