/*
 * Reads "convId" and "endedby" and looks up that conversation for the current user. Only when the
 * conversation exists and is not yet ended does it set the flag, pass the conversation and the
 * ending user to the live-chat listener, and queue the database update on client.databaseExecutor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Applies a server notice that a conversation ended, on client.executor rather than the calling
 * thread.
 */
public final class ConversationEndHandler extends RequestHandler {

    @Override
    public final void handle(RequestData responseData, MilatroClient client) {
        client.executor.execute(() -> {
            handleConversationEnded(responseData, client);
        });
    }

    public static void handleConversationEnded(RequestData responseData, MilatroClient client) {
        // parseData must run before getString; with an empty payload json stays null and getString
        // returns null.
        responseData.parseData();
        try {
            String convId = responseData.getString("convId");
            String endedby = responseData.getString("endedby");
            ChatDatabase db = ChatDatabase.getInstance(client.context);
            final Conversation conv = db.getConversation(convId, client.getUserId());
            // Repeated end notices for the same conversation are ignored. The listener is called
            // before the queued write has been saved.
            if (conv != null && !conv.isEnded()) {
                conv.ended = true;
                User user = db.getUser(endedby);
                final LiveChatEventListener listener = client.liveChatEventListener;
                if (listener != null) {
                    listener.onConversationEnded(conv, user);
                }
                client.databaseExecutor.execute(() -> {
                    db.updateConversation(conv);
                });
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationEndHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
