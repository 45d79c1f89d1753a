// Stand-in for the LeCloud player SDK's player callback (com.lecloud.sdk.videoview.VideoViewListener).
package com.lecloud.sdk.videoview;

import android.os.Bundle;

import java.util.LinkedHashMap;

public interface VideoViewListener {
    /** 208 = playback started, 202 = playback finished. */
    void onStateResult(int event, Bundle bundle);

    /** Gets the stream list (key -> label) and returns the key to play. */
    String onGetVideoRateList(LinkedHashMap<String, String> rateList);
}
