/*
 * Turns a server reply listing conversations into Conversation objects, each with its participants
 * and a rebuilt last Message, and hands them to the callback listener registered under the reply's
 * requestId. handle only moves the work onto client.executor. handleConversationsResponse then
 * parses every entry and works out the last message's delivery state from the participants'
 * sequence numbers. It sorts the list newest first and queues saveConversations on
 * client.databaseExecutor. A non-zero result code r goes to the listener as an error instead, and
 * a JSONException is only logged, so no callback runs then.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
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

final public class ConversationListHandler3 extends RequestHandler {

    public ConversationListHandler3() {
    }

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        // Returns at once; parsing, the database write and the listener callbacks all happen later
        // on client.executor.
        client.executor.execute(() -> handleConversationsResponse(data, client));
    }

    public static void handleConversationsResponse(RequestData data, MilatroClient client) {
        // parseData must run before the getInt and getArray reads below, which read the parsed
        // fields.
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            // A null listener is allowed: the list is still built and saved, and only the
            // callbacks are skipped.
            CallbackListener listener = client.callbackListeners.get(requestId);
            List<Conversation> conversations = new ArrayList<>();
            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
            // An r of 0 means success; any other value is passed to onError as the error code.
            if (r == 0) {
                JSONArray conversationsJson = data.getArray("listConvs");
                // An empty or absent listConvs skips parsing and saving, yet the listener still
                // gets onSuccess with an empty list.
                if (!JsonUtils.isEmptyArray(conversationsJson)) {
                    JSONObject conversationJson;
                    for (int i = 0; i < conversationsJson.length(); i++) {
                        conversationJson = conversationsJson.getJSONObject(i);
                        String convId = conversationJson.optString("convId");
                        String convDbId = conversationJson.optString("localDbId");
                        int unread = conversationJson.optInt("unread");
                        long updateAt = conversationJson.optLong("lastUpdate");
                        long createdAt = conversationJson.optLong("created");
                        String creatorId = conversationJson.optString("creator");
                        boolean isGroup = conversationJson.optBoolean("isGroup");
                        // A one-to-one conversation is always distinct; a group is distinct unless
                        // isDistinct is given as false, so a missing key counts as true.
                        boolean isDistinct = !isGroup || conversationJson.optBoolean("isDistinct", Boolean.TRUE);
                        String lastMsgSender = conversationJson.optString("lastMsgSender");
                        String senderName = "";
                        String senderAvatar = "";
                        JSONObject lastMsgSenderInfo = conversationJson.optJSONObject("lastMsgSenderInfo");
                        // The sender info object supplies the sender id only when lastMsgSender is
                        // blank, but its name and avatar always replace the empty defaults.
                        if (lastMsgSenderInfo != null) {
                            if (JsonUtils.isBlank(lastMsgSender)) {
                                lastMsgSender = lastMsgSenderInfo.optString("user");
                            }
                            senderName = lastMsgSenderInfo.optString("display_name");
                            senderAvatar = lastMsgSenderInfo.optString("avatar_url");
                        }
                        String name = conversationJson.optString("convName");
                        JSONArray participants = conversationJson.optJSONArray("participants");
                        long convLastSeq = conversationJson.optLong("convLastSeq");
                        long lastMsgSeqReceived = conversationJson.optLong("lastMsgSeqReceived");
                        String pinMsgId = conversationJson.optString("pinMsgId", "");
                        ChannelType channelType = ChannelType.getType(conversationJson.optInt("channelType"));
                        boolean closed = conversationJson.optBoolean("ended");
                        // Starts as LEFT and becomes DEFAULT only if the current user is found
                        // among the participants below.
                        Conversation.State state = Conversation.State.LEFT;
                        String oaId = conversationJson.optString("oaId");
                        String customData = conversationJson.optString("customData");
                        long lastTimeNewMsg = conversationJson.optLong("lastTimeNewMsg");
                        Message.Type type = Message.Type.getType(conversationJson.optInt("lastMsgType"));
                        String lastMsgId = conversationJson.optString("lastMsgId");
                        // SENT is the starting point for an own message that no other participant
                        // has received yet.
                        Message.State lastMsgStatus = Message.State.SENT;
                        String lastMsgText = "";
                        Message lastMessage = null;
                        JSONObject lastMsgJson = conversationJson.optJSONObject("lastMsg");

                        Conversation conversation = new Conversation();
                        conversation.id = convId;
                        conversation.localId = convDbId;
                        conversation.totalUnread = unread;
                        conversation.updateAt = updateAt;
                        conversation.group = isGroup;
                        conversation.distinct = isDistinct;
                        conversation.setName(name);
                        conversation.lastSequence = convLastSeq;
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = pinMsgId;
                        conversation.channelType = channelType;
                        conversation.ended = closed;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        conversation.creator = creatorId;
                        conversation.createAt = createdAt;
                        // clientId records the current user's id, the same id the participant and
                        // sender checks below compare against.
                        conversation.clientId = client.getUserId();
                        List<User> users = new ArrayList<>();
                        // These maxima record how far the other participants got (received and
                        // seen) and how far the current user has seen; they feed the last
                        // message's state.
                        long otherLastMsgSeqReceivedMax = 0;
                        long otherLastMsgSeenMax = 0;
                        long myLastMsgSeenMax = 0;
                        String participantId;
                        String participantName;
                        String participantAvatar;
                        String role;
                        long participantLastMsgReceived;
                        long participantLastMsgSeen;
                        JSONObject participant;
                        User user;
                        // A missing or empty participants array leaves the user list empty, the
                        // state LEFT and all three maxima at 0.
                        if (!JsonUtils.isEmptyArray(participants)) {
                            for (int j = 0; j < participants.length(); j++) {
                                participant = participants.getJSONObject(j);
                                participantId = participant.optString("user");
                                participantName = participant.optString("displayName", "");
                                participantAvatar = participant.optString("avatarUrl", "");
                                role = participant.optString("role");
                                participantLastMsgReceived = participant.optLong("lastMsgSeqReceived");
                                participantLastMsgSeen = participant.optLong("lastMsgSeqSeen");
                                user = new User(participantId);
                                user.setName(participantName);
                                user.setAvatarUrl(participantAvatar);
                                user.setRole(User.Role.getRole(role));
                                user.setLastMsgSeqReceived(participantLastMsgReceived);
                                user.setLastMsgSeqSeen(participantLastMsgSeen);
                                users.add(user);
                                // A participant's name and avatar are only a fallback for the
                                // sender, used when lastMsgSenderInfo gave blank values.
                                if (participantId.equals(lastMsgSender)) {
                                    if (JsonUtils.isBlank(senderName)) {
                                        senderName = participantName;
                                    }
                                    if (JsonUtils.isBlank(senderAvatar)) {
                                        senderAvatar = participantAvatar;
                                    }
                                }
                                // For the current user, conversation.lastMsgSeqSeen takes their own
                                // lastMsgSeqSeen. conversation.lastMsgSeqReceived keeps the conversation-level
                                // value, not the participant's.
                                if (participantId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                    conversation.lastMsgSeqSeen = participantLastMsgSeen;
                                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                                }
                                // Example: participants me (seen 8), A (received 10, seen 9) and B
                                // (received 7, seen 7) give otherLastMsgSeqReceivedMax 10,
                                // otherLastMsgSeenMax 9 and myLastMsgSeenMax 8.
                                if (!participantId.equals(client.getUserId())) {
                                    if (participantLastMsgReceived > otherLastMsgSeqReceivedMax) {
                                        otherLastMsgSeqReceivedMax = participantLastMsgReceived;
                                    }
                                    if (participantLastMsgSeen > otherLastMsgSeenMax) {
                                        otherLastMsgSeenMax = participantLastMsgSeen;
                                    }
                                } else if (participantLastMsgSeen > myLastMsgSeenMax) {
                                    myLastMsgSeenMax = participantLastMsgSeen;
                                }

                            }
                        }
                        // First pass at the state: a message from someone else is DELIVERED, or
                        // READ once myLastMsgSeenMax reaches convLastSeq; an own message moves
                        // from SENT to DELIVERED to READ as the other participants' maxima reach
                        // convLastSeq.
                        Message.State lastMsgState;
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            if (convLastSeq <= myLastMsgSeenMax) {
                                lastMsgState = Message.State.READ;
                            }
                        } else {
                            // With convLastSeq 10 and the example maxima, an own message becomes
                            // DELIVERED (10 <= 10) but not READ (10 > 9).
                            if (convLastSeq <= otherLastMsgSeqReceivedMax) {
                                lastMsgStatus = Message.State.DELIVERED;
                            }
                            lastMsgState = lastMsgStatus;
                            if (convLastSeq <= otherLastMsgSeenMax) {
                                lastMsgState = Message.State.READ;
                            }
                        }
                        conversation.participants = users;
                        conversation.state = state;
                        // The sender User carries only the id, name and avatar gathered above, not
                        // a role or sequence numbers.
                        user = new User(lastMsgSender);
                        user.setName(senderName);
                        user.setAvatarUrl(senderAvatar);
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String filePath = "";
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        String filename = "";
                        long length = 0;
                        String thumb = "";
                        int duration = 0;
                        float ratio = 0;
                        // A Message is built only when lastMsg is an object. Otherwise
                        // conversation.lastMessage stays null and conversation.lastMsg becomes "".
                        if (lastMsgJson != null) {
                            String content;
                            // content is preferred; text is read only when content is missing or
                            // blank.
                            if (JsonUtils.isBlank(content = lastMsgJson.optString("content", ""))) {
                                content = lastMsgJson.optString("text");
                            }
                            lastMsgText = content;

                            // Types not listed here keep the defaults of 0, 0.0 and "". The create,
                            // rename, rating and notification types keep the whole lastMsg JSON as their text instead of content.
                            switch (type) {
                                case LOCATION:
                                    JSONObject locationJson = lastMsgJson.optJSONObject("location");
                                    if (locationJson != null) {
                                        latitude = locationJson.optDouble("lat");
                                        longitude = locationJson.optDouble("lon");
                                    }
                                    break;
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case RATING:
                                case NOTIFICATION:
                                    lastMsgText = lastMsgJson.toString();
                                    break;
                                case PHOTO:
                                    JSONObject photoJson = lastMsgJson.optJSONObject("photo");
                                    if (photoJson != null) {
                                        // The ratio falls back to 0 when the photo object has no
                                        // ratio.
                                        ratio = (float) photoJson.optDouble("ratio", 0);
                                        filePath = photoJson.optString("filePath");
                                        thumb = photoJson.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoJson = lastMsgJson.optJSONObject("video");
                                    if (videoJson != null) {
                                        ratio = (float) videoJson.optDouble("ratio", 0);
                                        filePath = videoJson.optString("filePath");
                                        duration = videoJson.optInt("duration");
                                        thumb = videoJson.optString("thumbnail");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject stickerJson = lastMsgJson.optJSONObject("sticker");
                                    if (stickerJson != null) {
                                        stickerCategory = stickerJson.optString("category");
                                        stickerName = stickerJson.optString("name");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject contactJson = lastMsgJson.optJSONObject("contact");
                                    if (contactJson != null) {
                                        contact = contactJson.optString("vcard");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audioJson = lastMsgJson.optJSONObject("audio");
                                    if (audioJson != null) {
                                        filePath = audioJson.optString("filePath");
                                        duration = audioJson.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    JSONObject fileJson = lastMsgJson.optJSONObject("file");
                                    if (fileJson != null) {
                                        filePath = fileJson.optString("filePath");
                                        filename = fileJson.optString("filename");
                                        length = fileJson.optLong("length");
                                    }
                                    break;
                            }
                            lastMessage = new Message();
                            lastMessage.conversationId = convId;
                            lastMessage.conversationLocalId = convDbId;
                            lastMessage.id = lastMsgId;
                            // The creation time comes from the conversation's lastTimeNewMsg and
                            // the sequence from convLastSeq, not from fields inside lastMsg.
                            lastMessage.setCreatedAt(lastTimeNewMsg);
                            lastMessage.sender = user;
                            lastMessage.sequence = convLastSeq;
                            lastMessage.text = lastMsgText;
                            lastMessage.type = type;
                            lastMessage.setLatitude(latitude);
                            lastMessage.setLongitude(longitude);
                            lastMessage.setFileUrl(filePath);
                            lastMessage.setThumbnailUrl(thumb);
                            lastMessage.setDuration(duration);
                            lastMessage.setImageRatio(ratio);
                            lastMessage.setContact(contact);
                            lastMessage.setFileName(filename);
                            lastMessage.setFileLength(length);
                            lastMessage.clientId = client.getUserId();
                            lastMessage.setStickerCategory(stickerCategory);
                            lastMessage.setStickerName(stickerName);
                        }
                        JSONObject conversationCustomDataJson;
                        // lastMsgJson is non-null whenever lastMessage is, so reading metadata
                        // here cannot hit a null object.
                        if (lastMessage != null && (conversationCustomDataJson = lastMsgJson.optJSONObject("metadata")) != null) {
                            lastMessage.setCustomData(conversationCustomDataJson);
                        }
                        conversation.lastTimeNewMsg = lastTimeNewMsg;
                        // conversation.text holds the same text as the Message, so for the create,
                        // rename, rating and notification types it is the full JSON string.
                        conversation.text = lastMsgText;
                        conversation.lastMsg = lastMsgJson != null ? lastMsgJson.toString() : "";
                        // Second pass: msgType follows the sender, and a received message is reset
                        // to DELIVERED here, so its READ state rests only on the check below.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            if (lastMessage != null) {
                                lastMessage.msgType = Message.MsgType.RECEIVE;
                            }
                            lastMsgState = Message.State.DELIVERED;
                        } else {
                            if (lastMessage != null) {
                                lastMessage.msgType = Message.MsgType.SEND;
                            }
                            // An own message keeps READ, else DELIVERED is set when another
                            // participant's received sequence reaches convLastSeq.
                            if (lastMsgState != Message.State.READ && convLastSeq <= otherLastMsgSeqReceivedMax) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                        }
                        // READ applies to a received message once the current user's own seen
                        // sequence reaches convLastSeq.
                        if (!lastMsgSender.equals(client.getUserId()) && convLastSeq <= conversation.lastMsgSeqSeen) {
                            lastMsgState = Message.State.READ;
                        }
                        if (lastMessage != null) {
                            // With no lastMsg object the computed state is dropped, because there
                            // is no Message to hold it.
                            lastMessage.setState(lastMsgState);
                        }
                        conversation.lastMessage = lastMessage;
                        conversations.add(conversation);
                    }
                    // Most recently updated first
                    Collections.sort(conversations, (o1, o2) -> {
                        if (o1.getUpdateAt() > o2.getUpdateAt()) {
                            return -1;
                        }
                        // Example: 500 against 300 returns -1, putting 500 first; 300 against 500
                        // returns 1.
                        return o1.getUpdateAt() == o2.getUpdateAt() ? 0 : 1;
                    });
                    // Storing runs on client.databaseExecutor after sorting, while the listener is called
                    // straight away, possibly before the write.
                    client.databaseExecutor.execute(() -> {
                        // The task iterates the same list object that is passed to onSuccess
                        // below.
                        saveConversations(conversations, chatDatabase, client);
                    });
                }
                if (listener != null) {
                    listener.onSuccess(conversations);
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, "Failed to load conversations"));
            }
        } catch (JSONException ex) {
            // A non-object entry in listConvs or participants throws here and ends the whole
            // reply, so no conversation is saved and no listener is called.
            Logger.getLogger(ConversationEndHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Saves each conversation in list order under the current user's id; a null or empty list does
     * nothing.
     */
    public static void saveConversations(List<Conversation> conversations, ChatDatabase database, MilatroClient client) {
        if (conversations != null && !conversations.isEmpty()) {
            for (Conversation conversation : conversations) {
                database.saveConversation(conversation, client.getUserId());
            }
        }
    }

}
