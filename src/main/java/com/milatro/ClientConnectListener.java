package com.milatro;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ChatDatabase;

public final class ClientConnectListener extends StatusListener {
    public final ClientConnectContext owner;
    public final User user;

    public ClientConnectListener(ClientConnectContext clientConnectContext, User user) {
        this.owner = clientConnectContext;
        this.user = user;
    }

    @Override // com.milatro.listener.StatusListener
    public final void onSuccess() {
        // The upsert runs on databaseExecutor, so the caller's onSuccess below fires without waiting
        // for the user row to be written. The existing-row check looks up the client's userId.
        this.owner.client.databaseExecutor.execute(() -> {
            ChatDatabase database = ChatDatabase.getInstance(this.owner.client.context);
            if (database.getUser(this.owner.client.userId) == null) {
                database.insertUser(this.user);
            } else {
                database.updateUser(this.user);
            }
        });
        // The caller's listener is optional. A null one just drops the callback.
        StatusListener statusListener = this.owner.listener;
        if (statusListener != null) {
            statusListener.onSuccess();
        }
    }

    @Override // com.milatro.listener.StatusListener
    public final void onError(MilatroError milatroError) {
        // The base handler runs before the error reaches the caller's listener.
        super.onError(milatroError);
        StatusListener statusListener = this.owner.listener;
        if (null != statusListener) {
            statusListener.onError(milatroError);
        }
    }
}
