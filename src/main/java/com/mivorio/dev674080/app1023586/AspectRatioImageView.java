/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the space it is
 * offered, with that space optionally capped by a fraction of a chosen ancestor's size. The
 * constructor reads the flags, the ancestor id and the two ratios once from XML attributes into
 * final fields. onMeasure then works in three steps. It takes the content area from the measure
 * specs minus padding, then shrinks it to the ancestor's scaled size when an ancestor id and a
 * ratio other than 1.0 are set. Last, it picks one of four sizing modes and hands the resulting
 * specs to ImageView.onMeasure.
 */
package com.mivorio.dev674080.app1023586;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Aspect ratio image view scales an image based on the available width and height.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When only this is set, the width spec is passed through unchanged and the height is derived
     * from the drawable's proportions.
     */
    private final boolean fitToWidth;
    /**
     * When only this is set, the height spec is passed through unchanged and the width is derived;
     * with fitToWidth also set, both sides are scaled together.
     */
    private final boolean fitToHeight;
    /**
     * Id of the ancestor whose size caps the content area; it is matched against each ancestor's
     * getId() while walking up the tree.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width allowed for this view. With both ratios at their default of
     * 1.0, the ancestor lookup is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle,
                0);
        // The flags attribute is a bit field: bit 1 turns on fit-to-width and bit 2 fit-to-height,
        // so a value of 3 enables both.
        this.fitToWidth = (arr.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
        this.fitToHeight = (arr.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
        // NO_ID means no ancestor is followed; onMeasure skips the parent lookup for this
        // value.
        this.parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Don't forget this.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int padding_hor = getPaddingLeft() + getPaddingRight();
        final int padding_vert = getPaddingTop() + getPaddingBottom();
        // Content area is the spec size minus padding, whatever the spec mode; if the padding
        // exceeds the spec size it becomes negative.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_hor;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_vert;

        // Use this part if we have a reference to the parent view we follow and a ratio to match:
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent until an ancestor with the wanted id is found, or
            // until a parent that is not a View ends the walk with null.
            View ancestor = (View)getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        double parentWidth;
                        double parentHeight;
                        // Only a fixed pixel size is positive; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used then. Example:
                        // lp.width 400, widthRatio 0.5 and 20 px of horizontal padding give a cap
                        // of 180.
                        if (lp.width > 0) {
                            parentWidth = lp.width * widthRatio - padding_hor;
                        }
                        else {
                            parentWidth = ancestor.getMeasuredWidth() * widthRatio - padding_hor;
                        }
                        if (lp.height > 0) {
                            parentHeight = lp.height * heightRatio - padding_vert;
                        }
                        else {
                            parentHeight = ancestor.getMeasuredHeight() * heightRatio - padding_vert;
                        }
                        // The cap only ever shrinks the target, and a non-positive cap, such as
                        // from an ancestor not yet measured, is ignored.
                        if (parentWidth > 0 && targetWidth > parentWidth) {
                            targetWidth = parentWidth;
                        }
                        if (parentHeight > 0 && targetHeight > parentHeight) {
                            targetHeight = parentHeight;
                        }
                    }
                    // Stops at the first ancestor with a matching id, even if it has no layout
                    // params.
                    break;
                }
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitToWidth && fitToHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale positive when a target is negative through padding.
                    double scaleHor = Math.abs(targetWidth/intrinsicWidth);
                    double scaleVert = Math.abs(targetHeight/intrinsicHeight);
                    // The smaller scale makes the image fit both sides. Example: target 300x300
                    // with a 600x400 drawable gives scales 0.5 and 0.75, so 0.5 is used and the
                    // content becomes 300x200.
                    double scale = Math.min(scaleHor, scaleVert);

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    // EXACTLY makes ImageView take these sizes, padding included, instead of the
                    // parent's constraints.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicWidth * scale) + padding_hor, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicHeight * scale) + padding_vert, MeasureSpec.EXACTLY));
                }
                else { // no intrinsic image width/height so we leave everything unchanged
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitToWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Height is the target width times the drawable's height-to-width ratio.
                    // Example: a width of 300 with a 600x400 drawable gives a height of 200 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + targetWidth *
                                    intrinsicHeight / intrinsicWidth) + padding_vert, MeasureSpec.EXACTLY));
                }
                else { // no intrinsic image width/height so we leave everything unchanged
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitToHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: width is the target height times the drawable's
                    // width-to-height ratio, and the height spec passes through unchanged.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + targetHeight *
                            intrinsicWidth / intrinsicHeight) + padding_hor, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else { // no intrinsic image width/height so we leave everything unchanged
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else { // image should not resize w/h
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else { // no image set yet
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
