/*
 * A DialogFragment whose three buttons each carry a fixed choice number into the host activity's
 * onRateChosen.
 */
package com.pridatix.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pridatix.fisheye.R;

/**
 * Asks for a rating. The host activity, a RateObserver, gets 1 for rate now, 2 for later and 3
 * for never.
 */
public class RateDialog extends DialogFragment {

    public interface RateObserver {
        void onRateChosen(int choice);
    }

    public static void showRateDialog(BaseActivity activity) {
        RateDialog dialog = new RateDialog();
        dialog.show(activity.getFragmentManager(), "dlgRate");
    }

    /**
     * The activity is looked up at click time, so it must implement RateObserver then; any other
     * activity makes the cast throw ClassCastException.
     */
    DialogInterface.OnClickListener answer(final int choice) {
        return new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                ((RateObserver) getActivity()).onRateChosen(choice);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive, neutral and negative buttons map to 1, 2 and 3. Closing the dialog without
        // a button reports nothing.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, answer(1))
                .setNeutralButton(R.string.rate_later, answer(2))
                .setNegativeButton(R.string.rate_never, answer(3))
                .create();
    }
}
