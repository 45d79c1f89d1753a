// The app's player view that VideoInfoActivity puts into rLVideo: the LeCloud player, its control bar
// (auto-hidden after hideTime seconds), the quality list, the title and the danmaku connection values.
package com.selnolia.video.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lecloud.sdk.videoview.VideoView;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.selnolia.video.R;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * hideTime is set back to 5 by each user action and counted down once startControlTimer runs;
 * isFullWindow follows the orientation reported to onConfigurationChanged, not the button.
 */
public class LeVideoVIew extends RelativeLayout {
    /**
     * Keys are what videoView.setRate gets and values are the labels shown in the list and on
     * bRate; insertion order gives the row order.
     */
    public LinkedHashMap<String, String> mLeVideoRatio;
    public Activity mActivity;
    public RelativeLayout rLVideoPlayer, rLControl;
    public LinearLayout lLHDC;
    /** Seconds left before the controls hide; 0 means hidden. */
    public int hideTime = 5;

    private VideoView videoView;
    private VideoViewListener videoViewListener;
    private TextView tVTitle, bPlay, bRate, bFull;
    private boolean isFullWindow;
    private Handler handler = new Handler();
    private String danmuHost, danmuVid;
    private int danmuPort;
    private boolean danmuPaused;

    /**
     * Runs every second and reposts itself until onDestroy removes it: with hideTime 5 after a
     * tap, the controls hide about five runs later.
     */
    private Runnable controlTimer = new Runnable() {
        @Override
        public void run() {
            if (hideTime > 0) {
                hideTime--;
                // Hides only on the step to 0, and the quality list goes with the controls.
                if (hideTime == 0) {
                    rLControl.setVisibility(View.GONE);
                    lLHDC.setVisibility(View.GONE);
                }
            }
            // Also keeps the label right when playback changes without the button.
            bPlay.setText(videoView.isPlaying() ? "暂停" : "播放");
            handler.postDelayed(this, 1000);
        }
    };

    public LeVideoVIew(Activity activity, LinkedHashMap<String, String> rateMap) {
        super(activity);
        mActivity = activity;
        mLeVideoRatio = rateMap;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached, so the layout's views become children of this view.
        LayoutInflater.from(activity).inflate(R.layout.le_video_view, this, true);
        rLVideoPlayer = (RelativeLayout) findViewById(R.id.rLVideoPlayer);
        rLControl = (RelativeLayout) findViewById(R.id.rLControl);
        lLHDC = (LinearLayout) findViewById(R.id.lLHDC);
        tVTitle = (TextView) findViewById(R.id.tVLeTitle);
        bPlay = (TextView) findViewById(R.id.bLePlay);
        bRate = (TextView) findViewById(R.id.bLeRate);
        bFull = (TextView) findViewById(R.id.bLeFull);

        videoView = new VideoView(activity);
        rLVideoPlayer.addView(videoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A tap on the picture shows the controls and restarts the five-second countdown.
        rLVideoPlayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rLControl.setVisibility(View.VISIBLE);
                hideTime = 5;
            }
        });

        findViewById(R.id.bLeBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 202 makes VideoInfoActivity tear the player down.
                if (videoViewListener != null) {
                    // Sent through the same listener the VideoView reports its states to, with an
                    // empty bundle.
                    videoViewListener.onStateResult(202, new Bundle());
                }
            }
        });

        bPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                // The label is read back from isPlaying after the call, not flipped.
                bPlay.setText(videoView.isPlaying() ? "暂停" : "播放");
                hideTime = 5;
            }
        });

        bFull.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFullWindow) {
                    fullWindowKeyBack();
                } else {
                    // Only asks for landscape; the flag and button text change when
                    // onConfigurationChanged reports the new orientation.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        bRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap closes the list without resetting the countdown.
                if (lLHDC.getVisibility() == View.VISIBLE) {
                    lLHDC.setVisibility(View.GONE);
                    return;
                }
                showRateList();
                hideTime = 5;
            }
        });
    }

    /** Fills lLHDC with one row per stream in mLeVideoRatio and shows it. */
    private void showRateList() {
        // Rebuilt on each opening, so changes to mLeVideoRatio show the next time.
        lLHDC.removeAllViews();
        for (final Map.Entry<String, String> entry : mLeVideoRatio.entrySet()) {
            TextView item = new TextView(mActivity);
            item.setText(entry.getValue());
            item.setTextColor(Color.WHITE);
            // Raw pixels, not dp.
            item.setPadding(30, 20, 30, 20);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches the stream by key and shows the chosen label on the button.
                    videoView.setRate(entry.getKey());
                    bRate.setText(entry.getValue());
                    lLHDC.setVisibility(View.GONE);
                }
            });
            lLHDC.addView(item);
        }
        lLHDC.setVisibility(View.VISIBLE);
    }

    public void setVideoViewListener(VideoViewListener listener) {
        videoViewListener = listener;
        // The same listener also gets the back button's 202.
        videoView.setVideoViewListener(listener);
    }

    public void initUI(Activity activity, JSONObject info) {
        // Replaces the activity used for orientation requests and the list rows.
        mActivity = activity;
        tVTitle.setText(info.optString("title"));
    }

    public void setDataSource(Bundle bundle) {
        videoView.setDataSource(bundle);
    }

    /** Starts (or restarts) the once-a-second countdown that hides the controls when hideTime reaches 0. */
    public void startControlTimer() {
        // Removing first keeps a single timer when this is called again.
        handler.removeCallbacks(controlTimer);
        handler.postDelayed(controlTimer, 1000);
    }

    public boolean getIfFullWindow() {
        return isFullWindow;
    }

    public void fullWindowKeyBack() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Going back through fullWindowKeyBack asks for portrait, and this then clears the flag.
        isFullWindow = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        bFull.setText(isFullWindow ? "退出全屏" : "全屏");
    }

    public void onStart() {
        videoView.onStart();
    }

    public void onResume() {
        videoView.onResume();
    }

    public void onPause() {
        videoView.onPause();
    }

    public void onDestroy() {
        // A null token removes every post, including controlTimer, which would otherwise keep
        // reposting itself.
        handler.removeCallbacksAndMessages(null);
        videoView.onDestroy();
    }

    /** Keeps the danmaku server values; host may still be null and port 0 before initConnect answers. */
    public void initDanmuNetInfo(String host, int port, String vid) {
        danmuHost = host;
        danmuPort = port;
        danmuVid = vid;
    }

    public void danmarkuPause() {
        danmuPaused = true;
    }

    public void danmarkuResume() {
        danmuPaused = false;
    }
}
