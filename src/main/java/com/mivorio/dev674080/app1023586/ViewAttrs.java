package com.mivorio.dev674080.app1023586;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class ViewAttrs {
    static final class Styleable {
        /** flags, heightRatio, parentViewId, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
