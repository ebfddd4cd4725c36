/*
 * Data holder for the local user's id and three permission flags, all false until set.
 */
package com.milatro.video;

/**
 * The current user in a room, with the permissions the join reply grants.
 */
public class LocalParticipant {
    public final String userId;
    public boolean permissionControlRoom;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
