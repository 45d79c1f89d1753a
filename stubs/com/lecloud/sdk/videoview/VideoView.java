// Stand-in for the LeCloud player SDK's video view: no decoder here. It shows a dark surface with the state
// as text, reports the rate list and the start (208), counts down a simulated duration ("duration" in
// seconds from the data-source Bundle, 10 by default) while playing, then reports completion (202).
package com.lecloud.sdk.videoview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Playback here is only a one-second tick: it advances position only while playing, and it stops
 * rescheduling once the countdown ends, so start() cannot restart a finished clip. setRate only
 * changes the label in the shown text, whereas the SDK switches the stream. An unknown key,
 * including one returned from onGetVideoRateList, gives an empty label.
 */
public class VideoView extends TextView {
    public static final int EVENT_PLAY_START = 208;
    public static final int EVENT_PLAY_COMPLETE = 202;

    private VideoViewListener listener;
    private Handler handler = new Handler();
    private LinkedHashMap<String, String> rates = new LinkedHashMap<>();
    private String rate = "";
    private int duration, position;
    private boolean playing, playingBeforePause, destroyed;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                position++;
                if (position >= duration) {
                    playing = false;
                    showState("播放结束");
                    if (listener != null) {
                        listener.onStateResult(EVENT_PLAY_COMPLETE, new Bundle());
                    }
                    return;
                }
                showState("播放中");
            }
            handler.postDelayed(this, 1000);
        }
    };

    public VideoView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#202020"));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("加载中");
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setDataSource(Bundle bundle) {
        duration = bundle.getInt("duration", 10);
        position = 0;
        rates = new LinkedHashMap<>();
        rates.put("1", "标清");
        rates.put("2", "高清");
        if (listener != null) {
            String key = listener.onGetVideoRateList(rates);
            setRate(key);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                start();
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, 1000);
                if (listener != null) {
                    listener.onStateResult(EVENT_PLAY_START, new Bundle());
                }
            }
        });
    }

    /** Switches to the stream with this key from the rate list. */
    public void setRate(String key) {
        rate = rates.containsKey(key) ? rates.get(key) : "";
        showState(playing ? "播放中" : "暂停");
    }

    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        if (!destroyed && position < duration) {
            playing = true;
            showState("播放中");
        }
    }

    public void pause() {
        playing = false;
        showState("暂停");
    }

    public void onStart() {
        start();
    }

    public void onResume() {
        if (playingBeforePause) {
            start();
        }
    }

    public void onPause() {
        playingBeforePause = playing;
        pause();
    }

    public void onDestroy() {
        destroyed = true;
        playing = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void showState(String state) {
        setText(rate + " " + state + " " + position + "/" + duration + "s");
    }
}
