/*
 * Ends a call on the client executor. Unless the call has no id, was answered on another device,
 * or already has status 486, 603 or 487, it registers a HangupResultListener and contacts the
 * server. It then always marks the call ended, saves its stats and releases it. Outgoing or
 * answered calls (200 or 1000) send CALL_STOP with the reason; an unanswered incoming call is
 * declined with call state 486 instead.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.CommandType;
import unnamed.ListenerRegistry;
import unnamed.MessageRequests;
import unnamed.RequestData;
import unnamed.RequestParams;

public final class HangupTask implements Runnable {

    public final StatusListener listener;
    public final String reason;
    public final MilatroCall call;

    public HangupTask(MilatroCall call, StatusListener listener, String reason) {
        this.call = call;
        this.listener = listener;
        this.reason = reason;
    }


    @Override
    public void run() {
        if (call.callId != null && !call.answeredOnOtherDevice && call.callStatus != 486 && call.callStatus != 603 && call.callStatus != 487) {
            synchronized (ListenerRegistry.counterLock) {
                call.requestId = ++ListenerRegistry.lastRequestId;
            }
            ListenerRegistry.statusListeners.put(call.requestId, new HangupResultListener(HangupTask.this));
            if (call.callListener != null)
                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            if (call.outgoing || call.callStatus == 200 || call.callStatus == 1000) {
                RequestData request = new RequestData(CommandType.CALL_STOP);
                RequestParams.putRequestParams(call.requestId, request, "requestId", "callId", call.callId);
                request.put("reason", reason);
                if (call.getClient().requestDispatcher != null) {
                    call.getClient().requestDispatcher.enqueue(request);
                }
            } else {
                MessageRequests.sendCallState(call.requestId, 486, call.getClient(), call.callId, reason);
            }
        }
        // These run even when nothing was sent, so a repeated hangup still leaves status 487 and
        // frees what remains.
        call.callStatus = 487;
        call.signalingState = MilatroCall.SignalingState.ENDED;
        call.saveStats();
        call.release(true);
    }
}
