/*
 * Handles the server reply to a video track subscribe request. On success it finds the room and
 * the local track named in the reply, moves the track to a new key, records its server peer
 * connection id and subscribes it. It then reports the result to the StatusListener registered
 * under requestId. handle runs this on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoTrackSubscribeHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> subscribeVideoTrack(requestData, client));
  }

  public static void subscribeVideoTrack(RequestData requestData, MilatroClient client) {
    requestData.parseData();
    try {
      int r = requestData.getInt("r");
      int requestId = requestData.getInt("requestId");
      // The listener is read here but not removed.
      StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
      if (r == 0) {
        String trackId = requestData.optString("serverTrackId");
        String pcId = requestData.optString("serverPcId");
        String roomId = requestData.optString("roomId");
        MilatroRoom room = client.rooms.get(roomId);
        // An unknown roomId returns early, so the listener is never told of the success.
        if (room == null) {
          return;
        }
        MilatroVideoTrack track = room.localTracks.get(trackId);
        if (track != null) {
          // Re-key the track by its local id once the server has assigned a peer connection
          room.localTracks.remove(trackId);
          track.serverPcId = pcId;
          // After this the track is found under getLocalId(), not under the server track id. An
          // unknown trackId skips the subscribe but still reports success.
          room.localTracks.put(track.getLocalId(), track);
          track.subscribe(client.context);
        }
        if (statusListener != null) {
          statusListener.onSuccess();
        }
      } else if (statusListener != null) {
        String message = "Failed to subscribe the video track";
        JSONObject data = requestData.json;
        if (data != null) {
          // The server's message field, when present, replaces the default text.
          message = data.optString("message", message);
        }
        statusListener.onError(new MilatroError(r, message));
      }
    } catch (JSONException ex) {
      Logger.getLogger(VideoTrackSubscribeHandler.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
