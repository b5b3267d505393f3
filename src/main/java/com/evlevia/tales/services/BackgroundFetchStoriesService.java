/*
 * Background service that, when started, checks a persisted busy flag, connectivity, whether
 * BaseActivity reports the app running, and the last saved update date. Only when all checks pass
 * does it start two tasks: one fetches editions, and the other fetches new items and is handed
 * this service as its ContentItemTaskCallbackHandler. When items arrive, it downloads the image of
 * the first story and posts a notification that counts the new items. The busy flag in shared
 * preferences is set on start and cleared by serviceStopped and onDestroy. Today's date is saved
 * only when the day's check completes, so a failed fetch lets a later start retry.
 */
package com.evlevia.tales.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evlevia.tales.R;
import com.evlevia.tales.activites.BaseActivity;
import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.asynctasks.FetchEditionItemsTask;
import com.evlevia.tales.asynctasks.GetStoryUpdatesFromBgTask;
import com.evlevia.tales.interfaces.ContentItemTaskCallbackHandler;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.PersistData;
import com.evlevia.tales.utils.Utility;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BackgroundFetchStoriesService extends Service implements
        ContentItemTaskCallbackHandler {

    /**
     * Off-screen target for the Picasso load, kept in a field so the success callback can read the
     * decoded drawable from it.
     */
    private ImageView placeHolderImageView;
    /**
     * Size of the whole fetched list, stories or not; it sets the notification wording.
     */
    private int numberOfContentItemsFetched;
    /**
     * Set once a fetch begins, so further start commands on this instance do not stop it midway.
     */
    private boolean fetchInProgress;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started and offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int serviceRequestType = Service.START_NOT_STICKY;

        // Do the fetch stories only if there is no other service running and it is online.
        if (!isAnotherServiceRunning() && Utility.isOnline(this) && !BaseActivity.isAppRunning()
                && PersistData.getIntData(getApplicationContext(), Constants.SHARED_PREF_LAST_UPDATED_DATE) != Utility.getTodayDate()) {
            // START_STICKY is returned only while a fetch is in progress; every other start stops
            // right away, unless this instance is still fetching.
            serviceRequestType = Service.START_STICKY;
            fetchInProgress = true;

            // Raises the shared busy flag before the tasks run, so a start that arrives meanwhile
            // fails the isAnotherServiceRunning check.
            serviceStarted();

            //First fetch editions, then do rest of other task
            Log.e("tag", "Calling FetchEditionItemsTask from background thread.");
            new FetchEditionItemsTask(null).execute();

            // Passes this service as the ContentItemTaskCallbackHandler whose
            // fetchedInitialItemsCallback handles the fetched items.
            new GetStoryUpdatesFromBgTask(this).execute();

        } else if (!fetchInProgress) {
            // A refused start on an idle instance ends it at once, while an instance that is
            // already fetching keeps running.
            stopSelf();
        }

        return serviceRequestType;
    }

    private void downloadImage(String imageURL) {

        // Each call creates a new view, which replaces any earlier one in the field.
        placeHolderImageView = new ImageView(this);
        Picasso.with(this).load(imageURL).into(placeHolderImageView, new Callback() {
            @Override
            public void onSuccess() {
                Bitmap bitmap = ((BitmapDrawable) placeHolderImageView.getDrawable()).getBitmap();
                sendNotification(bitmap);

                // Saving the date only after the notification is posted makes onStartCommand skip
                // further fetches until Utility.getTodayDate() returns a different value.
                PersistData.setIntData(getApplicationContext(), Constants.SHARED_PREF_LAST_UPDATED_DATE, Utility.getTodayDate());
                serviceStopped();
            }

            @Override
            public void onError() {
                // On failure the date is not saved, so the next start on the same day tries again.
                serviceStopped();
            }
        });
    }

    @Override
    public void fetchedInitialItemsCallback(List<ContentItem> contentItems) {

        // A null list stops the service without saving the date, so a later start retries the
        // fetch.
        if (contentItems != null) {

            boolean storyItemLoaded = false;

            for (ContentItem currentContentItem : contentItems) {

                // Content type 1 is a story
                if (currentContentItem.getContentType() == 1) {

                    storyItemLoaded = true;

                    // Example: content id 42 yields the base path, then 42, then
                    // Constants.serverImageDir, then 1.jpg, joined by slashes.
                    String imageUrl = String.format("%s/%s/%s/%d.jpg",
                            "http://tales.example/res/images", "" + currentContentItem.getContentID(),
                            Constants.serverImageDir, 1);

                    // Counts every fetched item, not just stories, so a list of 3 items that holds
                    // one story yields "3 new stories added".
                    numberOfContentItemsFetched = contentItems.size();

                    downloadImage(imageUrl);
                    // Only the first story's image is downloaded, and one notification covers the
                    // whole list.
                    break;
                }
            }

            // If the story content not found then done the service.
            if (!storyItemLoaded) {
                // Finding no story, including with an empty list, still counts as done for today,
                // so no fetch runs again until the date changes.
                PersistData.setIntData(getApplicationContext(), Constants.SHARED_PREF_LAST_UPDATED_DATE, Utility.getTodayDate());

                serviceStopped();
            }

        } else {
            serviceStopped();
        }
    }

    private void sendNotification(Bitmap bigPictureBitmap) {
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

        String notificationTitle = "";
        // The count is at least 1 here because a story was found; exactly 1 selects the singular
        // wording, while 4 gives "4 new stories added".
        if (numberOfContentItemsFetched == 1) {
            notificationTitle = "New Story added";
        } else {
            notificationTitle = "New Stories added";
        }

        String notificationText = "";
        if (numberOfContentItemsFetched == 1) {
            notificationText = "1 new story added";
        } else {
            notificationText = numberOfContentItemsFetched + " new stories added";
        }

        //Params : this, request code, intent, pending intent flag
        Intent resultIntent = new Intent(this, MainActivity.class);

        // FLAG_UPDATE_CURRENT reuses a matching pending intent and updates its extras, so each
        // notification opens MainActivity the same way.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // Before Jelly Bean the builder has neither build() nor BigPictureStyle, so
        // getNotification() is used and the story image is left out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(resultPendingIntent).setAutoCancel(true);
            notification = builder.getNotification();
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(largeIconBitmap)
                    .setStyle(new Notification.BigPictureStyle().setSummaryText(notificationText).bigPicture(bigPictureBitmap))
                    .setContentIntent(resultPendingIntent).setAutoCancel(true);

            notification = builder.build();
        }

        // Hide the small icon shown next to the large icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Looks up the platform's right_icon view id by name; a result of 0 means the platform
            // has no such view, so nothing is hidden.
            int smallIconViewId = this.getResources()
                    .getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            if (smallIconViewId != 0) {
                // Each layout may be null depending on the style and platform, so each one is
                // checked before it is hidden.
                if (notification.contentView != null)
                    notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);

                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);

                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
            }
        }

        // Get an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification
        // manager.
        mNotificationManager.notify(1, notification);

    }

    /**
     * The flag lives in shared preferences rather than in a field, so it outlasts this instance; a
     * value of 1 means busy.
     */
    private boolean isAnotherServiceRunning() {
        return PersistData.getIntData(getApplicationContext(), Constants.SHARED_PREF_BG_PULL_SERVICE_ACTIVE) == 1;
    }

    private void serviceStarted() {
        Log.e("tag", "background service started");
        PersistData.setIntData(getApplicationContext(), Constants.SHARED_PREF_BG_PULL_SERVICE_ACTIVE, 1);
    }

    /**
     * Clears the flag before stopSelf, which lets the next start command pass the busy check.
     */
    private void serviceStopped() {
        Log.e("tag", "background service stopped");
        PersistData.setIntData(getApplicationContext(), Constants.SHARED_PREF_BG_PULL_SERVICE_ACTIVE, 0);

        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Resets the flag whenever the service is destroyed, which covers exits that did not go
        // through serviceStopped.
        PersistData.setIntData(getApplicationContext(), Constants.SHARED_PREF_BG_PULL_SERVICE_ACTIVE, 0);
    }
}
