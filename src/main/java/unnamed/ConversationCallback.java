/*
 * Passes the fetched conversation to the wrapped accept callback unchanged on success. On error,
 * the base handling runs first and then the wrapped listener.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Hands the conversation fetched after an accepted chat request to the accept callback.
 */
public final class ConversationCallback extends CallbackListener {

    public final CallbackListener listener;

    /**
     * listener must not be null, because both callbacks call it without a check.
     */
    public ConversationCallback(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object data) {
        listener.onSuccess(data);
    }

    @Override
    public final void onError(MilatroError error) {
        super.onError(error);
        listener.onError(error);
    }
}
