package android.databinding;

/**
 * Stand-in for the data-binding runtime's observable boolean (the library is not served): a type
 * that a binding variable takes.
 */
public class ObservableBoolean {
}
