/*
 * Wraps a ChangeEventListener as a request callback, so a conversation that a request fetched
 * arrives as an UPDATE change event.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * Forwards a loaded conversation to the change listener as an update.
 */
public final class ConversationChangeCallback extends CallbackListener {
    /**
     * May be null, in which case onSuccess still builds the change but delivers nothing.
     */
    public final ChangeEventListener listener;

    public ConversationChangeCallback(ChangeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object obj) {
        // obj must be a Conversation, or the cast throws ClassCastException.
        Conversation conversation = (Conversation) obj;
        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
        if (this.listener != null) this.listener.onChangeEvent(change);
    }
}
