/*
 * Checks the background story fetch. Leaving MainActivity sets a half-day alarm for
 * BackgroundFetchStoriesService, and a connectivity broadcast starts that service, which the test
 * then builds and runs itself. Each case tells a full run from an early stop by reading the stored
 * lastUpdatedDate and bgPullServiceActive values, the ContentItem table and the posted
 * notifications. Preferences written in one step persist for the rest of the test. The guard test
 * therefore sets them in order and checks after each broadcast that the service stopped itself.
 */
package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.services.BackgroundFetchStoriesService;
import com.evlevia.tales.utils.PersistData;
import com.evlevia.tales.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class BackgroundFetchTest extends AppTest {

    /**
     * The app's own application object, so preferences and broadcasts sent through it are the ones
     * the app sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The user opens the app, which sets the alarm, and leaves it. */
    private MainActivity openAndLeaveTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        // pause and stop move the activity out of the foreground. launchMain leaves it resumed
        // instead, which the early-stop test uses as the in-front case.
        return main.pause().stop().get();
    }

    /** Sends a connectivity change and runs the service that it starts, as the system would. */
    private BackgroundFetchStoriesService connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast receiver runs on the main looper, so the looper must be idled before the
        // started service can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundFetchStoriesService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService. create() and startCommand with flags 0 and start
        // id 1 run the service's lifecycle as the system would.
        BackgroundFetchStoriesService service = Robolectric.buildService(BackgroundFetchStoriesService.class, started)
                .create().startCommand(0, 1).get();
        runTasks();
        return service;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theHalfDayAlarmAndAConnectivityChangeFetchNewStoriesAndPostOneNotification() throws Exception {
        MainActivity main = openAndLeaveTheApp();
        ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats every twelve hours, and its pending intent must name the service.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval);
        assertEquals(BackgroundFetchStoriesService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        BackgroundFetchStoriesService service = connectivityChange();
        // waitFor keeps the main looper running while work on other threads finishes, so the
        // notification may arrive after runTasks has returned.
        waitFor(() -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        // The count is 6 because all six items in DATA are new to the empty database, including
        // the fact and the joke.
        assertEquals("6 new stories added", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A run that found new items stores today's date, and it resets the active flag to 0 when
        // it ends.
        assertEquals(Utility.getTodayDate(), PersistData.getIntData(service, "lastUpdatedDate"));
        assertEquals(0, PersistData.getIntData(service, "bgPullServiceActive"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsAtOnceWhenTheAppIsInFrontItRanTodayOrAnotherRunIsActive() {
        // MainActivity stays resumed, so the app is in front and the service stops at once.
        launchMain();
        assertTrue(shadowOf(connectivityChange()).isStoppedBySelf());

        openAndLeaveTheApp();
        // Today's date is already stored, so the service stops. Next, an old date of 0 together
        // with the active flag set to 1 must stop it as well.
        PersistData.setIntData(app, "lastUpdatedDate", Utility.getTodayDate());
        assertTrue(shadowOf(connectivityChange()).isStoppedBySelf());

        PersistData.setIntData(app, "lastUpdatedDate", 0);
        PersistData.setIntData(app, "bgPullServiceActive", 1);
        assertTrue(shadowOf(connectivityChange()).isStoppedBySelf());

        // None of the three runs fetched anything, so no items were stored and no notification was
        // posted.
        assertEquals(0, ContentItem.count(ContentItem.class));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void anOfflineConnectivityChangeStartsNothing() {
        // With a null active network, the broadcast must not start the service at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nothingNewerOnTheServerPostsNothingAndLeavesTheDate() {
        openAndLeaveTheApp();
        // A cached item with id 99, higher than every served id, so the server has nothing newer
        // to offer.
        new ContentItem(99, 1, "99", "Cached", "A story fetched before", 1).save();

        BackgroundFetchStoriesService service = connectivityChange();

        assertTrue(notifications().isEmpty());
        // -1 is what PersistData returns for a key that was never set, so the date was not
        // written.
        assertEquals(-1, PersistData.getIntData(service, "lastUpdatedDate"));
        assertEquals(0, PersistData.getIntData(service, "bgPullServiceActive"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newItemsWithoutAStoryStoreTheDateAndPostNothing() {
        // Only one item is served, a type 4 fact, so the run finds new content but no story to
        // announce.
        serve("version|1", "edition|1|11|Forest", "item|5|1|4|Do you know?|Owls turn their heads");
        openAndLeaveTheApp();

        BackgroundFetchStoriesService service = connectivityChange();

        assertTrue(notifications().isEmpty());
        assertEquals(Utility.getTodayDate(), PersistData.getIntData(service, "lastUpdatedDate"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
