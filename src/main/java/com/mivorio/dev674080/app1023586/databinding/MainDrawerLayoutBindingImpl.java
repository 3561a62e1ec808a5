/*
 * Binds the main drawer screen layout with no variables or observed fields, exposing its views as
 * public fields. mapBindings fills ten slots: the root drawer layout at 0 and the coordinator
 * layout at 1, both carrying binding tags, and the id-only views from sViewsWithIds at 2 to 9.
 * Both view stubs are wrapped in ViewStubProxy, and executeBindings passes each pass on to any
 * binding a stub has inflated.
 */
package com.mivorio.dev674080.app1023586.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev674080.app1023586.R;

public final class MainDrawerLayoutBindingImpl extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its index in the mapBindings result; the constructor's array indexes
     * must agree with these values.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public MainDrawerLayoutBindingImpl(DataBindingComponent bindingComponent, View view) {
        // No observer slots are reserved, matching an onFieldChange that always returns false.
        super(bindingComponent, view, 0);
        Object[] os = mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) os[3]);
        // The proxy receives its containing binding before the stub inflates, after which
        // getBinding returns the inflated layout's binding.
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) os[2];
        this.bannerAdContainer = (FrameLayout) os[8];
        this.bannerDivider = (View) os[7];
        this.bannerScrim = (View) os[6];
        this.bannerScrimStart = (Space) os[5];
        this.contentAdLayout = (LinearLayout) os[9];
        this.drawerLayout = (DrawerLayout) os[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) os[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) os[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(view);
        invalidateAll();
    }

    public boolean setVariable(int variableId, Object object) {
        // The value is ignored and every id reports as set, since no variables are held.
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            // A single bit suffices, because forwarding to stub bindings is the only work.
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
        // An uninflated stub has no binding and is skipped; an inflated one runs its pending
        // bindings now, within this binding's pass.
        if (this.appBarStub.getBinding() != null) {
            executeBindingsOn(this.appBarStub.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }

    protected boolean onFieldChange(int localFieldId, int bit) {
        return false;
    }
}
