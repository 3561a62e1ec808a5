/*
 * Stands in for an interstitial provider when none is configured: isEnabled, isLoaded, load and
 * show all return false, getProviderId reports the no-provider constant, and destroy has nothing
 * to release.
 */
package com.mivorio.dev674080.app1023586;

import android.app.Activity;

/**
 * Interstitial helper that never loads or shows anything.
 */
public final class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected int getProviderId() {
        return AdConstants.PROVIDER_NONE;
    }

    @Override
    protected void destroy() {
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean load(Activity activity) {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

}
