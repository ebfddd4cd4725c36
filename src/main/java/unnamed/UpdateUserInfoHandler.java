/*
 * Reports an update-user-info reply to the StatusListener stored under its requestId. It runs on
 * the calling thread, not an executor: r of 0 means success, and other codes go to onError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class UpdateUserInfoHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        data.parseData();
        try {
            final int r = data.getInt("r");
            final int requestId = data.getInt("requestId");

            final StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            // A failure to read r or requestId is only printed, and no listener hears of it.
            e.printStackTrace();
        }
    }
}
