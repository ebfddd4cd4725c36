/*
 * Runs on the call's keep-alive timer. Each run takes a new request id from the shared counter,
 * stores a CallCheckListener under it in the client's callbackListeners, and queues a
 * CHECK_EXIST_CALL request for the call's callId.
 */
package com.milatro.call;

import java.util.TimerTask;

import unnamed.RequestParams;
import unnamed.CommandType;
import unnamed.RequestData;
import unnamed.RequestDispatcher;
import unnamed.ListenerRegistry;

public final class CallCheckTask extends TimerTask {
    public final MilatroCall2 call;

    @Override
    public void run() {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }

        // The listener is stored before the request is queued, so the reply can find its handler
        // under this id.
        this.call.client.callbackListeners.put(requestId, new CallCheckListener(this));
        RequestData request = new RequestData(CommandType.CHECK_EXIST_CALL);
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", call.callId);
        RequestDispatcher dispatcher = call.client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(request);
        }
    }

    public CallCheckTask(MilatroCall2 call) {
        this.call = call;
    }
}
