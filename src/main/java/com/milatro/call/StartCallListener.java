/*
 * Receives the outcome of the CALL_START request that startCall registers it for. On success it
 * copies p2p, signaling state, id, type, custom data and ICE servers from the returned call into
 * the caller's call. It then starts the existence check, keys the call in callMap and opens a
 * media session with startCall(true). On error it forwards the error to both listeners.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

public final class StartCallListener extends CallbackListener {

    public final StatusListener listener;
    public final MilatroCall call;

    public StartCallListener(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object obj) {
        MilatroCall milatroCall = (MilatroCall) obj;
        call.p2p = milatroCall.isP2P();
        call.signalingState = milatroCall.getState();
        call.callId = milatroCall.getCallId();
        call.callType = milatroCall.getCallType();
        call.customData = milatroCall.getCustomDataFromYourServer();
        call.iceServers = milatroCall.iceServers;

        call.startExistCallCheck();
        // callId is known only from this point, so the call is keyed in callMap here rather than
        // in startCall.
        call.client.callMap.put(call.callId, call);
        call.mediaSession = new CallSession(call, call.iceServers, new CallSessionListener(StartCallListener.this));
        if (call.captureListener != null) {
            call.mediaSession.captureListener = call.captureListener;
        }
        call.mediaSession.startCall(true);

        if (call.callListener != null && call.callType != CallType.APP_TO_PHONE) {
            call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", 100, "Trying");
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (listener != null)
            listener.onError(error);
        if (call.callListener != null) {
            call.callListener.onError(call, error.getCode(), error.getMessage());
        }
    }
}
