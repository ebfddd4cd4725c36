/*
 * Handles the server's reply to an outgoing call request by matching its request id against the
 * client's pending calls and telling the registered callback listener the outcome. handle() only
 * queues the work on the client's executor, so handleCallResponse runs off the caller's thread. A
 * zero result code fills in the call's id, type and session token and reports success. Any other
 * code reports an error carrying that code and the server's message. The pending entry is removed
 * on every path that finds a call, but not when a JSONException aborts the handler.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallResponseHandler extends RequestHandler {

    public static void handleCallResponse(RequestData packet, MilatroClient client) {
        packet.parseData();
        try {
            final int r = packet.getInt("r");
            final Integer requestId = packet.getInt("requestId");
            // Replies with no pending call under this id, for example one already removed, are
            // dropped without touching the listener.
            final MilatroCall2 call = client.pendingCalls.get(requestId);
            if (call == null) {
                return;
            }
            // The listener shares the call's request id but is optional, so each notification
            // below is guarded against null.
            final CallbackListener listener = client.callbackListeners.get(requestId);
            if (r == 0) {
                final String callId = packet.optString("callId");
                // The call has already ended: ask the server to end it too
                if (call.getCallStatus() == 487) {
                    // A fresh id is taken under the shared counter lock, the same lock IoThread
                    // uses for its auth packet, so concurrent senders never get the same id.
                    final int endRequestId;
                    synchronized (ListenerRegistry.counterLock) {
                        endRequestId = ++ListenerRegistry.lastRequestId;
                    }
                    final RequestData endCall = new RequestData(CommandType.VIDEO_ROOM_END_CALL);
                    endCall.put("requestId", endRequestId);
                    endCall.put("callId", callId);
                    endCall.put("reason", "Current call is ended");
                    final RequestDispatcher dispatcher = client.requestDispatcher;
                    if (dispatcher != null) {
                        // Without a dispatcher the end request is not sent, yet the pending call
                        // is still removed.
                        dispatcher.enqueue(endCall);
                    }
                    client.pendingCalls.remove(requestId);
                    // Returning here keeps the listener from being told of success for this call.
                    return;
                }
                packet.getString("roomId");
                final String token = packet.getString("roomToken");
                call.callId = callId;
                call.setCallType(CallType.APP_TO_APP_OUTGOING);
                call.sessionId = token;
                if (listener != null) {
                    listener.onSuccess(call);
                }
            } else {
                if (listener != null) {
                    // Stays empty when the packet has no parsed json or no message key, so onError
                    // then gets code r with an empty message.
                    String error = "";
                    if (packet.json != null) {
                        error = packet.json.optString("message", error);
                    }
                    listener.onError(new MilatroError(r, error));
                }
            }
            client.pendingCalls.remove(requestId);
        } catch (JSONException ex) {
            Logger.getLogger(CallResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData packet, MilatroClient milatroClient) {
        // Parsing and listener calls run on the executor, not on the thread that delivered the
        // packet.
        milatroClient.executor.execute(() -> handleCallResponse(packet, milatroClient));
    }
}
