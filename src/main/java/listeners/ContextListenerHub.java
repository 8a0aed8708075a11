package listeners;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import internal.Intrinsics;

public final class ContextListenerHub {
    // Listeners that want to receive Context
    public final Set<ContextListener> listeners =
            new CopyOnWriteArraySet<>();
    // Current context (initially null, received later)
    public volatile Context context;
    /** Clear context when it is no longer available. */
    public final void clearContext() {
        // Listeners are not told when the context is cleared.
        this.context = null;
    }
    /**
     * Stores the context and passes it to every registered listener.
     */
    public final void attachContext(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The copy-on-write set iterates over a snapshot. Listeners added during the loop are
        // reached through addListener instead.
        for (ContextListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }

    // A listener added after the context is known receives it at once. It is added first, so a
    // context attached meanwhile reaches it too.
    public final void addListener(final ContextListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
        // Because of this order, a listener can receive the same context twice if attachContext
        // runs at the same time.
        final Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
    }


}
