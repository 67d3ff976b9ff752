/*
 * A stand-in for the AndroidX data-binding runtime (androidx.databinding:databinding-runtime),
 * which is not served at any version: only the members this project's binding classes call.
 */
package androidx.databinding;

/**
 * Supplies binding adapters to the bindings it is given to. This project declares no adapters, so
 * the component is only passed along.
 */
public interface DataBindingComponent {
}
