/*
 * Turns a message-list reply into Message objects for the callback registered under its requestId,
 * with handle scheduling the work on client.executor. When "r" is 0, each entry of "msgs" with a
 * "content" object is merged into the stored message for the same conversation and id, or into a
 * new one. Each message is given a SEND or RECEIVE direction and a state from sequence marks in
 * ChatDatabase. The list is sorted oldest first with compareByCreatedAt and queued for
 * saveMessages on client.databaseExecutor before onSuccess. Any other "r" becomes a MilatroError
 * carrying the reply's "message" text.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a request for a conversation's attachments (CHAT_CONVERSATION_ATTACHMENT).
 * Unlike GetMessagesHandler2, it has no report for the newest received message, and its type
 * switch covers only PHOTO, VIDEO, FILE and AUDIO.
 */
public final class GetMessagesLegacyHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient client) {
        // The work is submitted to client.executor rather than run inline.
        client.executor.execute(() -> {
            handleResponse(requestData, client);
        });
    }

    /**
     * A JSONException anywhere, including from reading "r" or "requestId", is only logged, so the
     * listener then gets neither callback and nothing is saved.
     */
    public static void handleResponse(RequestData requestData, MilatroClient client) {
        // Called outside the try, before any getter reads the reply.
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            int requestId = requestData.getInt("requestId");
            // May be null; the messages are then still built and saved, but no callback runs.
            CallbackListener listener = client.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray msgs = (JSONArray) requestData.getObject("msgs");
                List<Message> messages = new ArrayList<>();
                // When JsonUtils.isEmptyArray reports msgs as empty, the lookups and saving are
                // skipped and the listener receives the empty list.
                if (!JsonUtils.isEmptyArray(msgs)) {
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.context);
                    String convId = requestData.getString("convId");
                    Conversation conv = chatDb.getConversation(convId, client.getUserId());
                    // All three marks stay 0 when the conversation is not stored locally, leaving
                    // sent messages SENT and received ones DELIVERED for any positive sequence.
                    long lastReceiveOther = 0;
                    long lastSeenOther = 0;
                    long lastSeenBySelf = 0;
                    if (conv != null) {
                        lastReceiveOther = chatDb.getLastReceivedSeqOfOthers(convId, client.getUserId());
                        lastSeenOther = chatDb.getLastSeenSeqOfOthers(convId, client.getUserId());
                        // This mark alone decides READ for received messages below.
                        lastSeenBySelf = chatDb.getLastSeenSeq(convId, client.getUserId());
                    }
                    for (int i = 0; i < msgs.length(); i++) {
                        // getJSONObject throws JSONException for a non-object element, which
                        // abandons the whole reply.
                        JSONObject entry = msgs.getJSONObject(i);
                        String localDbId = entry.optString("localDbId");
                        String msgId = entry.optString("id");
                        // The "created" value becomes the created time the sort below uses.
                        long timestamp = entry.optLong("created");
                        String sender = entry.optString("user");
                        long sequence = entry.optLong("seq");
                        double latitude = 0;
                        double longitude = 0;
                        // The setters below write these defaults on every message, so a reused
                        // stored message loses any field its type case does not fill.
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0;
                        String thumbnailUrl = "";
                        int duration = 0;
                        float ratio = 0;
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        JSONObject content = entry.optJSONObject("content");
                        // Entries without a "content" object are dropped from the result.
                        if (content != null) {
                            // Prefers "content", falling back to "text" when that is blank; absent
                            // keys read as an empty string.
                            String text = content.optString("content");
                            if (JsonUtils.isBlank(text)) {
                                text = content.optString("text");
                            }
                            // The type comes from the entry rather than from the content object.
                            Message.Type type = Message.Type.getType(entry.optInt("type"));
                            // Only these four types fill media fields; any other type, such as a
                            // location or sticker, keeps all of them at the defaults above and its
                            // text from the content object.
                            switch (type) {
                                case PHOTO: {
                                    JSONObject photo = content.optJSONObject("photo");
                                    if (photo != null) {
                                        // A missing ratio gives 0, narrowed to float.
                                        ratio = (float) photo.optDouble("ratio", 0);
                                        fileUrl = photo.optString("filePath");
                                        thumbnailUrl = photo.optString("thumbnail");
                                    }
                                    break;
                                }
                                case VIDEO: {
                                    JSONObject video = content.optJSONObject("video");
                                    if (video != null) {
                                        ratio = (float) video.optDouble("ratio", 0);
                                        fileUrl = video.optString("filePath");
                                        duration = video.optInt("duration");
                                        thumbnailUrl = video.optString("thumbnail");
                                    }
                                    break;
                                }
                                case FILE: {
                                    JSONObject file = content.optJSONObject("file");
                                    if (file != null) {
                                        fileUrl = file.optString("filePath");
                                        fileName = file.optString("filename");
                                        fileLength = file.optLong("length");
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    JSONObject audio = content.optJSONObject("audio");
                                    if (audio != null) {
                                        fileUrl = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                    }
                                    break;
                                }
                            }
                            boolean deleteStatus = entry.optInt("deletedStatus") != 0;
                            // Reusing the stored message keeps fields not set here, such as custom
                            // data when "metadata" is absent.
                            Message message = chatDb.getMessage(convId, msgId, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            message.conversationId = convId;
                            message.localId = localDbId;
                            message.id = msgId;
                            message.setCreatedAt(timestamp);
                            User senderUser = new User(sender);
                            JSONObject senderInfo = entry.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    // Name and avatar are only set when senderInfo holds them;
                                    // otherwise the User carries just the id.
                                    senderUser.setName(senderInfo.optString("display_name"));
                                }
                                if (senderInfo.has("avatar_url")) {
                                    senderUser.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }
                            message.sender = senderUser;
                            message.sequence = sequence;
                            message.text = text;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(ratio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            // clientId is the current user, which saveMessages uses as user_id in
                            // its update.
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // A missing "user" reads as an empty string, never null, so this does
                            // not throw and the entry counts as received.
                            if (sender.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                // READ is checked after DELIVERED and overrides it. Example:
                                // lastReceiveOther 10 and lastSeenOther 7 make sequence 5 READ, 9
                                // DELIVERED and 12 SENT.
                                if (sequence <= lastReceiveOther) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (sequence <= lastSeenOther) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                // Example: lastSeenBySelf 20 makes sequence 18 READ and 25
                                // DELIVERED.
                                if (sequence <= lastSeenBySelf) {
                                    message.setState(Message.State.READ);
                                }
                            }
                            // Only set when present, so stored custom data is never cleared here.
                            JSONObject customData = content.optJSONObject("metadata");
                            if (customData != null) {
                                message.setCustomData(customData);
                            }
                            message.deleted = deleteStatus;
                            messages.add(message);
                        }
                    }
                    // Oldest first, using timestamp when the created time is 0.
                    Collections.sort(messages, GetMessagesLegacyHandler::compareByCreatedAt);
                    // Queued without waiting, so rows may not be written when onSuccess runs; the
                    // lambda shares the list object that onSuccess receives.
                    client.databaseExecutor.execute(() -> {
                        saveMessages(messages, chatDb, client);
                    });
                }
                // Runs on the executor thread, with the list even when it is empty.
                if (listener != null) {
                    listener.onSuccess(messages);
                }
            } else {
                if (listener != null) {
                    // An absent "message" gives empty text, so the listener still receives the error.
                    MilatroError error = new MilatroError(r, requestData.optString("message"));
                    listener.onError(error);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(GetMessagesLegacyHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Looks each message up by conversation id, message id and current user, inserting it on a
     * miss and overwriting the row from messageToValues on a hit.
     */
    public static void saveMessages(List<Message> messages, ChatDatabase chatDataBase, MilatroClient client) {
        for (Message m : messages) {
            Message message = chatDataBase.getMessage(m.getConversationId(), m.getId(), client.getUserId());
            if (message == null) {
                chatDataBase.insertMessage(m);
            } else {
                ContentValues values = ChatDatabase.messageToValues(m);
                // Matches only message_id and user_id, where user_id is the clientId that
                // handleResponse set to the current user.
                chatDataBase.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{m.getId(), m.getClientId()});
            }
        }
    }

    /**
     * Orders by created time, using timestamp in place of a created time of 0.
     */
    public static int compareByCreatedAt(Message o1, Message o2) {
        long created1 = o1.getCreatedAt();
        if (created1 == 0) {
            created1 = o1.timestamp;
        }

        long created2 = o2.getCreatedAt();
        if (created2 == 0) {
            created2 = o2.timestamp;
        }

        // Long.compare orders the two long times without the overflow that subtracting them and
        // casting to int could give.
        return Long.compare(created1, created2);
    }

}
