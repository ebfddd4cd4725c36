package com.milatro;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ListenerRegistry;
import unnamed.MessageRequests;

/**
 * The work of MilatroClient.updateUserInfo, run on the client's executor: val$c is the client,
 * val$b the caller's listener and val$a the user to send.
 */
public final class ClientConnectContext implements Runnable {
    public final MilatroClient val$c;
    public final StatusListener val$b;
    public final User val$a;

    public ClientConnectContext(MilatroClient client, StatusListener listener, User user) {
        this.val$c = client;
        this.val$b = listener;
        this.val$a = user;
    }

    @Override
    public final void run() {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.sessionTimeOffset++;
            requestId = ListenerRegistry.sessionTimeOffset;
        }
        ListenerRegistry.statusListeners.put(requestId, new ClientConnectListener(this, val$a));
        MessageRequests.updateUserInfo(val$c, requestId, val$a);
    }
}
