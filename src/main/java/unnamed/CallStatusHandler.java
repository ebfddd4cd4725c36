/*
 * Passes the outcome of a call status request to the StatusListener that ListenerRegistry holds
 * under the reply's requestId. handle only moves the reply to client.executor, where onCallStatus
 * parses it and calls the listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class CallStatusHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> onCallStatus(requestData));
  }

  public static void onCallStatus(RequestData requestData) {
    requestData.parseData();
    try {
      int r = requestData.getInt("r");
      int requestId = requestData.getInt("requestId");
      StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
      if (statusListener != null) {
        // Only r values 0, 1 and 2 reach the listener. Any other code, or a requestId with no
        // registered listener, ends with no callback. A JSONException while reading the fields is
        // logged at SEVERE.
        if (r == 0) {
          statusListener.onSuccess();
        } else if (r == 1) {
          statusListener.onError(new MilatroError(r, "The call is not existence"));
        } else if (r == 2) {
          statusListener.onError(new MilatroError(r, "The call answered on another device"));
        }
      }
    } catch (JSONException ex) {
      Logger.getLogger(CallStatusHandler.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
