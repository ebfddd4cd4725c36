package com.milatro.messaging;

/**
 * Marker for the chat objects a change event can carry: Conversation and Message.
 */
public interface MilatroObject {
}
