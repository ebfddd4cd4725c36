/*
 * Handles a server reply listing users. On success it builds a User for each entry, replays any
 * requests queued in PendingRequests under that user's id, queues an insert-or-update of all users
 * on client.databaseExecutor and passes the list to the callback listener found by requestId. A
 * non-zero r or an empty users array goes to onError instead, and a JSONException is logged with
 * no callback.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class UserListHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        // All parsing and callbacks run on client.executor, not on the calling thread.
        client.executor.execute(() -> handleUsersResponse(data, client));
    }

    public static void handleUsersResponse(RequestData data, MilatroClient client) {
        // parseData runs first so that the getInt and getObject reads below see the parsed fields.
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            CallbackListener listener = client.callbackListeners.get(requestId);
            if (r == 0) {
                // The cast requires the users field to hold a JSON array.
                JSONArray usersJson = (JSONArray) data.getObject("users");
                if (!JsonUtils.isEmptyArray(usersJson)) {
                    List<User> users = new ArrayList<>();
                    for (int i = 0; i < usersJson.length(); i++) {
                        JSONObject userJson = usersJson.getJSONObject(i);
                        // getString makes userId mandatory. An entry without it throws
                        // JSONException, which ends the reply: pending requests of earlier entries
                        // have already been dispatched, but no save or callback follows.
                        String userId = userJson.getString("userId");
                        // The remaining fields are optional, and optString gives an empty string
                        // for any that are absent.
                        String name = userJson.optString("displayName");
                        String avatarUrl = userJson.optString("avatarUrl");
                        String email = userJson.optString("email");
                        String phone = userJson.optString("phone");
                        String location = userJson.optString("location");
                        String browser = userJson.optString("browser");
                        String platform = userJson.optString("platform");
                        String device = userJson.optString("device");
                        String ipAddress = userJson.optString("ipaddress");
                        String hostName = userJson.optString("hostname");
                        String userAgent = userJson.optString("useragent");

                        User user = new User(userId);
                        user.setName(name);
                        user.setAvatarUrl(avatarUrl);
                        user.setEmail(email);
                        user.setPhone(phone);
                        user.setLocation(location);
                        user.setBrowser(browser);
                        user.setPlatform(platform);
                        user.setDevice(device);
                        user.setIpAddress(ipAddress);
                        user.setHostName(hostName);
                        user.setUserAgent(userAgent);
                        users.add(user);

                        // Replay requests that were waiting for this user's info
                        Queue<RequestData> queue = PendingRequests.requests.get(userId);
                        // Replayed requests are dispatched on this executor thread in the order
                        // queue.remove returns them, and the map entry is removed once the queue
                        // is drained.
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                RequestData pending = queue.remove();
                                client.ioThread.connectionManager.dispatchMessage(pending, client.ioThread);
                            }
                            PendingRequests.requests.remove(userId);
                        }
                    }
                    // Storing runs on client.databaseExecutor while onSuccess is called straight away. The
                    // listener may therefore see users before they are in the database.
                    client.databaseExecutor.execute(() -> {
                        syncUsers(users, client);
                    });
                    if (listener != null) {
                        listener.onSuccess(users);
                    }
                } else if (listener != null) {
                    // -3 is the code used here for an empty or absent users array, separate from
                    // any server code r.
                    listener.onError(new MilatroError(-3, "No user found"));
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, "SERVER ERROR"));
            }
        } catch (JSONException ex) {
            Logger.getLogger(UserListHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Looks each user up by id and inserts it when absent, otherwise overwrites the stored row; a
     * duplicate id in the list is inserted once and then updated.
     */
    public static void syncUsers(List<User> users, MilatroClient client) {
        for (User user : users) {
            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
            User userDb = chatDatabase.getUser(user.getUserId());
            if (userDb == null) {
                chatDatabase.insertUser(user);
            } else {
                chatDatabase.updateUser(user);
            }
        }
    }
}
