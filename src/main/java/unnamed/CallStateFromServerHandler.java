/*
 * Applies the callee side's progress reports to an outgoing call. The message is handled on the
 * client executor. The call is looked up by id, and the code is mapped to a signaling state,
 * stored on the call and passed to its listener. An answer also fixes the answering device,
 * applies any remote description that arrived early, and starts the repeating ICE restart and
 * stats tasks.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.IceRestartTask;
import com.milatro.call.MilatroCall;
import com.milatro.call.StatsTask;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of an outgoing call reported by the callee's side: 180/183 ringing, 200 answered, 486/603
 * busy. Other codes and unknown or ended calls are ignored.
 */
public final class CallStateFromServerHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient client) {
        // Handling moves to the client executor; the static method holds the actual logic.
        client.executor.execute(() -> handleCallState(requestData, client));
    }

    public static void handleCallState(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        try {
            String callId = requestData.optString("callId");
            int code = requestData.getInt("code");
            String reason = requestData.optString("reason");
            String deviceId = requestData.optString("deviceId");
            MilatroCall call = client.callMap.get(callId);
            // A late report for a call that has already ended is dropped, so it cannot move the
            // call into a new state.
            if (call == null || call.signalingState == MilatroCall.SignalingState.ENDED) {
                return;
            }
            MilatroCall.SignalingState state;
            String text;
            if (code == 180 || code == 183) {
                state = MilatroCall.SignalingState.RINGING;
                text = "Ringing";
            } else if (code == 200) {
                state = MilatroCall.SignalingState.ANSWERED;
                text = "Answered";
            } else if (code == 486 || code == 603) {
                state = MilatroCall.SignalingState.BUSY;
                text = "Busy";
            } else {
                return;
            }
            // Status and state are stored before the listener runs, so the listener sees the new
            // values.
            call.callStatus = code;
            call.signalingState = state;
            // The answering device is the only one whose SDP and candidates are applied from now on.
            if (code == 200) {
                // Must be set before the pending SDP lookup, whose key is the call id followed by
                // this suffix. For example, call c1 answered by device d2 looks up c1d2.
                call.keySuffix = deviceId;
            }
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, state, text, code, reason);
            }
            if (code == 200) {
                // An answer that arrived before this state is applied now.
                StringPair sdp = client.pendingSdps.remove(callId + call.keySuffix);
                if (sdp != null && call.mediaSession != null) {
                    call.mediaSession.setRemoteDescription(call, new JSONObject(sdp.value));
                }
                // Same timers as on the answering side.
                if (!call.p2p) {
                    call.iceRestartTimer = new Timer();
                    call.iceRestartTask = new IceRestartTask(call);
                    // Runs at once and then every 1000 ms. A p2p call gets no ICE restart task.
                    call.iceRestartTimer.schedule(call.iceRestartTask, 0, 1000);
                }
                call.statsList = new JSONArray();
                call.statsTimer = new Timer();
                call.statsTask = new StatsTask(call);
                // Stats are sampled at once and then every 3000 ms into a fresh statsList.
                call.statsTimer.schedule(call.statsTask, 0, 3000);
            }
        } catch (JSONException ex) {
            // A JSON error, from the message or from parsing the stored SDP, is logged and ends
            // the handling. Changes already made to the call stay in place.
            Logger.getLogger(CallStateFromServerHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
