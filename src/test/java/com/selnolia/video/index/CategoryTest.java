/*
 * Tests the main screen's categories tab and a category's own screen against the server. Covered
 * are block rows of four videos with their links, tabs built from child types, a channel strip
 * with subscribe buttons, child pages with paging, and failed first loads. openMusicCategory
 * reaches the category screen by the app's own tap, so its intent carries the extras that tap
 * sends. It also waits until the index holds its two rows besides the three groups and the strip
 * shows two channels. Strip channels are read as children of the horizontal scroll view's inner
 * layout.
 */
package com.selnolia.video.index;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.player.VideoInfoActivity;
import com.selnolia.video.videotype.VideoTypeChannelListActivity;
import com.selnolia.video.videotype.VideoTypeFrameMainActivity;
import com.selnolia.video.videotype.VideoTypeIndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.selnolia.video.channel.ChannelTest.scroll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 5: the categories page and a category's screen, with its channel strip (job 14). */
public class CategoryTest extends ScreenTest {

    @Test
    public void categoryBlocksOpenChannelsCategoryAndVideos() throws Exception {
        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_fl).performClick();
        final ListView list = (ListView) main.findViewById(R.id.lVVideoType);
        // Two category blocks and two further entries, so rows 1 and 2 are the music and games
        // blocks.
        waitFor(() -> list.getAdapter().getCount() == 2 + 2);
        View music = row(list, 1), games = row(list, 2);
        assertEquals("音乐", text(music, R.id.tVTitle));
        assertEquals("音乐频道 >", text(music, R.id.tVDescribe));
        assertEquals("  更多音乐视频 〉", text(music, R.id.tVMoreVideo));
        assertEquals("吉他摇滚solo教学", text(music, R.id.tVVideo0));
        assertEquals("07:00", text(music, R.id.iVTime0));
        assertEquals("流行歌曲吉他弹唱", text(music, R.id.tVVideo3)); // four of the type's videos
        assertEquals("游戏", text(games, R.id.tVTitle));
        assertEquals("手游新版本试玩", text(games, R.id.tVVideo0));

        music.findViewById(R.id.iVVideoImg1).performClick();
        assertOpens(main, VideoInfoActivity.class, "vid", "3");
        games.findViewById(R.id.tVDescribe).performClick();
        assertOpens(main, VideoTypeChannelListActivity.class, "vtid", "2");
        music.findViewById(R.id.tVMoreVideo).performClick();
        Intent category = started(main);
        assertEquals(VideoTypeFrameMainActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("1", category.getStringExtra("vtid"));
        assertEquals("音乐", category.getStringExtra("vtname"));
        // Only the end of the image URL is checked, since its start comes from the server address.
        assertTrue(category.getStringExtra("sVtimgurl").endsWith("/img/c1.png"));
    }

    @Test
    public void categoryTabsGroupsAndChildPages() throws Exception {
        VideoTypeFrameMainActivity category = openMusicCategory();
        // The tab row is the scroll view's single child layout, holding "全部" and one view per
        // child type.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) category.findViewById(R.id.hSTopNav)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("全部", text(tabs.getChildAt(0), R.id.tVVideoTitle));
        assertEquals("流行", text(tabs.getChildAt(1), R.id.tVVideoTitle));
        assertEquals("摇滚", text(tabs.getChildAt(2), R.id.tVVideoTitle));

        ListView index = (ListView) category.findViewById(R.id.lVVideoTypeIndex);
        View strip = row(index, 1);
        assertEquals("音乐区值得订阅的有趣频道", text(strip, R.id.tVTitle));
        assertEquals("音乐现场", text(channel(strip, 0), R.id.tVChannel));
        assertEquals("吉他小站", text(channel(strip, 1), R.id.tVChannel));
        channel(strip, 1).findViewById(R.id.iVChannel).performClick();
        assertOpens(category, ChannelFrameMainActivity.class, "cid", "3");
        // The strip's tVDescribe opens the channel list of category 1.
        strip.findViewById(R.id.tVDescribe).performClick();
        assertOpens(category, VideoTypeChannelListActivity.class, "vtid", "1");

        View rock = row(index, 3);
        assertEquals("摇滚", text(rock, R.id.tVTitle));
        assertEquals("吉他摇滚solo教学", text(rock, R.id.tVVideo0));
        assertEquals("乐队现场：摇滚之夜", text(rock, R.id.tVVideo1));
        rock.findViewById(R.id.iVVideoImg1).performClick();
        assertOpens(category, VideoInfoActivity.class, "vid", "2");
        rock.findViewById(R.id.tVDescribe).performClick(); // 更多视频 >
        // Page 0 is "全部" and the groups follow, so tapping 摇滚's more link moves the pager to page
        // 2.
        assertEquals(2, ((ViewPager) category.findViewById(R.id.vPager_type_tab)).getCurrentItem());
        // After the switch only tab 2 has the 0xFF71BFDB text colour, and every other tab has
        // 0xFFA6A6A6.
        for (int tab = 0; tab < 3; tab++) {
            int colour = ((TextView) tabs.getChildAt(tab).findViewById(R.id.tVVideoTitle)).getCurrentTextColor();
            assertEquals(tab == 2 ? 0xFF71BFDB : 0xFFA6A6A6, colour);
        }

        // Pager page 2 is listFragments[1], since page 0 is the index page.
        final ListView rockList = (ListView) category.listFragments[1].rootView.findViewById(R.id.lVVideoTypeList);
        waitFor(() -> rockList.getAdapter().getCount() == 3 + 2); // list header, section, 2 videos, footer
        View first = row(rockList, 2);
        assertEquals("吉他摇滚solo教学", text(first, R.id.tVVideoTitle));
        assertEquals("07:00", text(first, R.id.tVTime));
        assertEquals("吉他小站", text(first, R.id.tVChannel));
        assertTrue(text(first, R.id.tVPlaynum).matches("\\d+播放 · \\d+评论"));
        assertEquals("乐队现场：摇滚之夜", text(row(rockList, 3), R.id.tVVideoTitle));
        tapRow(rockList, 3);
        assertOpens(category, VideoInfoActivity.class, "vid", "2");
        loadMore(rockList); // page 1 is empty: the two videos stay, none twice
        assertEquals(5, rockList.getAdapter().getCount());
        assertEquals("乐队现场：摇滚之夜", text(row(rockList, 3), R.id.tVVideoTitle));
    }

    @Test
    public void stripSubscribeIsRefusedForGuestsAndTogglesForUsers() throws Exception {
        ListView index = (ListView) openMusicCategory().findViewById(R.id.lVVideoTypeIndex);
        channel(row(index, 1), 1).findViewById(R.id.tVSubscribe).performClick(); // no login check here
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("订阅", text(channel(row(index, 1), 1), R.id.tVSubscribe));

        logIn("小明", "123456");
        final ListView mine = (ListView) openMusicCategory().findViewById(R.id.lVVideoTypeIndex);
        // The current label is read first, so the two taps flip it and restore it whatever earlier
        // runs left.
        final String was = text(channel(row(mine, 1), 1), R.id.tVSubscribe);
        final String flipped = was.equals("订阅") ? "已订阅" : "订阅";
        channel(row(mine, 1), 1).findViewById(R.id.tVSubscribe).performClick();
        waitFor(() -> text(channel(row(mine, 1), 1), R.id.tVSubscribe).equals(flipped));
        channel(row(mine, 1), 1).findViewById(R.id.tVSubscribe).performClick();
        waitFor(() -> text(channel(row(mine, 1), 1), R.id.tVSubscribe).equals(was));
    }

    @Test
    public void aSecondCategoryScreenLeavesTheFirstItsOwnPages() throws Exception {
        VideoTypeFrameMainActivity music = openMusicCategory();
        // The games screen gets a canned one-entry child-type list and builds its own pages; the
        // music screen must still show and switch among its own afterwards.
        answerNext("VideoType/getChildType", "{\"err\":0,\"list\":[{\"vtid\":21,\"vtname\":\"单机\"}]}", 0);
        Intent intent = new Intent().putExtra("vtid", "2").putExtra("vtname", "游戏");
        final VideoTypeFrameMainActivity games = Robolectric.buildActivity(VideoTypeFrameMainActivity.class, intent).setup().get();
        waitFor(() -> ((ViewPager) games.findViewById(R.id.vPager_type_tab)).getAdapter() != null);
        ListView index = (ListView) music.findViewById(R.id.lVVideoTypeIndex);
        assertEquals("音乐区值得订阅的有趣频道", text(row(index, 1), R.id.tVTitle));
        row(index, 3).findViewById(R.id.tVDescribe).performClick(); // 更多视频 > of 摇滚
        assertEquals(2, ((ViewPager) music.findViewById(R.id.vPager_type_tab)).getCurrentItem());
    }

    @Test
    public void childPageLoadsMoreAfterAFailedFirstLoad() throws Exception {
        // Two failures, one for the first load of each child page (流行 and 摇滚).
        failNext("VideoType/getVideoList");
        failNext("VideoType/getVideoList");
        final VideoTypeFrameMainActivity category = openMusicCategory();
        waitFor(() -> category.listFragments[1].rootView != null);
        settle(); // both child pages' first loads have failed before the load-more asks
        ListView rock = (ListView) category.listFragments[1].rootView.findViewById(R.id.lVVideoTypeList);
        loadMore(rock);
        assertEquals(1 + 2, rock.getAdapter().getCount()); // the section row alone
    }

    @Test
    public void typeIndexRowsKeepTheirLayoutWhenScrolled() throws Exception {
        Intent intent = new Intent().putExtra("vtid", "1").putExtra("vtname", "音乐");
        VideoTypeIndexActivity screen = Robolectric.buildActivity(VideoTypeIndexActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lVVideoTypeIndex);
        // Three group rows (the strip, 流行 and 摇滚) plus two other entries; the titles below map
        // positions 1 to 3.
        waitFor(() -> list.getAdapter().getCount() == 2 + 3);
        String[] titles = {"音乐值得订阅的有趣频道", "流行", "摇滚"};
        scroll(list, -1);
        // Scrolling 300 px down and back reuses row views across positions, and each visible group
        // row must still show its own title.
        for (int dy : new int[] {300, -300}) {
            list.scrollListBy(dy); // a drag down the groups and back up
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getFirstVisiblePosition() + i;
                if (position >= 1 && position <= 3) {
                    assertEquals(titles[position - 1], text(list.getChildAt(i), R.id.tVTitle));
                }
            }
        }
    }

    /** Opens 分类 and taps "更多音乐视频", then opens the category screen with the intent that tap sent. */
    private static VideoTypeFrameMainActivity openMusicCategory() throws Exception {
        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_fl).performClick();
        final ListView list = (ListView) main.findViewById(R.id.lVVideoType);
        waitFor(() -> list.getAdapter().getCount() == 4);
        row(list, 1).findViewById(R.id.tVMoreVideo).performClick();
        VideoTypeFrameMainActivity category = Robolectric.buildActivity(VideoTypeFrameMainActivity.class, started(main)).setup().get();
        waitFor(() -> category.findViewById(R.id.lVVideoTypeIndex) != null);
        final ListView index = (ListView) category.findViewById(R.id.lVVideoTypeIndex);
        waitFor(() -> index.getAdapter().getCount() == 2 + 3 && channelCount(row(index, 1)) == 2);
        return category;
    }

    private static int channelCount(View strip) {
        return ((ViewGroup) ((ViewGroup) strip.findViewById(R.id.hScollView)).getChildAt(0)).getChildCount();
    }

    private static View channel(View strip, int i) {
        return ((ViewGroup) ((ViewGroup) strip.findViewById(R.id.hScollView)).getChildAt(0)).getChildAt(i);
    }
}
