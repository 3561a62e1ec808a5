package com.mivorio.dev674080.app1023586;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself, held weakly so that a client that keeps
 * the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() gives null once the service is collected; check before use.
        serviceReference = new WeakReference<>(service);
    }
}
