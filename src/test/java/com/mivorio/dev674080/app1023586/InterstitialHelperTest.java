/*
 * Checks that a newly made InterstitialHelper is disabled and that loading and showing both fail,
 * against a fully resumed activity.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
    @Test
    public void loadsAndShowsNothing() {
        // setup() takes the activity through create, start and resume, so the helper gets a live
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialHelper helper = new InterstitialHelper();
        assertFalse(helper.isEnabled());
        assertFalse(helper.load(activity));
        assertFalse(helper.isLoaded());
        assertFalse(helper.show(activity));
    }
}
