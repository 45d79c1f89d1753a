/*
 * Checks search from the main screen's discover tab through SearchIndexActivity to
 * SearchListActivity against the test server. Screens are built with Robolectric, and the intent
 * each tap starts is taken from the shadow and used to build the next screen, so the chain from
 * main to index to results follows the app's own intents. The local started helper also asserts
 * that no second screen was started. Search history outlives a screen instance, so the history
 * test rebuilds SearchIndexActivity to check what was kept.
 */
package com.selnolia.video.search;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.AppTest;
import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.player.VideoInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static com.selnolia.video.channel.ChannelTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search: the 发现 tab's button or a hot keyword, SearchIndexActivity with its history, SearchListActivity. */
@Config(qualifiers = "h1600dp")
public class SearchTest extends AppTest {

    /**
     * Builds the main screen and selects the discover tab; clearing the pending start request
     * keeps started from seeing it in place of the search screen.
     */
    public static FrameMainActivity discoverTab() {
        FrameMainActivity main = Robolectric.buildActivity(FrameMainActivity.class).setup().get();
        main.findViewById(R.id.rBtn_topic).performClick();
        shadowOf(main).clearNextStartedActivities(); // its storage permission request
        return main;
    }

    /** Types the term and presses Enter (key down and up) in the search field. */
    private static void search(SearchIndexActivity screen, String term) {
        EditText input = (EditText) screen.findViewById(R.id.eTInput);
        input.setText(term);
        // Both key down and key up are sent, as a real Enter press delivers them.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A second pending start fails here, so each tap is shown to open only one screen.
        assertNull(shadowOf(from).getNextStartedActivity());
        return next;
    }

    private static SearchIndexActivity openIndex(Intent intent) {
        return Robolectric.buildActivity(SearchIndexActivity.class, intent).setup().get();
    }

    @Test
    public void searchButtonTermAndEnterShowResults() throws Exception {
        FrameMainActivity main = discoverTab();
        // The discover tab is page 4 of the main pager.
        assertEquals(4, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vPager_tab)).getCurrentItem());
        main.findViewById(R.id.bSearch).performClick();
        SearchIndexActivity index = openIndex(started(main, SearchIndexActivity.class));
        search(index, "游戏");
        Intent results = started(index, SearchListActivity.class);
        assertEquals("游戏", results.getStringExtra("title"));
        // The field is cleared once a search is started.
        assertEquals("", ((EditText) index.findViewById(R.id.eTInput)).getText().toString());

        SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class, results).setup().get();
        assertEquals("搜索结果", ((TextView) list.findViewById(R.id.tVVideoTitle)).getText().toString());
        final ListView videos = (ListView) list.findViewById(R.id.listView);
        // The term matches two videos.
        waitFor(() -> rows(videos) == 2);
        View first = row(videos, 0);
        assertEquals("经典单机游戏回顾", text(first, R.id.tVVideoTitle));
        assertEquals("游戏时光", text(first, R.id.tVChannel));
        assertEquals("21:00", text(first, R.id.tVTime));
        assertTrue(text(first, R.id.tVPlaynum).matches("\\d+播放 · \\d+评论"));
        assertEquals("独立游戏推荐", text(row(videos, 1), R.id.tVVideoTitle));
        // The row at index 1 is clicked at list position 2, one place later, and opens vid 5.
        videos.performItemClick(row(videos, 1), 2, videos.getItemIdAtPosition(2));
        Intent video = started(list, VideoInfoActivity.class);
        assertEquals("5", video.getStringExtra("vid"));
        // the next page is past the two hits: nothing is added twice
        loadMore(videos);
        // The page after the two hits adds nothing, so the count stays 2.
        assertEquals(2, rows(videos));
    }

    @Test
    public void historyKeepsTermsNewestFirstAndEmptyEnterDoesNothing() throws Exception {
        SearchIndexActivity index = openIndex(new Intent());
        final ListView history = (ListView) index.findViewById(R.id.lVHistory);
        // An empty term starts no screen and adds no history row.
        search(index, "");
        assertNull(shadowOf(index).getNextStartedActivity());
        assertEquals(0, rows(history));

        search(index, "游戏");
        started(index, SearchListActivity.class);
        search(index, "吉他");
        started(index, SearchListActivity.class);
        // The repeated term is not added again and keeps its place, so 吉他, the newest distinct
        // term, stays first.
        search(index, "游戏"); // already kept: not added again
        started(index, SearchListActivity.class);
        assertEquals(2, rows(history));
        assertEquals("吉他", text(row(history, 0), R.id.tVHistory));
        assertEquals("游戏", text(row(history, 1), R.id.tVHistory));

        // the history is kept: a new search screen shows it; a row searches again
        index = openIndex(new Intent());
        final ListView kept = (ListView) index.findViewById(R.id.lVHistory);
        assertEquals(2, rows(kept));
        // Tapping the row for 游戏 searches it again.
        kept.performItemClick(row(kept, 1), 2, kept.getItemIdAtPosition(2));
        assertEquals("游戏", started(index, SearchListActivity.class).getStringExtra("title"));

        // the delete icon removes its row, for good
        row(kept, 0).findViewById(R.id.iVDel).performClick();
        assertEquals(1, rows(kept));
        assertEquals("游戏", text(row(kept, 0), R.id.tVHistory));
        assertEquals(1, rows((ListView) openIndex(new Intent()).findViewById(R.id.lVHistory)));
    }

    @Test
    public void hotKeywordSearchesAtOnce() throws Exception {
        FrameMainActivity main = discoverTab();
        final TextView keyword = (TextView) main.findViewById(R.id.tSearch1);
        // The first hot keyword arrives from the server with a leading "#".
        waitFor(() -> keyword.getText().toString().equals("#游戏"));
        keyword.performClick();
        Intent open = started(main, SearchIndexActivity.class);
        // The term is passed without the "#" in the "text" extra.
        assertEquals("游戏", open.getStringExtra("text"));
        SearchIndexActivity index = openIndex(open);
        // Building the search screen with that extra starts the results at once, without Enter,
        // and adds the term to the history.
        assertEquals("游戏", started(index, SearchListActivity.class).getStringExtra("title"));
        ListView history = (ListView) index.findViewById(R.id.lVHistory);
        assertEquals("游戏", text(row(history, 0), R.id.tVHistory));
    }
}
