/*
 * handle queues handleIncomingCall on client.executor. That method ignores repeats of a callId
 * already in client.activeCalls and reads caller, callee and optional fields from the parsed data.
 * It then builds an incoming app-to-app call object and passes it to client.connectionListener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an incoming-call message into a MilatroCall2 and hands it to the connection listener.
 */
public final class IncomingCallHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleIncomingCall(data, client));
    }

    public static void handleIncomingCall(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            final String callId = data.optString("callId");
            MilatroCall2 call = client.activeCalls.get(callId);

            // If this callId is already in client.activeCalls, the message repeats a known call and is
            // ignored, so the listener sees each call once.
            if (call != null) return;

            String from = data.getString("fromNumber");
            String to = data.getString("toNumber");
            // Each optional field below keeps its default, false or an empty string, when
            // data.json is null or lacks the key, so a sparse message still yields a call.
            boolean isVideoCall = false;
            if (data.json != null) {
                isVideoCall = data.json.optBoolean("video", false);
            }
            String fromAlias = "";
            if (data.json != null) {
                fromAlias = data.json.optString("fromAlias", "");
            }
            String toAlias = "";
            if (data.json != null) {
                toAlias = data.json.optString("toAlias", "");
            }
            String customDataFromYourServer = "";
            if (data.json != null) {
                customDataFromYourServer = data.json.optString("customDataFromYourServer", "");
            }
            data.getString("roomId");
            // The room token becomes the call's sessionId.
            String token = data.getString("roomToken");
            JSONObject jsonObjEncryptPhone = data.optObject("encryptPhone");
            // encryptNumber takes the "from" value of the encryptPhone object, or an empty string
            // when that object is missing.
            String encryptFrom = jsonObjEncryptPhone != null ? jsonObjEncryptPhone.optString("from", "") : "";
            // The call is built only after the required fields are read, so a JSONException from
            // one of them leaves no call built and no listener called.
            MilatroCall2 newCall = new MilatroCall2(client, callId, from, to);
            newCall.setVideoCall(isVideoCall);
            newCall.fromAlias = fromAlias;
            newCall.toAlias = toAlias;
            newCall.setCallType(CallType.APP_TO_APP_INCOMING);
            newCall.sessionId = token;
            newCall.customDataFromYourServer = customDataFromYourServer;
            newCall.encryptNumber = encryptFrom;

            MilatroConnectionListener listener = client.connectionListener;

            // Without a connection listener, the call object is built but no one is notified.
            if (listener != null) {
                listener.onIncomingCall2(newCall);
            }
        } catch (JSONException e) {
            Logger.getLogger(IncomingCallHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
