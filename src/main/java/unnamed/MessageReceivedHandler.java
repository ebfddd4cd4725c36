/*
 * Processes an incoming chat message on client.executor. It builds the sender User and a Message
 * from the payload, reports receipt of messages from other users to the server, and stores the
 * message. It then publishes an INSERT change and refetches the conversation, so that
 * ConversationUpdateCallback saves it and publishes its own change. A message counts as SEND when
 * the sender is the current user and RECEIVE otherwise, which decides its state and whether a
 * receipt is reported.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONObject;

public final class MessageReceivedHandler extends RequestHandler {
    /**
     * Inserts or updates the sender in the user table, then makes sure both the sender and the
     * current user are participants of the conversation. A new sender row gets seq in both
     * sequence fields and the payload role. A new current-user row gets seq and 0 as MEMBER. For
     * an existing current-user row, only a received message moves last_msg_received_seq to seq;
     * the user's own messages leave it unchanged.
     */
    public static void updateParticipants(ChatDatabase database, User participant, String senderId, MilatroClient client, String conversationId, long seq, String role) {
        if (database.getUser(participant.getUserId()) == null) {
            database.insertUser(participant);
        } else {
            database.updateUser(participant);
        }
        // This is derived from senderId the same way processMessage derives its msgType, so both
        // agree.
        Message.MsgType msgType = senderId.equals(client.getUserId()) ? Message.MsgType.SEND : Message.MsgType.RECEIVE;
        if (!database.hasParticipant(conversationId, senderId)) {
            database.insertParticipant(conversationId, senderId, seq, seq, User.Role.getRole(role));
        }
        if (!database.hasParticipant(conversationId, client.getUserId())) {
            database.insertParticipant(conversationId, client.getUserId(), seq, 0, User.Role.MEMBER);
        } else if (msgType == Message.MsgType.RECEIVE) {
            database.writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ",
                    new String[]{String.valueOf(seq), conversationId, client.getUserId()});
        }
    }

    @Override
    public void handle(RequestData requestData, MilatroClient client) {
        // The whole message is processed on client.executor. Database writes go further, to
        // client.databaseExecutor.
        client.executor.execute(() -> processMessage(requestData, client));
    }

    public void processMessage(RequestData requestData, MilatroClient client) {
        requestData.parseData();

        final ChatDatabase database = ChatDatabase.getInstance(client.context);

        String from = requestData.optString("from");
        String displayName = requestData.optString("displayName");
        String avatarUrl = requestData.optString("avatarUrl");
        String role = requestData.optString("role");
        User user = new User(from);
        user.setName(displayName);
        user.setAvatarUrl(avatarUrl);

        String convId = requestData.optString("convId");
        String msgId = requestData.optString("msgId");
        // Both fall back to 0 when json is null or the key is missing, because optLong defaults to
        // 0.
        long createdTime = (requestData.json != null) ? requestData.json.optLong("createdTime") : 0;
        long seq = (requestData.json != null) ? requestData.json.optLong("seq") : 0;

        JSONObject msgInfo = requestData.optObject("message");

        Message.MsgType msgType = from.equals(client.getUserId()) ? Message.MsgType.SEND : Message.MsgType.RECEIVE;

        // Queued on client.databaseExecutor ahead of the message insert submitted later in this method.
        client.databaseExecutor.execute(() -> updateParticipants(database, user, from, client, convId, seq, role));

        // Without a message object, only the participant update runs: nothing is stored, reported
        // or announced, and the conversation is not refetched.
        if (msgInfo != null) {
            long fileLength = 0;
            float imageRatio = 0;
            int duration = 0;
            String thumbnailUrl = "", filePath = "", fileName = "",
                    stickerCategory = "", stickerName = "", contact = "", text = "";
            double lat = 0, lon = 0;

            // The content field feeds text for every type, but the four conversation-event types
            // below overwrite it with the whole message object as JSON.
            text = msgInfo.optString("content", "");

            // The type is read from the top-level request, not from msgInfo.
            Message.Type type = Message.Type.getType(requestData.optInt("type"));
            // Each media case reads only its own sub-object, and a missing sub-object leaves the
            // defaults in place. If a sub-object is present but lacks ratio, lat or lon, the value
            // becomes NaN, since optDouble defaults to NaN. For example, photo
            // {"ratio":1.5,"filePath":"a.jpg"} gives imageRatio 1.5f, filePath "a.jpg" and
            // thumbnailUrl "".
            switch (type) {
                case TEXT:
                    break;
                case PHOTO:
                    JSONObject photoData = msgInfo.optJSONObject("photo");
                    if (photoData != null) {
                        imageRatio = (float) photoData.optDouble("ratio");
                        filePath = photoData.optString("filePath");
                        thumbnailUrl = photoData.optString("thumbnail");
                    }
                    break;
                case VIDEO:
                    JSONObject videoData = msgInfo.optJSONObject("video");
                    if (videoData != null) {
                        imageRatio = (float) videoData.optDouble("ratio");
                        filePath = videoData.optString("filePath");
                        duration = videoData.optInt("duration");
                        thumbnailUrl = videoData.optString("thumbnail");
                    }
                    break;
                case AUDIO:
                    JSONObject audioData = msgInfo.optJSONObject("audio");
                    if (audioData != null) {
                        filePath = audioData.optString("filePath");
                        duration = audioData.optInt("duration");
                    }
                    break;
                case LOCATION:
                    JSONObject location = msgInfo.optJSONObject("location");
                    if (location != null) {
                        lat = location.optDouble("lat");
                        lon = location.optDouble("lon");
                    }
                    break;
                case CONTACT:
                    JSONObject vcard = msgInfo.optJSONObject("contact");
                    if (vcard != null) {
                        contact = vcard.optString("vcard");
                    }
                    break;
                case FILE:
                    JSONObject fileData = msgInfo.optJSONObject("file");
                    if (fileData != null) {
                        filePath = fileData.optString("filePath");
                        fileName = fileData.optString("filename");
                        fileLength = fileData.optLong("length");
                    }
                    break;
                case STICKER:
                    JSONObject stickerData = msgInfo.optJSONObject("sticker");
                    if (stickerData != null) {
                        stickerCategory = stickerData.optString("category");
                        stickerName = stickerData.optString("name");
                    }
                    break;
                case CREATE_CONVERSATION:
                case RENAME_CONVERSATION:
                case NOTIFICATION:
                case RATING:
                    text = msgInfo.toString();
                    break;
            }

            Message message = new Message();
            message.conversationId = convId;
            message.id = msgId;
            message.setCreatedAt(createdTime);
            message.sender = user;
            message.sequence = seq;
            message.text = text;
            message.type = type;
            message.msgType = msgType;
            // Received messages are stored as DELIVERED, and the current user's own messages as
            // SENT.
            if (msgType == Message.MsgType.RECEIVE)
                message.setState(Message.State.DELIVERED);
            else message.setState(Message.State.SENT);
            message.setLatitude(lat);
            message.setLongitude(lon);
            message.setFileUrl(filePath);
            message.setThumbnailUrl(thumbnailUrl);
            message.setDuration(duration);
            message.setImageRatio(imageRatio);
            message.setContact(contact);
            message.setFileName(fileName);
            message.setFileLength(fileLength);
            message.clientId = client.getUserId();
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);
            JSONObject metadata = msgInfo.optJSONObject("metadata");
            if (metadata != null) {
                message.setCustomData(metadata);
            }

            if (msgType == Message.MsgType.RECEIVE) {
                // Next request id for reporting the received message
                int requestId;
                // Pre-increment under the shared lock: with lastRequestId at 41, this thread gets
                // 42 and leaves 42 stored. As a result, two threads using this lock cannot take
                // the same id.
                synchronized (ListenerRegistry.counterLock) {
                    requestId = ++ListenerRegistry.lastRequestId;
                }
                MessageRequests.reportChatMessage(client, requestId, message, 1);
            }

            // The change event below fires without waiting for this insert, so a listener reading
            // the database may not yet see the message.
            client.databaseExecutor.execute(() -> database.insertMessage(message));

            ChangeEventListener changeEventListener = client.changeEventListener;
            if (changeEventListener != null) {
                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, message);
                changeEventListener.onChangeEvent(change);
            }

            // The refetched conversation is saved and reported through the same
            // changeEventListener captured above, which may be null.
            client.getConversationFromServer(convId, new ConversationUpdateCallback(database, convId, client, changeEventListener));
        }
    }
}
