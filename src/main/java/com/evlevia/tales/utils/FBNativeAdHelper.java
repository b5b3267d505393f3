/*
 * Starts loading one Facebook Audience Network native ad as soon as it is constructed. When the ad
 * arrives, it renders the ad at the 300 height type and appends it to the given LinearLayout,
 * optionally followed by a full-width 25dp grey gap. Every constructor chains to the two-argument
 * one, so each overload starts a load. Callers release the ad through onDestroy.
 */
package com.evlevia.tales.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.evlevia.tales.activites.BaseActivity;
import com.evlevia.tales.model.database.ContentItem;

public class FBNativeAdHelper implements AdListener {

    BaseActivity mActivity;
    LinearLayout mLinearLayout;
    private NativeAd nativeAd;
    private ContentItem contentItem;
    private boolean mAddSeparator;

    public FBNativeAdHelper(BaseActivity activity, LinearLayout linearLayout) {
        mActivity = activity;
        mLinearLayout = linearLayout;
        // The listener is registered before loadAd, so no callback can arrive without a handler.
        nativeAd = new NativeAd(activity, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }


    public FBNativeAdHelper(BaseActivity activity, LinearLayout linearLayout, ContentItem contentItem) {
        this(activity, linearLayout);
        this.contentItem = contentItem;
    }

    public FBNativeAdHelper(BaseActivity activity, LinearLayout linearLayout, ContentItem contentItem, boolean addSeparator) {
        this(activity, linearLayout, contentItem);
        mAddSeparator = addSeparator;
    }

    /**
     * A failed load adds nothing to the layout.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The callback is asynchronous, so views are added only while the activity still reports
        // itself running.
        if (mActivity.isActivityRunning()) {
            View adView = NativeAdView.render(mActivity, nativeAd, NativeAdView.Type.HEIGHT_300);
            mLinearLayout.addView(adView);
            // The separator goes after the ad, so it sits between the ad and whatever the layout
            // shows next.
            if (mAddSeparator)
                mLinearLayout.addView(createSeparatorView());
        }
    }

    /**
     * The height is 25dp, converted to pixels for the current screen through
     * Utility.convertDpToPx.
     */
    private View createSeparatorView() {
        final View gapView = new View(mActivity);
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utility.convertDpToPx(mActivity, 25));
        gapView.setLayoutParams(LLParams);
        gapView.setBackgroundColor(Color.parseColor("#EFEFEF"));
        return gapView;
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    /**
     * Checks for null before calling destroy.
     */
    public void onDestroy() {
        if (nativeAd != null)
            nativeAd.destroy();
    }
}
