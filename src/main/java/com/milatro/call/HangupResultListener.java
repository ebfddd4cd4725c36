/*
 * Reads the listener from the HangupTask when the reply arrives, not at construction, and drops
 * the reply when that listener is null.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Passes the server's reply to a hangup on to the caller's listener, if there is one.
 */
public final class HangupResultListener extends StatusListener {
    public final HangupTask task;

    public HangupResultListener(HangupTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (this.task.listener != null) {
            this.task.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        if (this.task.listener != null) {
            this.task.listener.onError(error);
        }
    }
}
