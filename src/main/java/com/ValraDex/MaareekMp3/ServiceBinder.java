/*
 * Gives a bound client its service through a weak reference.
 */
package com.ValraDex.MaareekMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services. It holds only a weak reference, so a bound
 * activity never keeps a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so every caller must check it.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
