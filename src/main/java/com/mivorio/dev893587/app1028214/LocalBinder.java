/*
 * Wraps the service in a WeakReference inside a Binder; serviceReference.get() gives null once the
 * service has been collected.
 */
package com.mivorio.dev893587.app1028214;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a service's onBind so that clients in this process reach the service itself. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
