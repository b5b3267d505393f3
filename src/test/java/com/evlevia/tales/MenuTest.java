package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evlevia.tales.activites.AboutActivity;
import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.utils.Constants;
import com.evlevia.tales.utils.PersistData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The drawer menu of the home and edition screens, the About screen and the rate prompt. */
public class MenuTest extends AppTest {

    private static void toggleDrawer(AppCompatActivity activity, boolean open) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.getSupportActionBar().getCustomView().findViewById(R.id.navigationMenuLayout).performClick();
        // Robolectric draws no frames: computeScroll is what each frame does for the drawer's slide
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(open, drawer.isDrawerOpen(Gravity.LEFT));
    }

    /** The menu button opens and closes the drawer, whose first five entries mail the entry to us. */
    private static void checkDrawerMenu(AppCompatActivity activity) {
        toggleDrawer(activity, true);
        toggleDrawer(activity, false);

        ListView entries = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < 5; i++) {
            click(entries, i);
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:" + Constants.CONTACT_US_EMAIL_ADDRESS, mail.getDataString());
            assertEquals(entries.getItemAtPosition(i), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        click(entries, 5);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenDrawerMenu() {
        checkDrawerMenu(launchMain());
    }

    @Test
    public void editionScreenDrawerMenu() {
        checkDrawerMenu(openForest());
    }

    @Test
    public void aboutShowsTheImageCreditsInItsWebViewAndRemovesTheSpinner() {
        MainActivity main = launchMain();
        click(main.<ListView>findViewById(R.id.left_drawer), 5);
        AboutActivity about = next(main, AboutActivity.class);

        WebView webView = about.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h3>Image credits</h3>"));
        assertEquals(1, about.<RelativeLayout>findViewById(R.id.aboutAppLayout).getChildCount());
        assertEquals("About App", title(about));
    }

    @Test
    public void backAsksForARatingUntilTheUserRatesThenLeaves() {
        MainActivity main = launchMain();

        main.onBackPressed();
        runTasks();
        assertFalse(main.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(1, PersistData.getIntData(main, Constants.SHARED_PREF_APP_RATING));
        assertEquals(Constants.GOOGLE_PLAY_APP_URL, shadowOf(main).getNextStartedActivity().getDataString());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backLeavesOnceTheUserHasDeclinedToRate() {
        MainActivity main = launchMain();
        main.onBackPressed();
        runTasks();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertEquals(0, PersistData.getIntData(main, Constants.SHARED_PREF_APP_RATING));

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
