package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's base binding (the library is not served), written from
 * the calls of the app's generated binding classes. It maps a layout's views to
 * their slots, watches observables and runs the pending bindings.
 */
public abstract class ViewDataBinding {

    /** Makes the watcher of one observable slot. */
    protected interface CreateWeakListener {
        WeakListener create(ViewDataBinding binding, int localFieldId);
    }

    /** The layouts a binding includes (none in this app). */
    protected static final class IncludedLayouts {
    }

    /** Watches the observable {@link #mTarget} of one slot for its binding. */
    protected static final class WeakListener extends Observable.OnPropertyChangedCallback {
        private final ViewDataBinding binding;
        private final int localFieldId;
        /**
         * A strong reference in this stub; the library's listener holds its target weakly.
         */
        public Object mTarget;

        WeakListener(ViewDataBinding binding, int localFieldId) {
            this.binding = binding;
            this.localFieldId = localFieldId;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (binding.onFieldChange(localFieldId, propertyId)) {
                binding.requestRebind();
            }
        }
    }

    protected static final CreateWeakListener CREATE_PROPERTY_LISTENER = new CreateWeakListener() {
        @Override
        public WeakListener create(ViewDataBinding binding, int localFieldId) {
            return new WeakListener(binding, localFieldId);
        }
    };

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The watchers of the observable slots. */
    protected final WeakListener[] mLocalFieldObservers;
    /** The root view. */
    protected final View mRoot;
    private boolean rebindPending;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            rebindPending = false;
            if (hasPendingBindings()) {
                executeBindings();
            }
        }
    };

    /**
     * The component is ignored in this stub, unlike the library, which keeps it.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mLocalFieldObservers = new WeakListener[localFieldCount];
        mRoot = root;
    }

    /**
     * Maps the views under root to their slots: a view tagged "layout/..._N" or "binding_N" goes
     * to slot N, a view whose id is in viewsWithIds to the slot given there.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] views = new Object[numBindings];
        mapBindings(root, views, viewsWithIds);
        return views;
    }

    private static void mapBindings(View view, Object[] views, SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (text.startsWith("layout/") || text.startsWith("binding_")) {
                index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < views.length && views[index] == null) {
            views[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), views, viewsWithIds);
            }
        }
    }

    /** Marks the root as bound by this binding. */
    protected void setRootTag(View root) {
        root.setTag(this);
    }

    /** Marks every binding dirty and schedules a pass. */
    public abstract void invalidateAll();

    /** True while a pass is pending. */
    public abstract boolean hasPendingBindings();

    /** Runs the pending bindings. */
    protected abstract void executeBindings();

    /** Sets a layout variable; false for an unknown one. */
    public abstract boolean setVariable(int variableId, Object value);

    /** An observed slot changed; true when that needs a pass. */
    protected abstract boolean onFieldChange(int localFieldId, int propertyId);

    /** Schedules a pass on the main thread. */
    protected void requestRebind() {
        if (!rebindPending) {
            rebindPending = true;
            MAIN.post(rebind);
        }
    }

    /** A property of this binding changed; nothing in this app observes a binding itself. */
    protected void notifyPropertyChanged(int fieldId) {
    }

    /** Watches observable in slot 0 through a watcher made by creator; true when it changed. */
    protected boolean updateRegistration(Object observable, CreateWeakListener creator) {
        if (mLocalFieldObservers[0] != null && mLocalFieldObservers[0].mTarget == observable) {
            return false;
        }
        unregisterFrom();
        if (observable instanceof Observable) {
            WeakListener watcher = creator.create(this, 0);
            watcher.mTarget = observable;
            ((Observable) observable).addOnPropertyChangedCallback(watcher);
            mLocalFieldObservers[0] = watcher;
        }
        return true;
    }

    /** Stops watching slot 0. */
    protected void unregisterFrom() {
        WeakListener watcher = mLocalFieldObservers[0];
        if (watcher != null) {
            if (watcher.mTarget instanceof Observable) {
                ((Observable) watcher.mTarget).removeOnPropertyChangedCallback(watcher);
            }
            mLocalFieldObservers[0] = null;
        }
    }

    /** Runs the pending bindings of another binding (one inflated from a stub). */
    protected static void executeBindingsOn(ViewDataBinding binding) {
        if (binding != null && binding.hasPendingBindings()) {
            binding.executeBindings();
        }
    }
}
