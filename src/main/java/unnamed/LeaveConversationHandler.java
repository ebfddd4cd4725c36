/*
 * Handles the server's reply to a request that removes users from a conversation. On r == 0 it
 * turns the "removed" array into User objects and strips them from the stored conversation's
 * participants. It marks the conversation LEFT when the current user is among them and queues the
 * database update on client.databaseExecutor. Then it reports the removed users to the request
 * callback and sends an UPDATE to the change listener. A nonzero r becomes an error with the
 * server's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaveConversationHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleRemoveResponse(data, client));
    }

    public static void handleRemoveResponse(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            CallbackListener callbackListener = client.callbackListeners.get(requestId);
            final ChatDatabase db = ChatDatabase.getInstance(client.context);

            if (r == 0) {
                JSONArray removedArr = data.getArray("removed");
                // The list is sized from the array before the array is checked. An empty array
                // gives a zero-length id list and an empty user list, and both still reach the
                // database task and onSuccess.
                final String[] removedIds = new String[removedArr.length()];
                List<User> removedUsers = new ArrayList<>();
                final String convId = data.getString("convId");
                // May be null when the conversation is not stored. The user list and callback
                // still proceed, but no participant edit, save or change event happens.
                final Conversation conversation = db.getConversation(convId, client.getUserId());
                boolean isLeftConversation = false;

                if (!JsonUtils.isEmptyArray(removedArr)) {
                    for (int i = 0; i < removedArr.length(); i++) {
                        JSONObject obj = removedArr.getJSONObject(i);
                        String removedId = obj.optString("user");
                        String displayName = obj.optString("displayName");
                        String avatarUrl = obj.optString("avatarUrl");
                        User user = new User(removedId);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        removedUsers.add(user);
                        removedIds[i] = removedId;

                        // Example: removed ids ["a","me"] with current user "me" set
                        // isLeftConversation, so the conversation's state becomes LEFT after the
                        // loop.
                        if (removedId.equals(client.getUserId())) {
                            isLeftConversation = true;
                        }

                        if (conversation != null) {
                            List<User> participants = conversation.getParticipants();

                            // Only the first participant with a matching id is removed for each
                            // removed user, and the break stops the scan right after the list
                            // shifts.
                            if (participants != null && !participants.isEmpty()) {
                                for (int j = 0; j < conversation.getParticipants().size(); j++) {
                                    User participant = conversation.getParticipants().get(j);

                                    if (removedId.equals(participant.getUserId())) {
                                        conversation.getParticipants().remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (isLeftConversation && conversation != null) {
                        conversation.state = Conversation.State.LEFT;
                    }
                }

                // Both database writes go to client.databaseExecutor in one task, so participants are deleted
                // before the conversation is saved.
                client.databaseExecutor.execute(() -> {
                    db.deleteParticipants(convId, removedIds);
                    if (conversation != null) db.saveConversation(conversation, client.getUserId());
                });

                // onSuccess does not wait for the queued database task, so the callback can see
                // the result before the rows change.
                if (callbackListener != null) callbackListener.onSuccess(removedUsers);

                ChangeEventListener changeEventListener = client.changeEventListener;

                if (changeEventListener != null && conversation != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }

            } else {
                // On failure, the server's "message" text becomes the error text alongside code r.
                String message = data.getString("message");
                if (callbackListener != null) callbackListener.onError(new MilatroError(r, message));
            }
        } catch (JSONException e) {
            Logger.getLogger(LeaveConversationHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
