/*
 * Mirrors call actions taken on another device onto the local call objects. handle only queues
 * handleCallEvent on client.executor, so parsing and listener callbacks run on whatever thread
 * that executor uses. handleCallEvent reads the message type and looks the call up by callId. It
 * then writes the new status and signaling state, notifies the call's listener with a fixed reason
 * text and, for end, reject and answer, releases the call afterwards. A JSONException from the
 * payload is logged and the event is dropped with no listener told.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallSyncHandler extends RequestHandler {

	@Override
	public final void handle(final RequestData requestData, final MilatroClient client) {
		// Returns at once; the caller gets no sign of whether the event matched a call or failed
		// to parse.
		client.executor.execute(() -> handleCallEvent(requestData, client));
	}

	/**
	 * Applies call changes made on another device. CALL_ types update a MilatroCall from
	 * client.callMap, and CALL2_ types a MilatroCall2 from client.activeCalls. Unknown types and calls not found
	 * are ignored.
	 */
	public static void handleCallEvent(RequestData requestData, MilatroClient client) {
		requestData.parseData();
		try {
			// Only the four listed type strings lead anywhere; any other value falls through the
			// chain with no effect.
			String type = requestData.optString("type");
			if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
				JSONObject dataObj = requestData.optObject("data");
				// optString gives an empty string when callId is absent, and the lookup goes ahead
				// with it; the CALL2_ branch uses getString instead, which throws and lands in the
				// catch.
				String callId = dataObj.optString("callId");
				MilatroCall call = client.callMap.get(callId);
				if (call != null) {
					MilatroCall.MilatroCallListener callListener = call.callListener;
					// The state is set before the listener runs, so the call already holds it
					// there; release is called after the callback.
					if (type.equals("CALL_END")) {
						MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
						String reason = "This call is ended from another device.";
						call.answeredOnOtherDevice = true;
						call.signalingState = state;
						// An end always stores this fixed status, while CALL_STATE stores whatever
						// code the message carries.
						call.callStatus = 487;
						if (callListener != null) {
							callListener.onHandledOnAnotherDevice(call, state, reason);
						}
						call.release(true);
					} else {
						// getInt throws if code is missing or not numeric, and that happens before
						// anything on the call is changed, so the call is left as it was and the
						// error is only logged.
						int code = dataObj.getInt("code");
						// Stored for every code, including ones no branch below matches; such a
						// code updates callStatus but leaves the state alone and calls no
						// listener.
						call.callStatus = code;
						if (code == 486) {
							MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
							String reason = "This call is rejected from another device.";
							call.answeredOnOtherDevice = true;
							call.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call, state, reason);
							}
							call.release(true);
						} else if (code == 200) {
							MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
							String reason = "This call is answered from another device.";
							call.answeredOnOtherDevice = true;
							call.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call, state, reason);
							}
							// Answered elsewhere passes false to release; rejected and ended pass true.
							call.release(false);
						} else if (code == 183) {
							// Ringing (183 or 180) only updates the state; it leaves
							// answeredOnOtherDevice untouched and does not release the call.
							MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
							String reason = "This call is ringing from another device.";
							call.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call, state, reason);
							}
						} else if (code == 180) {
							MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
							String reason = "This call is ringing from another device.";
							call.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call, state, reason);
							}
						}
					}
				}
			} else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
				JSONObject dataObj = requestData.optObject("data");
				String callId = dataObj.getString("callId");
				MilatroCall2 call2 = client.activeCalls.get(callId);
				if (call2 != null) {
					MilatroCall2.MilatroCallListener callListener = call2.callListener;
					if (type.equals("CALL2_END")) {
						MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
						String reason = "This call is ended from another device.";
						call2.handledOnAnotherDevice = true;
						call2.signalingState = state;
						call2.callStatus = 487;
						if (callListener != null) {
							callListener.onHandledOnAnotherDevice(call2, state, reason);
						}
						// Same order as above: state first, then the listener, then releaseResourcesAsync, which
						// also follows answer and reject.
						call2.releaseResourcesAsync();
					} else {
						// Same code handling as the CALL_ branch: 486, 200, 183 and 180 are
						// recognised, and any other code only overwrites callStatus.
						int code = dataObj.getInt("code");
						call2.callStatus = code;
						if (code == 486) {
							MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
							String reason = "This call is rejected from another device.";
							call2.handledOnAnotherDevice = true;
							call2.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call2, state, reason);
							}
							call2.releaseResourcesAsync();
						} else if (code == 200) {
							MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
							String reason = "This call is answered from another device.";
							call2.handledOnAnotherDevice = true;
							call2.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call2, state, reason);
							}
							call2.releaseResourcesAsync();
						} else if (code == 183) {
							MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
							String reason = "This call is ringing from another device.";
							call2.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call2, state, reason);
							}
						} else if (code == 180) {
							MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
							String reason = "This call is ringing from another device.";
							call2.signalingState = state;
							if (callListener != null) {
								callListener.onHandledOnAnotherDevice(call2, state, reason);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Logged with a null message, so the exception's own text is the only record of which
			// field was missing.
			Logger.getLogger(CallSyncHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
