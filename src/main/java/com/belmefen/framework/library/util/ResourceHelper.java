/*
 * Turns a resource name into its generated id for the app's package through
 * Resources.getIdentifier, returning 0 when no resource of that name and type exists.
 */
package com.belmefen.framework.library.util;

import android.content.Context;

/**
 * Looks up resource ids by name.
 */
public class ResourceHelper {

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
