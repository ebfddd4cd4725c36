/*
 * Models an incoming invitation to join a conversation, either a normal request or a transfer, and
 * lets the current user accept or reject it. accept and reject check the client and the timedOut
 * flag on the caller's thread, then run sendAcceptance or sendRejection on the client's executor.
 * Both send methods take the next id from the shared counter in ListenerRegistry under its lock
 * and register the caller's listener under that id. They then build a response packet whose
 * command depends on requestType and enqueue it on the client's dispatcher.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;

import unnamed.ListenerRegistry;
import unnamed.ErrorNotifier;
import unnamed.RequestData;
import unnamed.CommandType;
import unnamed.RequestDispatcher;
import unnamed.RequestParams;

/**
 * The request to join a conversation.
 */
public class ChatRequest implements Serializable {

    /**
     * The request type.
     */
    public enum RequestType {
        NORMAL(0), TRANSFER(1);

        private final short value;

        RequestType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to TRANSFER; every other value, including unknown ones such as 5, yields
         * NORMAL.
         */
        public static RequestType getType(int value) {
            switch (value) {
                case 1:
                    return TRANSFER;
                default:
                    return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The request state.
     */
    public enum State {
        ACCEPTED(0), REJECTED(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public String convId;
    public String userId;
    public String name;
    public String customerId;
    /**
     * Defaults to NORMAL, so a request whose type is never set is answered with
     * CHAT_AGENT_RESPONSE and must then carry a channelType.
     */
    public RequestType requestType = RequestType.NORMAL;
    /**
     * Read only when requestType is NORMAL; both send methods call getValue on it in that case, so
     * a normal request needs it non-null.
     */
    public ChannelType channelType;
    /**
     * Once true, accept and reject report error -3 "Request timeout" and send nothing.
     */
    public boolean timedOut = false;

    public String getConvId() {
        return convId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * Accept the conversation.
     *
     * @param client   the {@link MilatroClient} instance of the current user
     * @param callback a {@link CallbackListener} to receive event
     */
    public void accept(final MilatroClient client, final CallbackListener<Conversation> callback) {
        // A null client throws MilatroException instead of reporting through the callback.
        if (client != null) {
            if (timedOut) {
                callback.onError(new MilatroError(-3, "Request timeout"));
                return;
            }
            // The packet is built and enqueued later on the executor, so accept returns at once
            // and the outcome arrives only through callback.
            client.executor.execute(() -> sendAcceptance(callback, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Reject the conversation.
     *
     * @param client the {@link MilatroClient} instance of the current user
     * @param cb     a {@link StatusListener} to receive event
     */
    public void reject(final MilatroClient client, final StatusListener cb) {
        if (client != null) {
            if (timedOut) {
                // Unlike accept, reject reports the timeout through ErrorNotifier rather than
                // calling the listener directly.
                ErrorNotifier.notifyError(-3, "Request timeout", cb);
                return;
            }
            client.executor.execute(() -> sendRejection(cb, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void sendRejection(StatusListener cb, MilatroClient client) {
        int requestId;
        // Incrementing and reading under counterLock gives each request its own id; if
        // lastRequestId is 41, this request takes 42.
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (cb != null) {
            // With a null cb nothing is registered, and the packet is still sent.
            ListenerRegistry.statusListeners.put(requestId, cb);
        }

        RequestDispatcher requestDispatcher;
        if (requestType == RequestType.NORMAL) {
            short channelType = this.channelType.getValue();

            RequestData packet = new RequestData(CommandType.CHAT_AGENT_RESPONSE);

            RequestParams.putRequestParams(requestId, packet, "requestId", "convId", convId);
            // false marks a rejection; sendAcceptance sends the same packet shape with true.
            packet.put("answer", false);
            packet.put("channelType", (int) channelType);

            // With no dispatcher the packet is not sent, and any listener stored above is not
            // removed here.
            if ((requestDispatcher = client.requestDispatcher) != null) {
                requestDispatcher.enqueue(packet);
            }
        } else {
            // Transfer rejections carry no channelType, so channelType may be null for a TRANSFER
            // request.
            RequestData packet = new RequestData(CommandType.CHAT_TRANSFER_RESPONSE);

            RequestParams.putRequestParams(requestId, packet, "requestId", "convId", convId);
            packet.put("answer", false);

            if ((requestDispatcher = client.requestDispatcher) != null) {
                requestDispatcher.enqueue(packet);
            }
        }
    }

    public final void sendAcceptance(CallbackListener callback, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            // Acceptance keeps its callback in the client's own callbackListeners, not in
            // ListenerRegistry.statusListeners. For a transfer, the same requestId also gets a
            // status listener below, so both maps then hold this id.
            client.callbackListeners.put(requestId, callback);
        }

        RequestDispatcher requestDispatcher;
        if (requestType == RequestType.NORMAL) {
            short channelType = this.channelType.getValue();

            RequestData packet = new RequestData(CommandType.CHAT_AGENT_RESPONSE);

            RequestParams.putRequestParams(requestId, packet, "requestId", "convId", convId);
            // true marks acceptance of a normal request; the conversation is not fetched on this
            // path.
            packet.put("answer", true);
            packet.put("channelType", (int) channelType);

            if ((requestDispatcher = client.requestDispatcher) != null) {
                requestDispatcher.enqueue(packet);
            }
        } else {
            // A transfer needs the conversation fetched once the server confirms it
            ListenerRegistry.statusListeners.put(requestId, new ConversationFetchListener(this, client, callback));
            // Unlike the normal branch, this packet carries no channelType.
            RequestData packet = new RequestData(CommandType.CHAT_TRANSFER_RESPONSE);

            RequestParams.putRequestParams(requestId, packet, "requestId", "convId", convId);
            packet.put("answer", true);

            if ((requestDispatcher = client.requestDispatcher) != null) {
                requestDispatcher.enqueue(packet);
            }
        }
    }
}
