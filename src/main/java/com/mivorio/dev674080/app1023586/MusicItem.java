package com.mivorio.dev674080.app1023586;

import android.content.res.ColorStateList;
import android.databinding.Observable;
import android.databinding.ObservableInt;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of the music list (ItemCardBinding): its icon, colours and click handlers. Observers
 * hear of changes by property id: 0 the whole item, 44 the icon, 3 the background.
 */
public class MusicItem implements Observable {

    /** Handles a click on the card, with the card's data. */
    public interface ClickListener {
        void onItemClick(View view, ItemData data);
    }

    /** Handles a long click on the card; true when it was consumed. */
    public interface LongClickHandler {
        boolean onLongClick();
    }

    /** The card's colours by role (1: the icon's background). */
    public static class ColorScheme {
        private final ColorInfo[] colors;

        public ColorScheme(ColorInfo... colors) {
            this.colors = colors;
        }

        public ColorInfo getColorInfo(int role) {
            // Roles at or past the end of the array give null.
            return role < colors.length ? colors[role] : null;
        }
    }

    /** How to draw the card's icon. */
    public static class IconRequest {
        public static class Builder {
            final int icon;
            public int style;
            public int color;
            ColorStateList tint;

            Builder(int icon) {
                this.icon = icon;
            }

            public Builder tint(ColorStateList tint) {
                this.tint = tint;
                return this;
            }
        }
    }

    private final int icon;
    /**
     * Duplicates are kept: adding a callback twice notifies it twice, and each remove drops one
     * occurrence.
     */
    private final List<OnPropertyChangedCallback> callbacks = new ArrayList<>();
    public int color;
    public ColorScheme colorScheme;
    public ObservableInt observedState;
    public ClickListener clickListener;
    public LongClickHandler longClickHandler;

    /** An item with an icon (a drawable resource). */
    public MusicItem(int icon) {
        this.icon = icon;
    }

    /**
     * Each call makes a new builder, so the style, colour and tint of one request never carry over
     * to the next.
     */
    public IconRequest.Builder newIconRequest() {
        return new IconRequest.Builder(icon);
    }

    /** Shows the requested icon, tinted; no request clears it. */
    public static void bindIcon(ImageView view, IconRequest.Builder request) {
        if (request == null) {
            view.setImageDrawable(null);
            return;
        }
        view.setImageResource(request.icon);
        // A null tint clears any earlier tint, so a reused view does not keep the previous card's
        // tint.
        view.setImageTintList(request.tint);
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    /** Tells the observers that a property changed (0: all of them). */
    public void notifyPropertyChanged(int propertyId) {
        // The loop walks a copy, so a callback may add or remove callbacks during notification
        // without a ConcurrentModificationException.
        for (OnPropertyChangedCallback callback : new ArrayList<>(callbacks)) {
            callback.onPropertyChanged(this, propertyId);
        }
    }
}
