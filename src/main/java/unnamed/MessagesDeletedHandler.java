/*
 * Applies a server report that messages in a conversation were deleted. The StatusListener under
 * requestId is answered first. Each listed message that is still stored locally raises a DELETE
 * change event. The delete for every listed id is queued on databaseExecutor, and the conversation
 * is then fetched again so a ConversationChangeCallback can report its new state. The handle
 * method runs all of this on milatroClient.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class MessagesDeletedHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> {
            handleMessagesDeleted(requestData, milatroClient);
        });
    }

    public final void handleMessagesDeleted(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            Integer requestId = requestData.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
            // onSuccess fires before msgIds is read, so it runs even when the list is empty or a
            // later step throws.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                String convId = requestData.getString("convId");
                // msgIds must hold a JSON array, because the cast rejects anything else.
                JSONArray listMsgIds = (JSONArray) requestData.getObject("msgIds");
                if (!JsonUtils.isEmptyArray(listMsgIds)) {
                    // ids keeps every listed id, including those not found locally, so the queued
                    // delete covers them all.
                    String[] ids = new String[listMsgIds.length()];
                    ChangeEventListener changeEventListener = milatroClient.changeEventListener;
                    for (int i = 0; i < listMsgIds.length(); i++) {
                        String msgId = listMsgIds.getString(i);
                        ids[i] = msgId;
                        // The lookup runs here, before the delete is queued on databaseExecutor, so the event
                        // carries the stored message.
                        Message message = chatDatabase.getMessage(convId, msgId, milatroClient.getUserId());
                        if (message != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                            if (changeEventListener != null) {
                                changeEventListener.onChangeEvent(change);
                            }
                        }
                    }
                    milatroClient.databaseExecutor.execute(() -> chatDatabase.deleteMessagesById(convId, milatroClient.getUserId(), ids));
                    // The conversation is fetched again only when at least one id was listed.
                    milatroClient.getConversationFromServer(convId, new ConversationChangeCallback(changeEventListener));
                }
            } else {
                if (listener != null) {
                    // Here message is read with a throwing getter. An error reply without one is
                    // only logged, and the listener is not told.
                    listener.onError(new MilatroError(r, requestData.getString("message")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(MessagesDeletedHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
