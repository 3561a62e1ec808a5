package android.databinding.generated.callback;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's generated long-click listener: hands a long click to
 * its binding.
 */
public final class OnLongClickListener implements View.OnLongClickListener {
    /** The binding's long-click handler. */
    public interface Listener {
        /**
         * No source id or view, unlike the runtime's.
         */
        boolean _internalCallbackOnLongClick();
    }

    private final Listener mListener;

    public OnLongClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        return mListener._internalCallbackOnLongClick();
    }
}
