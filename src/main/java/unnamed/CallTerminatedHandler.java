package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

 /**
     * Ends the call named by the request.
     *
     * Reads the room and call ids, looks up the `MilatroCall2` in the client and,
     * if found, sets its code to 487, marks it as ended, notifies its listener with
     * the normal end cause and releases the call.
     */
    public final class CallTerminatedHandler extends RequestHandler {


        @Override
        public final void handle(RequestData requestData, MilatroClient milatroClient) {
                milatroClient.executor.execute(()-> endCallOnRoomEvent(requestData,milatroClient));

        }
        /**
         * Unlike CallEndHandler, this skips the BUSY check, ignores any cause the server sends and
         * leaves no room.
         */
        public static void endCallOnRoomEvent(RequestData requestData, MilatroClient milatroClient){
                requestData.parseData();
                try {
                    // The value is not used, but if this read throws, the call is left untouched.
                    requestData.getString("roomId");
                    String callId = requestData.optString("callId");
                    MilatroCall2 milatroCall = milatroClient.activeCalls.get(callId);
                        if (milatroCall == null) {
                            return;
                        }
                        // Code and state are set before the listener is called.
                        milatroCall.callStatus = 487;
                        milatroCall.signalingState = MilatroCall2.SignalingState.ENDED;
                        MilatroCall2.MilatroCallListener callListener = milatroCall.callListener;
                        if (callListener != null) {
                            callListener.onSignalingStateChange(
                                    milatroCall, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
                        }
                        milatroCall.releaseResourcesAsync();
                } catch (JSONException ex) {
                    Logger.getLogger(CallTerminatedHandler.class.getName()).log(Level.SEVERE, null, ex);

                }
        }


}
