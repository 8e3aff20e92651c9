package com.garvalio.rayvan;

import android.os.Binder;

/**
 * The Binder a bound Service returns from onBind, through which a client in the same process
 * reaches the Service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
