/*
 * Holds the filter values used when loading conversations. The chat support status enum supplies
 * the number sent in the ended flag.
 */
package com.milatro.messaging;

/**
 * Filters for loading conversations from the server.
 */
public class ConversationFilter {

    /**
     * Which live-chat conversations to load, sent as "ended": 0 for those still open, 1 for those
     * that have ended.
     */
    public enum ConversationFilterChatSupportStatus {
        ACTIVE(0),
        ENDED(1);

        private final int value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
