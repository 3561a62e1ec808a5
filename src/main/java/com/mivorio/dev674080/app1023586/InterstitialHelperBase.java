package com.mivorio.dev674080.app1023586;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers: the hooks a helper implements for its ad provider.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isEnabled();

    protected abstract int getProviderId();

    protected abstract void destroy();

    protected abstract boolean isLoaded();

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);
}
