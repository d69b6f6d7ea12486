/*
 * Holds a service behind a weak reference, so a client that gets this binder from onBind can call
 * the service directly.
 */
package com.ixlerel.dev14664.app746455;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands the service itself to the client. */
public class LocalBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client must check it.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
