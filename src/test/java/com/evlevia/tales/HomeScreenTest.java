/*
 * Checks MainActivity's first screen: the action-bar title, the drawer and its entries, editions
 * listed newest first with posters loaded from the server, and a refresh that asks only for
 * editions newer than the cached ones. It also covers the error state when no server is running
 * and whether the update dialog appears, depending on the served version.
 */
package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.model.database.EditionItem;
import com.evlevia.tales.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeScreenTest extends AppTest {

    /**
     * Reads the names from freshly built rows, so the result follows the adapter's data in list
     * order.
     */
    private static List<String> editionNames(MainActivity main) {
        ListView list = list(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(text(row(list, i), R.id.storyNameTextView));
        }
        return names;
    }

    @Test
    public void startsWithItsActionBarDrawerAndList() {
        MainActivity main = launchMain();

        assertEquals("Tales", title(main));
        assertNotNull(main.<DrawerLayout>findViewById(R.id.drawer_layout));
        // The drawer list holds six entries.
        assertEquals(6, main.<ListView>findViewById(R.id.left_drawer).getCount());
        assertNotNull(list(main).getAdapter());
    }

    @Test
    public void listsEditionsNewestFirstWithPostersAndRefreshAsksOnlyForNewerOnes() throws Exception {
        MainActivity main = launchMain();
        // River, id 2, comes before Forest, id 1.
        assertEquals(Arrays.asList("River", "Forest"), editionNames(main));
        final ImageView poster = row(list(main), 0).findViewById(R.id.storyImageView);
        // the stand-in's image is 64 pixels wide, the app's placeholders 96
        waitFor(() -> ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth() == 64);

        // the server still holds editions 1 and 2: asked for all, they would show twice
        serve(dataWith("edition|3|13|Mountain"));
        main.onRefresh();
        runTasks();

        assertEquals(Arrays.asList("Mountain", "River", "Forest"), editionNames(main));
        // Three rows and three stored editions: edition 3 was added once, and editions 1 and 2
        // were not added again.
        assertEquals(3, EditionItem.count(EditionItem.class));
    }

    @Test
    public void showsTheErrorTextWhenTheServerIsDown() {
        // The server is stopped before launch, so the very first load fails. The spinner must also
        // be hidden.
        stopServer();
        MainActivity main = launchMain();

        assertEquals(0, list(main).getCount());
        assertEquals(View.GONE, main.findViewById(R.id.loadingProgressBar).getVisibility());
        assertEquals("Error occurred while loading from server. Please check your Internet Connection.",
                text(main.getWindow().getDecorView(), R.id.loadingTextView));
    }

    @Test
    public void updateDialogOpensTheStorePageWhenTheServedVersionIsNewer() {
        // A served version of 2 is newer than the app's own, so launching shows the update dialog.
        serve(dataWith("version|2"));
        MainActivity main = launchMain();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();

        // The positive button goes through openStorePage, so the started intent's data is the
        // store URL.
        assertEquals(Constants.GOOGLE_PLAY_APP_URL, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void noUpdateDialogWhenTheServedVersionIsNotNewer() {
        launchMain();

        // With version 1 served, no dialog was shown, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
