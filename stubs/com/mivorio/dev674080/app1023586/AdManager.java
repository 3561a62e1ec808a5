package com.mivorio.dev674080.app1023586;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that loads content ads into a screen: like InterstitialHelper, it
 * has no ad provider and shows no ad.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; there is none to show. */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would load fresh ads; there are none. */
    static void refresh() {
    }
}
