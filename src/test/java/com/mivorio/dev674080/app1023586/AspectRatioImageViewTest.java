/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable, so every expected size follows from
 * its 2:1 ratio. Each case sets the fit flags, and optionally a followed ancestor and a width
 * ratio, through a built AttributeSet, measures the view with exact specs and checks the width or
 * height it chose.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity; each measure
     * call replaces that activity's content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 image measured in the given box; returns {width, height}. */
    private int[] measure(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(activity);
        // Giving the frame this id lets the parentViewId @android:id/content match it.
        parent.setId(android.R.id.content);
        parent.addView(view);
        activity.setContentView(parent);
        // The frame's 400px width is what a widthRatio of 0.5 halves to 200.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static AttributeSet fit(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags).build();
    }

    @Test
    public void eachFitFlagKeepsTheImageRatio() {
        // 300 wide at 2:1 gives 150 high; with fitToHeight, 300 high gives 600 wide.
        assertEquals(150, measure(fit("fitToWidth"), 300, 1000)[1]);
        assertEquals(600, measure(fit("fitToHeight"), 1000, 300)[0]);
        // With both flags in a square box, the result keeps the full width and the 2:1 height of
        // 150.
        int[] both = measure(fit("fitToWidth|fitToHeight"), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        int[] none = measure(Robolectric.buildAttributeSet().build(), 300, 300);
        assertEquals(300, none[0]);
        assertEquals(300, none[1]);
    }

    @Test
    public void followedParentCapsTheTargetAndAnUnmatchedIdKeepsIt() {
        // half of the 400px parent: 200 wide, so the 2:1 image is 100 high
        assertEquals(100, measure(following("@android:id/content"), 300, 1000)[1]);
        // no ancestor has this id, so the walk ends at the window's root and the box stays 300 wide
        assertEquals(150, measure(following("@android:id/list"), 300, 1000)[1]);
    }

    private static AttributeSet following(String parentViewId) {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "fitToWidth")
                .addAttribute(R.attr.parentViewId, parentViewId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
    }
}
