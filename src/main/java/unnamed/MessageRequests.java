/*
 * Builds outgoing request payloads for chat, conversation and message loading, user info, call
 * state and push tokens. Each static method fills a RequestData with a command type and keys, then
 * enqueues it on client.requestDispatcher. When the dispatcher is null, the request is dropped
 * silently. The requestId key is what response handlers such as GenericStatusHandler use to find
 * the StatusListener to notify.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageRequests {
    public static void unregisterPushToken(MilatroClient client, String token, String packageName, String userId, int projectId, int requestId) {
        RequestData data = new RequestData(CommandType.PUSH_DEVICE_TOKEN_UNREGISTER);
        data.put("requestId", requestId);
        // Sends deviceType 2, the same value that registerPushToken sends.
        data.put("deviceType", 2);
        data.put("packageName", packageName);
        data.put("deviceToken", token);
        data.put("projectId", projectId);
        data.put("userId", userId);

        // Both conditions must hold: with a null dispatcher or a blank token the payload is built
        // but never sent.
        if (client.requestDispatcher != null && !JsonUtils.isBlank(token)) {
            client.requestDispatcher.enqueue(data);
        }
    }

    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        RequestData data = new RequestData(CommandType.CHAT_MESSAGE);
        data.put("requestId", requestId);

        JSONObject messageJson = new JSONObject();
        try {
            // The message text is sent twice, under content and under text.
            messageJson.put("content", message.getText());
            messageJson.put("text", message.getText());
            messageJson.put("messageType", message.getType().getValue());

            // Only the listed types get a nested object; any other type sends just content, text
            // and messageType.
            switch (message.getType()) {
                case LOCATION:
                    JSONObject locationJson = new JSONObject();
                    locationJson.put("lat", message.getLatitude());
                    locationJson.put("lon", message.getLongitude());
                    messageJson.put("location", locationJson);
                    break;
                case CONTACT:
                    JSONObject contactJson = new JSONObject();
                    contactJson.put("vcard", message.getContact());
                    messageJson.put("contact", contactJson);
                    break;
                case PHOTO:
                    JSONObject photoJson = new JSONObject();
                    photoJson.put("filePath", message.getFileUrl());
                    photoJson.put("thumbnail", message.getThumbnailUrl());

                    // Photo ratio: computed from the local file when a file path is present,
                    // otherwise the ratio already stored on the message.
                    if (!JsonUtils.isBlank(message.getFilePath())) {
                        photoJson.put("ratio", JsonUtils.getImageAspectRatio(message.getFilePath()));
                    } else {
                        photoJson.put("ratio", message.getImageRatio());
                    }

                    messageJson.put("photo", photoJson);
                    break;
                case AUDIO:
                    JSONObject audioJson = new JSONObject();
                    audioJson.put("filePath", message.getFileUrl());
                    audioJson.put("duration", message.getDuration());
                    messageJson.put("audio", audioJson);
                    break;
                case VIDEO:
                    JSONObject videoJson = new JSONObject();
                    videoJson.put("filePath", message.getFileUrl());
                    videoJson.put("thumbnail", message.getThumbnailUrl());

                    // For video the ratio is measured from the local thumbnail, not from the video
                    // file.
                    if (!JsonUtils.isBlank(message.getThumbnail())) {
                        videoJson.put("ratio", JsonUtils.getImageAspectRatio(message.getThumbnail()));
                    } else {
                        videoJson.put("ratio", message.getImageRatio());
                    }

                    videoJson.put("duration", message.getDuration());
                    messageJson.put("video", videoJson);
                    break;
                case FILE:
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("filePath", message.getFileUrl());
                    fileJson.put("filename", message.getFileName());
                    fileJson.put("length", message.getFileLength());
                    messageJson.put("file", fileJson);
                    break;
                case STICKER:
                    JSONObject stickerJson = new JSONObject();
                    stickerJson.put("category", message.getStickerCategory());
                    stickerJson.put("name", message.getStickerName());
                    messageJson.put("sticker", stickerJson);
                    break;
            }

            // metadata is added only when custom data is non-null.
            JSONObject metadata = message.getCustomData();
            if (metadata != null) {
                messageJson.put("metadata", metadata);
            }
        } catch (JSONException ex) {
            // On a JSONException the partly built messageJson is still attached and sent below.
            Logger.getLogger(MessageRequests.class.getName()).log(Level.SEVERE, null, ex);
        }

        data.put("message", messageJson);
        // The type value appears both inside the message object and at the top level of the
        // request.
        data.put("type", message.getType().getValue());
        data.put("convId", message.getConversationId());
        data.put("localDbId", message.getLocalId());

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    /**
     * Reports a status for the conversation up to this message, identified by its sequence number
     * and creation time.
     */
    public static void reportChatMessage(MilatroClient client, int requestId, Message message, int status) {
        RequestData data = new RequestData(CommandType.CHAT_MESSAGE_REPORT);
        data.put("lastMsgSeq", message.getSequence());
        data.put("lastMsgTimestamp", message.getCreatedAt());
        data.put("status", status);
        data.put("convId", message.getConversationId());
        data.put("requestId", requestId);

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    public static void loadConversations(int requestId, MilatroClient client, long fromDate, long toDate,
                                  int count, boolean asc, boolean unread, String oaId, List<ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus filterChatSupportStatus) {
        RequestData data = new RequestData(CommandType.CHAT_CONVERSATION_LOAD);
        // fromDate and toDate bound the last-update time as lastUpdateGreater and
        // lastUpdateSmaller.
        data.put("lastUpdateGreater", fromDate);
        data.put("lastUpdateSmaller", toDate);
        data.put("limit", count);
        data.put("requestId", requestId);

        // When asc is true the request carries loadAllConversations=true; when false the key is
        // omitted, not sent as false.
        if (asc) {
            data.put("loadAllConversations", true);
        }

        if (unread) {
            data.put("unread", true);
        }

        if (!JsonUtils.isBlank(oaId)) {
            data.put("oaId", oaId);
        }

        // A null or empty list omits channelTypes; otherwise each type's value is sent in list
        // order.
        if (channelTypes != null && !channelTypes.isEmpty()) {
            JSONArray channelTypeArray = new JSONArray();
            for (int i = 0; i < channelTypes.size(); i++) {
                channelTypeArray.put(channelTypes.get(i).getValue());
            }
            data.put("channelTypes", channelTypeArray);
        }

        if (filterChatSupportStatus != null) {
            // filterChatSupportStatus is sent under the key "ended", and only when non-null.
            data.put("ended", filterChatSupportStatus.getValue());
        }

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    /**
     * Each flag is sent under its own name. allowToLoadHistory appears only when true.
     */
    public static void loadMessages(int requestId, MilatroClient client, String conversationId, long sequenceFrom,
                             long sequenceTo, int limit, String order, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
        RequestData data = new RequestData(CommandType.CHAT_MESSAGE_LOAD);
        data.put("requestId", requestId);
        // sequenceFrom and sequenceTo become the seqGreater and seqSmaller bounds of the range.
        data.put("seqGreater", sequenceFrom);
        data.put("seqSmaller", sequenceTo);
        data.put("convId", conversationId);
        data.put("sort", order);
        data.put("limit", limit);
        data.put("loadDeletedMessage", loadDeletedMessage);
        data.put("loadDeletedMessageContent", loadDeletedMessageContent);

        if (allowToLoadHistory) {
            data.put("allowToLoadHistory", allowToLoadHistory);
        }

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    /**
     * Sends every user field on each call, whether set or not, under snake_case or lowercase keys.
     */
    public static void updateUserInfo(MilatroClient client, int requestId, User user) {
        RequestData data = new RequestData(CommandType.CHAT_USER_UPDATE_INFO);
        data.put("requestId", requestId);
        data.put("display_name", user.getName());
        data.put("email", user.getEmail());
        data.put("avatar_url", user.getAvatarUrl());
        data.put("phone", user.getPhone());
        data.put("location", user.getLocation());
        data.put("browser", user.getBrowser());
        data.put("platform", user.getPlatform());
        data.put("device", user.getDevice());
        data.put("ipaddress", user.getIpAddress());
        data.put("hostname", user.getHostName());
        data.put("useragent", user.getUserAgent());

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    public static void sendCallState(int requestId, int state, MilatroClient client, String callId, String deviceId) {
        RequestData data = new RequestData(CommandType.CALL_STATE);
        // The helper is called twice with different key pairs, requestId/callId and then
        // code/reason; here the deviceId argument fills the reason slot.
        RequestParams.putRequestParams(requestId, data, "requestId", "callId", callId);
        RequestParams.putRequestParams(state, data, "code", "reason", deviceId);

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    public static void sendVideoRoomCallState(int requestId, int state, MilatroClient client, String callId, String reason) {
        RequestData data = new RequestData(CommandType.VIDEO_ROOM_CALL_STATE);
        RequestParams.putRequestParams(requestId, data, "requestId", "callId", callId);
        // Same layout as sendCallState, but under VIDEO_ROOM_CALL_STATE and with a caller-supplied
        // reason.
        RequestParams.putRequestParams(state, data, "code", "reason", reason);

        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(data);
        }
    }

    public static void registerPushToken(int requestId, MilatroClient client, String token, String packageName) {
        RequestData data = new RequestData(CommandType.PUSH_DEVICE_TOKEN_REGISTER);
        data.put("requestId", requestId);
        data.put("deviceType", 2);
        // production and voip are always sent as true; unlike unregisterPushToken, no userId or
        // projectId is included.
        data.put("production", true);
        data.put("voip", true);
        data.put("packageName", packageName);
        data.put("deviceToken", token);

        if (client.requestDispatcher != null && !JsonUtils.isBlank(token)) {
            client.requestDispatcher.enqueue(data);
        }
    }
}
