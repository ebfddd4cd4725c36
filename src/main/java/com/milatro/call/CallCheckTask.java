package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.TimerTask;

import unnamed.RequestParams;
import unnamed.CommandType;
import unnamed.RequestData;
import unnamed.RequestDispatcher;
import unnamed.ListenerRegistry;

/**
 * Runs on the Timer thread, not the executor. Each run sends CHECK_EXIST_CALL for the call's
 * current callId under a new request id. The reply goes to CallCheckListener, which is registered
 * even when no dispatcher exists.
 */
public final class CallCheckTask extends TimerTask {
    public final MilatroCall2 call;

    @Override
    public void run() {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }

        this.call.client.callbackListeners.put(requestId, new CallCheckListener(this));
        MilatroCall2 call = this.call;
        MilatroClient client = call.client;
        String callId = call.callId;
        RequestData request = new RequestData(CommandType.CHECK_EXIST_CALL);
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", callId);
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(request);
        }
    }

    public CallCheckTask(MilatroCall2 call) {
        this.call = call;
    }
}
