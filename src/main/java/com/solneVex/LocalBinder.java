package com.solneVex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for the app's local services; holds the service weakly so a leaked binder does not keep
 * it alive.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Cleared once the service is collected, so callers must check get() for null.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
