/*
 * Pair of callbacks for typing events. Each call names the conversation and the user who is
 * typing.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * Told when another user starts or stops typing in a conversation.
 */
public interface TypingEventListener {
    void onBeginTyping(Conversation conversation, User user);

    void onEndTyping(Conversation conversation, User user);
}
