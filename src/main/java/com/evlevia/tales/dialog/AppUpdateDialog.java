/*
 * Shows a two-button update prompt. Update sends the user to the store page through openStorePage,
 * and Later only closes the dialog. openStorePage is package-visible so that AppRatingDialog can
 * use the same store-link path.
 */
package com.evlevia.tales.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.Utility;

/**
 * Tells the user that a newer version is published and offers the app's store page.
 */
public class AppUpdateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Update available")
                .setMessage("A new version of Tales is available. Update now to get the latest features.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(getActivity());
                    }
                })
                .setNegativeButton("Later", null)
                .create();
    }

    /**
     * Starts an ACTION_VIEW intent for Constants.GOOGLE_PLAY_APP_URL and lets the system choose
     * the handler. If no activity can handle the link, startActivity throws
     * ActivityNotFoundException, which is caught and turned into a toast.
     */
    static void openStorePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_APP_URL)));
        } catch (ActivityNotFoundException e) {
            Utility.showMessage(context, "No app found to open the store page");
        }
    }
}
