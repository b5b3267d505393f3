/*
 * Tests EditionActivity against the served data: the row order, where the ad row falls, toggling a
 * like and its stored state, image binding when a fact row is reused, refresh that only adds newer
 * items, and the error state when the server is down. Most cases open the Forest edition from the
 * home screen through the AppTest helpers. They then inspect rows built by calling the adapter's
 * getView directly, which renders a row without it being on screen.
 */
package com.evlevia.tales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlevia.tales.activites.EditionActivity;
import com.evlevia.tales.activites.MainActivity;
import com.evlevia.tales.adapters.MainContentItemsAdapter;
import com.evlevia.tales.model.database.ContentItem;
import com.evlevia.tales.utils.StartappAdHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class EditionTest extends AppTest {

    /**
     * List rows hold ContentItem objects, including the ad entry.
     */
    private static ContentItem item(ListView list, int position) {
        return (ContentItem) list.getItemAtPosition(position);
    }

    @Test
    public void listsItsStoriesAndFactsNewestFirstWithAnAdRowAfterThreeStories() {
        EditionActivity edition = openForest();
        ListView list = list(edition);

        assertEquals("Forest", title(edition));
        // fact 5, stories 4 3 2, an ad, story 1
        assertEquals(6, list.getCount());
        // Position 4 is the ad: the three stories at positions 1 to 3 come before it, and story 1
        // follows at position 5.
        assertTrue(item(list, 4).isAd());
        assertEquals(1, item(list, 5).getContentID());
        // The refresh spinner must be off once the tasks have finished.
        assertFalse(edition.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh_layout1).isRefreshing());

        View fact = row(list, 0);
        assertEquals(View.VISIBLE, fact.findViewById(R.id.listFactItem).getVisibility());
        assertEquals(View.GONE, fact.findViewById(R.id.listStoryItem).getVisibility());
        assertEquals("Owls turn their heads", text(fact, R.id.contentTextView));
        // the first fact of its run has the header, and the gap before the stories that follow
        assertEquals("Do you know?", text(fact, R.id.headerTextView));
        assertEquals(View.VISIBLE, fact.findViewById(R.id.headerTextView).getVisibility());
        assertEquals(View.GONE, fact.findViewById(R.id.separatorView).getVisibility());
        assertEquals(View.VISIBLE, fact.findViewById(R.id.factItemGapView).getVisibility());
        View story = row(list, 1);
        assertEquals(View.VISIBLE, story.findViewById(R.id.listStoryItem).getVisibility());
        assertEquals("Geese", text(story, R.id.storyNameTextView));
        assertEquals("Two geese and a tortoise", text(story, R.id.storyDescriptionTextView));
        // the ad row is the native ad's own container, not a story row
        assertFalse(row(list, 4).getId() == R.id.storyItem);
    }

    @Test
    public void anAdRowFollowsOnlyAThirdStoryInARow() {
        ArrayList<ContentItem> items = new ArrayList<>();
        // The types are 1,1,2,1,1,1,1. The type 2 item at index 2 breaks the first run, so indices
        // 3 to 5 are the first three stories in a row. The ad goes after index 5, at position 6 of
        // the output, and the single story left after it is too few for a second ad.
        for (int type : new int[]{1, 1, 2, 1, 1, 1, 1}) {
            items.add(new ContentItem(items.size() + 1, type, "", "", ""));
        }
        final List<ContentItem> shown = new ArrayList<>();

        // The helper passes its finished list to the callback, and shown collects it.
        new StartappAdHelper(RuntimeEnvironment.getApplication(), shown::addAll).loadAds(items);

        assertEquals(8, shown.size());
        assertTrue(shown.get(6).isAd());
        assertEquals(1, shown.stream().filter(ContentItem::isAd).count());
    }

    @Test
    public void likeTogglesSavesAndSwapsTheIcon() {
        ListView list = list(openForest());
        // Row 1 is the Geese story, whose content id is 4.
        View likeButton = row(list, 1).findViewById(R.id.likeViewLayout);

        likeButton.performClick();
        assertTrue(ContentItem.find(ContentItem.class, "content_id = ?", "4").get(0).isLiked());
        assertEquals(R.drawable.liked, likeIcon(likeButton));
        // A freshly built row also shows the liked icon, so the new state lives in the item and
        // not only in the clicked view.
        assertEquals(R.drawable.liked, likeIcon(row(list, 1)));

        likeButton.performClick();
        assertFalse(ContentItem.find(ContentItem.class, "content_id = ?", "4").get(0).isLiked());
        assertEquals(R.drawable.like, likeIcon(likeButton));

        // a fact row shows its own card's like button
        row(list, 0).findViewById(R.id.listFactItem).findViewById(R.id.likeViewLayout).performClick();
        assertEquals(R.drawable.liked, likeIcon(row(list, 0).findViewById(R.id.listFactItem)));
    }

    @Test
    public void aFactRowReboundBeforeItsImageArrivesKeepsTheNewFactsPicture() throws InterruptedException {
        // Adds item 9, a type 3 quote in edition 2, so that its image URL is served.
        serve(dataWith("item|9|2|3|Quote|Well begun is half done"));
        EditionActivity edition = openForest();
        ListView list = list(edition);
        ArrayList<ContentItem> items = new ArrayList<>();
        items.add(new ContentItem(9, 3, "", "", "Well begun is half done"));
        items.add(new ContentItem(6, 2, "", "", "Which fish plays the piano?"));
        // A separate adapter over two fact-type items, so views can be bound and rebound without
        // going through the activity's list.
        MainContentItemsAdapter adapter = new MainContentItemsAdapter(edition, items, edition);

        // The view first bound to the quote at position 0 is rebound to the joke at position 1
        // before the quote's image can arrive.
        ImageView rebound = adapter.getView(1, adapter.getView(0, null, list), list).findViewById(R.id.imageView);
        // A fresh view for the quote. The test waits on its image load.
        ImageView quote = adapter.getView(0, null, list).findViewById(R.id.imageView);
        // 64 pixels is the width of the served image, which tells it apart from the placeholders.
        waitFor(() -> ((BitmapDrawable) quote.getDrawable()).getBitmap().getWidth() == 64);
        // that image may have come from the memory cache: the first download lands up to a batch later
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }

        // The rebound view must still show the joke's drawable and not the quote's late download.
        assertEquals(R.drawable.jokes1, shadowOf(rebound.getDrawable()).getCreatedFromResId());
    }

    private static int likeIcon(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.likeImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refreshKeepsTheCachedItemsAndAddsOnlyNewerOnes() {
        EditionActivity edition = openForest();
        ListView list = list(edition);

        // A refresh with nothing new on the server keeps the same six rows and adds no duplicates.
        edition.onRefresh();
        runTasks();
        assertEquals(6, list.getCount());

        // Adds item 7, a joke in Forest that is newer than every cached item.
        serve(dataWith("item|7|1|2|Joke|Why did the owl sit out the quiz?"));
        edition.onRefresh();
        runTasks();
        // There are seven rows, with the new item first. The database holds six Forest items: the
        // five from DATA plus item 7.
        assertEquals(7, list.getCount());
        assertEquals(7, item(list, 0).getContentID());
        assertEquals(6, ContentItem.count(ContentItem.class, "edition_id = ?", new String[]{"1"}));
    }

    @Test
    public void showsTheErrorTextWhenTheServerIsDown() {
        MainActivity main = launchMain();
        // The server is stopped after the home list has loaded, so only the edition's own fetch
        // fails.
        stopServer();
        EditionActivity edition = openForest(main);

        assertEquals(0, list(edition).getCount());
        assertEquals("Error occurred while loading from server. Please check your Internet Connection.",
                text(edition.getWindow().getDecorView(), R.id.loadingTextView));
        assertFalse(edition.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh_layout1).isRefreshing());
    }
}
