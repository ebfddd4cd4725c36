/*
 * Converts a conversation channel between its enum form and the number that is stored and sent for
 * it. getType reads the number back, and getValue gives the short to write.
 */
package com.milatro.messaging;

/**
 * Channel of a conversation, sent and stored as a number: 0 for a plain chat, 1 for live chat.
 */
public enum ChannelType {
    NORMAL(0),
    LIVE_CHAT(1);

    private final short value;

    ChannelType(int value) {
        // The int argument is narrowed to a short, and both values fit.
        this.value = (short) value;
    }

    /**
     * Only 1 maps to LIVE_CHAT; any other value, including a missing one read as 0, gives NORMAL,
     * so this never returns null.
     */
    public static ChannelType getType(int value) {
        if (value == 1) {
            return LIVE_CHAT;
        }
        return NORMAL;
    }

    public short getValue() {
        return value;
    }
}
