/*
 * Handles the server's reply to a conversation update on client.executor. The StatusListener and
 * the Conversation stored in ListenerRegistry under the same "requestId" are looked up. On success
 * the conversation is written to ChatDatabase and announced to client.changeEventListener. On
 * failure only the listener gets a MilatroError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class UpdateConversationHandler extends RequestHandler {
   @Override
   public void handle(RequestData packet, MilatroClient client) {
      client.executor.execute(() -> handleUpdate(packet, client));
   }

   /**
    * On success, notifies the StatusListener first, then queues storage on client.databaseExecutor and fires the
    * UPDATE change. Listeners can see the change before the database write finishes.
    */
   public static void handleUpdate(RequestData packet, MilatroClient client) {
      packet.parseData();
      try {
         int r               = packet.getInt("r");
         Integer reqId       = packet.getInt("requestId");
         StatusListener statusListener = ListenerRegistry.statusListeners.get(reqId);
         if (r == 0) {
            if (statusListener != null) {
               statusListener.onSuccess();
            }
            // This is the Conversation registered with the request; if none is stored, the success
            // path ends after the status listener.
            Conversation conversation = (Conversation) ListenerRegistry.milatroObjects.get(reqId);
            if (conversation != null) {
               client.databaseExecutor.execute(() -> persistConversation(client, conversation));
               if (client.changeEventListener != null) {
                  client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
               }
            }
         } else {
            if (statusListener != null) {
               statusListener.onError(new MilatroError(r, "Failed to update the conversation."));
            }
         }
      } catch (JSONException e) {
         Logger.getLogger(UpdateConversationHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }

   /**
    * Runs on client.databaseExecutor; it gets the ChatDatabase instance for client.context and
    * passes the conversation to updateConversation.
    */
   public static void persistConversation (MilatroClient client, Conversation conversation) {
      ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
      chatDatabase.updateConversation(conversation);
   }
}
