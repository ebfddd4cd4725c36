/*
 * Handles the server's reply to a message report on the client's executor. processReport reads r
 * and requestId and completes the StatusListener registered under requestId. On success, the
 * message kept in client.pendingMessages under that id has its stored state written through
 * databaseExecutor, and its conversation is refetched through ConversationUpdateCallback2, which
 * emits an UPDATE change. Unreadable fields are logged as a JSONException.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageReportResponseHandler extends RequestHandler {

    @Override
        public final void handle(RequestData requestData, MilatroClient milatroClient) {
            milatroClient.executor.execute(() -> processReport(requestData, milatroClient));
        }

        /**
         * On success the listener is told first. Then the message stored in client.pendingMessages under
         * requestId gets its local state updated and its conversation refetched. Failure always
         * reports -1 with a fixed text, not the server's r or message.
         */
        public final void processReport(RequestData data, MilatroClient client) {
            data.parseData();
            try {
                int statusCode = data.getInt("r");
                int requestId = data.getInt("requestId");
                StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                if (statusCode == 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    // The pendingMessages entry is removed only on success and only after the
                    // database write is queued and the fetch started; a non-zero r leaves it in
                    // place.
                    Message message = client.pendingMessages.get(requestId);
                    if (message != null) {
                        client.databaseExecutor.execute(
                                () -> markReadInDatabase(client,message));
                        client.getConversationFromServer(
                                message.getConversationId(), new ConversationUpdateCallback2(client));
                        client.pendingMessages.remove(requestId);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, "Failed to send a message report."));
                    }
                }
            } catch (JSONException ex) {
                Logger.getLogger(MessageReportResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Writes state 2 to the stored row identified by the message's sequence, conversation id
         * and type value, scoped to the current user.
         */
        public static void markReadInDatabase(MilatroClient client,Message message) {
        ChatDatabase.getInstance(client.context)
                .updateMessageState(
                        2,
                        message.getSequence(),
                        message.getConversationId(),
                        client.getUserId(),
                        message.getMsgType().getValue());
    }
    }
