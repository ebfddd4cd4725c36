package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Delivers a begin-typing event for the resolved conversation and the given user to client.c.
 */
public final class BeginTypingCallback extends CallbackListener {
   public final MilatroClient client;
   public final User user;

   public BeginTypingCallback(MilatroClient client, User user) {
      this.client = client;
      this.user   = user;
   }

   @Override
   public void onSuccess(Object obj) {
      Conversation conversation = (Conversation) obj;
      // Nothing is reported if the conversation did not resolve or client.c is null.
      if (conversation != null && client.c != null) {
         client.c.onBeginTyping(conversation, user);
      }
   }
}
