/*
 * Robolectric tests for three generated data-binding classes, each built over a freshly inflated
 * layout. Every binding starts with a binding pass pending, and that pass runs only when the main
 * looper is idled, so each test idles the looper before it reads views. The main-frame test checks
 * that the binding's fields point at the inflated views and that the binding is stored as the root
 * view's tag. The card test binds an item and its data, then changes the item and sends property
 * notifications. It checks which views each notification redraws, and that a detached item no
 * longer schedules passes. The controls test checks that the binding accepts a variable id it
 * knows and rejects one it does not.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev674080.app1023586.databinding.ItemCardBinding;
import com.mivorio.dev674080.app1023586.databinding.ItemControlsBinding;
import com.mivorio.dev674080.app1023586.databinding.MainDrawerLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Gives the layouts a themed context to inflate from.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void theFrameBindsItsViewsAndStubs() {
        View frame = LayoutInflater.from(activity).inflate(R.layout.main_drawer_layout, null);
        // The root passed in becomes the binding's drawer field, and the binding tags that root
        // with itself, as the next two checks show.
        MainDrawerLayoutBinding binding = new MainDrawerLayoutBinding(null, frame);
        assertSame(frame, binding.drawerLayout);
        assertSame(binding, frame.getTag());
        assertNull(binding.coordinatorLayout.getTag());
        assertSame(frame.findViewById(R.id.contentAdLayout), binding.contentAdLayout);
        // The field name differs from the view id it resolves to, so a change to either must keep
        // them paired.
        assertSame(frame.findViewById(R.id.bannerAdStaticContainer), binding.bannerAdContainer);
        // Construction only queues the first pass; idling the main looper runs it, and then
        // nothing is left pending.
        assertTrue(binding.hasPendingBindings());
        ShadowLooper.idleMainLooper();
        assertFalse(binding.hasPendingBindings());
    }

    @Test
    public void aCardShowsItsItemAndHandsOnClicks() {
        View card = LayoutInflater.from(activity).inflate(R.layout.item_card, null);
        activity.setContentView(card);
        ItemCardBinding binding = new ItemCardBinding(null, card);
        List<ItemData> clicks = new ArrayList<>();
        MusicItem item = new MusicItem(R.drawable.ic_play_black_24dp);
        item.color = Color.WHITE;
        item.colorScheme = new MusicItem.ColorScheme(new ColorInfo(0), new ColorInfo(Color.BLUE));
        item.clickListener = (view, data) -> clicks.add(data);
        ItemData data = new ItemData();
        // A true result means the binding knows the id; the item and the data are set under
        // different ids.
        assertTrue(binding.setVariable(30, item));
        assertTrue(binding.setVariable(26, data));
        ShadowLooper.idleMainLooper();

        // The icon's drawable must come from the item's resource, which shows the first pass ran
        // after the looper was idled.
        assertEquals(R.drawable.ic_play_black_24dp, shadowOf(binding.icon.getDrawable()).getCreatedFromResId());
        // a light item gets a dark icon
        assertEquals(0x8A000000, binding.icon.getImageTintList().getDefaultColor());
        assertEquals(Color.BLUE, ((ColorDrawable) binding.icon.getBackground()).getColor());
        binding.container.performClick();
        assertSame(data, clicks.get(0));
        // With no long-click handler the card reports the long press as unhandled. Once the
        // handler is set, its result comes back without a rebind, so the handler is read when the
        // press happens.
        assertFalse(binding.container.performLongClick());
        item.longClickHandler = () -> true;
        assertTrue(binding.container.performLongClick());

        // the item's observers rebind the changed parts
        item.color = Color.BLACK;
        item.colorScheme = new MusicItem.ColorScheme(new ColorInfo(0), new ColorInfo(0));
        // This notification redraws the tint, which turns white for a black item, but leaves the
        // background blue even though the colour scheme changed. The next notification is the one
        // that redraws the background.
        item.notifyPropertyChanged(44);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.WHITE, binding.icon.getImageTintList().getDefaultColor());
        assertEquals(Color.BLUE, ((ColorDrawable) binding.icon.getBackground()).getColor());
        item.notifyPropertyChanged(3);
        ShadowLooper.idleMainLooper();
        // The new scheme's background colour is 0, which leaves the icon with no background at
        // all.
        assertNull(binding.icon.getBackground());

        // a detached item no longer marks the card
        binding.setVariable(30, null);
        // The idle lets the detach take effect, so the notification that follows tests only the
        // listener.
        ShadowLooper.idleMainLooper();
        item.notifyPropertyChanged(0);
        assertFalse(binding.hasPendingBindings());
    }

    @Test
    public void controlsTakeTheirVariablesAndRunAPass() {
        ItemControlsBinding binding = new ItemControlsBinding(null,
                LayoutInflater.from(activity).inflate(R.layout.item_controls, null));
        // A fresh controls binding also waits for its first pass.
        assertTrue(binding.hasPendingBindings());
        assertTrue(binding.setVariable(54, "label"));
        // An id the binding does not know returns false; the idle that follows still clears the
        // pending pass.
        assertFalse(binding.setVariable(7, "unknown"));
        ShadowLooper.idleMainLooper();
        assertFalse(binding.hasPendingBindings());
    }
}
