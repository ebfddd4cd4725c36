/*
 * Handles the server's reply to an end-chat request. The reply's result code r decides between
 * success and error for the StatusListener stored under requestId. On success, the locally stored
 * conversation is marked ended, its update is queued on databaseExecutor, and the live-chat
 * listener is told at once, together with the user who ended it. The handle method moves all of
 * this onto milatroClient.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationEndedHandler extends RequestHandler {

    /**
     * parseData runs first so the getters read parsed fields. A JSONException from r, requestId or
     * convId is only logged, and no listener hears about it.
     */
    public static void handleEndChatResponse(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            Integer requestId = requestData.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            // An r of 0 means success. Any other value becomes the MilatroError code, with the
            // reply's message text, or "" when json is null.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                String convId = requestData.getString("convId");
                String endedby = requestData.optString("endedby");
                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                Conversation conversation = chatDatabase.getConversation(convId, milatroClient.getUserId());
                // A conversation that is not found, or is already ended, gets no update and raises
                // no event.
                if (conversation != null && !conversation.isEnded()) {
                    // This is set before the update is queued on databaseExecutor, because the lambda saves this
                    // same object.
                    conversation.ended = true;
                    milatroClient.databaseExecutor.execute(() -> chatDatabase.updateConversation(conversation));
                    // A blank endedby falls back to the current user's own stored record.
                    User endedByUser = JsonUtils.isBlank(endedby) ? chatDatabase.getUser(milatroClient.getUserId()) : chatDatabase.getUser(endedby);
                    LiveChatEventListener chatEventListener = milatroClient.liveChatEventListener;
                    if (chatEventListener != null) {
                        chatEventListener.onConversationEnded(conversation, endedByUser);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, requestData.json != null ? requestData.json.optString("message","") : ""));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationEndedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        // All parsing and callbacks run through milatroClient.executor, not on the calling thread.
        milatroClient.executor.execute(() -> {
            handleEndChatResponse(requestData, milatroClient);
        });
    }
}
