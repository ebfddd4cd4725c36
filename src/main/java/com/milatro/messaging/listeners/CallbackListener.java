/*
 * Base for callbacks whose result has type T. Subclasses must handle the value, and errors are
 * ignored unless overridden.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns a value. onError does nothing unless a subclass overrides it.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
