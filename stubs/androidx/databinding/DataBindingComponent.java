// Stand-in for the data-binding runtime (androidx.databinding), which no registry here serves.
package androidx.databinding;

/** Marker for the components handed to generated bindings; this app passes none. */
public interface DataBindingComponent {
}
