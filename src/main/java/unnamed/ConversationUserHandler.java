/*
 * Reacts to a user's end-of-typing notice by scheduling handleEndTyping on client.executor.
 * handleEndTyping builds a User from userId and an optional displayName, then fetches conversation
 * convId from the server and passes the user to EndTypingCallback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationUserHandler extends RequestHandler {
    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                handleEndTyping(data, client);
            }
        });
    }

    public final void handleEndTyping(final RequestData data, final MilatroClient client) {
        data.parseData();
        try {
            final String convId = data.getString("convId");
            final String userId = data.getString("userId");
            final String displayName = data.optString("displayName");
            User user = new User(userId);
            // A blank or missing displayName leaves the User without a name.
            if (!JsonUtils.isBlank(displayName)) {
                user.setName(displayName);
            }
            // No result code is read, and no listener is notified here.
            client.getConversationFromServer(convId, new EndTypingCallback(client, user));
        } catch (JSONException ex) {
            Logger.getLogger(ConversationUserHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
