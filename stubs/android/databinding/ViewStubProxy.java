package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's proxy of a view stub in a binding: made from the stub
 * (which it does not keep), it holds the binding that contains the stub and the binding of the
 * layout inflated from it ({@link #getBinding()}; the stub layouts of this app have none).
 */
public class ViewStubProxy {
    private ViewDataBinding mContainingBinding;
    private ViewDataBinding mViewDataBinding;

    /** The app's stub layouts are plain layouts, so there is no binding to make when one inflates. */
    public ViewStubProxy(ViewStub viewStub) {
    }

    public void setContainingBinding(ViewDataBinding containingBinding) {
        mContainingBinding = containingBinding;
    }

    /**
     * Always null here, unlike the real runtime's.
     */
    public ViewDataBinding getBinding() {
        return mViewDataBinding;
    }
}
