package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * The app's callbacks for live chat. They run on the client's executor thread.
 */
public interface LiveChatEventListener {
    /**
     * A chat request, normal or transfer (see {@link ChatRequest#getRequestType()}), waits for
     * this agent's answer.
     */
    void onReceiveChatRequest(ChatRequest request);

    /**
     * The request was not answered in time; accept and reject now report error -3.
     */
    void onTimeoutAnswerChat(ChatRequest request);

    /**
     * The request was answered on another device of the same user.
     */
    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);

    /**
     * The conversation was ended by the given user.
     */
    void onConversationEnded(Conversation conversation, User endedBy);

    /**
     * No agent took the customer's conversation while it waited in the queue.
     */
    void onTimeoutInQueue(Conversation conversation);
}
