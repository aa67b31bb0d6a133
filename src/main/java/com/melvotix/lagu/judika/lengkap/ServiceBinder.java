package com.melvotix.lagu.judika.lengkap;

import android.os.Binder;

/**
 * Binder of a local service: it hands out the service it was made with.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands out the service object itself, so it works only within the same process.
     */
    public T getService() {
        return service;
    }
}
