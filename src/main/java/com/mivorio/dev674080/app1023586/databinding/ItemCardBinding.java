/*
 * Binds a MusicItem to a card whose container takes clicks and whose icon shows the item's image
 * and background color. setVariable stores the item, which is watched through observer slot 0, and
 * the ItemData. onFieldChange turns item property changes into mDirtyFlags bits, and
 * executeBindings reads and clears those bits, refreshing only the icon, its background or the
 * listeners as the bits require. Container clicks reach the item's handlers through the generated
 * callback listeners.
 */
package com.mivorio.dev674080.app1023586.databinding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.dev674080.app1023586.ColorInfo;
import com.mivorio.dev674080.app1023586.ImageBindings;
import com.mivorio.dev674080.app1023586.ColorUtils;
import com.mivorio.dev674080.app1023586.MusicItem;
import com.mivorio.dev674080.app1023586.ItemData;
import com.mivorio.dev674080.app1023586.ContextColors;

public class ItemCardBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final ImageView icon;
    public final ConstraintLayout container;
    private MusicItem mItem;
    private ItemCardBinding mParent;
    private int mColor;
    private ItemData mData;
    private final View.OnLongClickListener mLongClickListener;
    private final View.OnClickListener mClickListener;
    /**
     * Pending work bits: 1 item replaced or fully changed, 2 slot 1 changed, 8 data replaced, 16
     * item property 44, 32 item property 3, 64 full invalidation; the constructor's invalidateAll
     * replaces the initial all-ones value with 64.
     */
    private long mDirtyFlags = -1L;

    public ItemCardBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 2);
        // Index 0 is the container and index 1 the icon; the two null tables mean there are no
        // included layouts or id-only views.
        Object[] os = mapBindings(bindingComponent, view, 2, sIncludes, sViewsWithIds);
        this.icon = (ImageView) os[1];
        this.icon.setTag(null);
        this.container = (ConstraintLayout) os[0];
        this.container.setTag(null);
        setRootTag(view);
        // Both listeners wrap this binding through its Listener interfaces and are attached to the
        // container only when bit 64 is set.
        this.mLongClickListener = new OnLongClickListener(this);
        this.mClickListener = new OnClickListener(this);
        invalidateAll();
    }

    /**
     * Ids 30 (item) and 26 (data) set dirty bits and schedule a rebind; ids 21 and 42 are stored
     * without either, and any other id returns false. A null Integer for id 42 throws on unboxing.
     */
    public boolean setVariable(int variableId, Object object) {
        boolean variableSet = true;
        if (30 == variableId) {
            MusicItem variable = (MusicItem) object;
            ViewDataBinding.CreateWeakListener listenerCreator = ViewDataBinding.CREATE_PROPERTY_LISTENER;
            // A null item drops the slot 0 listener, a different item replaces it, and passing the
            // same item again keeps the existing registration.
            if (variable == null) {
                super.unregisterFrom();
            } else {
                ViewDataBinding.WeakListener binding = this.mLocalFieldObservers[0];
                if (binding == null) {
                    super.updateRegistration(variable, listenerCreator);
                } else if (binding.mTarget != variable) {
                    super.unregisterFrom();
                    super.updateRegistration(variable, listenerCreator);
                }
            }
            this.mItem = variable;
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            notifyPropertyChanged(30);
            super.requestRebind();
        } else if (21 == variableId) {
            this.mParent = (ItemCardBinding) object;
        } else if (42 == variableId) {
            this.mColor = (Integer) object;
        } else if (26 == variableId) {
            // The click callback reads mData when the click happens, so a new value takes effect
            // there without a rebind.
            this.mData = (ItemData) object;
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            notifyPropertyChanged(26);
            super.requestRebind();
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 64;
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
     * Slot 0 is the item registered in setVariable and slot 1 goes to onChangeItemColor; unknown
     * slots return false.
     */
    protected boolean onFieldChange(int localFieldId, int bit) {
        switch (localFieldId) {
            case 0:
                return onChangeItemStatus(bit);
            case 1:
                return onChangeItemColor(bit);
            default:
                return false;
        }
    }

    /**
     * Property id 0 means every property changed and sets bit 1, refreshing both icon and
     * background; id 44 sets only icon bit 16 and id 3 only background bit 32. Other ids return
     * false, so no rebind follows.
     */
    private boolean onChangeItemStatus(int bit) {
        if (bit == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (bit == 44) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        } else if (bit != 3) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return true;
        }
    }

    private boolean onChangeItemColor(int bit) {
        if (bit != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and clearing under the lock means a change arriving mid-pass sets fresh bits
            // and triggers another pass rather than being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        MusicItem item = this.mItem;
        MusicItem.IconRequest.Builder iconBuilder;
        ColorInfo backgroundInfo;

        // Mask 81 refreshes the icon (item property 44), mask 97 the background (item property 3).
        if ((dirtyFlags & 113L) != 0) {
            // 113 is 81 | 97, with 81 = 1+16+64 and 97 = 1+32+64, so bit 1 or bit 64 redoes both
            // the icon and the background.
            if ((dirtyFlags & 97L) != 0 &&
                    item != null && item.colorScheme != null) {
                backgroundInfo = item.colorScheme.getColorInfo(1);
            } else {
                backgroundInfo = null;
            }
            if ((dirtyFlags & 81L) != 0) {
                int itemColor;
                MusicItem.IconRequest.Builder itemBuilder;
                if (item != null) {
                    if (item.observedState != null) {
                        item.observedState.get();
                    }
                    itemBuilder = item.newIconRequest();
                    itemColor = item.color;
                } else {
                    itemColor = 0;
                    itemBuilder = null;
                }
                if (itemBuilder != null) {
                    itemBuilder.style = 1;
                }
                ColorStateList tintList;
                if (item != null) {
                    Context context = this.mRoot.getContext();
                    // Contrast base: opaque white (-1) over a dark item color, opaque black
                    // (-16777216) otherwise; the tint list pairs the result of toIconColor with
                    // the context highlight color derived from it.
                    int fallbackColor = ColorUtils.toIconColor(ColorUtils.isDark(itemColor) ? -1 : -16777216);
                    tintList = ColorUtils.createColorStateList(fallbackColor, ContextColors.getHighlightColor(context, fallbackColor));
                } else {
                    tintList = null;
                }
                if (itemBuilder != null) {
                    itemBuilder.color = itemColor;
                }
                if (itemBuilder != null) {
                    iconBuilder = itemBuilder.tint(tintList);
                } else {
                    iconBuilder = null;
                }
            } else {
                iconBuilder = null;
            }
        } else {
            iconBuilder = null;
            backgroundInfo = null;
        }
        if ((dirtyFlags & 81L) != 0) {
            MusicItem.bindIcon(this.icon, iconBuilder);
        }
        if ((dirtyFlags & 97L) != 0) {
            ImageView imageView = this.icon;
            // Missing color info or a color of 0 removes the drawable; any other value becomes a
            // solid ColorDrawable.
            if (backgroundInfo != null && backgroundInfo.color != 0) {
                ImageBindings.setDrawable(imageView, new ColorDrawable(backgroundInfo.color));
            } else {
                ImageBindings.setDrawable(imageView, null);
            }
        }
        if ((dirtyFlags & 64L) != 0) {
            this.container.setOnClickListener(this.mClickListener);
            this.container.setOnLongClickListener(this.mLongClickListener);
        }
    }

    public boolean _internalCallbackOnLongClick() {
        MusicItem item = this.mItem;
        // With no item or no handler the long click is left unconsumed; otherwise the handler's
        // result decides.
        if ((item != null ? 1 : 0) == 0 || item.longClickHandler == null) {
            return false;
        }
        return item.longClickHandler.onLongClick();
    }

    public void _internalCallbackOnClick(View intentData) {
        MusicItem item = this.mItem;
        ItemData data = this.mData;
        // Nothing happens without an item or listener; otherwise the listener gets the clicked
        // view and the current ItemData, which may be null.
        if ((item != null ? 1 : 0) != 0 && item.clickListener != null) {
            item.clickListener.onItemClick(intentData, data);
        }
    }

}
