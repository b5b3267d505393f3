/*
 * Inserts ad placeholder items (ID -1, type 1, empty strings, flag true) into a private copy of a
 * content list and passes that list to the callback. loadAds runs the story pass and invokes the
 * callback synchronously. Each pass walks a snapshot of the list while inserting into the live
 * list, and finds insert positions with indexOf. The fact-type passes share that algorithm with a
 * different content type.
 */
package com.evlevia.tales.utils;

import android.content.Context;

import com.evlevia.tales.interfaces.StartAppAdLoadedCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class StartappAdHelper {
    private StartAppNativeAd startAppNativeAd = null;
    private ArrayList<ContentItem> mContentItems = null;
    private StartAppAdLoadedCallbackHandler mCallbackHandler;

    /**
     * The context is not kept.
     */
    public StartappAdHelper(Context context, StartAppAdLoadedCallbackHandler handler) {
        mCallbackHandler = handler;
    }

    public void loadAds(ArrayList<ContentItem> contentItems) {
        // ArrayList.clone makes a shallow copy, so inserts never change the caller's list, though
        // the items themselves are shared.
        mContentItems = (ArrayList<ContentItem>) contentItems.clone();
        loadNativeStoryTypeAds();
    }

    public void loadNativeStoryTypeAds() {
        // Iterates a snapshot, because adding to a list during a for-each over it throws
        // ConcurrentModificationException.
        ArrayList<ContentItem> contentItems = (ArrayList<ContentItem>) mContentItems.clone();
        // Example: for S S S S S S the counter goes 1, 2, 3; the third S triggers an insert and
        // resets to 1, so placeholders land after the 3rd and 6th. Any non-story item resets the
        // run.
        int storyItemCount = 1;
        // inserts an ad placeholder item after every third consecutive story
        for (ContentItem contentItem : contentItems) {
            if(contentItem.getContentType() == 1) {
                if(storyItemCount == 3) {
                    storyItemCount = 1;
                    // indexOf searches the live list, which already holds earlier placeholders, so
                    // pos + 1 is directly after this item.
                    int pos = mContentItems.indexOf(contentItem);
                    mContentItems.add(pos + 1, new ContentItem(-1L, 1, "", "", "", true));
                } else
                    storyItemCount++;
            } else
                storyItemCount = 1;
        }
        // The callback receives the internal list itself, not a copy.
        mCallbackHandler.onStartAppAdsLoaded(mContentItems);
    }

    private void loadSmallAds() {
        // Integer division: 5 items of type 4 give 1, so inserts run; 3 of each type give 0, and
        // nothing is inserted or reported.
        int totalNumberOfDidyouKnowAds = getNumFactItems(4) / 4;
        int totalNumberOfJokesAds = getNumFactItems(2) / 4;
        int totalNumberOfQuotesAds = getNumFactItems(3) / 4;
        int numberOfAdsToLoad = totalNumberOfDidyouKnowAds + totalNumberOfJokesAds + totalNumberOfQuotesAds;
        if (numberOfAdsToLoad > 0) {
            insertAdsToFactItems(2);
            insertAdsToFactItems(3);
            insertAdsToFactItems(4);
            mCallbackHandler.onStartAppAdsLoaded(mContentItems);
        }
    }

    /**
     * Counts by scanning the whole current list, placeholders included.
     */
    private int getNumFactItems(int contentType) {
        int numFactItems = 0;
        for (ContentItem contentItem : mContentItems) {
            if (contentItem.getContentType() == contentType)
                ++numFactItems;
        }
        return numFactItems;
    }

    /**
     * Placeholders are always type 1, so those added by an earlier pass reset the counter here
     * whenever contentType is not 1.
     */
    private void insertAdsToFactItems(int contentType) {
        ArrayList<ContentItem> contentItems = (ArrayList<ContentItem>) mContentItems.clone();
        int storyItemCount = 1;
        for (ContentItem contentItem : contentItems) {
            if(contentItem.getContentType() == contentType) {
                if (storyItemCount == 3) {
                    storyItemCount = 1;
                    int pos = mContentItems.indexOf(contentItem);
                    mContentItems.add(pos + 1, new ContentItem(-1L, 1, "", "", "", true));
                } else
                    storyItemCount++;
            } else
                storyItemCount = 1;
        }
    }
}
