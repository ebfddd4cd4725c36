/*
 * Processes the server's reply to a video track unsubscribe on client.executor. The result goes to
 * the StatusListener registered under "requestId", if there is one.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnsubscribeVideoHandler extends RequestHandler {

   @Override
   public void handle(RequestData packet, MilatroClient client) {
      client.executor.execute(() -> processResult(packet));
   }

   public static void processResult(RequestData packet) {
      packet.parseData();
      try {
         int r = packet.getInt("r");
         Integer requestId = packet.getInt("requestId");

         StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
         if (r == 0) {
            if (statusListener != null) {
               statusListener.onSuccess();
            }
         } else {
            if (statusListener != null) {
               // The fixed text is the fallback; a "message" in packet.json replaces it.
               String message = "Failed to unsubscribe the video track";
               JSONObject data = packet.json;
               if (data != null) {
                  message = data.optString("message", message);
               }
               statusListener.onError(new MilatroError(r, message));
            }
         }
      } catch (JSONException e) {
         // A JSONException is only logged, so the listener is never called.
         Logger.getLogger(UnsubscribeVideoHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }
}
