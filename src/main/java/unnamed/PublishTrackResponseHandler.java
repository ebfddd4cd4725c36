package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class PublishTrackResponseHandler extends RequestHandler {

        @Override
        public final void handle(RequestData data, MilatroClient client) {
            client.executor.execute(
                    () -> {
                        processPublishTrack(data, client);
                    });
        }
        /**
         * On success, the track waiting in client.publishTracks under requestId is taken out, given the server
         * ids and the current user id, and published; then the listener is told. A missing
         * serverTrackId, roomId or serverPcId throws after the entry was removed; the exception is
         * logged and the listener gets no call.
         */
        public static void processPublishTrack(RequestData data, MilatroClient client) {
            data.parseData();
            try {
                int statusCode = data.getInt("r");
                int requestId = data.getInt("requestId");

                StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

                if (statusCode == 0) {
                    // The entry is removed whether or not a track was stored.
                    MilatroVideoTrack track = client.publishTracks.get(requestId);
                    client.publishTracks.remove(requestId);
                    String trackId = data.getString("serverTrackId");
                    String roomId = data.getString("roomId");
                    String serverPcId = data.getString("serverPcId");

                    if (track != null) {
                        track.userId = client.getUserId();
                        track.roomId = roomId;
                        track.trackId = trackId;
                        track.serverPcId = serverPcId;
                        track.publish(client.context);
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        // Falls back to a fixed text when there is no parsed body or no message
                        // field; the server's status code is kept.
                        String msg = data.json != null ? data.json.optString("message", "Failed to publish the video track") : "Failed to publish the video track";

                        listener.onError(new MilatroError(statusCode, msg));
                    }
                }
            } catch (JSONException e) {
                Logger.getLogger(PublishTrackResponseHandler.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
