/*
 * Binds the main drawer screen layout, which has no variables or observed fields, and exposes its
 * views as public fields. mapBindings fills ten slots: the root drawer layout and the coordinator
 * layout at 0 and 1, which carry binding tags, and the id-only views listed in sViewsWithIds at 2
 * to 9. The two view stubs are wrapped in ViewStubProxy, and executeBindings forwards each pass to
 * whatever binding a stub has inflated.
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

public final class MainDrawerLayoutBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the mapBindings result array; the constructor's array
     * indexes must match these values.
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


    public MainDrawerLayoutBinding(DataBindingComponent bindingComponent, View view) {
        // Zero observer slots, consistent with onFieldChange always returning false.
        super(bindingComponent, view, 0);
        Object[] os = mapBindings(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) os[3]);
        // The proxy is given its containing binding before the stub inflates; the inflated
        // layout's binding is then reachable through getBinding.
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
        // Ignores the value and reports every id as set, since no variables are held.
        return true;
    }

    public void invalidateAll() {
        synchronized (this) {
            // One bit is enough, because the only work is forwarding to stub bindings.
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
        // A stub that has not inflated has no binding and is skipped; an inflated one has its
        // pending bindings run now, in the same pass as this binding.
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
