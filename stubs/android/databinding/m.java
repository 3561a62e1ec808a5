package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding runtime's proxy of a view stub in a binding: made from the stub
 * (which it does not keep), it holds the binding that contains the stub ({@link #e}) and the
 * binding of the layout inflated from it ({@link #b}; the stub layouts of this app have none).
 */
public class m {
    public ViewDataBinding e;
    public ViewDataBinding b;

    /** The app's stub layouts are plain layouts, so there is no binding to make when one inflates. */
    public m(ViewStub viewStub) {
    }
}
