/*
 * Turns an incoming-call packet into a MilatroCall and announces it to the connection listener.
 * Required fields come from the packet's get accessors. Optional flags and aliases fall back to
 * false or an empty string when the parsed json is absent or lacks the key. The raw packet is kept
 * in callRequests under the call id for later use. handle() runs the work on the client's
 * executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IncomingCallHandler2 extends RequestHandler {

    public static void handleIncomingCall(RequestData packet, MilatroClient client) {
        packet.parseData();
        try {
            final String callId = packet.optString("callId");
            // Packets for a call already in callMap are ignored, but this handler never adds to
            // callMap, so a repeat that arrives before other code does is processed again and
            // overwrites callRequests.
            if (client.callMap.get(callId) != null) {
                return;
            }
            boolean peerToPeer = false;
            if (packet.json != null) {
                peerToPeer = packet.json.optBoolean("peerToPeerCall", peerToPeer);
            }
            // Unlike the optional fields above and below, these three use the get accessors rather
            // than opt lookups with defaults.
            final String fromNumber = packet.getString("fromNumber");
            final String toNumber = packet.getString("toNumber");
            final boolean fromInternal = packet.getBoolean("fromInternal");
            boolean video = false;
            if (packet.json != null) {
                video = packet.json.optBoolean("video", video);
            }
            String fromAlias = "";
            if (packet.json != null) {
                fromAlias = packet.json.optString("fromAlias", fromAlias);
            }
            String toAlias = "";
            if (packet.json != null) {
                toAlias = packet.json.optString("toAlias", toAlias);
            }
            String customData = "";
            if (packet.json != null) {
                customData = packet.json.optString("customDataFromYourServer", customData);
            }
            // Only the from value of encryptPhone is used; without that object encryptNumber is
            // left empty.
            final JSONObject encryptPhone = packet.optObject("encryptPhone");
            String encryptFrom = "";
            if (encryptPhone != null) {
                encryptFrom = encryptPhone.optString("from", "");
            }
            final CallType callType;
            // The call type depends only on fromInternal: false gives PHONE_TO_APP, true gives
            // APP_TO_APP_INCOMING.
            if (!fromInternal) {
                callType = CallType.PHONE_TO_APP;
            } else {
                callType = CallType.APP_TO_APP_INCOMING;
            }
            final MilatroCall call = new MilatroCall(client, callId, fromNumber, toNumber);
            call.setCallType(callType);
            call.setVideoCall(video);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            // Always false here, since every call built by this handler comes from the server's
            // incoming packet.
            call.outgoing = false;
            call.customData = customData;
            call.p2p = peerToPeer;
            call.encryptNumber = encryptFrom;
            // The raw packet, not the MilatroCall, is what gets stored under callId.
            client.callRequests.put(callId, packet);
            MilatroConnectionListener listener = client.connectionListener;
            if (listener != null) {
                // With no listener the call object is built and then dropped, though the packet
                // stays in callRequests.
                listener.onIncomingCall(call);
            }
        } catch (JSONException ex) {
            Logger.getLogger(IncomingCallHandler2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData packet, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> handleIncomingCall(packet, milatroClient));
    }
}
