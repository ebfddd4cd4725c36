/*
 * Applies a server update to a room track's audio, video and screen flags. The room and the acting
 * remote participant must both be known. The first track in room.localTracks whose id equals the
 * track's serverId is updated and stored back. The room listener is then notified unless the track
 * belongs to the current user. The handle method runs this on milatroClient.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoTrackHandler extends RequestHandler {

    public static void handleVideoTrackUpdate(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        try {
            String roomId = requestData.optString("roomId");
            // actorUserId, mediaType, serverId and the three flags are all required. A missing one
            // throws a JSONException, which is logged, and no track changes.
            String userId = requestData.getString("actorUserId");
            int mediaType = requestData.getInt("mediaType");
            JSONObject trackObject = requestData.optObject("track");
            String trackId = trackObject.getString("serverId");
            boolean isAudioEnable = trackObject.getBoolean("audio");
            boolean isVideoEnable = trackObject.getBoolean("video");
            boolean isScreenEnable = trackObject.getBoolean("screen");
            MilatroRoom room = milatroClient.rooms.get(roomId);
            // An unknown room or participant leaves every track unchanged and raises no event.
            if (room != null) {
                RemoteParticipant remoteParticipant = room.remoteParticipants.get(userId);
                if (remoteParticipant != null) {
                    // This walks a copy of room.localTracks' values, so the put below writes to the
                    // map and not to the collection being iterated.
                    ArrayList<MilatroVideoTrack> videoTracks = new ArrayList<>(room.localTracks.values());
                    if (!videoTracks.isEmpty()) {
                        for (int i = 0; i < videoTracks.size(); i++) {
                            MilatroVideoTrack videoTrack = videoTracks.get(i);
                            // Tracks are matched by server id, while room.localTracks is keyed by
                            // local id once subscribed and by server id before.
                            // Only the first match is handled, and both branches return.
                            if (videoTrack.getId() != null && videoTrack.getId().equals(trackId)) {
                                videoTrack.audioEnabled = isAudioEnable;
                                videoTrack.videoEnabled = isVideoEnable;
                                videoTrack.screenCapture = isScreenEnable;
                                room.localTracks.put(videoTrack.getLocalId() != null ? videoTrack.getLocalId() : trackId, videoTrack);
                                // This compares the track's owner, not actorUserId, so changes to
                                // the current user's own tracks are stored without notice.
                                if (!videoTrack.getUserId().equals(milatroClient.getUserId())) {
                                    // The raw mediaType number is mapped through
                                    // MediaType.getType, and the listener also receives the
                                    // participant who acted.
                                    MilatroVideoTrack.MediaType type = MilatroVideoTrack.MediaType.getType(mediaType);
                                    MilatroRoomListener listener = room.listener;
                                    if (listener != null) {
                                        listener.onVideoTrackNotification(remoteParticipant, videoTrack, type);
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(VideoTrackHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> {
            handleVideoTrackUpdate(requestData, milatroClient);
        });
    }
}
