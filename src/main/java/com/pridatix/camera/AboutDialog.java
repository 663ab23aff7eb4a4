package com.pridatix.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.pridatix.fisheye.R;

public class AboutDialog extends DialogFragment {

    public static void showAboutDialog(BaseActivity activity) {
        AboutDialog dialog = new AboutDialog();
        dialog.show(activity.getFragmentManager(), "dlgInfo");
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it. The privacy button uses it.
     */
    void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final Resources resources = activity.getResources();
        String message = String.format("%s\n%s",
                resources.getString(R.string.app_name),
                resources.getString(R.string.copyright));
        builder.setMessage(message)
                .setCancelable(true)
                .setNeutralButton(resources.getString(R.string.privacy), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        openUrl(resources.getString(R.string.url_privacy));
                    }
                })
                .setNegativeButton(resources.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    // Left empty because an AlertDialog button closes the dialog by itself after
                    // its listener runs.
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });

        return builder.create();
    }
}
