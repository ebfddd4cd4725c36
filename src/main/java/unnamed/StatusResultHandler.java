/*
 * Passes the result of a request that reports only success or failure to the StatusListener
 * registered under its requestId in the static ListenerRegistry. handle queues handleResult on
 * client.executor. An r of 0 calls onSuccess, and any other r calls onError with r as the code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class StatusResultHandler extends RequestHandler {

	@Override
	public final void handle(final RequestData req, final MilatroClient client) {
		client.executor.execute(() -> handleResult(req));
	}

	public static void handleResult(RequestData data) {
		data.parseData();

		try {
			int r = data.getInt("r");
			Integer requestId = data.getInt("requestId");
			StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

			if (r == 0) {
				if (listener != null) {
					listener.onSuccess();
				}
			} else {
				if (listener != null) {
					// Falls back to "Error" both when json is null and when it has no message
					// field.
					listener.onError(new MilatroError(r, data.json != null ? data.json.optString("message", "Error") : "Error"));
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(StatusResultHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}
}
