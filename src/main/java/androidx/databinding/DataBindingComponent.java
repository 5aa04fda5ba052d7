// As the data-binding compiler generates it for this app (committed because the build runs
// without that compiler). No binding adapter is reached through a component, so it is empty.
package androidx.databinding;

/**
 * Declares no methods, so any object can be handed where a component is expected without
 * implementing anything.
 */
public interface DataBindingComponent {
}
