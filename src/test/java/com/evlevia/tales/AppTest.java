package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevia.tales.activites.EditionActivity;
import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.activites.StoryPageActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs the app on a Robolectric device without Play services, talking to the content server
 * stand-in on this machine, which serves the test data below (fields split by |).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Edition 2 is newer and lists first. Edition 1 holds four stories (type 1) and a fact (type
     * 4), the rows the edition tests count. Version 1 brings no update dialog; version 2 does.
     */
    static final String[] DATA = {
            "version|1",
            "edition|1|11|Forest",
            "edition|2|12|River",
            "item|1|1|1|Crow|A crow and a jar",
            "item|2|1|1|Lion|A lion and a mouse",
            "item|3|1|1|Ant|An ant and a dove",
            "item|4|1|1|Geese|Two geese and a tortoise",
            "item|5|1|4|Do you know?|Owls turn their heads",
            "item|6|2|2|Joke|Which fish plays the piano?",
            "text|1|Crow one.<p>Crow two.<imageview/>Crow three.<p><br>Crow four.<p>Crow five."};

    private static ContentServer server;
    private static Path data;
    /**
     * AsyncTasks wait in this queue until runTasks runs them, so each test decides when loading
     * ends.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startDeviceAndServer() throws IOException {
        // Binding to that Play services action fails, as on a device without Play services.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The data is rewritten before every test, so one test's serve(...) never carries over to
        // the next.
        serve(DATA);
        // The server is kept across tests and is started again only after stopServer has cleared
        // it.
        if (server == null) {
            server = new ContentServer(data);
            server.start(80);
        }
    }

    /**
     * Audience Network's ad requests run on its own threads and ask Play services first: a request
     * must end while its test's device still refuses that binding, not in the next test.
     */
    @After
    public void letTheAdRequestsEnd() throws InterruptedException {
        // 200 × 25 ms caps the wait near 5 s; a request still running after that is left alone.
        for (int i = 0; i < 200 && adRequestRunning(); i++) {
            Thread.sleep(25);
        }
    }

    private static boolean adRequestRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Any thread with a frame in this package counts as a running request.
                if (frame.getClassName().startsWith("com.facebook.ads.internal.server.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Replaces the data that the server stand-in serves. */
    static void serve(String... records) {
        try {
            if (data == null) {
                // One temp file is reused, so every later write changes what the already running
                // server serves.
                data = Files.createTempFile("tales", ".txt");
            }
            // Tabs are the real field separator; | only keeps the test data readable. Each record
            // is one line.
            Files.write(data, String.join("\n", records).replace('|', '\t').getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The test data with more records after it; a later version or text overrides the earlier one. */
    static String[] dataWith(String... records) {
        // The extra records go after DATA: dataWith("version|2") gives 11 records with the newer
        // version last.
        String[] all = Arrays.copyOf(DATA, DATA.length + records.length);
        System.arraycopy(records, 0, all, DATA.length, records.length);
        return all;
    }

    /** Stops the server stand-in; the next test starts it again. */
    static void stopServer() {
        server.stop();
        server = null;
    }

    /** Runs the app's AsyncTasks and what they hand to the main thread, until nothing is left. */
    void runTasks() {
        do {
            // Idling first lets posted main-thread work queue its tasks. The loop repeats until a
            // pass runs no task, because one task's result can start another.
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    /** Lets the main thread run while work on other threads (Picasso's downloads) goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // Fails the test if the condition still does not hold after about 5 s.
        assertTrue(condition.getAsBoolean());
    }

    MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        return main;
    }

    /** Starts the activity that the given one has asked for, as the system would. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the started class first, so a wrong screen fails here rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        runTasks();
        return activity;
    }

    /** Taps the Forest edition, second on the home screen after the newer River. */
    EditionActivity openForest(MainActivity main) {
        click(list(main), 1);
        return next(main, EditionActivity.class);
    }

    EditionActivity openForest() {
        return openForest(launchMain());
    }

    StoryPageActivity openStory(EditionActivity edition, int position) {
        click(list(edition), position);
        return next(edition, StoryPageActivity.class);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.storyListView);
    }

    static View row(ListView list, int position) {
        // Builds a new row without recycling; the row is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // The row's id is passed as its position.
        list.performItemClick(row(list, position), position, position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String title(AppCompatActivity activity) {
        return text(activity.getSupportActionBar().getCustomView(), R.id.actionBarTitleTextView);
    }
}
