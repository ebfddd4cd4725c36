/*
 * Handles the server's reply to answering a live chat request, with "answer" telling accept from
 * reject. The reply is processed on client.executor. The CallbackListener and StatusListener
 * registered under "requestId" decide whether this device made the request. If neither applies,
 * another device did, and client.liveChatEventListener is told through onHandleOnAnotherDevice.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveChatRequestHandler extends RequestHandler {
   @Override
   public void handle(RequestData packet, MilatroClient client) {
      client.executor.execute(() -> handleAnswerResponse(packet, client));
   }

   public void handleAnswerResponse(RequestData packet, MilatroClient client) {
      packet.parseData();
      try {
         Integer reqId          = packet.getInt("requestId");
         int r                  = packet.getInt("r");
         boolean answer         = packet.getBoolean("answer");
         // Accepts look at callback and rejects at statusListener; either may be null.
         CallbackListener callback = client.callbackListeners.get(reqId);
         StatusListener statusListener = ListenerRegistry.statusListeners.get(reqId);
         if (r == 0) {
            String convId = packet.optString("convId");
            if (answer) {
               // Without a callback, the request for this requestId carries none. The request is
               // looked up in client.chatRequests and reported through client.liveChatEventListener.onHandleOnAnotherDevice, if
               // both exist.
               if (callback != null) {
                  // On accept the conversation is fetched from the server, with the waiting
                  // callback handed in wrapped in ConversationCallback, so its result comes only
                  // after that fetch.
                  client.getConversationFromServer(convId, new ConversationCallback(callback));
               } else {
                  ChatRequest chatRequest = client.chatRequests.get(convId);
                  if (chatRequest != null && client.liveChatEventListener != null) {
                     client.liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED);
                  }
               }
            } else {
               if (statusListener != null) {
                  statusListener.onSuccess();
               } else {
                  ChatRequest chatRequest = client.chatRequests.get(convId);
                  if (chatRequest != null && client.liveChatEventListener != null) {
                     client.liveChatEventListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED);
                  }
               }
            }
         } else {
            // On failure the callback and the status listener are each told if registered, with
            // the packet's "message" or an empty string.
            if (callback != null) {
               String message = "";
               JSONObject data = packet.json;
               if (data != null) {
                  message = data.optString("message", message);
               }
               callback.onError(new MilatroError(r, message));
            }
            if (statusListener != null) {
               String message = "";
               JSONObject data = packet.json;
               if (data != null) {
                  message = data.optString("message", message);
               }
               statusListener.onError(new MilatroError(r, message));
            }
         }
      } catch (JSONException e) {
         // A JSONException is only logged; neither listener is notified.
         Logger.getLogger(LiveChatRequestHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
