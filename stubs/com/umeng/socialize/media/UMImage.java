// Stand-in for the Umeng social SDK's share image (com.umeng.socialize.media.UMImage): keeps the resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
