/*
 * Handles the server's reply to a make-call request. On success it copies the call id, type and
 * session id from the returned call into the pending call, starts video through MilatroVideo,
 * starts the keep-alive timer and records the call in activeCalls. After that it tells the status
 * listener, then reports CALLING to the call listener. On error both listeners get the failure.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideo;

public final class MakeCallListener extends CallbackListener<MilatroCall2> {
    public final StatusListener listener;
    public final MilatroCall2 call;

    public void onError(MilatroError error) {
        super.onError(error);
        if (this.listener != null) {
            this.listener.onError(error);
        }
        if (this.call.callListener != null) {
            this.call.callListener.onError(this.call, error.getCode(), error.getMessage());
        }
    }

    public void onSuccess(MilatroCall2 result) {
        // callId has to be set first, because activeCalls below is keyed by it and each keep-alive
        // check sends it.
        this.call.callId = result.getCallId();
        this.call.callType = result.getCallType();
        call.sessionId = result.sessionId;
        MilatroVideo.startCall(call.client, this.call);
        this.call.startKeepAlive();
        this.call.client.activeCalls.put(this.call.callId, this.call);

        if (this.listener != null) {
            this.listener.onSuccess();
        }
        if (this.call.callListener != null) {
            this.call.callListener.onSignalingStateChange(this.call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
        }
    }

    public MakeCallListener(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }
}
