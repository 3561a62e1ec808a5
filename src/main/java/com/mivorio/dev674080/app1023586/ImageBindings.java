package com.mivorio.dev674080.app1023586;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Binding adapters for images.
 */
public final class ImageBindings {

    private ImageBindings() {
    }

    /** Sets the drawable behind the image (null: none). */
    public static void setDrawable(ImageView view, Drawable drawable) {
        // setBackground puts the drawable behind any image content the view shows; a null drawable
        // removes the background.
        view.setBackground(drawable);
    }
}
