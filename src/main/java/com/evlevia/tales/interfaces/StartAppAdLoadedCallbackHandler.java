/*
 * Callback contract that hands loaded ads to a listener as an ArrayList of ContentItem records.
 */
package com.evlevia.tales.interfaces;

import com.evlevia.tales.model.database.ContentItem;

import java.util.ArrayList;

public interface StartAppAdLoadedCallbackHandler {

    void onStartAppAdsLoaded(ArrayList<ContentItem> ads);
}
