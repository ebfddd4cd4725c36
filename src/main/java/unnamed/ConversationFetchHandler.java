/*
 * Handles a server message that carries a conversation id and a user id. On the client executor it
 * parses the payload and builds a User, naming it only when displayName is non-blank. It then
 * fetches that conversation from the server with a BeginTypingCallback holding the client and
 * user.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationFetchHandler extends RequestHandler {
    @Override
    public final void handle(final RequestData requestData, MilatroClient client) {
        // Runs on the executor so that parsing and the fetch do not block the IO thread that
        // dispatched the message.
        client.executor.execute(() -> handleBeginTyping(requestData, client));
    }

    public final void handleBeginTyping(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            // convId and userId are required: if either is missing, getString throws, the error is
            // logged and nothing is fetched. displayName is optional.
            String convId = data.getString("convId");
            String userId = data.getString("userId");
            String displayName = data.optString("displayName");
            User user = new User(userId);

            if (!JsonUtils.isBlank(displayName)) {
                user.setName(displayName);
            }

            client.getConversationFromServer(convId, new BeginTypingCallback(client, user));
        } catch (JSONException ex) {
            Logger.getLogger(ConversationFetchHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
