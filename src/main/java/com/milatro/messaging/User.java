/*
 * Data holder for one chat user. It carries an id, display details, a role within a conversation,
 * positions in the message sequence, and contact and device details. Every field is public and
 * mutable and has a matching getter and setter. The class is Serializable, and all its fields are
 * strings, longs or an enum. No equals or hashCode is defined, so two User objects are equal only
 * when they are the same object; compare userId to match users.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user: a conversation participant, a message sender or the logged-in user. Only userId is
 * required; the other fields stay null (sequences 0) until the server or the local database fills
 * them.
 */
public class User implements Serializable {
    /**
     * The only value the constructor sets. Nothing checks it for null or emptiness.
     */
    public String userId;
    public String name;
    public String avatarUrl;
    /**
     * Role within one conversation; a user built without one counts as a member.
     */
    public Role role = Role.MEMBER;
    /**
     * Sequence number of the last message this user has seen. Together with lastMsgSeqReceived it
     * records how far the user has read and received.
     */
    public long lastMsgSeqSeen;
    public long lastMsgSeqReceived;
    public String email;
    public String phone;
    public String location;
    public String browser;
    public String platform;
    public String device;
    public String ipAddress;
    public String hostName;
    public String userAgent;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Accepts any value, including null, and getRole then returns that value as set.
     */
    public void setRole(Role role) {
        this.role = role;
    }

    public long getLastMsgSeqSeen() {
        return lastMsgSeqSeen;
    }

    public void setLastMsgSeqSeen(long lastMsgSeqSeen) {
        this.lastMsgSeqSeen = lastMsgSeqSeen;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Role of a participant, sent to the server and stored in participants.role as its text.
     */
    public enum Role {
        ADMIN("admin"),
        MEMBER("member");

        /**
         * The lowercase text that is written out and that getRole accepts back.
         */
        private final String value;

        Role(String value) {
            this.value = value;
        }

        /**
         * Only "admin" gives ADMIN; null, "" and unknown texts give MEMBER, so this
         * never returns null.
         */
        public static Role getRole(String value) {
            // equals is called on the constant's text, so a null argument gives false instead of
            // throwing. The match is case-sensitive, so "Admin" gives MEMBER.
            if (ADMIN.value.equals(value)) {
                return ADMIN;
            }
            return MEMBER;
        }

        /**
         * Returns "admin" or "member", the form getRole reads back.
         */
        public String getValue() {
            return value;
        }
    }
}
