/*
 * Reports the outcome of a block request to the StatusListener stored under the reply's requestId
 * in ListenerRegistry.statusListeners. handle only schedules onBlockResult on client.executor, and
 * r of 0 means success.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class BlockUserHandler extends RequestHandler {

    public static void onBlockResult(final RequestData data) {
        data.parseData();
        try {
            final int r = data.getInt("r");
            final int requestId = data.getInt("requestId");
            final StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // Any nonzero r is kept as the error code. With no listener registered, the
                    // reply is dropped silently.
                    listener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException ex) {
            // A read failure is only logged, and no listener is called.
            Logger.getLogger(BlockUserHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                onBlockResult(data);
            }
        });
    }
}
