/*
 * Dispatches custom messages from another user on client.executor. A message of type
 * "capture-request" is answered by snapshotting the local video track of the named active video
 * call. A CaptureResultListener carries the call, the requestId and the sender. Every other
 * message goes to the connection listener's onCustomMessage. Requests without a message object are
 * dropped, and JSON errors are only logged.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageHandler extends RequestHandler {
    /**
     * Capture requests never reach onCustomMessage, even when the call, its videoCall flag or its local
     * track rules out a snapshot.
     */
    public static void handleMessage(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        try {
            String from = requestData.getString("fromUser");
            JSONObject message = (JSONObject) requestData.getObject("message");
            if (message != null) {
                String type = message.optString("type");
                // Capture requests take a local snapshot; other messages go to the connection listener
                if (!JsonUtils.isBlank(type) && type.equals("capture-request")) {
                    // Both ids default to empty strings when absent. A blank call_id skips the
                    // snapshot, while a blank requestId is still passed on to the listener.
                    String callId = message.optString("call_id");
                    String requestId = message.optString("requestId");
                    if (!JsonUtils.isBlank(callId)) {
                        MilatroCall2 call = client.activeCalls.get(callId);
                        // Only video calls are snapshotted. Audio calls, unknown call ids and
                        // calls with no local track leave the request unanswered.
                        if (call != null && call.videoCall) {
                            MilatroVideoTrack localVideoTrack = call.localVideoTrack;
                            if (localVideoTrack != null) {
                                localVideoTrack.snapshotLocal(new CaptureResultListener(call, requestId, from));
                            }
                        }
                    }

                    return;
                }

                MilatroConnectionListener connectionListener = client.connectionListener;
                if (connectionListener != null) {
                    connectionListener.onCustomMessage(from, message);
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(CustomMessageHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void handle(RequestData requestData, MilatroClient client) {
        // Parsing and dispatch run on client.executor, so handle returns at once.
        client.executor.execute(() -> handleMessage(requestData, client));
    }
}
