/*
 * Shows one story with ads. onCreate sets up two banner ads and an interstitial, reads the story
 * id and title from the launching intent, styles the action bar, then starts
 * FetchStoryDescriptionTask. The task takes the story text from the local ContentItemDescription
 * table, or posts the id to the server and caches the reply. Back on the UI thread, it splits the
 * text into image sections and paragraph WebViews, with native ad slots between the paragraphs.
 * Every native ad helper created there is kept in mFBNativeAdHelperList, so onDestroy can release
 * it along with the banners and the interstitial.
 */
package com.evlevia.tales.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.evlevia.tales.R;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.model.database.ContentItemDescription;
import com.evlevia.tales.services.HttpService;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.FBNativeAdHelper;
import com.evlevia.tales.utils.SharingHelper;
import com.evlevia.tales.utils.Utility;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * activity class for full story page
 */
public class StoryPageActivity extends BaseActivity {

    private long storyID = -1;
    private String storyName = "";

    /**
     * Wrapper for each paragraph's HTML; the style rule zeroes the margin and padding of all
     * elements, so the text sits flush inside its WebView.
     */
    private final String STORY_HTML_START = "<html><head><style>* {margin:0;padding:0;}</style></head><body>";
    private final String STORY_HTML_END = "</body></html>";
    private final String STORY_TAB = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Used by addSpacesAndTabs: each single break becomes a blank line followed by an indent of
     * five non-breaking spaces.
     */
    private final String STORY_NEWLINE = "<br><br>" + STORY_TAB;

    private SharingHelper mSharingHelper;

    /**
     * Gets one helper per gap between paragraphs in getImageWebView; onDestroy calls onDestroy on
     * each one and then empties the list.
     */
    ArrayList<FBNativeAdHelper> mFBNativeAdHelperList = new ArrayList<FBNativeAdHelper>();

    private AdView adView1;
    private AdView adView2;
    /**
     * The listener sets this to null after the ad is dismissed or fails, which is why onDestroy
     * checks it before destroying.
     */
    InterstitialAd interstitialAd;

    private View mShareStoryLayout;
    private FetchStoryDescriptionTask mFetchStoryDescriptionTask;

    /**
     * Static field read once in onCreate; its value at that moment is what gets handed to
     * SharingHelper.
     */
    public static ContentItem contentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_page);

        mShareStoryLayout = findViewById(R.id.shareStoryLayout);
        mSharingHelper = new SharingHelper(this, contentItem);

        createFacebookBannerAd();
        // Must run before setupActionBar, which shows storyName as the title, and before the task,
        // which queries by storyID.
        getIntentParams(); //get extra info passed to this activity
        setupActionBar();

        //load the story text from the local database or the server
        mFetchStoryDescriptionTask = new FetchStoryDescriptionTask();
        mFetchStoryDescriptionTask.execute();
    }

    @Override
    public void onDestroy() {
        // A story still loading must not add native ad helpers after they are released below.
        mFetchStoryDescriptionTask.cancel(false);
        adView1.destroy();
        adView2.destroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        for (FBNativeAdHelper adHelper : mFBNativeAdHelperList) {
            adHelper.onDestroy();
        }
        mFBNativeAdHelperList.clear();

        super.onDestroy();
    }

    /**
     * onPreExecute adds a spinner and keeps storyPageLayout, doInBackground returns the story text
     * or null, and onPostExecute removes the spinner and builds either the story or the error text
     * in that same layout.
     */
    class FetchStoryDescriptionTask extends AsyncTask<Void, Void, String> {

        private ProgressBar progressBar = null;
        RelativeLayout storyPageLayout = null;

        @Override
        protected void onPreExecute() {

            showLoadingProgressBar();
        }

        private void showLoadingProgressBar() {

            storyPageLayout = (RelativeLayout) findViewById(R.id.storyPageLayout);

            progressBar = new ProgressBar(StoryPageActivity.this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            storyPageLayout.addView(progressBar, params);
        }

        @Override
        protected String doInBackground(Void... params) {

            String url;
            String result;

            // Cache lookup keyed by the story id in the content_id column; only the first matching
            // row is used.
            List<ContentItemDescription> list = ContentItemDescription.find(
                    ContentItemDescription.class, "content_id = ?", "" + storyID);

            if (list.isEmpty()) {

                //init post parameters
                List<NameValuePair> postParams = new ArrayList<>();
                postParams.add(new BasicNameValuePair("i", storyID + ""));

                url = "http://stories.example/tales/get_tale_desc.php";
                result = HttpService.doHttpPostUnzip(url, postParams);

                // Empty replies and replies under 10 characters count as failures, so they are not
                // cached. For example, a 5-character reply becomes null, and onPostExecute then
                // shows the error view.
                if (!Utility.isNullorEmty(result) && result.length() >= 10) {

                    //insert into database for future use
                    ContentItemDescription contentItemDescription =
                            new ContentItemDescription(storyID, result);
                    contentItemDescription.save();
                }
                else {
                    result = null;
                }
            }
            else {
                result = list.get(0).getContentDescription();
            }

            return result;
        }

        private String addSpacesAndTabs(String story) {
            // Example: "a<br>b" becomes five spaces, then "a<br><br>", then five spaces and "b",
            // so every paragraph and line starts indented.
            return STORY_TAB + story.replaceAll("<br>", STORY_NEWLINE);
        }

        private void initStoryPageWebView(WebView storyPageWebView) {

            storyPageWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // The listener returns true, which consumes long presses; together with
            // setLongClickable(false), this keeps users from pressing and holding on the story
            // text.
            storyPageWebView.getSettings().setJavaScriptEnabled(false);
            storyPageWebView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            storyPageWebView.setLongClickable(false);
        }

        /**
         * position is the 1-based section number and names the image file. For example, section 2
         * of story 15 loads 2.jpg from the folder for 15 and Constants.serverImageDir.
         */
        private View getImageWebView(String storyPart, int position) {

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View parentView = vi.inflate(R.layout.list_story_page_item, null, false);

            ImageView imageView = (ImageView) parentView.findViewById(R.id.imageView);

            String imageURL = String.format("%s/%s/%s/%d.jpg",
                    "http://stories.example/tales/res/images", storyID + "", Constants.serverImageDir, position);
            Picasso.with(StoryPageActivity.this)
                    .load(imageURL)
                    .placeholder(R.drawable.poster_loading_image)
                    .error(R.drawable.placeholder_error)
                    .into(imageView);

            if (storyPart.contains("<p>")) {

                // i counts the parts added so far, and the loop breaks after the last one, so n
                // parts get n-1 ad slots. For example, "A<p>B<p>C" yields three WebViews with two
                // ad layouts between them.
                String[] storyParts = storyPart.split("<p>");

                //a native ad slot goes between consecutive paragraphs
                int i = 1;
                for (String _storyPart : storyParts) {

                    if (_storyPart.startsWith("<br>")) {
                        // Drops one leading break so a paragraph does not open with the blank line
                        // that addSpacesAndTabs would make from it.
                        _storyPart = _storyPart.replaceFirst("<br>", "");
                    }

                    addWebView(vi, _storyPart, (ViewGroup) parentView);

                    if (i >= storyParts.length) {
                        break;
                    }
                    i++;

                    LinearLayout ll = createLinearLayout();
                    ((ViewGroup) parentView).addView(ll);
                    // The helper fills this empty layout; keeping it in the list lets onDestroy
                    // release it.
                    mFBNativeAdHelperList.add(new FBNativeAdHelper(StoryPageActivity.this, ll));
                }
            } else {
                addWebView(vi, storyPart, (ViewGroup) parentView);
            }

            return parentView;
        }

        private View createWebView(LayoutInflater vi) {

            return vi.inflate(R.layout.list_webview_item, null, false);
        }

        private void addWebView(LayoutInflater vi, String storyPart, ViewGroup viewGroup) {

            if (storyPart != null) {
                // Whitespace-only parts, such as the empty string left when a section begins with
                // <p>, get no WebView, although an ad slot can still follow them.
                if (storyPart.replaceAll("\\s+", "").length() == 0) {
                    return;
                }
            }

            View view = createWebView(vi);

            WebView webView = (WebView) view.findViewById(R.id.storyWebView);
            initStoryPageWebView(webView);
            // The HTML is loaded from a string with an empty base URL; JavaScript was disabled in
            // initStoryPageWebView.
            webView.loadDataWithBaseURL("", STORY_HTML_START + addSpacesAndTabs(storyPart) + STORY_HTML_END, "text/html", "UTF-8", "");

            viewGroup.addView(view);
        }

        private LinearLayout createLinearLayout() {

            LinearLayout linearLayout = new LinearLayout(StoryPageActivity.this);

            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(LLParams);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            return linearLayout;
        }

        private void parseAndAddImageWebViewLayout(String result) {

            //each section of the story gets its own image
            String[] storyParts = result.split("<imageview/>");
            // count starts at 1 to match the image numbering in getImageWebView, and sections are
            // appended in story order.
            LinearLayout parent = (LinearLayout) findViewById(R.id.linearLayout);

            int count = 1;
            for (String storyPart : storyParts) {

                parent.addView(getImageWebView(storyPart, count));
                count++;
            }

            // The share controls appear only after content has been built, so onShareButtonClick
            // normally finds a first section.
            mShareStoryLayout.setVisibility(View.VISIBLE);
        }

        private void showErrorView() {

            TextView errorTextView = new TextView(StoryPageActivity.this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            errorTextView.setText("Oops! error occurred while loading. Please " +
                    "check your internet connection and try again.");
            errorTextView.setTextColor(Color.parseColor("#757575"));

            // storyPageLayout was set in onPreExecute, which always runs before this method.
            storyPageLayout.addView(errorTextView, params);
        }

        @Override
        protected void onPostExecute(String result) {

            // The spinner is removed on both outcomes before the story or the error text is added.
            storyPageLayout.removeView(progressBar);

            if (result != null) {
                parseAndAddImageWebViewLayout(result);
            }
            else {
                showErrorView();
            }
        }
    }

    /**
     * Shares the image view of the first section. It does nothing while the story container is
     * still empty.
     */
    public void onShareButtonClick(View v) {

        LinearLayout parent = (LinearLayout) findViewById(R.id.linearLayout);
        if (parent.getChildCount() > 0) {
            View linearChild = parent.getChildAt(0);
            mSharingHelper.share((ImageView) linearChild.findViewById(R.id.imageView));
        }
    }

    private void getIntentParams() {

        Intent myIntent = getIntent();
        // A missing id defaults to -1, which fails the check below just as a missing or empty
        // title does.
        storyID = myIntent.getLongExtra("storyID", -1);
        storyName = myIntent.getStringExtra("storyName");

        if (storyID < 1 || Utility.isNullorEmty(storyName)) {
            Utility.finishActivityWithMessage(this, "Oops! something went wrong");
        }
    }

    private void setupActionBar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#ffffff")));

        // Switches the bar to the custom layout inflated next, whose title view is then styled.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        TextView actionBarTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        actionBarTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "JandaManateeSolid.ttf"));
        actionBarTitleTextView.setText(storyName);
        // 11 dip is converted to pixels for the current screen density and passed on as pixels.
        actionBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                11, getResources().getDisplayMetrics()));

        getSupportActionBar().getCustomView().findViewById(R.id.navigationMenuLayout).setVisibility(View.GONE);
        getSupportActionBar().setElevation(0);
        // The custom view sits inside a Toolbar; zero content insets let it use the full width.
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    private void createFacebookBannerAd() {

        adView1 = createFacebookBannerAd(R.id.appAdBannerLayout1);
        adView2 = createFacebookBannerAd(R.id.appAdBannerLayout2);

        loadInterstitialAd();
    }

    /**
     * Adds a 50-high banner to the given container and starts loading it; the returned view is
     * kept so onDestroy can destroy it.
     */
    private AdView createFacebookBannerAd(int layoutResID) {

        AdView adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(layoutResID);
        adContainer.addView(adView);

        adView.loadAd();

        return adView;
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        // The interstitial is shown as soon as it loads. After it is dismissed or fails, it is
        // destroyed and the field is cleared, so it appears at most once per activity instance.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                interstitialAd.destroy();
                interstitialAd = null;
            }

            @Override
            public void onError(Ad ad, AdError adError) {

                interstitialAd.destroy();
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        // Loading runs asynchronously; the listener above decides what happens next.
        interstitialAd.loadAd();
    }
}
