/*
 * Maps a call-state code pushed by the server onto a room call's signaling state, on the client
 * executor. handleCallState finds the call in activeCalls by callId and stores the code as
 * callStatus in every case. For a code in the switch it also sets the state and tells the call
 * listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

/**
 * Applies the other party's call state (VIDEO_ROOM_CALL_STATE_FROM_SERVER) to a room call:
 * 180/183 ringing, 200 answered, 486/603 busy. Other codes are only stored as the call status.
 */
public final class VideoRoomCallStateFromServerHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleCallState(data, client));
    }

    public static void handleCallState(RequestData data, MilatroClient client) {
        data.parseData();
        String callId = data.optString("callId");
        int code = data.optInt("code");
        String reason = data.optString("reason");
        MilatroCall2 call = client.activeCalls.get(callId);
        if (call == null) {
            return;
        }
        // The code is stored before the switch, so a code the switch does not handle, such as 487,
        // still shows in callStatus.
        call.callStatus = code;
        MilatroCall2.SignalingState state;
        switch (code) {
            case 180:
            case 183:
                state = MilatroCall2.SignalingState.RINGING;
                break;
            case 200:
                state = MilatroCall2.SignalingState.ANSWERED;
                break;
            case 486:
            case 603:
                state = MilatroCall2.SignalingState.BUSY;
                break;
            default:
                return;
        }
        call.signalingState = state;
        if (call.callListener != null) {
            // reason is passed both as the reason and as the last argument, with the raw code
            // between them. Nothing compares with the current state, so a repeated 180 reports
            // RINGING again.
            call.callListener.onSignalingStateChange(call, state, reason, code, reason);
        }
    }
}
