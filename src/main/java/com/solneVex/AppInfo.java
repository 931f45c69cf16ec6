package com.solneVex;

import android.content.Context;

/**
 * The app's name for share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** Token for getAppName: the string resource id of the app's name. */
    public static int getAppNameRes(Context context) {
        // Always the app's own name resource; the context is not used.
        return R.string.app_name;
    }

    /** The string with the given id, or the application label when there is none (0). */
    public static String getAppName(Context context, int resId) {
        // Resource ids are never 0, so 0 means there is none.
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
