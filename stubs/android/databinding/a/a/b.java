package android.databinding.a.a;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's generated long-click listener: hands a long click to
 * its binding.
 */
public final class b implements View.OnLongClickListener {
    /** The binding's long-click handler. */
    public interface a {
        boolean a();
    }

    private final a listener;

    public b(a listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return listener.a();
    }
}
