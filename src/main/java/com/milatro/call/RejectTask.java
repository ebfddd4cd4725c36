/*
 * Declines a call on the client executor. It registers a RejectResultListener under a new request
 * id, sends call state 486 with the reason, and releases the call, which also removes it from the
 * client's call map. Unlike HangupTask, it sends whatever the call's status and leaves callStatus
 * and signalingState untouched.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.ListenerRegistry;
import unnamed.MessageRequests;

public final class RejectTask implements Runnable {

    public final StatusListener listener;
    public final String reason;
    public final MilatroCall call;

    public RejectTask(MilatroCall call, StatusListener listener, String reason) {
        this.call = call;
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public void run() {
        synchronized (ListenerRegistry.counterLock) {
            call.requestId = ++ListenerRegistry.lastRequestId;
        }
        ListenerRegistry.statusListeners.put(call.requestId, new RejectResultListener(RejectTask.this));
        MessageRequests.sendCallState(call.requestId, 486, call.getClient(), call.callId, reason);
        call.release(true);
    }
}
