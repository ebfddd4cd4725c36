/*
 * Handles the reply to a push-token registration. It maps r to success or failure and notifies the
 * status listener registered under requestId. It then records the outcome, "registered" or "fail",
 * with the token already stored under push_register_ plus the package name.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterPushHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> registerPushToken(data, client));
    }

    public static void registerPushToken(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            Context context = client.context;
            String tokenKey = "push_register_" + context.getPackageName();

            int result;
            String desc;
            String message;

            // Both 0 and 2 count as success. Any other r, e.g. 1, reports an error carrying r.
            if (r == 0 || r == 2) {
                result = 1;
                desc = "registered";
                message = "Push token is registered successfully.";
            } else {
                result = 0;
                desc = "fail";
                message = "Fail to register push token. Package name is not configured.";
            }

            // The listener is notified before the stored status is written.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (listener != null) {
                if (result == 1) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, message));
                }
            }

            // The returned instance is unused, and the static SessionStore.preferences field is
            // read directly after this call.
            SessionStore.getInstance(context);
            String storedToken = SessionStore.preferences.getString(tokenKey, null);

            // With no stored token, only the listener is told. Otherwise the stored value is JSON,
            // and its "token" field is saved again with the new status.
            if (storedToken != null) {
                String token = new JSONObject(storedToken).getString("token");
                SessionStore.getInstance(context);
                SessionStore.saveTokenStatus(tokenKey, token, desc);
            }
        } catch (JSONException e) {
            Logger.getLogger(RegisterPushHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
