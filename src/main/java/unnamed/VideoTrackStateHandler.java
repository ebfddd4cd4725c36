/*
 * Handles the reply to a request that changes a video track's audio/video state. handle queues the
 * work on client.executor. A success reaches the status listener for requestId only while the
 * named room is still in client.rooms, and a failure reaches it with the server's text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class VideoTrackStateHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleVideoTrackState(data, client));
    }

    public static void handleVideoTrackState(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (r == 0) {
                String roomId = data.optString("roomId");
                // Rooms are checked only on success, and the failure branch never reads roomId.
                MilatroRoom room = client.rooms.get(roomId);

                // A success for a roomId not found in client.rooms is dropped, and the listener is
                // never called for it.
                if (room == null) return;

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // The reply's "msg" field replaces this default when present, e.g.
                    // {"r":5,"msg":"busy"} gives error code 5 with text "busy".
                    String errorMessage = "Failed to send audio/video state of video track";
                    if (data.json != null) {
                        errorMessage = data.json.optString("msg", errorMessage);
                    }
                    listener.onError(new MilatroError(r, errorMessage));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoTrackStateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
