/*
 * Defines the common entry point for processing server replies and notifications, plus a static
 * table mapping each CommandType code to the handler instance that processes it. A dispatcher
 * looks up a code in HandlerRegistry.handlers and calls handle with the RequestData and the
 * client. The table is filled once, in a static initializer, when HandlerRegistry is first
 * initialized. Each put creates its own handler instance, so a handler class registered under
 * several codes gets several instances.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.HashMap;

/**
 * One instance per registry entry lives as long as the class, so any instance field would be
 * shared by every request for that code; per-request data arrives through the handle arguments.
 */
public abstract class RequestHandler {

    /**
     * The two implementations in this package return right after queuing their work on
     * client.executor, so the caller sees neither a result nor an exception from the actual
     * processing.
     */
    public abstract void handle(RequestData data, MilatroClient client);

    /**
     * Holds only static state and is never instantiated here.
     */
    public static final class HandlerRegistry {
        /**
         * Raw HashMap keyed by the code field of CommandType constants with RequestHandler values,
         * so get returns Object and callers must cast. It is an unsynchronized map, filled during
         * class initialization and not changed by the code in this package.
         */
        public static final HashMap handlers = new HashMap();

        static {
            // If two CommandType constants shared a code, the later put would replace the earlier
            // handler, since HashMap keeps one value per key.
            handlers.put(CommandType.PING.code, new PingHandler());
            handlers.put(CommandType.AUTHEN.code, new ConnectResponseHandler());
            handlers.put(CommandType.CALL_START.code, new MakeCallHandler());
            handlers.put(CommandType.CALL_STATE_FROM_SERVER.code, new CallStateFromServerHandler());
            handlers.put(CommandType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new SignalingHandler());
            // CallStatusHandler is registered here and again for CALL_STATE and
            // VIDEO_ROOM_END_CALL, as three separate instances.
            handlers.put(CommandType.CALL_STOP.code, new CallStatusHandler());
            handlers.put(CommandType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
            handlers.put(CommandType.CALL_START_FROM_SERVER.code, new IncomingCallHandler2());
            // Both DTMF codes map to SendDtmfHandler, each with its own instance.
            handlers.put(CommandType.CALL_DTMF.code, new SendDtmfHandler());
            handlers.put(CommandType.CALL_DTMF2.code, new SendDtmfHandler());
            handlers.put(CommandType.CALL_INFO.code, new SendCallInfoHandler());
            handlers.put(CommandType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
            handlers.put(CommandType.MSG_FROM_OTHER_DEVICE.code, new CallSyncHandler());
            handlers.put(CommandType.PUSH_DEVICE_TOKEN_REGISTER.code, new RegisterPushHandler());
            handlers.put(CommandType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new UnregisterPushHandler());
            handlers.put(CommandType.CALL_STATE.code, new CallStatusHandler());
            // StatusResultHandler serves many codes, among them CUSTOM_MESSAGE, TRANSFER_CALL,
            // HOLD, the typing codes and several chat transfer codes; each entry is a separate
            // instance.
            handlers.put(CommandType.CUSTOM_MESSAGE.code, new StatusResultHandler());
            handlers.put(CommandType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageHandler());
            handlers.put(CommandType.TRANSFER_CALL.code, new StatusResultHandler());
            handlers.put(CommandType.CHANGE_ATTRIBUTE.code, new GenericStatusHandler());
            handlers.put(CommandType.SUBSCRIBE_FROM_SERVER.code, new TopicMessageHandler());
            handlers.put(CommandType.CALL_SDP_CANDIDATE.code, new StatusResultHandler());
            handlers.put(CommandType.HOLD.code, new StatusResultHandler());
            // Entries from here through VIDEO_ROOM_MSG_FROM_SERVER register the VIDEO_ room,
            // track, SDP and candidate codes.
            handlers.put(CommandType.VIDEO_ENDPOINT_JOIN_ROOM.code, new RoomConnectedHandler());
            handlers.put(CommandType.VIDEO_PUBLISH_TRACK.code, new PublishTrackResponseHandler());
            handlers.put(CommandType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new SdpAnswerHandler());
            handlers.put(CommandType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new IceCandidateHandler());
            handlers.put(CommandType.VIDEO_LEFT_ROOM.code, new LeaveRoomHandler());
            handlers.put(CommandType.VIDEO_SUBSCRIBE_TRACK.code, new VideoTrackSubscribeHandler());
            handlers.put(CommandType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishVideoHandler());
            handlers.put(CommandType.VIDEO_UNSUBSCRIBE_TRACK.code, new UnsubscribeVideoHandler());
            handlers.put(CommandType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new RoomParticipantHandler());
            handlers.put(CommandType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedHandler());
            handlers.put(CommandType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new VideoTrackRemovedHandler());
            handlers.put(CommandType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new RoomParticipantLeftHandler());
            handlers.put(CommandType.VIDEO_ROOM_SEND_MSG.code, new SendMessageHandler());
            handlers.put(CommandType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());
            handlers.put(CommandType.CHECK_EXIST_CALL.code, new CheckExistHandler());
            handlers.put(CommandType.CHAT_CREATE_CONVERSATION.code, new ConversationCreateResponseHandler());
            // Routes to DeleteConversationHandler, which queues its processing on client.executor
            // and its SQL deletes on client.databaseExecutor.
            handlers.put(CommandType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler());
            handlers.put(CommandType.CHAT_CONVERSATION_LOAD.code, new ConversationListHandler3());
            handlers.put(CommandType.CHAT_MESSAGE.code, new MessageSendResponseHandler());
            handlers.put(CommandType.CHAT_MESSAGE_FROM_SERVER.code, new MessageReceivedHandler());
            // Routes to LoadMessagesHandler, which also defers all processing to client.executor.
            handlers.put(CommandType.CHAT_MESSAGE_LOAD.code, new LoadMessagesHandler());
            handlers.put(CommandType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageStatusHandler());
            handlers.put(CommandType.CHAT_MESSAGE_REPORT.code, new MessageReportResponseHandler());
            handlers.put(CommandType.GET_USER_INFO.code, new UserListHandler());
            handlers.put(CommandType.GET_CONVERSATION.code, new ConversationInfoHandler());
            handlers.put(CommandType.ADD_PARTICIPANTS.code, new ConversationMembersHandler());
            handlers.put(CommandType.REMOVE_PARTICIPANTS.code, new LeaveConversationHandler());
            handlers.put(CommandType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.code, new ConversationUserRemovedHandler());
            handlers.put(CommandType.DELETE_MESSAGES.code, new DeleteMessagesResponseHandler());
            handlers.put(CommandType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
            handlers.put(CommandType.CHAT_BLOCK_USER.code, new BlockUserHandler());
            handlers.put(CommandType.CHAT_CONVERSATION_FOR_USERS.code, new GetConversationsHandler());
            handlers.put(CommandType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
            handlers.put(CommandType.CHAT_PIN_MESSAGE.code, new MessagePinResponseHandler());
            handlers.put(CommandType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new ConversationPinResponseHandler());
            handlers.put(CommandType.CHAT_EDIT_MESSAGE.code, new MessageUpdateHandler());
            handlers.put(CommandType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new EditMessageHandler());
            handlers.put(CommandType.CHAT_REVOKE_MESSAGE.code, new MessagesDeletedHandler());
            handlers.put(CommandType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new MessageDeleteHandler());
            handlers.put(CommandType.CHAT_CONVERSATION_ATTACHMENT.code, new GetMessagesLegacyHandler());
            handlers.put(CommandType.CHAT_SET_ROLE.code, new ConversationResponseHandler());
            // GetMessagesHandler2 handles both GET_MESSAGES_INFO and XCHAT_LOAD_MESSAGE, again
            // with separate instances.
            handlers.put(CommandType.GET_MESSAGES_INFO.code, new GetMessagesHandler2());
            handlers.put(CommandType.CHAT_USER_BEGIN_TYPING.code, new StatusResultHandler());
            handlers.put(CommandType.CHAT_USER_END_TYPING.code, new StatusResultHandler());
            handlers.put(CommandType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.code, new ConversationFetchHandler());
            handlers.put(CommandType.CHAT_USER_END_TYPING_NOTIFICATION.code, new ConversationUserHandler());
            handlers.put(CommandType.CHAT_CONVERSATION_ENDED_NOTIFICATION.code, new ConversationEndHandler());
            // The agent routing, timeout, transfer and rating codes that follow each get their own
            // entry, several of them reusing StatusResultHandler.
            handlers.put(CommandType.CHAT_JOIN_OA_CONVERSATION.code, new StatusResponseHandler2());
            handlers.put(CommandType.CHAT_ROUTE_TO_AGENT.code, new ChatRequestHandler());
            handlers.put(CommandType.CHAT_AGENT_RESPONSE.code, new LiveChatRequestHandler());
            handlers.put(CommandType.END_CHAT.code, new ConversationEndedHandler());
            handlers.put(CommandType.RATE_CHAT.code, new SimpleResponseHandler());
            handlers.put(CommandType.CHAT_USER_UPDATE_INFO.code, new UpdateUserInfoHandler());
            handlers.put(CommandType.TIMEOUT_ROUTE_TO_AGENT.code, new ChatTimeoutHandler());
            handlers.put(CommandType.TIMEOUT_ROUTE_TO_QUEUE.code, new GetConversationHandler());
            handlers.put(CommandType.CHAT_TRANSFER.code, new StatusResultHandler());
            handlers.put(CommandType.CHAT_TRANSFER_FROM_SERVER.code, new ChatTransferFromServerHandler());
            handlers.put(CommandType.AGENT_CONTINUE_CHATTING.code, new GenericResponseHandler());
            handlers.put(CommandType.CHAT_TRANSFER_RESPONSE.code, new StatusResultHandler());
            handlers.put(CommandType.CHAT_SEND_TRANSCRIPT.code, new StatusResultHandler());
            handlers.put(CommandType.CHAT_REQUEST_LOAD.code, new ChatRequestsHandler());
            // The XCHAT_ codes get entries of their own, one of them reusing GetMessagesHandler2
            // from the chat group above.
            handlers.put(CommandType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST.code, new ConversationListHandler2());
            handlers.put(CommandType.XCHAT_LOAD_CONVERSATION.code, new ConversationListHandler());
            handlers.put(CommandType.XCHAT_LOAD_MESSAGE.code, new GetMessagesHandler2());
            handlers.put(CommandType.XCHAT_GET_CONVERSATION_INFO.code, new GetConversationsHandler2());
            // The VIDEO_ROOM call codes form the last group; VIDEO_ROOM_END_CALL reuses
            // CallStatusHandler.
            handlers.put(CommandType.VIDEO_ROOM_MAKE_CALL.code, new CallResponseHandler());
            handlers.put(CommandType.VIDEO_ROOM_CALL_INVITE.code, new IncomingCallHandler());
            handlers.put(CommandType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new VideoRoomCallStateFromServerHandler());
            handlers.put(CommandType.VIDEO_ROOM_END_CALL.code, new CallStatusHandler());
            handlers.put(CommandType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new CallEndHandler());
            handlers.put(CommandType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new CallTerminatedHandler());
            handlers.put(CommandType.VIDEO_ROOM_CALL_STATE.code, new GenericResultHandler());
            handlers.put(CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.code, new VideoTrackStateHandler());
            // Last entry; get returns null for any code not put here, so unregistered codes have
            // no handler to call.
            handlers.put(CommandType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.code, new VideoTrackHandler());
        }
    }
}
