/*
 * Delivers a call-info payload to the listener of the call named by callId. handle queues
 * handleCallInfo on client.executor. handleCallInfo parses data, reads callId and the "info"
 * object, and passes info to the matching call's listener, whether that call is held in
 * client.callMap or in client.activeCalls.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        // handle returns once the task is queued, and all parsing and listener calls run inside
        // the executor task.
        client.executor.execute(() -> handleCallInfo(data, client));
    }

    public static void handleCallInfo(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            final String callId = data.getString("callId");
            JSONObject info = (JSONObject) data.getObject("info");

            // A null callId ends processing with no lookup and no callback.
            if (callId != null) {
                // client.callMap is checked first, and client.activeCalls only when callId is not found there. An
                // id present in both maps reaches only the client.callMap call's listener.
                MilatroCall call = client.callMap.get(callId);

                if (call != null) {
                    MilatroCall.MilatroCallListener listener = call.callListener;

                    // A call that has no listener is found, but nothing is delivered to it.
                    if (listener != null) {
                        listener.onCallInfo(call, info);
                    }
                } else {
                    MilatroCall2 roomCall = client.activeCalls.get(callId);

                    if (roomCall != null) {
                        MilatroCall2.MilatroCallListener roomCallListener = roomCall.callListener;

                        if (roomCallListener != null) {
                            roomCallListener.onCallInfo(roomCall, info);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException while reading the fields is logged at SEVERE, and no listener is
            // called.
            Logger.getLogger(CallInfoHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
