package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Delivers an end-typing event for the resolved conversation and the given user to client.typingEventListener.
 */
public final class EndTypingCallback extends CallbackListener {
   public final MilatroClient client;
   public final User user;

   public EndTypingCallback(MilatroClient client, User user) {
      this.client = client;
      this.user   = user;
   }

   @Override
   public void onSuccess(Object obj) {
      Conversation conversation = (Conversation) obj;
      // Nothing is reported if the conversation did not resolve or client.typingEventListener is null.
      if (conversation != null && client.typingEventListener != null) {
         client.typingEventListener.onEndTyping(conversation, user);
      }
   }
}
