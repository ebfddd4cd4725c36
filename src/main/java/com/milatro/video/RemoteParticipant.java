/*
 * Holds a remote user's id and published tracks in a concurrent map, so tracks can be added and
 * removed while other threads read them.
 */
package com.milatro.video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room, with the tracks that user publishes, keyed by server track id.
 */
public class RemoteParticipant {
    public final String userId;
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return userId;
    }
}
