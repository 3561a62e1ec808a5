package android.databinding;

/**
 * Stand-in for the data-binding runtime's component type, handed to the bindings (no component
 * in this app).
 */
public interface DataBindingComponent {
}
