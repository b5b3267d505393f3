/*
 * The launch screen lists editions in a pull-to-refresh list, each with a poster image, and opens
 * EditionActivity for the tapped edition. onCreate sets up crash reporting, screen density and the
 * Facebook SDK, builds the action bar, list, swipe layout and drawer, and then starts
 * FetchEditionItemsTask, an update check and a repeating background fetch alarm. The fetch task
 * reports back through onEditionsRecieved or onLoadingEditionsErrorOccurred. onEditionsRecieved
 * replaces mEditionItems, which the inner EditionsAdapter reads directly for its count, items and
 * rows. Back is intercepted to ask for a rating while the stored rating is negative.
 */
package com.evlevia.tales.activites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.evlevia.tales.R;
import com.evlevia.tales.asynctasks.FetchEditionItemsTask;
import com.evlevia.tales.asynctasks.FindAppUpdateAvailableTask;
import com.evlevia.tales.interfaces.EditionItemsCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.model.database.EditionItem;
import com.evlevia.tales.services.BackgroundFetchStoriesService;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.PersistData;
import com.evlevia.tales.utils.SharingHelper;
import com.evlevia.tales.utils.Utility;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements EditionItemsCallbackHandler, SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private EditionsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mDrawerList;

    private SharingHelper mSharingHelper;
    private String[] mMenuItems = {"Write a Story", "Submit a Joke", "Send Feedback", "Suggest new feature", "Contact us!", "About App!"};

    private ArrayList<ContentItem> mContentItems = new ArrayList<>();
    /**
     * Starts empty, so the adapter reports zero rows until the first fetch; onEditionsRecieved
     * swaps in the received list.
     */
    private ArrayList<EditionItem> mEditionItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated, so failures in the rest of
        // onCreate are covered.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        Utility.determineScreenDensity(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());


        setupActionBar();

        // Must run before onRefresh, because onRefresh uses mSwipeRefreshLayout, which is only
        // assigned in initListView.
        initListView();

        onRefresh();
        new FindAppUpdateAvailableTask(this, getSupportFragmentManager()).execute();

        setRepeatingAlarm();
    }


    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);

        // This method performs the actual data-refresh operation.
        // The callbacks call setRefreshing(false) when it's finished.
        FetchEditionItemsTask fetchEditionItemsTask = new FetchEditionItemsTask(this);
        fetchEditionItemsTask.execute();
    }


    @Override
    public void onBackPressed() {
        // While the stored rating is negative, back shows the rating dialog and the activity stays
        // open; once a value of 0 or more is stored, back behaves normally.
        int rating = PersistData.getIntData(this, Constants.SHARED_PREF_APP_RATING);
        if (rating < 0) {

            Utility.showAppRatingDialog(getSupportFragmentManager());

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses the same custom action bar layout and font as the other screens but keeps the layout's
     * own title text; tapping navigationMenuLayout toggles the drawer.
     */
    private void setupActionBar() {
        //Set up the overall style of action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

        //Set the font of the title
        TextView actionBarTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        actionBarTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "JandaManateeSolid.ttf"));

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

    @Override
    public void onEditionsRecieved(List<EditionItem> editionItems) {
        mSwipeRefreshLayout.setRefreshing(false);

        mEditionItems = (ArrayList<EditionItem>) editionItems;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadingEditionsErrorOccurred() {
        mSwipeRefreshLayout.setRefreshing(false);

        findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.loadingTextView)).setText("Error occurred while loading from server. Please check your Internet Connection.");
    }

    private void initListView() {
        //Set up list view
        listView = (ListView) findViewById(R.id.storyListView);
        listView.setEmptyView(findViewById(R.id.emptyView));
        // The adapter is given null; it reads mEditionItems, not a list of its own.
        listView.setAdapter(mAdapter = new EditionsAdapter(this, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The tapped edition's ID and name go into the extras that
                // EditionActivity.getIntentParams checks; an ID below 1 or an empty name makes
                // that screen close.
                EditionItem ei = mAdapter.getItem(position);

                Intent intent = new Intent(MainActivity.this, EditionActivity.class);
                intent.putExtra("editionID", ei.getEditionId());
                intent.putExtra("editionName", ei.getEditionName());

                startActivity(intent);

            }
        });

        //swipe to refresh listview
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //Set up drawer layout
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mMenuItems));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same drawer mapping as in EditionActivity: index 5 opens AboutActivity, and
                // other entries send their text to Utility.sendEmail.
                if (position == 5) {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                } else {
                    Utility.sendEmail(MainActivity.this, mMenuItems[position]);
                }
            }
        });
    }

    /**
     * The PendingIntent, with request code 0 and no flags, matches the one made on earlier
     * launches. AlarmManager cancels an alarm set with an equal PendingIntent before setting the
     * new one, so each launch reschedules the single alarm instead of adding another.
     */
    private void setRepeatingAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_HALF_DAY.
        Intent alertIntent = new Intent(this, BackgroundFetchStoriesService.class);

        PendingIntent alarmIntent = PendingIntent.getService(this, 0, alertIntent, 0);
        // The first run is half a day from now in elapsed realtime, then about every 12
        // hours, waking the device; the system may batch these calls.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, alarmIntent);
    }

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
        // Redraws the rows when the screen comes back to the front.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The super constructor gets no data and a -1 resource, and getItem, getCount and getView are
     * overridden to read the outer mEditionItems. Replacing that list and calling
     * notifyDataSetChanged is therefore enough to refresh the screen.
     */
    public class EditionsAdapter extends ArrayAdapter<EditionItem> {

        public EditionsAdapter(Context c, ArrayList<EditionItem> list) {
            super(c, -1);
        }

        @Override
        public EditionItem getItem(int pos) {
            return mEditionItems.get(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EditionItem ei = mEditionItems.get(position);

            // A row is inflated only when there is no recycled view to reuse; the tag is set on
            // every call, so a recycled row carries the edition ID of its new position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_edition_item, parent, false);
            }

            convertView.setTag(ei.getEditionId());

            ImageView storyImageView = (ImageView) convertView.findViewById(R.id.storyImageView);
            TextView storyTextView = (TextView) convertView.findViewById(R.id.storyNameTextView);

            // A null edition name is shown as an empty title.
            storyTextView.setText(ei.getEditionName() == null ? "" : ei.getEditionName());

            String loc = "http://content.example/tales/res/images";
            int pageNumber = 1;
            // e.g. ".../images/42/<dir>/1.jpg" for poster 42.
            String imageURL = String.format("%s/%s/%s/%d.jpg", loc, "" + ei.getEditionPosterID(), Constants.serverImageDir, pageNumber);
            // Picasso loads the image asynchronously and shows the loading drawable meanwhile and
            // the error drawable on failure; a new request into a recycled ImageView replaces the
            // earlier request for that view.
            Picasso.with(MainActivity.this)
                    .load(imageURL)
                    .placeholder(R.drawable.poster_loading_image)
                    .error(R.drawable.placeholder_error)
                    .into(storyImageView);

            return convertView;
        }

        @Override
        public int getCount() {
            return mEditionItems.size();
        }
    }
}
