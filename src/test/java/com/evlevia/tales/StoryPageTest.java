package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevia.tales.activites.EditionActivity;
import com.evlevia.tales.activites.StoryPageActivity;
import com.evlevia.tales.model.database.ContentItemDescription;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdView;

import org.junit.Test;

public class StoryPageTest extends AppTest {

    /** Position of the Crow story (id 1) in the Forest edition, after the fact, three stories and an ad. */
    static final int CROW = 5;
    /** Position of the Lion story (id 2), which has no text in the test data. */
    static final int LION = 3;

    private static String webText(View view) {
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

    private static boolean showsError(StoryPageActivity page) {
        ViewGroup layout = page.findViewById(R.id.storyPageLayout);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof TextView && ((TextView) last).getText().toString().startsWith("Oops! error occurred while loading.");
    }

    @Test
    public void showsEachSectionWithItsImageAndItsParagraphsThenReadsTheCachedText() {
        EditionActivity edition = openForest();
        StoryPageActivity page = openStory(edition, CROW);

        assertEquals("Crow", title(page));
        LinearLayout sections = page.findViewById(R.id.linearLayout);
        assertEquals(2, sections.getChildCount());
        ViewGroup first = (ViewGroup) sections.getChildAt(0);
        // image, paragraph, ad slot, paragraph
        assertEquals(4, first.getChildCount());
        assertTrue(first.getChildAt(0) instanceof ImageView);
        assertTrue(webText(first.getChildAt(1)).contains("Crow one."));
        assertTrue(first.getChildAt(2) instanceof LinearLayout);
        assertTrue(webText(first.getChildAt(3)).contains("Crow two."));
        ViewGroup second = (ViewGroup) sections.getChildAt(1);
        assertEquals(6, second.getChildCount());
        // the break that opens a paragraph is dropped, the others become paragraph gaps
        assertTrue(webText(second.getChildAt(3)).contains("<body>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Crow four.</body>"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.shareStoryLayout).getVisibility());
        assertEquals(1, ContentItemDescription.count(ContentItemDescription.class));

        stopServer();
        LinearLayout again = openStory(edition, CROW).findViewById(R.id.linearLayout);
        assertEquals(2, again.getChildCount());
    }

    @Test
    public void showsTheErrorViewWhenTheServerIsDown() {
        EditionActivity edition = openForest();
        stopServer();

        assertTrue(showsError(openStory(edition, CROW)));
    }

    @Test
    public void aReplyUnderTenCharactersIsAnErrorAndIsNotCached() {
        serve(dataWith("text|2|Too short"));
        StoryPageActivity page = openStory(openForest(), LION);

        assertTrue(showsError(page));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.linearLayout)).getChildCount());
        assertEquals(0, ContentItemDescription.count(ContentItemDescription.class));
    }

    @Test
    public void startUpServicesRunAndTheAdsFailQuietlyWithoutANetwork() {
        StoryPageActivity page = openStory(openForest(), CROW);

        assertTrue(FacebookSdk.isInitialized());
        assertTrue(page.<LinearLayout>findViewById(R.id.appAdBannerLayout1).getChildAt(0) instanceof AdView);
        assertTrue(page.<LinearLayout>findViewById(R.id.appAdBannerLayout2).getChildAt(0) instanceof AdView);
        ViewGroup first = (ViewGroup) page.<LinearLayout>findViewById(R.id.linearLayout).getChildAt(0);
        assertEquals(0, ((ViewGroup) first.getChildAt(2)).getChildCount());
    }
}
