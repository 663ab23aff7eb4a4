/*
 * A DialogFragment that shows a message resource given to showYesNoDialog and reports the pressed
 * button to its host activity.
 */
package com.pridatix.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pridatix.fisheye.R;

/**
 * Asks a yes/no question. The host activity, a YesNoObserver, gets true for yes and false for no.
 */
public class YesNoDialog extends DialogFragment {

    public interface YesNoObserver {
        void onAnswer(boolean yes);
    }

    public static void showYesNoDialog(BaseActivity activity, int messageId) {
        YesNoDialog dialog = new YesNoDialog();
        Bundle args = new Bundle();
        // The message id travels in the arguments Bundle, which the fragment keeps if the system
        // recreates it.
        args.putInt("message", messageId);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "dlgYesNo");
    }

    /**
     * The cast happens at click time, so the host activity must implement YesNoObserver. Closing
     * the dialog without pressing a button reports nothing.
     */
    DialogInterface.OnClickListener answer(final boolean yes) {
        return new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                ((YesNoObserver) getActivity()).onAnswer(yes);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(R.string.yes, answer(true))
                .setNegativeButton(R.string.no, answer(false))
                .create();
    }
}
