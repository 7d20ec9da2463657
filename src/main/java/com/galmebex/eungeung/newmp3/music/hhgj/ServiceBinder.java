/*
 * Wraps a service in a Binder so a bound client can reach it through serviceReference, whose get()
 * returns null once the service has been collected.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
