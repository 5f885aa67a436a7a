package com.dev.app.hala.turq;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The bound service.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
