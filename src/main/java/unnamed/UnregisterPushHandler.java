/*
 * Handles the server's answer to a push-token unregistration; handle queues unregisterPushToken on
 * client.executor. On success it drops this user's entries from the push_unregister list kept in
 * SessionStore preferences. It writes back the rest, or removes the key when none remain. It then
 * notifies the StatusListener for requestId.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UnregisterPushHandler extends RequestHandler {

	@Override
	public final void handle(final RequestData req, final MilatroClient client) {
		client.executor.execute(() -> unregisterPushToken(req, client));
	}

	public static void unregisterPushToken(RequestData data, MilatroClient client) {
		data.parseData();
		boolean success = false;
		String message = "";
		try {
			int r = data.getInt("r");
			Integer requestId = data.getInt("requestId");
			if (r == 0) {
				success = true;
				message = "Push token is unregistered successfully.";
				Context mContext = client.context;
				SessionStore.getInstance(mContext);
				// A JSON array of objects keyed by user_name; a null value means nothing is
				// pending and the preferences are left untouched.
				String pushUnregister = SessionStore.preferences.getString("push_unregister", null);
				if (pushUnregister != null) {
					try {
						JSONArray entries = new JSONArray(pushUnregister);
						JSONArray remainArray = new JSONArray();
						String packageName = mContext.getPackageName();
						// Entries match on package, project and user joined by dots, so package
						// pkg, project 7 and user u1 give pkg.7.u1.
						String username = packageName + "." + client.getProjectId() + "." + client.getUserId();
						// Keep only the entries that belong to other users
						for (int i = entries.length() - 1; i >= 0; --i) {
							JSONObject object = entries.getJSONObject(i);
							// getString throws on an entry without user_name; the inner catch logs
							// it and leaves the stored list as it was, while the listener is still
							// notified below.
							String user_name = object.getString("user_name");
							if (!user_name.equals(username)) {
								remainArray.put(object);
							}
						}
						if (!JsonUtils.isEmptyArray(remainArray)) {
							SessionStore.getInstance(mContext);
							SessionStore.editor.putString("push_unregister", remainArray.toString());
							SessionStore.editor.commit();
						} else {
							SessionStore.getInstance(mContext);
							SessionStore.editor.remove("push_unregister");
							SessionStore.editor.commit();
						}
					} catch (JSONException e) {
						Logger.getLogger(UnregisterPushHandler.class.getName()).log(Level.SEVERE, null, e);
					}
				}
			} else {
				// Codes other than 1 and 2 leave message empty, so onError gets an empty string.
				if (r == 1) {
					message = "Fail to unregister push token. Package name is not configured.";
				} else if (r == 2) {
					message = "Fail to unregister push token. Device token does not exist.";
				}
			}
			int projectId = data.optInt("projectId");
			String userId = data.optString("userId");
			// Listeners fire only for replies about this client's project and user; the preference
			// cleanup above has already run either way.
			if (projectId == client.getProjectId() && userId.equals(client.getUserId())) {
				StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
				if (listener != null) {
					if (success) {
						listener.onSuccess();
					} else {
						listener.onError(new MilatroError(r, message));
					}
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(UnregisterPushHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}
}
