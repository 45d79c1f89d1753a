/*
 * Checks the channel list of one category, reached through the main screen the way a user gets
 * there, and the subscribe icon on its cards. Every test gets to the list through
 * openMusicChannels, which taps 分类, then "音乐频道 >", and builds the channel screen from the intent
 * that tap started. The icon helper reads which drawable resource the subscribe ImageView was made
 * from, so the tests compare icons as R.drawable ids. The tests rely on server data in which this
 * category has two channels and the second card has cid 3.
 */
package com.selnolia.video.index;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.user.UserLoginActivity;
import com.selnolia.video.videotype.VideoTypeChannelListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a category's channels, and their subscribe icon (job 14). */
public class ChannelListTest extends ScreenTest {

    @Test
    public void channelCardsPageAndOpenTheChannel() throws Exception {
        VideoTypeChannelListActivity channels = openMusicChannels();
        ListView list = (ListView) channels.findViewById(R.id.lVVideoTypeChannel);
        assertEquals("相关频道", text(channels.getWindow().getDecorView(), R.id.tVVideoTitle));
        // Row 0 comes before the cards, so the first channel card is row 1 and the second is row
        // 2.
        View live = row(list, 1);
        assertEquals("音乐现场", text(live, R.id.tVVideoTitle));
        // The play total depends on what other tests have played, so only its shape is matched,
        // while the video total is fixed at 2.
        assertTrue(text(live, R.id.tVMsg1).matches("视频总数：2  总播放：\\d+"));
        assertEquals("现场演出与演唱会精选", text(live, R.id.tVMsg2));
        assertEquals("吉他小站", text(row(list, 2), R.id.tVVideoTitle));
        // No one is logged in yet, so the second card shows the add icon.
        assertEquals(R.drawable.channel_subscribe_btn_add, icon(row(list, 2)));

        tapRow(list, 2);
        assertOpens(channels, ChannelFrameMainActivity.class, "cid", "3");
        loadMore(list); // page 1 is empty: the two cards stay, none twice
        assertEquals(2 + 2, list.getAdapter().getCount());
        assertEquals("吉他小站", text(row(list, 2), R.id.tVVideoTitle));

        row(list, 2).findViewById(R.id.iVSubscribe).performClick(); // logged out
        // A subscribe tap with no session starts the login screen.
        assertEquals(UserLoginActivity.class.getName(), started(channels).getComponent().getClassName());
    }

    @Test
    public void subscribeIconTogglesAndStays() throws Exception {
        // This account's subscription to the second card is not fixed beforehand, so the test
        // reads the icon it has now and expects the other one after the tap.
        logIn("小明", "123456");
        final ListView list = (ListView) openMusicChannels().findViewById(R.id.lVVideoTypeChannel);
        final int was = icon(row(list, 2));
        final int flipped = was == R.drawable.channel_subscribe_btn_add
                ? R.drawable.channel_subscribe_btn_remove : R.drawable.channel_subscribe_btn_add;
        row(list, 2).findViewById(R.id.iVSubscribe).performClick();
        // The icon changes only after the subscribe reply arrives, so the test polls for it
        // instead of asserting at once.
        waitFor(() -> icon(row(list, 2)) == flipped);

        // A freshly opened list shows the flipped icon, which proves the change reached the server
        // and was not kept only on the old card.
        final ListView again = (ListView) openMusicChannels().findViewById(R.id.lVVideoTypeChannel);
        assertEquals(flipped, icon(row(again, 2)));
        // Tapping again puts the subscription back the way it was, so the account ends where it
        // started.
        row(again, 2).findViewById(R.id.iVSubscribe).performClick();
        waitFor(() -> icon(row(again, 2)) == was);
    }

    @Test
    public void twoQuickTapsEachFlipTheirOwnCard() throws Exception {
        logIn("test", "123456");
        // Sets a known start: card 1 (cid 1) subscribed and card 2 (cid 3) not, so the first tap
        // sends remove and the second sends add.
        ok(call("User/addSubscribeChannel", "cid", "1"));
        ok(call("User/removeSubscribeChannel", "cid", "3"));
        final ListView list = (ListView) openMusicChannels().findViewById(R.id.lVVideoTypeChannel);
        answerNext("User/removeSubscribeChannel", "{\"err\":0}", 500); // the first tap's answer comes last
        // The add reply comes at once and the remove reply after 500 ms, so the replies arrive in
        // the opposite order to the taps, and each card must still flip from its own reply.
        answerNext("User/addSubscribeChannel", "{\"err\":0}", 0);
        row(list, 1).findViewById(R.id.iVSubscribe).performClick();
        row(list, 2).findViewById(R.id.iVSubscribe).performClick();
        waitFor(() -> icon(row(list, 1)) == R.drawable.channel_subscribe_btn_add
                && icon(row(list, 2)) == R.drawable.channel_subscribe_btn_remove);
        // The titles are unchanged, so each flipped icon is on its own card.
        assertEquals("音乐现场", text(row(list, 1), R.id.tVVideoTitle));
        assertEquals("吉他小站", text(row(list, 2), R.id.tVVideoTitle));
    }

    /** Opens 分类 and taps "音乐频道 >", then opens the channel list with the intent that tap sent. */
    private static VideoTypeChannelListActivity openMusicChannels() throws Exception {
        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_fl).performClick();
        final ListView types = (ListView) main.findViewById(R.id.lVVideoType);
        // Four rows means the categories have loaded, and row 1 is the music category.
        waitFor(() -> types.getAdapter().getCount() == 4);
        row(types, 1).findViewById(R.id.tVDescribe).performClick();
        // Robolectric records a started activity without launching it, so the test builds the
        // channel screen itself from that intent.
        VideoTypeChannelListActivity channels = Robolectric.buildActivity(VideoTypeChannelListActivity.class, started(main)).setup().get();
        final ListView list = (ListView) channels.findViewById(R.id.lVVideoTypeChannel);
        // Two channel cards plus the two other rows.
        waitFor(() -> list.getAdapter().getCount() == 2 + 2);
        return channels;
    }

    private static int icon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.iVSubscribe)).getDrawable()).getCreatedFromResId();
    }
}
