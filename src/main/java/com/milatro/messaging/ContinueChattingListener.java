/*
 * Turns a confirmed continue-chatting request into a refreshed conversation. Once the request
 * succeeds, the same conversation is fetched from the server. The fetched copy, or an error from
 * either step, reaches the caller's callback. The conversation held in the field is used only for
 * its id.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * This is registered for continueChatting. When the server confirms, it fetches the conversation
 * again and hands it to the caller's callback, which may be null.
 */
public final class ContinueChattingListener extends StatusListener {

    public final Conversation conversation;
    public final MilatroClient client;
    public final CallbackListener<Conversation> callback;

    public ContinueChattingListener(Conversation conversation, MilatroClient client, CallbackListener<Conversation> callback) {
        this.conversation = conversation;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onSuccess() {
        // The server copy is handed on, not the stored field, so the caller sees the
        // conversation's state after continuing.
        client.getConversationFromServer(conversation.getId(), new CallbackListener<Conversation>() {
            @Override
            public final void onSuccess(Conversation result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public final void onError(MilatroError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    @Override
    public final void onError(MilatroError error) {
        // When the request itself fails, no fetch is made and the callback gets the request's
        // error directly.
        super.onError(error);
        if (callback != null) {
            callback.onError(error);
        }
    }
}
