package com.mivorio.dev137436.app386011;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by onBind of the app's services: gives a bound client its service. The reference is
 * weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
