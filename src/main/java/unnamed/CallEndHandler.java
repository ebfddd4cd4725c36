/*
 * Ends a call at the server's request: handle queues endCall on the client's executor, and endCall
 * finds the MilatroCall2 in milatroClient.activeCalls by its callId. When no call is registered
 * under that id, nothing happens. For a found call that is not BUSY, it writes the ENDED state and
 * status 487, turns the optional endCallCause text into an EndCallCause value and gives that to
 * the call's listener. Every found call, busy or not, then leaves its room if it has one and gets
 * releaseResourcesAsync.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;

/**
     * Handles the end of a call.
     *
     * Unless the call is busy, it is marked as ended and the end cause is reported
     * to its listener; then the call's room, if any, is left and the call is released.
     */
    public final class CallEndHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        // The work is queued on milatroClient.executor; endCall holds all the logic and can
        // also be called directly.
        milatroClient.executor.execute(()-> endCall(requestData, milatroClient));
    }

    public final void endCall(RequestData requestData, MilatroClient milatroClient)
        {
            requestData.parseData();
            String callId = requestData.optString("callId");
            // A null here (unknown or empty id, or a call no longer registered) skips everything
            // below, including the room leave and the release.
            MilatroCall2 milatroCall = milatroClient.activeCalls.get(callId);
            if (milatroCall != null) {
                // A BUSY call keeps its state and raises no listener event, but it still falls
                // through to the room leave and release below.
                if (milatroCall.getState() != MilatroCall2.SignalingState.BUSY) {
                    milatroCall.signalingState = MilatroCall2.SignalingState.ENDED;
                    String reason = "NORMAL";
                    // Status 487 is written for every non-busy end, whatever cause the server
                    // sends; the cause goes to the listener separately as reason.
                    milatroCall.callStatus = 487;
                    // The listener is read once here and used after the cause has been mapped; a
                    // null listener only skips the notification.
                    MilatroCall2.MilatroCallListener callListener = milatroCall.callListener;
                    // Without json, or when optString falls back because endCallCause is absent,
                    // reason stays "NORMAL" and maps to EndCallCause.NORMAL's value.
                    if (requestData.json != null) {
                        reason = requestData.json.optString("endCallCause", reason);
                    }

                    // The labels are compared exactly and case-sensitively, so "486 Busy Here"
                    // becomes USER_BUSY's value. There is no default branch, so unmatched text
                    // such as "FOO" reaches the listener unchanged. Some labels differ from their
                    // enum names, for example "TIMEOUT_MAKECALL" maps to TIMEOUT_MAKE_CALL.
                    switch (reason) {
                        case "NORMAL":
                            reason = MilatroCall2.EndCallCause.NORMAL.getValue();
                            break;
                        // The label is spelled "UNKOWN", and only that exact incoming text maps to
                        // EndCallCause.UNKNOWN.
                        case "UNKOWN":
                            reason = MilatroCall2.EndCallCause.UNKNOWN.getValue();
                            break;
                        case "USER_MAKE_ANOTHER_CALL":
                            reason = MilatroCall2.EndCallCause.USER_MAKE_ANOTHER_CALL.getValue();
                            break;
                        case "USER_END_CALL":
                            reason = MilatroCall2.EndCallCause.USER_END_CALL.getValue();
                            break;
                        case "VOICE_MAIL_END":
                            reason = MilatroCall2.EndCallCause.VOICE_MAIL_END.getValue();
                            break;
                        case "MAX_CONNECT_TIME":
                            reason = MilatroCall2.EndCallCause.MAX_CONNECT_TIME.getValue();
                            break;
                        case "TIMEOUT_WAIT_SDP_TO_MAKECALL":
                            reason = MilatroCall2.EndCallCause.TIMEOUT_WAIT_SDP_TO_MAKE_CALL.getValue();
                            break;
                        case "TIMEOUT_CLOSE_CONNECTION":
                            reason = MilatroCall2.EndCallCause.TIMEOUT_CLOSE_CONNECTION.getValue();
                            break;
                        case "CALL_NOT_EXIST_IN_SERVER":
                            reason = MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue();
                            break;
                        case "TIMEOUT_MAKECALL":
                            reason = MilatroCall2.EndCallCause.TIMEOUT_MAKE_CALL.getValue();
                            break;
                        case "CAN_NOT_MAKE_CALL":
                            reason = MilatroCall2.EndCallCause.CAN_NOT_MAKE_CALL.getValue();
                            break;
                        case "480 Temporarily Unavailable":
                            reason = MilatroCall2.EndCallCause.USER_TEMPORARILY_UNAVAILABLE.getValue();
                            break;
                        case "REST_API_STOP":
                            reason = MilatroCall2.EndCallCause.REST_API_STOP.getValue();
                            break;
                        case "MILATRO_CLIENT_DISCONNECTED":
                            reason = MilatroCall2.EndCallCause.MILATRO_CLIENT_DISCONNECTED.getValue();
                            break;
                        case "486 Busy Here":
                            reason = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                            break;
                        case "TIMEOUT_ANSWER":
                            reason = MilatroCall2.EndCallCause.TIMEOUT_ANSWER.getValue();
                            break;
                        case "NOT_ENOUGH_MONEY":
                            reason = MilatroCall2.EndCallCause.NOT_ENOUGH_MONEY.getValue();
                            break;
                        case "DTMF_END":
                            reason = MilatroCall2.EndCallCause.DTMF_END.getValue();
                            break;
                        // This is the last case, so it needs no break.
                        case "487 Request Terminated":
                            reason = MilatroCall2.EndCallCause.USER_CANCEL.getValue();
                    }

                    if (callListener != null) {
                        // Besides the reason, the listener always receives -1 and an empty string
                        // from this path.
                        callListener.onSignalingStateChange(milatroCall, MilatroCall2.SignalingState.ENDED, reason, -1, "");
                    }
                }

                // The room is read from the call before the release below.
                MilatroRoom room = milatroCall.room;
                if (room != null) {
                    // The room is left with true and a fresh EmptyStatusListener, and nothing here
                    // checks the result of leave.
                    room.leave(true, new EmptyStatusListener());
                }

                milatroCall.releaseResourcesAsync();
            }
        }
    }
