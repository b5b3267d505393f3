package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlevia.tales.activites.EditionActivity;
import com.evlevia.tales.activites.StoryPageActivity;
import com.evlevia.tales.model.database.SharingApp;
import com.evlevia.tales.utils.Constants;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class ShareTest extends AppTest {

    /** The device has the four supported sharing apps, without their share screens. */
    @Before
    public void installSharingApps() throws Exception {
        // FileProvider keeps the folders of the first app it served; each test's app has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        for (String app : new String[]{"com.whatsapp", "com.google.android.gm", "com.facebook.katana", "com.facebook.orca"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Picks the named app in the sharing dialog and returns what the activity started. */
    private Intent pick(Activity activity, String appName) {
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, apps.getCount());
        for (int i = 0; i < apps.getCount(); i++) {
            if (((SharingApp) apps.getItemAtPosition(i)).appName.equals(appName)) {
                click(apps, i);
            }
        }
        runTasks();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Shares a row of the Forest edition (0 the fact, 1 the Geese story) with the named app. */
    private Intent shareRow(int position, String appName) {
        EditionActivity edition = openForest();
        row(list(edition), position).findViewById(R.id.shareButtonLayout).performClick();
        runTasks();
        return pick(edition, appName);
    }

    @Test
    public void whatsAppGetsTheTextAndTheImageThroughTheFileProvider() {
        Intent send = shareRow(1, "WhatsApp");

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Geese\nTwo geese and a tortoise\n"));
        assertEquals(Uri.parse("content://com.evlevia.tales/images/image.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/image.jpg").length() > 0);
    }

    @Test
    public void facebookGoesThroughItsShareDialogWithTheAppLink() {
        Intent share = shareRow(0, "Facebook");

        // the Facebook app has no share screen here, so the dialog falls back to its web feed dialog
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        Bundle arguments = share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("feed", arguments.getString(NativeProtocol.WEB_DIALOG_ACTION));
        assertEquals(Constants.FCM_APP_SHARE_URL, arguments.getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString("link"));
    }

    @Test
    public void messengerGoesThroughItsMessageDialog() {
        Intent message = shareRow(0, "Facebook Messenger");

        // Messenger has no share screen here, so the dialog hands back that it cannot show
        assertEquals(FacebookActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(FacebookActivity.PASS_THROUGH_CANCEL_ACTION, message.getAction());
    }

    @Test
    public void theStoryPageSharesTheStoryWithItsFirstImage() {
        StoryPageActivity page = openStory(openForest(), StoryPageTest.CROW);
        page.findViewById(R.id.shareStoryLayout).performClick();
        runTasks();

        Intent send = pick(page, "Gmail");
        assertEquals("com.google.android.gm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Crow\nA crow and a jar\n"));
    }

    @Test
    public void withNoImageTheOopsMessageShows() {
        View row = row(list(openForest()), 1);
        ((ImageView) row.findViewById(R.id.storyImageView)).setImageDrawable(null);

        row.findViewById(R.id.shareButtonLayout).performClick();

        assertEquals("Oops! something went wrong", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
