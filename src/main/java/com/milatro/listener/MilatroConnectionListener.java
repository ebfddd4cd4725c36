/*
 * Callbacks from the client. The two connection events carry whether the change happened while
 * reconnecting.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * The app's callbacks for the connection and for what the server sends outside a request.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onCustomMessage(String from, JSONObject message);

    void onTopicMessage(String from, JSONObject message);

    /**
     * Each call class has its own callback, so MilatroCall and MilatroCall2 arrive separately.
     */
    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);
}
