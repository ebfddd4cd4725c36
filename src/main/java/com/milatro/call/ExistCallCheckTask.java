/*
 * Runs on the call's existCallTimer: each run takes a fresh request id, puts an
 * ExistCallCheckListener for this call in the client's callbackListeners under it, and queues
 * CHECK_EXIST_CALL with the call's id.
 */
package com.milatro.call;

import java.util.TimerTask;

import unnamed.CommandType;
import unnamed.ListenerRegistry;
import unnamed.RequestData;
import unnamed.RequestParams;

public final class ExistCallCheckTask extends TimerTask {

    public final MilatroCall call;

    public ExistCallCheckTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        int id;
        synchronized (ListenerRegistry.counterLock) {
            id = ++ListenerRegistry.lastRequestId;
        }
        call.getClient().callbackListeners.put(id, new ExistCallCheckListener(ExistCallCheckTask.this));
        RequestData request = new RequestData(CommandType.CHECK_EXIST_CALL);
        RequestParams.putRequestParams(id, request, "requestId", "callId", call.getCallId());
        // Without a dispatcher nothing is sent, but the listener stays registered.
        if (call.getClient().requestDispatcher != null) {
            call.getClient().requestDispatcher.enqueue(request);
        }
    }
}
