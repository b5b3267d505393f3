/*
 * Starts BackgroundFetchStoriesService on any received broadcast while the device is online; the
 * service's own checks decide whether a fetch actually runs.
 */
package com.evlevia.tales.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlevia.tales.utils.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Utility.isOnline(context)) {
            context.startService(new Intent(context, BackgroundFetchStoriesService.class));
        }
    }
}
