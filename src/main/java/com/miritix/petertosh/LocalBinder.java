/*
 * A client takes the service from serviceReference.get(), which returns null once the service has
 * been garbage-collected.
 */
package com.miritix.petertosh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so the binder does not keep the
 * service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
