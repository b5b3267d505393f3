/*
 * Shows the items of one edition in a pull-to-refresh list, with a navigation drawer and an
 * interstitial ad. onCreate reads the edition ID and name from the Intent, builds the action bar,
 * list, swipe layout and drawer, and then starts FetchTaleItemsTask, which answers through
 * fetchedInitialItemsCallback. A non-empty result is copied into mContentItems and passed to
 * StartappAdHelper, whose onStartAppAdsLoaded swaps in the list it returns. Tapping a type 1 item
 * sets mShowAd, reloads the interstitial and opens StoryPageActivity, and onResume shows that ad
 * once on return. The like and share buttons find their item by the position stored in the view's
 * tag.
 */
package com.evlevia.tales.activites;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.evlevia.tales.R;
import com.evlevia.tales.adapters.MainContentItemsAdapter;
import com.evlevia.tales.asynctasks.FetchTaleItemsTask;
import com.evlevia.tales.interfaces.ContentItemTaskCallbackHandler;
import com.evlevia.tales.interfaces.StartAppAdLoadedCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.utils.SharingHelper;
import com.evlevia.tales.utils.StartappAdHelper;
import com.evlevia.tales.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class EditionActivity extends BaseActivity implements ContentItemTaskCallbackHandler, SwipeRefreshLayout.OnRefreshListener, StartAppAdLoadedCallbackHandler {

    private String mEditionName = "";
    /**
     * Stays -1 until read from the Intent; getIntentParams treats any value below 1 as invalid.
     */
    private int mEditionID = -1;
    /**
     * Set when a story is opened and cleared in onResume, so the interstitial is shown at most
     * once per opened story.
     */
    private boolean mShowAd = false;
    /**
     * Drawer entries; the drawer click handler opens AboutActivity for index 5 and passes the text
     * of any other entry to Utility.sendEmail, so this order matters.
     */
    private String[] mMenuItems = {"Write a Story", "Submit a Joke", "Send Feedback", "Suggest new feature", "Contact us!", "About App!"};
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private ListView mDrawerList;
    private MainContentItemsAdapter mAdapter;
    /**
     * The list given to the adapter; onStartAppAdsLoaded replaces this reference, and the like
     * handler looks up positions in whichever list it holds then.
     */
    private ArrayList<ContentItem> mContentItems = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edition);

        // Must run before onRefresh, which uses mSwipeRefreshLayout and mEditionID, both set up
        // here.
        configureActivity();

        onRefresh();
        loadInterstitialAd();
    }

    @Override
    public void onRefresh() {
        // Turned off again at the start of fetchedInitialItemsCallback, whatever the result.
        mSwipeRefreshLayout.setRefreshing(true);

        // This method performs the actual data-refresh operation.
        FetchTaleItemsTask fetchTaleItemsTask = new FetchTaleItemsTask(this, mEditionID);
        fetchTaleItemsTask.execute();
    }

    @Override
    public void fetchedInitialItemsCallback(List<ContentItem> contentItems) {
        mSwipeRefreshLayout.setRefreshing(false);

        // An empty list is treated the same as a failure.
        if (Utility.isNullorEmty(contentItems)) {
            findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.loadingTextView)).setText("Error occurred while loading from server. Please check your Internet Connection.");
        } else {

            // Cleared and refilled in place rather than reassigned, so the list object the adapter
            // was built with keeps its contents in step.
            mContentItems.clear();
            mContentItems.addAll(contentItems);

            mAdapter.setContentItems(mContentItems);
            mAdapter.notifyDataSetChanged();

            // The helper gets this activity as its callback handler and reports back through
            // onStartAppAdsLoaded with the list to show.
            StartappAdHelper startappAdHelper = new StartappAdHelper(this, this);
            startappAdHelper.loadAds(mContentItems);

        }
    }

    @Override
    public void onStartAppAdsLoaded(ArrayList<ContentItem> contentItems) {
        // Later lookups in onLikeButtonClicked use this returned list, so its positions must match
        // the rows the adapter shows.
        mContentItems = contentItems;
        mAdapter.setContentItems(mContentItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Set in loadInterstitialAd and set to null by the listener after an error or a dismissal,
     * which is why onResume and onDestroy check it for null.
     */
    InterstitialAd interstitialAd;

    private void loadInterstitialAd() {
        // Every call makes a new ad; the old one is released first, and its listener removed so
        // that it cannot destroy the new one.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        // Set the adListener
        interstitialAd.setAdListener(new InterstitialAdListener() {
            // On an error or a dismissal the ad is destroyed and the field cleared, so a failed or
            // already shown ad is never shown again from onResume.
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                interstitialAd.destroy();
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                interstitialAd.destroy();
                interstitialAd = null;
            }
        });
        // The ad loaded in onCreate is replaced by a fresh one on each story tap, so the ad shown
        // after returning is the one requested at tap time.
        interstitialAd.loadAd();
    }

    private void configureActivity() {
        getIntentParams();
        setupActionBar();
        initListView();
    }

    /**
     * Both extras are put by MainActivity's item click. An ID below 1, including the -1 default
     * when the extra is missing, or a null or empty name ends the activity with a message.
     */
    private void getIntentParams() {
        Intent intent = getIntent();
        mEditionID = intent.getIntExtra("editionID", -1);
        mEditionName = intent.getStringExtra("editionName");
        if (mEditionID < 1 || Utility.isNullorEmty(mEditionName)) {
            Utility.finishActivityWithMessage(this, "Oops! something went wrong!");
        }
    }

    /**
     * The tag must hold an Integer position. The item's liked flag is flipped and saved, and the
     * heart inside the clicked view is swapped; for example, an item at position 3 with liked
     * false becomes liked true and shows R.drawable.liked.
     */
    public void onLikeButtonClicked(View view) {
        int position = (Integer) view.getTag();
        if (mContentItems.size() > position) {
            ContentItem c = mContentItems.get(position);

            c.setLiked(!c.isLiked());
            c.save();

            ImageView likeImageView = (ImageView) view.findViewById(R.id.likeImageView);
            likeImageView.setImageResource(c.isLiked() ? R.drawable.liked : R.drawable.like);
        }
    }

    /**
     * Unlike the like handler, the tag is read through its string form and checked at both ends
     * against the adapter's count.
     */
    public void onShareButtonClicked(View view) {
        int position = Utility.parseInt(view.getTag().toString());
        if (position < 0 || position >= mAdapter.getCount()) {
            Utility.showMessage(this, "Oops! something went wrong");
            return;
        }

        ContentItem contentItem = mAdapter.getItem(position);

        // Climbs four levels from the button to the row view, so this depends on the nesting in
        // the row layout; if that layout changes, the number of getParent calls must change with
        // it.
        View parent = (View) view.getParent().getParent().getParent().getParent();

        ImageView imageView = null;
        // Type 1 items, the ones that open a story page when tapped, keep their picture in
        // storyImageView; every other type uses imageView.
        if (contentItem.getContentType() == 1) {
            imageView = (ImageView) parent.findViewById(R.id.storyImageView);
        } else {
            imageView = (ImageView) parent.findViewById(R.id.imageView);
        }

        new SharingHelper(this, contentItem).share(imageView);
    }

    /**
     * Uses the same custom action bar as the other screens but takes its title from mEditionName,
     * which getIntentParams must have filled first; the menu area in the custom view toggles the
     * drawer.
     */
    private void setupActionBar() {
        //Set up the overall style of action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        //Update the title of current edition
        TextView actionBarTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        actionBarTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "JandaManateeSolid.ttf"));
        actionBarTitleTextView.setText(mEditionName);
        getSupportActionBar().setElevation(0);

        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);

        final View navigationMenuLayout = getSupportActionBar().getCustomView().findViewById(R.id.navigationMenuLayout);
        navigationMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationDrawerClicked(navigationMenuLayout);
            }
        });
    }

    private void initListView() {
        //Set up list view
        listView = (ListView) findViewById(R.id.storyListView);
        listView.setEmptyView(findViewById(R.id.emptyView));
        // The adapter is built on mContentItems with this activity as its handler, and is kept in
        // mAdapter for the click, share and destroy code.
        listView.setAdapter(mAdapter = new MainContentItemsAdapter(this, mContentItems, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                ContentItem contentItem = mAdapter.getItem(position);
                // Only type 1 items react to a tap. StoryPageActivity.contentItem is static and is
                // set before the start, so the new screen can read the whole item as well as the
                // ID and title extras.
                if (contentItem.getContentType() == 1) {
                    mShowAd = true;
                    loadInterstitialAd();
                    StoryPageActivity.contentItem = contentItem;
                    Intent intent = new Intent(EditionActivity.this, StoryPageActivity.class);
                    intent.putExtra("storyID", contentItem.getContentID());
                    intent.putExtra("storyName", contentItem.getContentTitle());
                    startActivity(intent);
                }
            }
        });

        //swipe to refresh listview
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout1);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //Set up drawer layout
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mMenuItems));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 5 matches "About App!" in mMenuItems; any other position, for example
                // 2, calls Utility.sendEmail with that entry's text, "Send Feedback".
                if (position == 5) {
                    startActivity(new Intent(EditionActivity.this, AboutActivity.class));
                } else {
                    Utility.sendEmail(EditionActivity.this, mMenuItems[position]);
                }
            }
        });
    }

    /**
     * Opens the left drawer when it is closed and closes it when it is open.
     */
    public void onNavigationDrawerClicked(View v) {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so they pick up any item state that changed while another screen was in
        // front.
        mAdapter.notifyDataSetChanged();

        // onResume also runs right after onCreate, but mShowAd is false then, so the ad only
        // appears on coming back from a story.
        if (mShowAd) {
            if (interstitialAd != null) interstitialAd.show();
            mShowAd = false;
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before destroy so that no callback runs against the destroyed
        // ad.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }

        // The adapter is detached and the list view removed from its parent before the adapter's
        // own onDestroy runs, then the field is cleared; super.onDestroy runs last.
        listView.setAdapter(null);
        ((ViewGroup) listView.getParent()).removeView(listView);
        mAdapter.onDestroy();
        mAdapter = null;

        super.onDestroy();
    }
}
