/*
 * Clients get the service from the weak reference and must expect null once the service has been
 * collected.
 */
package com.rallanor.rachideljay.Sounnah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. It holds only a weak reference, so a client keeping the
 * binder does not keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder {
    public final WeakReference<T> service;

    public CacheBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
