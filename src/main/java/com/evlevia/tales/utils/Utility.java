/*
 * Groups static helpers: null-or-empty checks, lenient integer parsing, toasts, mail and package
 * lookups, network state, density choice, date stamps, dp conversion, and shortcuts that show the
 * rating and update dialogs. Most take a Context and keep no state of their own.
 * determineScreenDensity is the exception: it writes its result into the shared static
 * Constants.serverImageDir, so it has to run before anything reads that field.
 */
package com.evlevia.tales.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.evlevia.tales.dialog.AppRatingDialog;
import com.evlevia.tales.dialog.AppUpdateDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the activities, tasks and the background service.
 */
public class Utility {

    /**
     * Whitespace-only text counts as empty, so "   " gives true.
     */
    public static boolean isNullorEmty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Unlike the String overload, nothing is trimmed here: a list that holds only null elements is
     * not empty.
     */
    public static boolean isNullorEmty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Parses a whole number such as a list position or a version code; anything else gives -1.
     */
    public static int parseInt(String text) {
        // trim() lets padded input such as " 42 " parse to 42. A null text makes trim throw, and
        // the catch below turns that into -1.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            // Every failure gives -1, including overflow past Integer.MAX_VALUE or text like
            // "4.2". The input "-1" also gives -1, so callers cannot tell it apart from a failure.
            return -1;
        }
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The long toast is shown before finish(), and a toast outlives the activity's window, so the
     * message stays visible after the activity closes.
     */
    public static void finishActivityWithMessage(Activity activity, String message) {
        showMessage(activity, message);
        activity.finish();
    }

    /**
     * Opens the user's mail app with a message to the contact address under the given subject.
     */
    public static void sendEmail(Activity activity, String subject) {
        // ACTION_SENDTO with a mailto: URI limits the possible handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.CONTACT_US_EMAIL_ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(activity, "No e-mail app found");
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags of 0 ask for no extra package details, since only the lookup's success
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable packageIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives null, so callers must handle a missing icon.
            return null;
        }
    }

    /**
     * Picks the server's image folder that matches this screen's density.
     */
    public static void determineScreenDensity(Context context) {
        // The thresholds rise step by step. Up to 160 dpi gives mdpi, up to 240 gives hdpi, up to
        // 320 gives xhdpi, and anything higher gives xxhdpi. For example, 280 dpi gives xhdpi.
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            Constants.serverImageDir = "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            Constants.serverImageDir = "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            Constants.serverImageDir = "xhdpi";
        } else {
            Constants.serverImageDir = "xxhdpi";
        }
    }

    /**
     * Each call shows a new fragment. The tag lets the fragment manager find it later, but it does
     * not stop a second copy from being shown.
     */
    public static void showAppRatingDialog(FragmentManager fragmentManager) {
        new AppRatingDialog().show(fragmentManager, "AppRatingDialog");
    }

    public static void showAppUpdateDialog(FragmentManager fragmentManager) {
        new AppUpdateDialog().show(fragmentManager, "AppUpdateDialog");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Today as a number such as 20261212, so that it can be stored with PersistData.
     */
    public static int getTodayDate() {
        // The eight digits fit in an int and keep calendar order, so comparing two stored values
        // compares the days. Locale.US keeps the digits ASCII so that parseInt succeeds.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    public static int convertDpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density. For example, 10 dp at density 1.5
        // gives 15.0, which rounds to 15 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
