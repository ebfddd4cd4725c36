/*
 * Both paths release the call, so it is torn down locally even when the server refuses the reject.
 * The asynchronous release starts only after the caller's listener has returned.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Reply to the reject of a MilatroCall2. The caller's listener, if any, is told first; then the
 * call's resources (keep-alive timer, activeCalls entry) are released.
 */
public final class RejectListener extends StatusListener {
    public final MilatroCall2 call;
    public final StatusListener listener;

    public RejectListener(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        if (this.listener != null) {
            this.listener.onSuccess();
        }
        this.call.releaseResourcesAsync();
    }

    @Override
    public void onError(MilatroError error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }
        this.call.releaseResourcesAsync();
    }
}
