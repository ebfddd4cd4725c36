/*
 * Turns the server's reply to a message-load request into Message objects for the requesting
 * callback. loadMessages parses each JSON entry, reusing the locally stored message when one
 * exists, and fills in type-specific fields. It sets each message's send or receive state by
 * comparing its sequence with the delivery and read sequences held in the local database for the
 * conversation. The list is then sorted by creation time, and the newest received message may be
 * reported back to the server. The messages are upserted through saveMessages on
 * client.databaseExecutor, and the callback gets the list without waiting for that write.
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

public final class LoadMessagesHandler extends RequestHandler {

    /**
     * Sorts ascending by creation time. A message whose getCreatedAt is 0 is placed by its timestamp
     * instead.
     */
    public static int compareByCreatedAt(Message m1, Message m2) {
        // Example: m1 with createdAt 0 and timestamp 500 against m2 with createdAt 400 compares
        // 500 with 400, so m2 sorts first.
        long createdAt1 = m1.getCreatedAt();
        if (createdAt1 == 0) {
            createdAt1 = m1.timestamp;
        }
        long createdAt2 = m2.getCreatedAt();
        if (createdAt2 == 0) {
            createdAt2 = m2.timestamp;
        }

        return Long.compare(createdAt1, createdAt2);
    }

    /**
     * Upserts each message keyed by conversation, message id and the current user id. An existing
     * row is overwritten with every column from ChatDatabase.messageToValues; otherwise the message is
     * inserted.
     */
    public static void saveMessages(List<Message> messages, ChatDatabase db, MilatroClient client) {
        // The lookup below uses conversation id, message id and user id, while the update matches
        // only message id and user id, so an update touches every row with that message id for
        // this user.
        for (Message msg : messages) {
            String userId = client.getUserId();
            //save message to db
            if (db.getMessage(msg.getConversationId(), msg.getId(), userId) != null) {
                //update message
                ContentValues values = ChatDatabase.messageToValues(msg);
                db.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?", new String[]{msg.getId(), userId});
            } else {
                db.insertMessage(msg);
            }
        }
    }

    public static void loadMessages(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            // Unchecked cast of whatever callback was stored for this request id; it may be
            // absent, hence the null checks before each call.
            CallbackListener<List<Message>> listener = (CallbackListener<List<Message>>) client.callbackListeners.get(requestId);
            if (r == 0) {
                // When JsonUtils.isEmptyArray reports the array empty, nothing is read from the
                // database and the listener receives an empty list.
                JSONArray msgs = (JSONArray) data.getObject("msgs");
                List<Message> messages = new ArrayList<>();
                if (!JsonUtils.isEmptyArray(msgs)) {
                    ChatDatabase db = ChatDatabase.getInstance(client.context);
                    String convId = data.getString("convId");

                    Conversation conv = db.getConversation(convId, client.getUserId());

                    // All four sequences stay 0 when the conversation is not stored locally, so a
                    // message with a positive seq is then left at SENT if it is the user's own and
                    // at DELIVERED otherwise.
                    long lastMsgReceivedOtherSeq = 0, lastMsgSeenOtherSeq = 0, lastMsgReceivedSeqMe = 0, lastMsgSeenSeqMe = 0;
                    if (conv != null) {
                        lastMsgReceivedOtherSeq = db.getLastReceivedSeqOfOthers(convId, client.getUserId());
                        lastMsgSeenOtherSeq = db.getLastSeenSeqOfOthers(convId, client.getUserId());

                        //select last_msg_received_seq in participant with conv_id and user_id
                        String lastReceivedSeqMeQuery = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC";
                        // Sorted descending so the first row holds the highest delivery sequence
                        // recorded for the current user in this conversation; with no rows the
                        // value stays 0.
                        Cursor cursor = db.readableDatabase.rawQuery(lastReceivedSeqMeQuery, new String[]{convId, client.getUserId()});
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                lastMsgReceivedSeqMe = cursor.getLong(0);
                            }
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        lastMsgSeenSeqMe = db.getLastSeenSeq(convId, client.getUserId());
                    }
                    for (int i = 0; i < msgs.length(); ++i) {
                        JSONObject obj = msgs.getJSONObject(i);
                        // Missing keys yield the opt* defaults: empty strings for the ids and
                        // sender, 0 for created and seq.
                        String localDbId = obj.optString("localDbId");
                        String id = obj.optString("id");
                        long createdAt = obj.optLong("created");
                        String senderId = obj.optString("user");
                        long sequence = obj.optLong("seq");
                        JSONObject content = obj.optJSONObject("content");
                        // Entries without a content object are skipped and never reach the list,
                        // the sort or the database.
                        if (content != null) {
                            // Defaults for every field the type switch does not set, so a text
                            // message gets zero coordinates and empty file, sticker and contact
                            // values.
                            double latitude = 0;
                            double longitude = 0;
                            String fileUrl = "";
                            String fileName = "";
                            long fileLength = 0;
                            String thumbnailUrl = "";
                            int duration = 0;
                            float imageRatio = 0;
                            String sticker = "";
                            String stickerCategory = "";
                            String contact = "";

                            String bodyText = content.optString("content");
                            // The body comes from content.content and falls back to content.text
                            // only when the first is blank.
                            if (JsonUtils.isBlank(bodyText)) {
                                bodyText = content.optString("text");
                            }
                            Message.Type messageType = Message.Type.getType(obj.optInt("type"));
                            switch (messageType) {
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case NOTIFICATION:
                                case RATING:
                                    // For these types the whole content object is kept as JSON
                                    // text in place of the body.
                                    bodyText = content.toString();
                                    break;
                                case LOCATION:
                                    JSONObject locationInfo = content.optJSONObject("location");
                                    if (locationInfo != null) {
                                        // optDouble without a default yields NaN when lat or lon
                                        // is absent, whereas a missing location object leaves both
                                        // at 0.
                                        latitude = locationInfo.optDouble("lat");
                                        longitude = locationInfo.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject contactInfo = content.optJSONObject("contact");
                                    if (contactInfo != null) {
                                        contact = contactInfo.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject photoInfo = content.optJSONObject("photo");
                                    if (photoInfo != null) {
                                        imageRatio = (float) photoInfo.optDouble("ratio", 0);
                                        fileUrl = photoInfo.optString("filePath");
                                        thumbnailUrl = photoInfo.optString("thumbnail");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject stickerInfo = content.optJSONObject("sticker");
                                    if (stickerInfo != null) {
                                        stickerCategory = stickerInfo.optString("category");
                                        sticker = stickerInfo.optString("name");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoInfo = content.optJSONObject("video");
                                    if (videoInfo != null) {
                                        imageRatio = (float) videoInfo.optDouble("ratio", 0);
                                        fileUrl = videoInfo.optString("filePath");
                                        duration = videoInfo.optInt("duration");
                                        thumbnailUrl = videoInfo.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audioInfo = content.optJSONObject("audio");
                                    if (audioInfo != null) {
                                        fileUrl = audioInfo.optString("filePath");
                                        duration = audioInfo.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    JSONObject fileInfo = content.optJSONObject("file");
                                    if (fileInfo != null) {
                                        fileUrl = fileInfo.optString("filePath");
                                        fileName = fileInfo.optString("filename");
                                        fileLength = fileInfo.optLong("length");
                                    }
                                    break;
                            }
                            // Any nonzero deletedStatus marks the message deleted.
                            boolean isDeleteForMe = obj.optInt("deletedStatus") != 0;
                            // Reusing the stored Message keeps fields this loop does not assign,
                            // such as custom data when the reply carries no metadata.
                            Message message = db.getMessage(convId, id, client.getUserId());
                            if (message == null) {
                                message = new Message();
                            }
                            message.conversationId = convId;
                            message.localId = localDbId;
                            message.id = id;
                            message.setCreatedAt(createdAt);
                            User sender = new User(senderId);
                            JSONObject senderInfo = obj.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    sender.setName(senderInfo.getString("display_name"));
                                }
                                if (senderInfo.has("avatar_url")) {
                                    sender.setAvatarUrl(senderInfo.optString("avatar_url"));
                                }
                            }
                            message.sender = sender;
                            message.sequence = sequence;
                            message.text = bodyText;
                            message.type = messageType;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(sticker);

                            // For the user's own message, with others' last received seq 10 and
                            // last seen seq 7: seq 12 stays SENT, seq 8 ends DELIVERED and seq 5
                            // ends READ. Each later setState overwrites the earlier one, so the
                            // READ check must come after the DELIVERED check.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (sequence <= lastMsgReceivedOtherSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (sequence <= lastMsgSeenOtherSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                // Messages from others start at DELIVERED and become READ when
                                // their seq is at or below the user's own last seen sequence.
                                message.setState(Message.State.DELIVERED);
                                if (sequence <= lastMsgSeenSeqMe) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            JSONObject customData = content.optJSONObject("metadata");
                            if (customData != null) {
                                message.setCustomData(customData);
                            }
                            message.deleted = isDeleteForMe;

                            messages.add(message);
                        }
                    }

                    // Ascending by creation time via compareByCreatedAt, so both the list the
                    // listener gets and the backward scan below run oldest to newest whatever the
                    // reply order was.
                    Collections.sort(messages, LoadMessagesHandler::compareByCreatedAt);
                    if (!messages.isEmpty()) {
                        Message latestMsg = null;
                        //find latest msg that is not mine
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                latestMsg = messages.get(i);
                                break;
                            }
                        }
                        if (latestMsg != null) {
                            // Reported only when newer than the user's stored delivery sequence:
                            // with lastMsgReceivedSeqMe 12, a latest received seq of 15 triggers
                            // the report and 12 does not.
                            if (latestMsg.getSequence() > lastMsgReceivedSeqMe) {
                                MessageRequests.reportChatMessage(client, requestId, latestMsg, 1);
                            }
                        }
                    }

                    // The same list object goes to this database task and to the listener below,
                    // and the write may still be running when onSuccess fires.
                    client.databaseExecutor.execute(() -> saveMessages(messages, db, client));
                }

                if (listener != null) {
                    // Also reached with an empty list when the reply holds no messages.
                    listener.onSuccess(messages);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load messages"));
                }
            }
        } catch (JSONException ex) {
            // A JSONException stops processing; it is logged and the listener gets neither success
            // nor error.
            Logger.getLogger(LoadMessagesHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        // Returns at once; parsing, database reads and callbacks all happen on client.executor.
        client.executor.execute(() -> loadMessages(data, client));
    }
}
