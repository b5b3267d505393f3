package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report kit, which no registry here serves. It reports
 * nothing: the app only creates it and hands it to Fabric.with.
 */
public class Crashlytics {
}
