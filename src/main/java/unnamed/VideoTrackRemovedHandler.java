/*
 * Removes a track when the server reports that another participant stopped publishing it, on the
 * client executor. handleTrackRemoved needs the track's serverId and a known room. It finds the
 * track object, deletes it from the room under both of its keys and from its publisher's map, and
 * then passes the removed object to the room listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a track that another participant stopped publishing (VIDEO_TRACK_REMOVED_FROM_SERVER):
 * the track is taken out of the room and its participant and reported to the room listener.
 */
public final class VideoTrackRemovedHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleTrackRemoved(data, client));
    }

    /**
     * The room keeps a track under its server id until it is subscribed and under its local id
     * afterwards, so the track is found by its server id among the values and both keys are
     * removed.
     */
    public static void handleTrackRemoved(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            String roomId = data.optString("roomId");
            JSONObject jsonTrack = data.optObject("track");
            if (jsonTrack == null) {
                return;
            }
            // A track description without serverId throws JSONException, which is only logged.
            String serverId = jsonTrack.getString("serverId");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack track = null;
            // The scan runs over a copy of the values, so changes to localTracks during the loop
            // cannot break it. The first track whose getId() equals serverId is taken.
            for (MilatroVideoTrack videoTrack : new ArrayList<>(room.localTracks.values())) {
                if (serverId.equals(videoTrack.getId())) {
                    track = videoTrack;
                    break;
                }
            }
            if (track == null) {
                return;
            }
            // Removing an absent key does nothing, so both removals work whichever key the track
            // is held under.
            room.localTracks.remove(serverId);
            if (track.getLocalId() != null) {
                room.localTracks.remove(track.getLocalId());
            }
            if (track.getUserId() != null) {
                RemoteParticipant participant = room.remoteParticipants.get(track.getUserId());
                if (participant != null) {
                    // The participant's map is keyed by getId() in the add handler, which matched
                    // serverId above, so only that key is removed.
                    participant.tracks.remove(serverId);
                }
            }
            MilatroRoomListener listener = room.listener;
            if (listener != null) {
                listener.onVideoTrackRemoved(room, track);
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoTrackRemovedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
