/*
 * Completes the SDP exchange of a room's local track: the server's answer becomes the remote
 * description of that track's peer connection. handle posts to the client executor. handleAnswer
 * finds the room, then the track, then the peer connection. It hands WebRTC an SdpObserverAdapter
 * with local = false, so a successful set marks the remote side ready and may release the queued
 * candidates.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Applies the server's SDP answer (VIDEO_ENDPOINT_SDP_FROM_SERVER) to the peer connection of the
 * room track named by localTrackId.
 */
public final class SdpAnswerHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleAnswer(data, client));
    }

    /**
     * data may come as an object or as a JSON string. Answers for an unknown room or track, or
     * for a track without a peer connection, are dropped.
     */
    public static void handleAnswer(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            String roomId = data.optString("roomId");
            String localTrackId = data.optString("localTrackId");
            // The data field is read as a string and parsed again, which covers both forms it may
            // arrive in. Text that is not a JSON object throws JSONException, which is only
            // logged.
            JSONObject sdpJson = new JSONObject(data.optString("data"));
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack track = room.localTracks.get(localTrackId);
            if (track == null) {
                return;
            }
            PeerConnection peerConnection = track.peerConnection;
            if (peerConnection == null) {
                return;
            }
            // A missing type defaults to answer and is upper-cased to match the enum, so "answer"
            // becomes ANSWER. A missing sdp throws JSONException from getString, which is logged.
            String type = sdpJson.optString("type", "answer");
            String sdp = sdpJson.getString("sdp");
            SessionDescription description = new SessionDescription(SessionDescription.Type.valueOf(type.toUpperCase(Locale.ROOT)), sdp);
            peerConnection.setRemoteDescription(new SdpObserverAdapter(track, false), description);
        } catch (JSONException e) {
            Logger.getLogger(SdpAnswerHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
