package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding runtime's base binding (the library is not served), written from
 * the calls of the app's generated binding classes and keeping the short names they use. It maps
 * a layout's views to their slots, watches observables and runs the pending bindings.
 */
public abstract class ViewDataBinding {

    /** Makes the watcher of one observable slot. */
    protected interface a {
        f create(ViewDataBinding binding, int localFieldId);
    }

    /** The layouts a binding includes (none in this app). */
    protected static final class b {
    }

    /** Watches the observable {@link #c} of one slot for its binding. */
    protected static final class f extends Observable.OnPropertyChangedCallback {
        private final ViewDataBinding binding;
        private final int localFieldId;
        public Object c;

        f(ViewDataBinding binding, int localFieldId) {
            this.binding = binding;
            this.localFieldId = localFieldId;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (binding.a(localFieldId, propertyId)) {
                binding.g();
            }
        }
    }

    protected static final a b_3 = new a() {
        @Override
        public f create(ViewDataBinding binding, int localFieldId) {
            return new f(binding, localFieldId);
        }
    };

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The watchers of the observable slots. */
    protected final f[] c_3;
    /** The root view. */
    protected final View d;
    private boolean rebindPending;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            rebindPending = false;
            if (e()) {
                c();
            }
        }
    };

    protected ViewDataBinding(android.databinding.f bindingComponent, View root, int localFieldCount) {
        c_3 = new f[localFieldCount];
        d = root;
    }

    /**
     * Maps the views under root to their slots: a view tagged "layout/..._N" or "binding_N" goes
     * to slot N, a view whose id is in viewsWithIds to the slot given there.
     */
    protected static Object[] a(android.databinding.f bindingComponent, View root, int numBindings,
            b includes, SparseIntArray viewsWithIds) {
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
    protected void b_(View root) {
        root.setTag(this);
    }

    /** Marks every binding dirty and schedules a pass. */
    public abstract void d();

    /** True while a pass is pending. */
    public abstract boolean e();

    /** Runs the pending bindings. */
    protected abstract void c();

    /** Sets a layout variable; false for an unknown one. */
    public abstract boolean a(int variableId, Object value);

    /** An observed slot changed; true when that needs a pass. */
    protected abstract boolean a(int localFieldId, int propertyId);

    /** Schedules a pass on the main thread. */
    protected void g() {
        if (!rebindPending) {
            rebindPending = true;
            MAIN.post(rebind);
        }
    }

    /** A property of this binding changed; nothing in this app observes a binding itself. */
    protected void a(int fieldId) {
    }

    /** Watches observable in slot 0 through a watcher made by creator; true when it changed. */
    protected boolean a(Object observable, a creator) {
        if (c_3[0] != null && c_3[0].c == observable) {
            return false;
        }
        f();
        if (observable instanceof Observable) {
            f watcher = creator.create(this, 0);
            watcher.c = observable;
            ((Observable) observable).addOnPropertyChangedCallback(watcher);
            c_3[0] = watcher;
        }
        return true;
    }

    /** Stops watching slot 0. */
    protected void f() {
        f watcher = c_3[0];
        if (watcher != null) {
            if (watcher.c instanceof Observable) {
                ((Observable) watcher.c).removeOnPropertyChangedCallback(watcher);
            }
            c_3[0] = null;
        }
    }

    /** Runs the pending bindings of another binding (one inflated from a stub). */
    protected static void a(ViewDataBinding binding) {
        if (binding != null && binding.e()) {
            binding.c();
        }
    }
}
