package com.belmefen.framework.activity.gesture;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Swipe-back support: makes an activity's window translucent so the activity below is drawn
 * while this one slides away.
 */
public class SwipeBackUtils {

    public static void prepareFinish(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.setTranslucent(true);
                return;
            }
            // Before API 30 the conversion is the hidden Activity.convertToTranslucent(...)
            for (Method method : Activity.class.getDeclaredMethods()) {
                if (method.getName().equals("convertToTranslucent")) {
                    method.setAccessible(true);
                    method.invoke(activity, new Object[method.getParameterTypes().length]);
                    return;
                }
            }
        } catch (Exception e) {
            // the window stays opaque; the slide still works, with a plain background behind it
        }
    }
}
