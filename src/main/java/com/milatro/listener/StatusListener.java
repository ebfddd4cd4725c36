/*
 * Callback base for requests that return no value. Only onSuccess must be implemented; errors and
 * progress percentages are dropped unless overridden.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that reports only success or failure. onError and onProgress do nothing
 * unless a subclass overrides them.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
