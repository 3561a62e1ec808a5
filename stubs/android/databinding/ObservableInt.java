package android.databinding;

/**
 * Stand-in for the data-binding runtime's observable int (the library is not served): holds an
 * int that bindings read.
 */
public class ObservableInt {
    /**
     * Always 0: this stub has no set(), unlike the library's.
     */
    private int value;

    public int get() {
        return value;
    }
}
