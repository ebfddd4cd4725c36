/*
 * Turns a message-list reply into Message objects for the callback registered under its requestId.
 * When "r" is 0, each entry of "msgs" that has a "content" object is merged into the stored
 * message with the same conversation and id, or into a new Message. Each message gets a SEND or
 * RECEIVE direction and a state derived from sequence marks read from ChatDatabase. The list is
 * then sorted oldest first by compareByCreatedAt, and the newest received message may be reported
 * back through MessageRequests. saveMessages is queued on client.databaseExecutor before onSuccess
 * gets the list, and handle only schedules handleResponse on client.executor.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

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

public final class GetMessagesHandler2 extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient client) {
        // The work is submitted to client.executor rather than run inline.
        client.executor.execute(() -> {
            handleResponse(requestData, client);
        });
    }

    /**
     * An "r" of 0 means success. Any other value gives the listener a MilatroError with that code
     * and a fixed text. A JSONException anywhere is only logged, so the listener then gets neither
     * callback.
     */
    public static void handleResponse(RequestData requestData, MilatroClient client) {
        // Called before any getter below; it sits outside the try, so only JSONExceptions from the
        // later reads are caught and logged.
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            int requestId = requestData.getInt("requestId");
            // May be null when nothing is registered for requestId; the messages are then still
            // built, reported and saved, but no callback runs.
            CallbackListener listener = client.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray msgs = (JSONArray) requestData.getObject("msgs");
                List<Message> messages = new ArrayList<>();
                // When JsonUtils.isEmptyArray reports msgs as empty, the database lookups,
                // reporting and saving are all skipped and the listener receives the empty list.
                if (!JsonUtils.isEmptyArray(msgs)) {
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.context);
                    String convId = requestData.getString("convId");
                    Conversation conv = chatDb.getConversation(convId, client.getUserId());
                    // These marks stay 0 when the conversation is not stored locally, so any
                    // message with a positive sequence is then left SENT if sent or DELIVERED if
                    // received, and the newest received one is reported.
                    long lastReceiveOther = 0;
                    long lastSeenOther = 0;
                    long lastSeenBySelf = 0;
                    long lastReceiveBySelf = 0;
                    if (conv != null) {
                        lastReceiveOther = chatDb.getLastReceivedSeqOfOthers(convId, client.getUserId());
                        lastSeenOther = chatDb.getLastSeenSeqOfOthers(convId, client.getUserId());
                        // last sequence the current user has received in this conversation
                        String userId = client.getUserId();
                        // Only the first row is read, and the DESC order makes it the largest
                        // last_msg_received_seq among matching rows; no row leaves the mark at 0.
                        Cursor cursor = chatDb.readableDatabase.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, userId});
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                lastReceiveBySelf = cursor.getLong(0);
                            } else {
                                lastReceiveBySelf = 0;
                            }
                            // The cursor is closed whether or not a row was found.
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        // This mark alone decides READ for received messages below.
                        lastSeenBySelf = chatDb.getLastSeenSeq(convId, client.getUserId());
                    }
                    for (int i = 0; i < msgs.length(); i++) {
                        // getJSONObject throws JSONException when an element is not an object,
                        // which ends the whole reply in the log with no callback and nothing
                        // saved.
                        JSONObject entry = msgs.getJSONObject(i);
                        String localDbId = entry.optString("localDbId");
                        String msgId = entry.optString("id");
                        long timestamp = entry.optLong("created");
                        String sender = entry.optString("user");
                        long sequence = entry.optLong("seq");
                        double latitude = 0;
                        double longitude = 0;
                        // The setters below write these defaults for every message, so a stored
                        // message reused from the database has any field its type case does not
                        // fill reset to 0 or empty.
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
                        if (content != null) {
                            // Prefers "content" and falls back to "text" when that is blank;
                            // optString gives an empty string for an absent key.
                            String text = content.optString("content");
                            if (JsonUtils.isBlank(text)) {
                                text = content.optString("text");
                            }
                            // The type comes from the entry, not from the content object, and
                            // selects which nested object supplies the media fields.
                            Message.Type type = Message.Type.getType(entry.optInt("type"));
                            switch (type) {
                                case PHOTO: {
                                    JSONObject photo = content.optJSONObject("photo");
                                    if (photo != null) {
                                        // A missing ratio gives 0, narrowed from double to float.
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
                                case LOCATION: {
                                    JSONObject location = content.optJSONObject("location");
                                    if (location != null) {
                                        latitude = location.optDouble("lat");
                                        longitude = location.optDouble("lon");
                                    }
                                    break;
                                }
                                case CONTACT: {
                                    JSONObject contactObj = content.optJSONObject("contact");
                                    if (contactObj != null) {
                                        contact = contactObj.optString("vcard");
                                    }
                                    break;
                                }
                                case STICKER: {
                                    JSONObject sticker = content.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                                }
                                // For these types the whole content object is serialized as JSON
                                // and replaces the text read above.
                                case CREATE_CONVERSATION:
                                case NOTIFICATION:
                                case RATING:
                                case RENAME_CONVERSATION:
                                    text = content.toString();
                                    break;
                            }
                            boolean deleteStatus = entry.optInt("deletedStatus") != 0;
                            // Reusing the stored message keeps any field this loop does not set,
                            // such as custom data when "metadata" is absent.
                            Message message = chatDb.getMessage(convId, msgId, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            // conversationId is set from the reply even on a reused message, and
                            // the entry's localDbId goes to conversationLocalId.
                            message.conversationId = convId;
                            message.conversationLocalId = localDbId;
                            message.id = msgId;
                            message.setCreatedAt(timestamp);
                            User senderUser = new User(sender);
                            // Sender name and avatar are set only when present in senderInfo;
                            // otherwise the User is built from the id alone.
                            JSONObject senderInfo = entry.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    senderUser.setName(senderInfo.getString("display_name"));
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
                            // clientId is the current user, which saveMessages later uses as
                            // user_id in its update.
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // optString returns an empty string rather than null for a missing
                            // "user", so this comparison does not throw; such an entry counts as
                            // received.
                            if (sender.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                // READ is checked last so it overrides DELIVERED. Example:
                                // lastReceiveOther 10 and lastSeenOther 7 give sequence 5 READ, 9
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
                                // Example: lastSeenBySelf 20 gives sequence 18 READ and sequence
                                // 25 DELIVERED.
                                if (sequence <= lastSeenBySelf) {
                                    message.setState(Message.State.READ);
                                }
                            }
                            // Custom data comes from the content object and is only set when
                            // present, so it is never cleared here.
                            JSONObject customData = content.optJSONObject("metadata");
                            if (customData != null) {
                                message.setCustomData(customData);
                            }
                            message.deleted = deleteStatus;
                            messages.add(message);
                        }
                    }
                    // Oldest first. Example: created 100 versus created 0 with timestamp 50 puts the
                    // second message first.
                    Collections.sort(messages, GetMessagesHandler2::compareByCreatedAt);

                    if (!messages.isEmpty()) {
                        Message newestReceived = null;
                        // Scanning from the end of the sorted list finds the received message with
                        // the latest created time, which need not be the one with the highest
                        // sequence.
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                newestReceived = messages.get(i);
                                break;
                            }
                        }

                        // report the newest received message when it is past the stored received sequence
                        if (newestReceived != null && newestReceived.getSequence() > lastReceiveBySelf) {
                            MessageRequests.reportChatMessage(client, requestId, newestReceived, 1);
                        }
                    }

                    // Saving is handed to client.databaseExecutor without waiting, so rows may not be
                    // written yet when onSuccess runs.
                    client.databaseExecutor.execute(() -> {
                        // saveMessages iterates the same list object that onSuccess receives, so
                        // changing that list while saving runs would race with it.
                        saveMessages(messages, chatDb, client);
                    });
                }
                // Runs on the executor thread, with the list even when it is empty.
                if (listener != null) {
                    listener.onSuccess(messages);
                }
            } else {
                if (listener != null) {
                    MilatroError error = new MilatroError(r, "Failed to load messages");
                    listener.onError(error);
                }
            }
        } catch (JSONException ex) {
            // No save is queued on this path, since saving is queued only after the loop finishes.
            Logger.getLogger(GetMessagesHandler2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Looks each message up by conversation id, message id and current user; a miss inserts it, a
     * hit overwrites the row from messageToValues.
     */
    public static void saveMessages(List<Message> messages, ChatDatabase chatDataBase, MilatroClient client) {
        for (Message m : messages) {
            Message message = chatDataBase.getMessage(m.getConversationId(), m.getId(), client.getUserId());
            if (message == null) {
                chatDataBase.insertMessage(m);
            } else {
                ContentValues values = ChatDatabase.messageToValues(m);
                // The update matches only message_id and user_id, using the clientId that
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

        // Long.compare avoids the overflow that subtracting two long times and casting to int
        // could cause.
        return Long.compare(created1, created2);
    }

}
