/*
 * Holds nine layout variables for a LinearLayout of item controls and tracks changes on five
 * observer slots, but writes nothing into any view. setVariable only stores values, onFieldChange
 * records a whole-object change on slot n as bit 2^n in mDirtyFlags, and executeBindings only
 * clears the flags.
 */
package com.mivorio.dev674080.app1023586.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev674080.app1023586.MusicItem;
import com.mivorio.dev674080.app1023586.ItemData;

public final class ItemControlsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private MusicItem musicItem;
    private ObservableBoolean observableFlag;
    private ViewDataBinding childBinding;
    private ObservableInt observableLevel;
    private ObservableInt observableCount;
    private String label;
    private int color;
    private int size;
    private ItemData itemData;
    public final LinearLayout rootLayout;
    /**
     * Bits 1, 2, 4, 8 and 16 come from observer slots 0 to 4 and bit 512 from invalidateAll; the
     * initial all-ones value is replaced by 512 in the constructor.
     */
    private long mDirtyFlags = -1L;

    public ItemControlsBinding(DataBindingComponent bindingComponent, View view) {
        // Five observer slots are reserved for field listeners, but mapBindings collects just one
        // view, the root layout at index 0.
        super(bindingComponent, view, 5);
        Object[] os = mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) os[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    /**
     * Accepts nine variable ids and stores each value without setting a dirty bit or requesting a
     * rebind; any other id returns false. Passing null for id 51 or 42 throws on unboxing.
     */
    public boolean setVariable(int variableId, Object object) {
        boolean variableSet = true;
        if (30 == variableId) {
            this.musicItem = (MusicItem) object;
        } else if (29 == variableId) {
            this.observableFlag = (ObservableBoolean) object;
        } else if (21 == variableId) {
            this.childBinding = (ViewDataBinding) object;
        } else if (28 == variableId) {
            this.observableLevel = (ObservableInt) object;
        } else if (52 == variableId) {
            this.observableCount = (ObservableInt) object;
        } else if (54 == variableId) {
            this.label = (String) object;
        } else if (51 == variableId) {
            this.color = (Integer) object;
        } else if (42 == variableId) {
            this.size = (Integer) object;
        } else if (26 == variableId) {
            this.itemData = (ItemData) object;
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void invalidateAll() {
        synchronized (this) {
            // 512 lies outside the five observer bits, so it marks a full rebind request.
            this.mDirtyFlags = 512L;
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

    /**
     * Slots 0 to 4 each go to one handler, and each handler acts only on property id 0, the
     * whole-object change: slot 3 with id 0 sets bit 8 and returns true, while any other id
     * returns false.
     */
    protected boolean onFieldChange(int localFieldId, int bit) {
        switch (localFieldId) {
            case 0:
                return onFlagOneChanged(bit);
            case 1:
                return onFlagTwoChanged(bit);
            case 2:
                return onFlagThreeChanged(bit);
            case 3:
                return onFlagFourChanged(bit);
            case 4:
                return onFlagFiveChanged(bit);
            default:
                return false;
        }
    }

    private boolean onFlagOneChanged(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        return true;
    }

    private boolean onFlagTwoChanged(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }
        return true;
    }

    private boolean onFlagThreeChanged(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }
        return true;
    }

    private boolean onFlagFourChanged(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 8L;
        }
        return true;
    }

    private boolean onFlagFiveChanged(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 16L;
        }
        return true;
    }

    protected void executeBindings() {
        // Clearing the flags ends the pending rebind, so hasPendingBindings reports false until
        // the next change.
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
