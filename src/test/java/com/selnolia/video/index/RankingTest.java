/*
 * Checks the ranking page. Its list holds a list header, a period header with three tabs (tVB1 to
 * tVB3), the ranked rows and a footer. Tapping a tab reloads the rows for that tab, and assertTab
 * checks that only the chosen tab has the blue background. assertRanked reads one row's place,
 * title, channel, the three stat texts and the resource id of its trend icon. The second test
 * fails the first ranking request and checks that a pull on the empty page still closes its pull
 * header.
 */
package com.selnolia.video.index;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnolia.video.FrameMainActivity;
import com.selnolia.video.R;
import com.selnolia.video.player.VideoInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the ranking page. */
public class RankingTest extends ScreenTest {

    @Test
    public void periodHeaderTabsAndRankedRows() throws Exception {
        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_phb).performClick();
        final ListView list = (ListView) main.findViewById(R.id.lVRanking);
        waitFor(() -> list.getAdapter().getCount() == 3 + 3); // list header, period header, 3 rows, footer

        View period = row(list, 1);
        assertEquals("2017-05-08", text(period, R.id.tVTime));
        assertEquals("第12期", text(period, R.id.tVQs));
        // The count in brackets varies, so only its shape is checked.
        assertTrue(text(period, R.id.tVCommit).matches("（\\d+）"));
        assertTab(period, R.id.tVB1);
        // The expected icon follows the change from last week's place: 2 to 1 shows up, 1 to 2
        // shows down, and last week 0 shows none.
        assertRanked(row(list, 2), "1", "夏日流行金曲串烧", "音乐现场", "2", "1", "3", R.drawable.ranking_ico_up);
        assertRanked(row(list, 3), "2", "乐队现场：摇滚之夜", "音乐现场", "1", "1", "5", R.drawable.ranking_ico_down);
        assertRanked(row(list, 4), "3", "吉他摇滚solo教学", "吉他小站", "0", "3", "1", R.drawable.ranking_ico_none);

        period.findViewById(R.id.tVB3).performClick();
        // This tab has two rows, so the count is 3 + 2; the title check keeps the old tab's rows
        // from passing the wait.
        waitFor(() -> list.getAdapter().getCount() == 3 + 2 && text(row(list, 2), R.id.tVTitle).equals("流行歌曲吉他弹唱"));
        assertTab(row(list, 1), R.id.tVB3);
        // A place that matches last week (2 and 2) shows no trend icon.
        assertRanked(row(list, 3), "2", "三分钟看懂新英雄", "游戏时光", "2", "2", "2", R.drawable.ranking_ico_none);

        row(list, 1).findViewById(R.id.tVB2).performClick();
        // The title check makes sure these rows belong to the tVB2 tab, not to the tab shown
        // before it.
        waitFor(() -> list.getAdapter().getCount() == 3 + 3 && text(row(list, 2), R.id.tVTitle).equals("经典单机游戏回顾"));
        assertTab(row(list, 1), R.id.tVB2);
        assertRanked(row(list, 3), "2", "独立游戏推荐", "游戏时光", "3", "2", "2", R.drawable.ranking_ico_up);
        tapRow(list, 3);
        // The second row of this tab is video 5.
        assertOpens(main, VideoInfoActivity.class, "vid", "5");
    }

    @Test
    public void pullBeforeTheSectionsCameStops() throws Exception {
        // The first ranking request fails, so the page never gets its sections.
        failNext("Index/getRanking");
        FrameMainActivity main = startMain();
        main.findViewById(R.id.rBtn_phb).performClick();
        waitFor(() -> "出错了".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = (ListView) main.findViewById(R.id.lVRanking);
        // Pulling with no data loaded still ends the refresh.
        pullDown(list);
        assertEquals(0, ((ViewGroup) row(list, 0)).getChildAt(0).getLayoutParams().height); // the pull header is gone
    }

    private static void assertTab(View period, int selected) {
        for (int tab : new int[] {R.id.tVB1, R.id.tVB2, R.id.tVB3}) {
            // The tabs use plain colour backgrounds, so the cast to ColorDrawable is what lets the
            // colour be read.
            int colour = ((ColorDrawable) period.findViewById(tab).getBackground()).getColor();
            assertEquals(tab == selected ? 0xFF71BFDB : 0xFFFFFFFF, colour);
        }
    }

    private static void assertRanked(View row, String place, String title, String channel, String lastWeek, String best,
                                     String weeks, int icon) {
        assertEquals(place, text(row, R.id.tVNum));
        assertEquals(title, text(row, R.id.tVTitle));
        assertEquals(channel, text(row, R.id.tVChannel));
        assertEquals("上周排行 " + lastWeek, text(row, R.id.tVSp));
        assertEquals("最高排名 " + best, text(row, R.id.tVZg));
        assertEquals("在榜周数 " + weeks, text(row, R.id.tVZb));
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iVIco)).getDrawable()).getCreatedFromResId());
    }
}
