/*
 * Serves as the status listener for an accepted transfer. When the server confirms, onSuccess
 * fetches the conversation by the request's convId and passes it to the caller's callback. It then
 * looks the conversation up in the local ChatDatabase for the current user. An existing row is
 * left unchanged and only an UPDATE change event is raised. A missing one is inserted, its row id
 * kept in dbId, and an INSERT event raised.
 */
package com.milatro.messaging;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import unnamed.ChatDatabase;

public final class ConversationFetchListener extends StatusListener {

    public final MilatroClient client;
    public final CallbackListener listener;
    public final ChatRequest request;

    public ConversationFetchListener(ChatRequest request, MilatroClient client, CallbackListener listener) {
        this.request = request;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void onSuccess() {
        client.getConversationFromServer(request.convId, new CallbackListener<Conversation>() {
            @Override
            public final void onSuccess(final Conversation conversation) {
                // ChatRequest builds this listener even when its callback is null, hence the
                // check.
                if (listener != null) {
                    listener.onSuccess(conversation);
                }
                Conversation conversationInDb = ChatDatabase.getInstance(client.context)
                        .getConversation(request.convId, client.getUserId());
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (conversationInDb != null) {
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }
                } else {
                    ChatDatabase database = ChatDatabase.getInstance(client.context);
                    ContentValues values = ChatDatabase.conversationToValues(conversation);
                    // SQLiteDatabase.insert returns the new row id, or -1 on failure, which is
                    // stored as is.
                    conversation.dbId = (int) database.writableDatabase.insert("conversations", null, values);
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                    }
                }
            }
        });
    }

    @Override
    public final void onError(MilatroError error) {
        // The superclass handler runs before the caller's listener hears the error.
        super.onError(error);
        if (listener != null) {
            listener.onError(error);
        }
    }
}
