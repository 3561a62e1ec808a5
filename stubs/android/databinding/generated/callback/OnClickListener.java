package android.databinding.generated.callback;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's generated click listener: hands a click to its binding.
 */
public final class OnClickListener implements View.OnClickListener {
    /** The binding's click handler. */
    public interface Listener {
        /**
         * Drops the real callback's source id.
         */
        void _internalCallbackOnClick(View view);
    }

    private final Listener mListener;

    public OnClickListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        mListener._internalCallbackOnClick(view);
    }
}
