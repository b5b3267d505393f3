/*
 * Starts MainActivity with a launcher intent under Robolectric, then polls until the edition list
 * has rows or the status text no longer reads the loading string. It then prints the action-bar
 * title and every edition name, or the status text when no edition arrived.
 */
package com.evlevia.tales;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.model.database.EditionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as the phone does: MainActivity from the launcher, under Robolectric, and prints
 * what the home screen shows once it has loaded. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Uses the same action and category as the home-screen launcher, so the activity receives
        // an ordinary start intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so the views
        // looked up below already exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(R.id.storyListView);
        TextView status = activity.findViewById(R.id.loadingTextView);
        // At most 200 rounds of 50 ms, about ten seconds. The loop ends early once rows appear or
        // the status text changes, for example to an error message.
        for (int i = 0; i < 200 && list.getCount() == 0 && status.getText().toString().equals(activity.getString(R.string.loading)); i++) {
            // idleFor advances the main looper's clock and runs what has come due. The real sleep
            // gives background threads time to deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitleTextView);
        System.out.println("== " + title.getText() + " ==");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(" - " + ((EditionItem) list.getItemAtPosition(i)).getEditionName());
        }
        // With no rows, the status text shows whether loading failed or is still at the loading
        // string after the wait.
        if (list.getCount() == 0) {
            System.out.println(status.getText());
        }
    }
}
