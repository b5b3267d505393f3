package com.evlevia.tales.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.PersistData;

/**
 * Asks the user to rate the app. Either answer is stored, so the question is not asked again:
 * 1 when the user goes to the store page to rate, 0 when the user declines.
 */
public class AppRatingDialog extends DialogFragment {

    /**
     * Back or a touch outside dismisses without storing anything, so the question can be asked
     * again.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Enjoying Tales?")
                .setMessage("Please take a moment to rate the app in the store.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the store page opens, so the answer counts as given even
                        // when no app can open that page.
                        PersistData.setIntData(getActivity(), Constants.SHARED_PREF_APP_RATING, 1);
                        AppUpdateDialog.openStorePage(getActivity());
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 also stops the question; only a key that was never set reads -1.
                        PersistData.setIntData(getActivity(), Constants.SHARED_PREF_APP_RATING, 0);
                    }
                })
                .create();
    }
}
