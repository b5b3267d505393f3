package com.evlevia.tales.model.database;

import android.graphics.drawable.Drawable;

/**
 * An entry of this class corresponds to an Android App likely to handle
 * a ACTION_SEND intent.
 */
public class SharingApp {
    public String appName;
    public String appPackage;
    public Drawable appIcon;

    public SharingApp(String name, String packageName) {
        appName = name;
        appPackage = packageName;
    }
}
