/*
 * Builds a tap-to-choose list of the sharing apps in sharingAppsInstalled and hands the chosen
 * app, with the item set beforehand, to SharingHelper. The two lists are static, so they are
 * shared by every instance and live as long as the process. This dialog reads only
 * sharingAppsInstalled, and the adapter is built over that list when the dialog is created.
 * setContentItemToShare needs to be called before the user taps a row, because the click handler
 * reads contentItem at tap time.
 */
package com.evlevia.tales.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.model.database.SharingApp;
import com.evlevia.tales.utils.SharingHelper;

import java.util.ArrayList;

/**
 * Lets the user pick one of the installed sharing apps for a content item.
 */
public class AppSharingDialog extends DialogFragment {

    /** The apps the app can share with, filled once by FetchTaleItemsTask. */
    public static ArrayList<SharingApp> supportedSharingApps = new ArrayList<>();

    /** The supported apps found on this device, with their icons. */
    public static ArrayList<SharingApp> sharingAppsInstalled = new ArrayList<>();

    /**
     * Read when a row is tapped, not when the dialog is built, so it may be set at any point
     * before that tap.
     */
    private ContentItem contentItem;

    public void setContentItemToShare(ContentItem contentItem) {
        this.contentItem = contentItem;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter is built on android.R.layout.select_dialog_item, with text1 as its text
        // view. getView is overridden because ArrayAdapter on its own would show
        // SharingApp.toString() instead of the app's name and icon.
        final ArrayAdapter<SharingApp> adapter = new ArrayAdapter<SharingApp>(getActivity(),
                android.R.layout.select_dialog_item, android.R.id.text1, sharingAppsInstalled) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses convertView when one is given, so the text and the icon are
                // set again on every call and a recycled row never keeps another app's values.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                SharingApp sharingApp = getItem(position);
                textView.setText(sharingApp.appName);
                // The icon is placed left of the text at its intrinsic size. A null appIcon leaves
                // the left side empty.
                textView.setCompoundDrawablesWithIntrinsicBounds(sharingApp.appIcon, null, null, null);
                return textView;
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle("Share via")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in this adapter, so getItem(which) is
                        // the same SharingApp that the row showed.
                        SharingHelper.shareContent(contentItem, adapter.getItem(which), getActivity());
                    }
                })
                .create();
    }
}
