package com.briletia.Ipankfullalbumoffline2020;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for services of this process.
 */
class LocalServiceBinder<T> extends Binder {
    private final T service;

    LocalServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
