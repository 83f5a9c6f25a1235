/*
 * Wraps an existing dispatcher in an anonymous NavigationEventDispatcherOwner whose getter returns
 * that same dispatcher.
 */
package androidx.navigationevent

/** Creates [NavigationEventDispatcherOwner] instances. */
public object NavigationEventDispatcherOwnerFactory {
    /** Creates a [NavigationEventDispatcherOwner] for the given [navigationEventDispatcher]. */
    @JvmStatic
    public fun create(
        navigationEventDispatcher: NavigationEventDispatcher
    ): NavigationEventDispatcherOwner {
        // Inside the object this name would resolve to the overriding property, so the getter
        // would call itself.
        val dispatcher = navigationEventDispatcher
        return object : NavigationEventDispatcherOwner {
            override val navigationEventDispatcher: NavigationEventDispatcher
                get() = dispatcher
        }
    }
}
