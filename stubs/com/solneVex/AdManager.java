package com.solneVex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK and no network. Banners are never loaded, so the ad
 * layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAds() {
    }
}
