/*
 * Interface the room uses to report its connection, errors, participants, video tracks, messages
 * and track notifications. Every method is abstract, so an implementing class must supply all of
 * them.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Receives the events of one video room. The SDK calls it on the client executor.
 */
public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    /**
     * fromParticipant is the user who sent the JSON message.
     */
    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant fromParticipant);

    /**
     * Unlike the other callbacks it takes no room argument. The media type tells which kind of
     * track the notification concerns.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType);
}
