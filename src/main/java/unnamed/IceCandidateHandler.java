/*
 * Queues a remote ICE candidate on the matching local video track of a room, working on
 * client.executor. The room comes from client.rooms by roomId, and the track comes from that
 * room's localTracks by localTrackId. If either is missing, the candidate is dropped. The data
 * field holds a JSON string with sdpMid, sdpMLineIndex and candidate, all three required.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateHandler extends RequestHandler {
    public static void handleIceCandidate(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        try {
            String trackId = requestData.optString("localTrackId");
            String data = requestData.optString("data");
            // This is parsed before the room lookup, so malformed or empty data is logged as a
            // JSONException even when the room is unknown.
            JSONObject jsonObject = new JSONObject(data);
            String roomId = requestData.optString("roomId");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null)
                return;
            MilatroVideoTrack localTrack = room.localTracks.get(trackId);
            if (localTrack != null) {
                IceCandidateData iceCandidate = new IceCandidateData(
                        jsonObject.getString("sdpMid"),
                        jsonObject.getInt("sdpMLineIndex"),
                        jsonObject.getString("candidate")
                );
                localTrack.queueIceCandidate(iceCandidate);
            }
        } catch (JSONException e) {
            Logger.getLogger(IceCandidateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void handle(RequestData requestData, MilatroClient client) {
        client.executor.execute(() -> handleIceCandidate(requestData, client));
    }
}
