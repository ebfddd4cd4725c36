/*
 * Completes an outgoing call when the server answers the make-call request, matching the reply to
 * the MilatroCall and CallbackListener stored under its requestId. On success it fills the call
 * with its id, type, peer-to-peer flag, custom data and ICE servers. On failure it maps r to a
 * message for the callback. If the call is already marked 487 locally, a CALL_STOP request is sent
 * instead. handle moves the work to client.executor. The startingCalls entry is removed after the
 * reply is handled, but not when no call is found or parsing fails.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CallType;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MakeCallHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> handleCallResponse(requestData, client));
  }

  public static void handleCallResponse(RequestData requestData, MilatroClient client) {
    requestData.parseData();
    try {
      int r = requestData.getInt("r");
      int requestId = requestData.getInt("requestId");
      String customData = "";
      JSONObject data = requestData.json;
      // customDataFromYourServer defaults to an empty string when the reply or the field is
      // absent.
      if (data != null) {
        customData = data.optString("customDataFromYourServer", customData);
      }
      MilatroCall call = client.startingCalls.get(requestId);
      // A reply with no matching starting call is ignored, and nothing is reported to the
      // callback.
      if (call == null) {
        return;
      }

      CallbackListener callback = client.callbackListeners.get(requestId);
      if (r == 0) {
        String callId = requestData.optString("callId");

        // The call was already ended locally, so ask the server to stop it
        if (call.getCallStatus() == 487) {
          int stopRequestId;
          String reason = "Current call is ended";
          // The shared counter is incremented under counterLock so that concurrent requests get
          // distinct ids.
          synchronized (ListenerRegistry.counterLock) {
            stopRequestId = ++ListenerRegistry.lastRequestId;
          }

          RequestData stopRequest = new RequestData(CommandType.CALL_STOP);
          stopRequest.put("requestId", stopRequestId);
          stopRequest.put("callId", callId);
          stopRequest.put("reason", reason);
          RequestDispatcher dispatcher = client.requestDispatcher;
          // With no dispatcher the stop request is dropped without any error.
          if (dispatcher != null) {
            dispatcher.enqueue(stopRequest);
          }
          // Returning here skips the callback; the entry for requestId is removed all the same.
          client.startingCalls.remove(requestId);
          return;
        }

        boolean p2p = false;
        data = requestData.json;
        if (data != null) {
          p2p = data.optBoolean("peerToPeerCall", p2p);
        }
        String toType = requestData.optString("toType");
        // Example: toType "External" or "external" gives APP_TO_PHONE. Any other value, including
        // an empty one, gives APP_TO_APP_OUTGOING.
        boolean isPstn = toType.equalsIgnoreCase("external");
        JSONArray iceServersJson = requestData.getArray("iceServers");
        LinkedList<IceServer> iceServers = new LinkedList<>();
        // A missing or empty iceServers array leaves the list empty. Each entry needs urls, or
        // getString throws and the whole reply ends in the catch; a STUN entry has no username
        // or credential, which are then empty.
        if (!JsonUtils.isEmptyArray(iceServersJson)) {
          for (int i = 0; i < iceServersJson.length(); i++) {
            JSONObject iceServerJson = iceServersJson.getJSONObject(i);
            String urls = iceServerJson.getString("urls");
            String userName = iceServerJson.optString("username");
            String credential = iceServerJson.optString("credential");
            IceServer iceServer = new IceServer(urls, userName, credential);
            iceServers.add(iceServer);
          }
        }

        call.p2p = p2p;
        call.signalingState = MilatroCall.SignalingState.CALLING;
        call.callId = callId;
        call.setCallType(isPstn ? CallType.APP_TO_PHONE : CallType.APP_TO_APP_OUTGOING);
        call.customData = customData;
        call.iceServers = iceServers;

        if (callback != null) {
          callback.onSuccess(call);
        }
      } else {
        // Codes 1 to 11 each get their own message, so r = 8 reports the balance message. Any
        // other nonzero r keeps this generic text.
        String message = "Can not make a call.";
        switch (r) {
          case 1:
            message = "answer_url is empty.";
            break;
          case 2:
            message = "answer_url SCCO format is incorrect.";
            break;
          case 3:
            message = "To type is not internal or external.";
            break;
          case 4:
            message = "From number not found.";
            break;
          case 5:
            message = "From number is not your account's answer.";
            break;
          case 6:
            message = "Sip trunk not found.";
            break;
          case 7:
            message = "Sip trunk is not linked to your account.";
            break;
          case 8:
            message = "Your balance is not enough to make a call.";
            break;
          case 9:
            message = "Can not connect to charging server.";
            break;
          case 10:
            message = "Pricing table is not configured.";
            break;
          case 11:
            message = "This call is blocked.";
            break;
        }
        if (callback != null) {
          callback.onError(new MilatroError(r, message));
        }
      }
      // A JSONException thrown before this line, including one from a bad iceServers entry, leaves
      // the entry in startingCalls.
      client.startingCalls.remove(requestId);
    } catch (JSONException ex) {
      Logger.getLogger(MakeCallHandler.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
