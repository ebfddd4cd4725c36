/*
 * Handles the server's reply to a member-add request on client.executor. When the result code r is
 * 0, it builds User objects from the "added" array and hands them to the callback registered under
 * requestId. It then refetches the conversation so that ConversationRefreshCallback can publish an
 * UPDATE change. Any other code becomes a MilatroError carrying the server message, and JSON
 * errors are only logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationMembersHandler extends RequestHandler {
    @Override
    public void handle(RequestData requestData, MilatroClient client) {
        client.executor.execute(() -> handleAddResponse(requestData, client));
    }

    public void handleAddResponse(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            int requestId = requestData.getInt("requestId");
            // This can be null when no listener was registered for this requestId, and both
            // outcome branches check for that.
            CallbackListener callbackListener = client.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray addedList = requestData.getArray("added");
                ArrayList<User> added = new ArrayList<>();
                String convId = requestData.getString("convId");

                // When JsonUtils.isEmptyArray reports the array empty, the loop is skipped and
                // onSuccess still receives an empty list.
                if (!JsonUtils.isEmptyArray(addedList)) {
                    for (int i = 0; i < addedList.length(); i++) {
                        JSONObject item = addedList.getJSONObject(i);
                        // The "user" key is required, because getString throws and sends the whole
                        // reply to the catch block. The optional fields fall back to empty
                        // strings, since optString defaults to "".
                        String addedId = item.getString("user");
                        String addedName = item.optString("displayName");
                        String addedAvatar = item.optString("avatarUrl");
                        String addedRole = item.optString("role");
                        User user = new User(addedId);
                        user.setName(addedName);
                        user.setAvatarUrl(addedAvatar);
                        user.setRole(User.Role.getRole(addedRole));
                        added.add(user);
                    }
                }

                if (callbackListener != null) {
                    callbackListener.onSuccess(added);
                }

                // The refetch runs even when no callback was registered for the request.
                client.getConversationFromServer(convId, new ConversationRefreshCallback(client));
            } else {
                String message = requestData.getString("message");
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ConversationMembersHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
