/*
 * Runs one user-info update on the client's executor. run takes a fresh request id under the
 * shared counter lock and stores a ClientConnectListener, built around this context and the user,
 * under that id. Only then does it send the request, so the reply handler can always find the
 * listener when the answer comes back.
 */
package com.milatro;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ListenerRegistry;
import unnamed.MessageRequests;

/**
 * The work of MilatroClient.updateUserInfo, run on the client's executor: it sends the user with
 * the caller's listener.
 */
public final class ClientConnectContext implements Runnable {
    public final MilatroClient client;
    public final StatusListener listener;
    public final User user;

    public ClientConnectContext(MilatroClient client, StatusListener listener, User user) {
        this.client = client;
        this.listener = listener;
        this.user = user;
    }

    @Override
    public final void run() {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        ListenerRegistry.statusListeners.put(requestId, new ClientConnectListener(this, user));
        MessageRequests.updateUserInfo(client, requestId, user);
    }
}
