package com.selnolia.video.player;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;

import android.content.Intent;

import com.selnolia.video.YZMApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (watch a video) and job 9 (danmaku set-up). */
public class VideoWatchTest extends VideoScreenTest {

    /** Mobile-data consent lives on the process-wide YZMApplication.getInstance(): start each test unasked. */
    @Before
    public void freshConsent() {
        YZMApplication.getInstance().allowMobileNetwork = false;
    }

    @Test
    public void watchVideo() throws Exception {
        ActivityController<VideoInfoActivity> c = openVideo("3");
        final VideoInfoActivity a = c.get();
        final ListView list = (ListView) a.findViewById(R.id.lVVideoInfo);
        waitFor(() -> list.getAdapter().getCount() >= 4 && a.findViewById(R.id.tVCmore).getVisibility() == View.VISIBLE);
        assertEquals("夏日流行金曲串烧", text(a, R.id.tVTitle));
        assertTrue(text(a, R.id.tVInfo).matches("\\d+ 播放 \\d+ 评论"));
        assertEquals("2017-05-03 发布", text(a, R.id.tVTime));
        assertTrue(text(a, R.id.tVXH).matches("喜欢\\(\\d+\\)") && text(a, R.id.tVSC).matches("收藏\\(\\d+\\)"));
        assertEquals("音乐现场", text(a, R.id.tVChannel));
        assertTrue(texts(list).contains("太好听了，单曲循环中"));
        waitFor(() -> ((ImageView) a.findViewById(R.id.iVVideoImg)).getDrawable() != null);

        // The long description folds to 3 lines and opens and shuts.
        TextView description = (TextView) a.findViewById(R.id.tVDescription);
        assertEquals(3, description.getMaxLines());
        a.findViewById(R.id.tVCmore).performClick();
        assertEquals(99, description.getMaxLines());
        assertEquals("收缩简介", text(a, R.id.tVCmore));
        a.findViewById(R.id.tVCmore).performClick();
        assertEquals(3, description.getMaxLines());

        // On mobile data, the cover tap asks first; "继续" plays.
        a.findViewById(R.id.iVVideoImg).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("您目前正在使用移动数据网络"));
        tap(dialog(), "继续");
        JSONArray history = new LocalStorage(a).loadArray("VideoHistory");
        assertEquals("3", history.optJSONObject(history.length() - 1).optString("vid"));
        RelativeLayout rLVideo = (RelativeLayout) a.findViewById(R.id.rLVideo);
        final LeVideoVIew player = (LeVideoVIew) rLVideo.getChildAt(0);
        View bBack = a.findViewById(R.id.bBack);
        waitFor(() -> bBack.getVisibility() == View.GONE);
        TextView screen = (TextView) ((ViewGroup) player.findViewById(R.id.rLVideoPlayer)).getChildAt(0);
        assertEquals("夏日流行金曲串烧", ((TextView) player.findViewById(R.id.tVLeTitle)).getText().toString());
        assertEquals("[标清, 高清]", player.mLeVideoRatio.values().toString());
        assertTrue(screen.getText().toString(), screen.getText().toString().startsWith("高清 播放中"));
        assertEquals("127.0.0.1", ReflectionHelpers.getField(player, "danmuHost"));
        assertEquals(9501, (int) ReflectionHelpers.getField(player, "danmuPort"));

        // The controls hide after 5 s.
        assertEquals(View.VISIBLE, player.rLControl.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, player.rLControl.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, player.rLControl.getVisibility());

        // Full window on rotating; back leaves it first.
        player.findViewById(R.id.bLeFull).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(player.getIfFullWindow());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rLVideo.getLayoutParams().height);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertFalse(player.getIfFullWindow());

        // The player's back control tears it down and the screen's back button shows again.
        player.findViewById(R.id.bLeBack).performClick();
        assertEquals(0, rLVideo.getChildCount());
        assertEquals(View.VISIBLE, bBack.getVisibility());
    }

    /** Consent (cancel, then kept), history (50 at most, no repeats), the end of playback, no LeCloud core. */
    @Test
    public void playChecks() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 50; i++) {
            full.put(new JSONObject().put("vid", "" + (1000 + i)));
        }
        new LocalStorage(RuntimeEnvironment.getApplication()).saveArray(full, "VideoHistory");
        VideoInfoActivity a = openVideo("5").get();
        RelativeLayout rLVideo = (RelativeLayout) a.findViewById(R.id.rLVideo);
        View bBack = a.findViewById(R.id.bBack);
        a.findViewById(R.id.bPlay).performClick();
        tap(dialog(), "取消");
        assertEquals(0, rLVideo.getChildCount());
        a.findViewById(R.id.bPlay).performClick();
        tap(dialog(), "继续");
        waitFor(() -> bBack.getVisibility() == View.GONE);
        JSONArray history = new LocalStorage(a).loadArray("VideoHistory");
        assertEquals(50, history.length());
        assertEquals("1001", history.optJSONObject(0).optString("vid"));
        assertEquals("5", history.optJSONObject(49).optString("vid"));

        // The end of playback (10 s in the stand-in) tears the player down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, rLVideo.getChildCount());
        assertEquals(View.VISIBLE, bBack.getVisibility());

        // Consent is kept: the next tap plays at once; the video is not added twice.
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.iVVideoImg).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, rLVideo.getChildCount());
        assertEquals(history.toString(), new LocalStorage(a).loadArray("VideoHistory").toString());
        ((LeVideoVIew) rLVideo.getChildAt(0)).findViewById(R.id.bLeBack).performClick();
        settle(); // the address asked for comes after the player closed, and is dropped

        // Without the LeCloud core no player is built.
        YZMApplication.cdeStarted = false;
        try {
            a.findViewById(R.id.iVVideoImg).performClick();
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("播放器初始化失败"));
            assertEquals(0, rLVideo.getChildCount());
        } finally {
            YZMApplication.cdeStarted = true;
        }
    }

    /**
     * Job 9, other order: on a slow network the player is built before any answer (initConnect's
     * comes 4 s late, getVideoUrl's 6 s); Barrage/initConnect's answer alone must hand it on.
     */
    @Test
    public void danmakuReachesPlayerBuiltFirst() throws Exception {
        answerNext("Barrage/initConnect", null, 4000);
        answerNext("Video/getVideoUrl", null, 6000);
        VideoInfoActivity a = Robolectric.buildActivity(VideoInfoActivity.class, new Intent().putExtra("vid", "6")).setup().get();
        assertEquals(null, ReflectionHelpers.getField(a, "danmuHost"));
        a.findViewById(R.id.iVVideoImg).performClick();
        tap(dialog(), "继续");
        LeVideoVIew player = (LeVideoVIew) ((ViewGroup) a.findViewById(R.id.rLVideo)).getChildAt(0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.getField(a, "danmuHost") == null && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals("127.0.0.1", ReflectionHelpers.getField(player, "danmuHost"));
        assertEquals(9501, (int) ReflectionHelpers.getField(player, "danmuPort"));
    }

    /** The screen lock is held only while a player plays on screen: not paused, not after it closes. */
    @Test
    public void wakeLockOnlyWhilePlaying() throws Exception {
        ActivityController<VideoInfoActivity> c = openVideo("2");
        VideoInfoActivity a = c.get();
        a.findViewById(R.id.bPlay).performClick();
        tap(dialog(), "继续");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        c.pause();
        assertFalse(lock.isHeld());
        c.resume();
        assertTrue(lock.isHeld());
        ((ViewGroup) a.findViewById(R.id.rLVideo)).getChildAt(0).findViewById(R.id.bLeBack).performClick();
        assertFalse(lock.isHeld());
        c.pause().stop().destroy();
    }

    /** An info answer with no info (here a lapsed login) leaves the screen up; the reload after the logout fills it. */
    @Test
    public void infoAnswerWithoutInfo() throws Exception {
        logIn("小明", "123456");
        answerNext("Video/getVideoInfoByVid", "{\"err\":2,\"msg\":\"请重新登录\"}", 0);
        answerNext("Video/getVideoInfoByVid", null, 1000);
        final VideoInfoActivity a = Robolectric.buildActivity(VideoInfoActivity.class, new Intent().putExtra("vid", "3")).setup().get();
        waitFor(() -> !ViewHelper.isLoggedIn(a));
        cell((ListView) a.findViewById(R.id.lVVideoInfo), 0);
        waitFor(() -> text(a, R.id.tVTitle).equals("夏日流行金曲串烧"));
    }
}
