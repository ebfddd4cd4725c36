/*
 * Ends a call when the server reports that the other party hung up, doing the work on the client
 * executor. stopCall looks the call up by callId, marks it ENDED with status 487 and tells its
 * listener the cause unless it is already BUSY, and then releases it in every case.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

/**
 * The other party ended the call. Unless the call is BUSY (already reported), it is marked ended
 * and the cause is reported; the call is always released.
 */
public final class CallStopFromServerHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient client) {
        client.executor.execute(() -> stopCall(requestData, client));
    }

    public static void stopCall(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        String callId = requestData.optString("callId");
        MilatroCall call = client.callMap.get(callId);
        // A callId that is not in callMap is ignored, and nothing is released.
        if (call == null) {
            return;
        }
        if (call.signalingState != MilatroCall.SignalingState.BUSY) {
            String reason = "NORMAL";
            if (requestData.json != null) {
                // endCallCause replaces NORMAL only when the packet has a JSON body; without one
                // the listener is told NORMAL.
                reason = requestData.json.optString("endCallCause", reason);
            }
            call.callStatus = 487;
            call.signalingState = MilatroCall.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, reason, -1, "");
            }
        }
        call.release(true);
    }
}
