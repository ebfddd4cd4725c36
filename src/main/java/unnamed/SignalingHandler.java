/*
 * Routes call signals, either SDPs or candidates, from the server to the matching MilatroCall. A
 * signal is applied to call.mediaSession right away or held through holdSignal. The choice depends
 * on signal type, call type, direction, callStatus and flags such as connectingMedia and
 * mediaReady. An SDP that arrives during status 1000 on a voice call may first turn the call into
 * a video call. The handle method runs all of this on milatroClient.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignalingHandler extends RequestHandler {

    /**
     * Routes an incoming SDP or candidate for a call. It is either applied now through
     * call.mediaSession or held by milatroClient.holdSignal under callId plus deviceId.
     */
    public static void handleSignaling(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        try {
            String callId = requestData.optString("callId");
            String deviceId = "";
            JSONObject json = requestData.json;
            if (json != null) {
                // A missing deviceId stays "". It is appended to callId to make signalKey, so
                // callId c1 with deviceId d2 gives c1d2.
                deviceId = json.optString("deviceId", deviceId);
            }
            MilatroCall call = milatroClient.callMap.get(callId);
            // Signals for unknown calls, or for calls with answeredOnOtherDevice set, are dropped.
            if (call == null) {
                return;
            }
            if (call.answeredOnOtherDevice) {
                return;
            }
            String type = requestData.optString("type");
            String data = requestData.optString("data");
            StringPair sdpOrCandidate = new StringPair(type, data);
            // While outgoing is false, keySuffix follows the sender of every signal. Once outgoing
            // is true, keySuffix is kept, and SDPs from another device are not applied.
            if (!call.outgoing) {
                call.keySuffix = deviceId;
            }
            boolean switchedToVideo = false;
            // An SDP whose BUNDLE group lists video turns an ongoing voice call into a video call
            if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                // The signal's data is JSON with an sdp string. Only the first a=group:BUNDLE line
                // is checked, and the loop stops there whether or not that line mentions video.
                String sdp = new JSONObject(sdpOrCandidate.value).getString("sdp");
                String[] sdpLines = sdp.split("\r\n");
                for (String line : sdpLines) {
                    if (line != null) {
                        if (line.contains("a=group:BUNDLE")) {
                            if (line.contains("video")) {
                                switchedToVideo = true;
                                call.setVideoCall(true);
                            }
                            break;
                        }
                    }
                }
            }
            String signalKey = callId + deviceId;
            int callStatus = call.getCallStatus();
            // Every signal's data is parsed as JSON, so non-JSON data throws a JSONException,
            // which is only logged.
            JSONObject dataObject = new JSONObject(sdpOrCandidate.value);
            // This check ignores case, but the video check above needs an exact "sdp". A type of
            // "SDP" therefore skips the video upgrade and is still applied as an SDP.
            if (sdpOrCandidate.key.equalsIgnoreCase("sdp")) {
                if (switchedToVideo) {
                    // mediaReady and hasPendingCandidates are cleared before renegotiating, so
                    // later candidates are held until both are set again.
                    call.mediaReady = false;
                    call.hasPendingCandidates = false;
                    call.mediaSession.renegotiate(false, false);
                    call.mediaSession.setRemoteDescription(call, dataObject);
                } else if (call.getCallType() == CallType.APP_TO_PHONE) {
                    // For APP_TO_PHONE calls, the SDP is applied whatever callStatus is.
                    call.mediaSession.setRemoteDescription(call, dataObject);
                } else if (call.getCallType() == CallType.PHONE_TO_APP) {
                    // For PHONE_TO_APP calls, the SDP is applied only at status 200 or 1000, and
                    // any other status holds it.
                    if (callStatus == 200 || callStatus == 1000) {
                        call.mediaSession.setRemoteDescription(call, dataObject);
                    } else {
                        milatroClient.holdSignal(signalKey, sdpOrCandidate);
                    }
                } else if (call.outgoing) {
                    // An outgoing call also needs the sender's deviceId to equal keySuffix. An SDP
                    // from any other device is held.
                    if ((callStatus == 200 || callStatus == 1000) && call.keySuffix != null && call.keySuffix.equals(deviceId)) {
                        call.mediaSession.setRemoteDescription(call, dataObject);
                    } else {
                        milatroClient.holdSignal(signalKey, sdpOrCandidate);
                    }
                } else {
                    // An incoming call applies the SDP only once connectingMedia is set. Until
                    // then it is held.
                    if (call.connectingMedia) {
                        call.mediaSession.setRemoteDescription(call, dataObject);
                    } else {
                        milatroClient.holdSignal(signalKey, sdpOrCandidate);
                    }
                }
            } else {
                // Candidates that arrive at status 1000 are dropped, not held.
                if (callStatus == 1000) {
                    return;
                }
                // A candidate is added directly only at status 200 with both flags set, and every
                // other case holds it.
                if (callStatus == 200 && (call.mediaReady && call.hasPendingCandidates)) {
                    call.mediaSession.addIceCandidate(dataObject);
                } else {
                    milatroClient.holdSignal(signalKey, sdpOrCandidate);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(SignalingHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> {
            handleSignaling(requestData, milatroClient);
        });
    }
}
