/*
 * Checks the choice page: a header with a banner ViewPager, its dot indicator and a title,
 * followed by the hot video list. Each test waits until the list has its two headers and more than
 * four rows, and then inspects it, taps it or pulls it down. Time moves through idle, so the
 * carousel can be made to turn. Server replies are shaped through answerNext and failNext.
 * currentBanner finds the page on screen from the pager's scroll position. litDot finds the lit
 * dot by drawing the indicator into a Canvas that records circles. rowOf and comments find hot
 * rows by title.
 */
package com.selnolia.video.index;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.player.VideoInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: the choice page's banner carousel and hot videos. */
public class ChoiceTest extends ScreenTest {

    @Test
    public void carouselFollowsItsPagesAndHotVideosOpen() throws Exception {
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getHeaderViewsCount() == 2 && hot.getAdapter().getCount() > 4);
        ViewPager banner = (ViewPager) main.findViewById(R.id.index_viewpager);
        View header = (View) banner.getParent(), dots = header.findViewById(R.id.indicator);
        frame(main);
        assertEquals("夏日流行金曲串烧", text(header, R.id.tView_title));
        // Remembers where the lit dot sits for page 0, so later pages can be compared against it.
        float firstDot = litDot(dots);

        currentBanner(banner).performClick();
        // The first banner links to video 3 and opens the video screen.
        assertOpens(main, VideoInfoActivity.class, "vid", "3");

        idle(6000); // more than one banner: it turns every 5 s
        frame(main);
        assertEquals(1, banner.getCurrentItem());
        assertEquals("更多精彩视频", text(header, R.id.tView_title));
        // On page 1 the lit dot has moved right of where it was on page 0.
        assertTrue(litDot(dots) > firstDot);
        currentBanner(banner).performClick();
        Intent browser = started(main);
        // The second banner holds a web link, so the tap starts an ACTION_VIEW intent with that
        // URL and does not open the video screen.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.video-site.example/", browser.getDataString());

        idle(5000); // the pager loops: page 2 is the first banner again
        frame(main);
        assertEquals(2, banner.getCurrentItem());
        assertEquals("夏日流行金曲串烧", text(header, R.id.tView_title));
        // A delta of 0 means that, once the pager loops, the dot is back at exactly the same x.
        assertEquals(firstDot, litDot(dots), 0);

        int at = rowOf(hot, "夏日流行金曲串烧");
        View cell = row(hot, at);
        assertEquals("30:15", text(cell, R.id.tVTime));
        assertEquals("音乐现场", text(cell, R.id.tVChannel));
        // Play and comment counts change between runs, so only the shape "N播放 · N评论" is checked.
        assertTrue(text(cell, R.id.tVPlaynum).matches("\\d+播放 · \\d+评论"));
        tapRow(hot, at);
        assertOpens(main, VideoInfoActivity.class, "vid", "3");
    }

    @Test
    public void pullDownReloadsHotVideos() throws Exception {
        logIn("小明", "123456");
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getHeaderViewsCount() == 2 && hot.getAdapter().getCount() > 4);
        final int before = comments(hot, "流行歌曲吉他弹唱");
        // The nanoTime suffix makes each run's comment different; the comment goes to video 1,
        // which is shown as 流行歌曲吉他弹唱.
        ok(call("Comments/sendComment", "type", "video", "xid", "1", "content", "好听 " + System.nanoTime()));
        // The list keeps the count it loaded until it is reloaded.
        assertEquals(before, comments(hot, "流行歌曲吉他弹唱"));

        pullDown(hot);
        // After the pull the row shows one more comment than before.
        waitFor(() -> comments(hot, "流行歌曲吉他弹唱") == before + 1);
        View dots = main.findViewById(R.id.indicator); // the carousel on screen still turns its dots
        frame(main);
        float firstDot = litDot(dots);
        idle(6000);
        frame(main);
        // The carousel on screen keeps turning after the reload.
        assertTrue(litDot(dots) > firstDot);
    }

    @Test
    public void bannerRowTapOpensNothingAndAFailedPullStops() throws Exception {
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getHeaderViewsCount() == 2 && hot.getAdapter().getCount() > 4);
        tapRow(hot, 1); // the banner header row, beside its pictures
        assertNull(started(main));

        // The next hot video request fails, so the pull ends with the 出错了 toast.
        failNext("Index/getHotVideo");
        pullDown(hot);
        waitFor(() -> "出错了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) row(hot, 0)).getChildAt(0).getLayoutParams().height); // the pull header is gone
    }

    @Test
    public void noBannersThenOneWithoutALinkNeitherCrashes() throws Exception {
        // The banner reply has an empty list.
        answerNext("AppAdv/getBanner", "{\"err\":0,\"msg\":\"\",\"list\":[]}", 0);
        FrameMainActivity main = startMain();
        final ListView hot = (ListView) main.findViewById(R.id.lVChoico);
        waitFor(() -> hot.getHeaderViewsCount() == 2 && hot.getAdapter().getCount() > 4);
        final ViewPager banner = (ViewPager) main.findViewById(R.id.index_viewpager);
        frame(main);
        assertEquals(0, banner.getChildCount());

        // a banner with no link, and no app to open it: the tap opens nothing
        answerNext("AppAdv/getBanner", "{\"err\":0,\"msg\":\"\",\"list\":[{\"title\":\"t\",\"imgurl\":\"\"}]}", 0);
        // With checkActivities(true), Robolectric's startActivity throws when no activity can
        // handle the intent, so a banner tap that tried to open its missing link would crash the
        // test.
        shadowOf(main.getApplication()).checkActivities(true);
        pullDown(hot);
        // A pull reloads the banners too, and the new banner appears as a pager page.
        waitFor(() -> banner.getChildCount() > 0);
        frame(main);
        currentBanner(banner).performClick();
        assertNull(started(main));
    }

    private static int rowOf(ListView list, String title) {
        // Starts after the headers and stops before the last row, which is not a video row.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - 1; i++) {
            if (text(row(list, i), R.id.tVVideoTitle).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static int comments(ListView list, String title) {
        String playnum = text(row(list, rowOf(list, title)), R.id.tVPlaynum);
        // Keeps the number before 评论: "120播放 · 7评论" becomes "7", so the method returns 7.
        return Integer.parseInt(playnum.replaceAll(".* · (\\d+)评论", "$1"));
    }

    /** The image of the page on screen (the child the pager has scrolled to). */
    private static View currentBanner(ViewPager banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            // A ViewPager shows a page by scrolling, so the page on screen is the child whose left
            // edge equals scrollX; with 480 px pages, page 1 has left 480 when scrollX is 480.
            if (page.getLeft() == banner.getScrollX()) {
                return page.findViewById(R.id.adv_image);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** x of the white (current) dot, as the indicator draws it. */
    private static float litDot(View dots) {
        // An array, so the anonymous Canvas can write into it; -1 stays if no white circle is
        // drawn.
        final float[] lit = {-1};
        dots.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Only a circle drawn in opaque white counts as the current dot.
                if (paint.getColor() == 0xFFFFFFFF) {
                    lit[0] = cx;
                }
            }
        });
        assertTrue("no white dot", lit[0] >= 0);
        return lit[0];
    }
}
