package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Forwards a resolved conversation to client.changeEventListener as an UPDATE change.
 */
public final class ConversationChangeCallback2 extends CallbackListener {
   public final MilatroClient client;

   public ConversationChangeCallback2(MilatroClient client) {
      this.client = client;
   }

   @Override
   public void onSuccess(Object obj) {
      Conversation conversation = (Conversation) obj;
      // The conversation is passed on without a null check. Only a null client.changeEventListener suppresses the
      // event.
      if (client.changeEventListener != null) {
         client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
      }
   }
}
