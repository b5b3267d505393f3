package com.startapp.android.publish.nativead;

/**
 * Stand-in for StartApp's native ad (an ad service no registry here serves). The app only
 * declares a field of this type, so it has no members.
 */
public class StartAppNativeAd {
}
