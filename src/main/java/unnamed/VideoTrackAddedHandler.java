/*
 * Builds a track object from the server's description of a newly published track and wires it into
 * the room, on the client executor. handleTrackAdded copies serverId, the media flags, the player
 * flag and the publisher into a new track tied to this client, picks its type, and only then
 * checks the room. In a known room the track goes into localTracks and into its publisher's map if
 * that participant is known, and then the listener is told.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a track published by another participant (VIDEO_TRACK_ADDED_FROM_SERVER): the track is
 * built as in the join reply, kept in the room under its server id and reported to the room
 * listener.
 */
public final class VideoTrackAddedHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleTrackAdded(data, client));
    }

    public static void handleTrackAdded(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            String roomId = data.optString("roomId");
            JSONObject jsonTrack = data.optObject("track");
            if (jsonTrack == null) {
                return;
            }
            MilatroVideoTrack track = new MilatroVideoTrack();
            track.client = client;
            // serverId, audio, video, screen and userPublish are required. Any missing one throws
            // JSONException, and the track is dropped with only a log entry. isPlayer defaults to
            // false.
            track.trackId = jsonTrack.getString("serverId");
            track.audioEnabled = jsonTrack.getBoolean("audio");
            track.videoEnabled = jsonTrack.getBoolean("video");
            track.screenCapture = jsonTrack.getBoolean("screen");
            track.player = jsonTrack.optBoolean("isPlayer", false);
            track.userId = jsonTrack.getString("userPublish");
            track.roomId = roomId;
            if (track.player) {
                track.trackType = MilatroVideoTrack.TrackType.PLAYER;
            }
            // Checked after the player rule, so a track that is both a player and a screen capture
            // ends as SCREEN.
            if (track.isScreenCapture()) {
                track.trackType = MilatroVideoTrack.TrackType.SCREEN;
            }

            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            // Stored under getId(), which the removal handler matches against serverId. An entry
            // with the same key is replaced.
            room.localTracks.put(track.getId(), track);
            RemoteParticipant participant = room.remoteParticipants.get(track.getUserId());
            if (participant != null) {
                participant.tracks.put(track.getId(), track);
            }
            MilatroRoomListener listener = room.listener;
            if (listener != null) {
                listener.onVideoTrackAdded(room, track);
            }
        } catch (JSONException e) {
            Logger.getLogger(VideoTrackAddedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
