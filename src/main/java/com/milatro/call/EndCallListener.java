/*
 * Null-safe adapter: both callbacks forward to the wrapped listener and do nothing when it is
 * null, so hangup code can pass it on without checking.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Wraps the caller's listener of a MilatroCall2 hangup, which may be null.
 */
public final class EndCallListener extends StatusListener {
    public final StatusListener listener;

    public EndCallListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (this.listener != null) {
            this.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }
}
