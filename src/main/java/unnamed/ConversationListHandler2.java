/*
 * Converts a conversation-list reply into Conversation objects, each with its participants and a
 * rebuilt last Message, then hands the list to a waiting callback and stores it. handle only
 * schedules parseConversations on client.executor. When r is 0, parseConversations reads r and
 * requestId, builds and sorts the list, queues saveConversations on client.databaseExecutor, and
 * then calls the listener. The delivery state of each last message comes from comparing the
 * conversation's last sequence with the sequence numbers that participants have received and seen.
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

public final class ConversationListHandler2 extends RequestHandler {

    /**
     * Turns a conversation-list reply into Conversation objects, passes them to the listener
     * stored under requestId in client.callbackListeners, and queues them for storage. A JSONException is only
     * logged, and the listener then hears nothing.
     */
    public static void parseConversations(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            final int r = data.getInt("r");
            final int requestId = data.getInt("requestId");
            // The listener may be absent. Every call on it is null-guarded, so a reply with no
            // waiting caller is still parsed and, when r is 0, still stored.
            final CallbackListener<List<Conversation>> listener = client.callbackListeners.get(requestId);

            // Stays empty when listConvs is missing or empty. The listener then still gets
            // onSuccess with an empty list, and nothing is queued for storage.
            final List<Conversation> conversations = new ArrayList<>();

            if (r == 0) {
                // Looked up once per reply, only on success, and captured by the storage task
                // queued after the loop.
                final ChatDatabase database = ChatDatabase.getInstance(client.context);
                final JSONArray listConvs = data.getArray("listConvs");

                if (!JsonUtils.isEmptyArray(listConvs)) {
                    for (int i = 0; i < listConvs.length(); i++) {
                        final JSONObject convJson = listConvs.getJSONObject(i);

                        // The opt readers return defaults (empty string, 0, false) for missing
                        // keys, so a sparse entry still becomes a Conversation. Inside this loop,
                        // only getJSONObject on array items can throw JSONException.
                        final String convId = convJson.optString("convId");
                        final String localDbId = convJson.optString("localDbId");
                        final int totalUnread = convJson.optInt("unread");

                        // lastUpdate is also the key the finished list is sorted on.
                        final long updateAt = convJson.optLong("lastUpdate");
                        final long createAt = convJson.optLong("created");
                        final String creator = convJson.optString("creator");
                        final boolean isGroup = convJson.optBoolean("isGroup");
                        // A one-to-one conversation is always distinct. A group is distinct unless
                        // isDistinct is present and false.
                        final boolean isDistinct = isGroup ? convJson.optBoolean("isDistinct", true) : true;
                        // Falls back to lastMsgSenderInfo.user only when lastMsgSender is missing
                        // or blank. The sender's name and avatar start empty, are filled from that
                        // object first, and are then filled from the matching participant.
                        String lastMsgSender = convJson.optString("lastMsgSender");
                        String lastMsgSenderName = "", lastMsgSenderAvatar = "";
                        final JSONObject lastMsgSenderJson = convJson.optJSONObject("lastMsgSenderInfo");
                        if (lastMsgSenderJson != null) {
                            if (JsonUtils.isBlank(lastMsgSender)) {
                                lastMsgSender = lastMsgSenderJson.optString("user");
                            }
                            lastMsgSenderName = lastMsgSenderJson.optString("display_name");
                            lastMsgSenderAvatar = lastMsgSenderJson.optString("avatar_url");
                        }
                        final String convName = convJson.optString("convName");
                        final JSONArray participantsJson = convJson.optJSONArray("participants");
                        // convLastSeq is the sequence that every delivery-state comparison below
                        // tests against.
                        final long lastSeq = convJson.optLong("convLastSeq");
                        final long lastMsgSeqReceived = convJson.optLong("lastMsgSeqReceived");
                        final String pinnedId = convJson.optString("pinMsgId", "");
                        final ChannelType channelType = ChannelType.getType(convJson.optInt("channelType"));
                        final boolean isEnded = convJson.optBoolean("ended");
                        // Stays LEFT unless the current user appears in the participants list.
                        Conversation.State state = Conversation.State.LEFT;
                        final String oaId = convJson.optString("oaId");
                        final String customData = convJson.optString("customData");
                        final long lastTimeNewMsg = convJson.optLong("lastTimeNewMsg");
                        final Message.Type lastMsgType = Message.Type.getType(convJson.optInt("lastMsgType"));
                        final String lastMsgId = convJson.optString("lastMsgId");
                        // SENT is the default. It is kept for the user's own message when no other
                        // participant has received it yet.
                        Message.State lastMsgState = Message.State.SENT;
                        String lastMsgText = "";
                        // Stays null when the entry has no lastMsg object. conv.lastMessage is
                        // then null and conv.text is empty.
                        Message lastMsg = null;
                        final JSONObject lastMsgJson = convJson.optJSONObject("lastMsg");

                        final Conversation conv = new Conversation();
                        conv.id = convId;
                        conv.localId = localDbId;
                        conv.totalUnread = totalUnread;
                        conv.updateAt = updateAt;
                        conv.group = isGroup;
                        conv.distinct = isDistinct;
                        conv.setName(convName);
                        conv.lastSequence = lastSeq;
                        conv.lastMsgSeqReceived = lastMsgSeqReceived;
                        conv.pinnedMsgId = pinnedId;
                        conv.channelType = channelType;
                        conv.ended = isEnded;
                        conv.oaId = oaId;
                        conv.customData = customData;
                        conv.creator = creator;
                        conv.createAt = createAt;
                        conv.clientId = client.getUserId();

                        // All three start at 0 and only grow. othersReceived and othersSeen keep
                        // the highest received and seen seq among the other participants, and
                        // mySeen keeps the current user's own seen seq. Example: others seen
                        // at 8 and 12 give othersSeen 12.
                        long mySeen = 0, othersSeen = 0, othersReceived = 0;
                        final List<User> participants = new ArrayList<>();
                        if (!JsonUtils.isEmptyArray(participantsJson)) {
                            for (int j = 0; j < participantsJson.length(); j++) {
                                final JSONObject participantJson = participantsJson.getJSONObject(j);

                                // optString returns an empty string rather than null for a missing
                                // user, so the equals checks below do not throw.
                                final String participantId = participantJson.optString("user");
                                final String participantName = participantJson.optString("displayName", "");
                                final String participantAvatar = participantJson.optString("avatarUrl", "");
                                final String role = participantJson.optString("role");
                                final long participantLastMsgReceived = participantJson.optLong("lastMsgSeqReceived");
                                final long participantLastMsgSeen = participantJson.optLong("lastMsgSeqSeen");

                                final User participant = new User(participantId);
                                participant.setName(participantName);
                                participant.setAvatarUrl(participantAvatar);
                                participant.setRole(User.Role.getRole(role));
                                participant.setLastMsgSeqReceived(participantLastMsgReceived);
                                participant.setLastMsgSeqSeen(participantLastMsgSeen);

                                participants.add(participant);

                                // Only blank sender fields are filled, so values already taken
                                // from lastMsgSenderInfo win over this participant entry.
                                if (participantId.equals(lastMsgSender)) {
                                    if (JsonUtils.isBlank(lastMsgSenderName)) {
                                        lastMsgSenderName = participantName;
                                    }
                                    if (JsonUtils.isBlank(lastMsgSenderAvatar)) {
                                        lastMsgSenderAvatar = participantAvatar;
                                    }
                                }

                                // conv.lastMsgSeqSeen is written only here, so it is not set at all when the
                                // current user is not a participant.
                                if (participantId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                    conv.lastMsgSeqSeen = participantLastMsgSeen;
                                    conv.lastMsgSeqReceived = lastMsgSeqReceived;
                                }
                                // Each participant feeds exactly one side. Other users update the
                                // two maxima, and the current user updates mySeen.
                                if (!participantId.equals(client.getUserId())) {
                                    if (participantLastMsgReceived > othersReceived) {
                                        othersReceived = participantLastMsgReceived;
                                    }
                                    if (participantLastMsgSeen > othersSeen) {
                                        othersSeen = participantLastMsgSeen;
                                    }
                                } else {
                                    if (participantLastMsgSeen > mySeen) {
                                        mySeen = participantLastMsgSeen;
                                    }
                                }
                            }
                        }

                        // First pass of the last message's state. For the user's own message this
                        // result is final: SENT by default, DELIVERED when lastSeq is at most
                        // othersReceived, READ when lastSeq is at most othersSeen. Example:
                        // lastSeq 10, othersReceived 12 and othersSeen 8 give DELIVERED. For
                        // another user's message this result is reset in the final pass.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            if (lastSeq <= mySeen) {
                                lastMsgState = Message.State.READ;
                            }
                        } else {
                            if (lastSeq <= othersReceived) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                            if (lastSeq <= othersSeen) {
                                lastMsgState = Message.State.READ;
                            }
                        }

                        conv.participants = participants;
                        conv.state = state;

                        // The sender User is built even when the entry has no lastMsg, but it is
                        // only attached to a rebuilt lastMsg.
                        final User sender = new User(lastMsgSender);
                        sender.setName(lastMsgSenderName);
                        sender.setAvatarUrl(lastMsgSenderAvatar);
                        if (lastMsgJson != null) {
                            // content is preferred, and text is read only when content is missing
                            // or blank.
                            String text = lastMsgJson.optString("content", "");
                            if (JsonUtils.isBlank(text)) {
                                text = lastMsgJson.optString("text");
                            }
                            // Defaults for fields that the message type does not carry. Each case
                            // fills only the values of its own sub-object, and a missing
                            // sub-object leaves these defaults in place.
                            double latitude = 0, longitude = 0;
                            String fileUrl = "";
                            String fileName = "";
                            long fileSize = 0;
                            String thumbUrl = "";
                            int duration = 0;
                            float ratio = 0;
                            String sticker = "";
                            String category = "";
                            String contact = "";

                            switch (lastMsgType) {
                                case LOCATION: {
                                    final JSONObject json = lastMsgJson.optJSONObject("location");
                                    if (json != null) {
                                        // optDouble yields NaN, not 0, when lat or lon is missing
                                        // inside an existing location object. The 0 defaults apply
                                        // only when location itself is absent.
                                        latitude = json.optDouble("lat");
                                        longitude = json.optDouble("lon");
                                    }
                                    break;
                                }
                                case CONTACT: {
                                    final JSONObject json = lastMsgJson.optJSONObject("contact");
                                    if (json != null) {
                                        contact = json.optString("vcard");
                                    }
                                    break;
                                }
                                case PHOTO: {
                                    final JSONObject json = lastMsgJson.optJSONObject("photo");
                                    if (json != null) {
                                        // ratio falls back to 0 when absent and is narrowed from
                                        // double to float.
                                        ratio = (float) json.optDouble("ratio", 0);
                                        fileUrl = json.optString("filePath");
                                        thumbUrl = json.optString("thumbnail");
                                    }
                                    break;
                                }
                                case VIDEO: {
                                    final JSONObject json = lastMsgJson.optJSONObject("video");
                                    if (json != null) {
                                        ratio = (float) json.optDouble("ratio", 0);
                                        fileUrl = json.optString("filePath");
                                        duration = json.optInt("duration");
                                        thumbUrl = json.optString("thumbnail");
                                    }
                                    break;
                                }
                                case AUDIO: {
                                    final JSONObject json = lastMsgJson.optJSONObject("audio");
                                    if (json != null) {
                                        fileUrl = json.optString("filePath");
                                        duration = json.optInt("duration");
                                    }
                                    break;
                                }
                                case FILE: {
                                    final JSONObject json = lastMsgJson.optJSONObject("file");
                                    if (json != null) {
                                        fileUrl = json.optString("filePath");
                                        fileName = json.optString("filename");
                                        // fileSize is read from length and is 0 when that key is
                                        // missing.
                                        fileSize = json.optLong("length");
                                    }
                                    break;
                                }
                                case STICKER: {
                                    final JSONObject json = lastMsgJson.optJSONObject("sticker");
                                    if (json != null) {
                                        category = json.optString("category");
                                        sticker = json.optString("name");
                                    }
                                    break;
                                }
                                // These types read no sub-object. The whole lastMsg JSON becomes
                                // the text, then control falls through to the break of default.
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                case NOTIFICATION:
                                case RATING:
                                    text = lastMsgJson.toString();
                                default:
                                    break;
                            }
                            lastMsgText = text;
                            // The rebuilt message takes its ids, time and sequence from the
                            // conversation entry. Its sequence is the conversation's last
                            // sequence, not a value read from lastMsg.
                            lastMsg = new Message();
                            lastMsg.conversationId = convId;
                            lastMsg.conversationLocalId = localDbId;
                            lastMsg.id = lastMsgId;
                            lastMsg.setCreatedAt(lastTimeNewMsg);
                            lastMsg.sender = sender;
                            lastMsg.sequence = lastSeq;
                            lastMsg.text = lastMsgText;
                            lastMsg.type = lastMsgType;
                            lastMsg.setLatitude(latitude);
                            lastMsg.setLongitude(longitude);
                            lastMsg.setFileUrl(fileUrl);
                            lastMsg.setThumbnailUrl(thumbUrl);
                            lastMsg.setDuration(duration);
                            lastMsg.setImageRatio(ratio);
                            lastMsg.setContact(contact);
                            lastMsg.setFileName(fileName);
                            lastMsg.setFileLength(fileSize);
                            lastMsg.clientId = client.getUserId();
                            lastMsg.setStickerCategory(category);
                            lastMsg.setStickerName(sticker);
                        }

                        // lastMsg is non-null only when lastMsgJson is, so lastMsgJson can be read
                        // here without a null check.
                        if (lastMsg != null) {
                            final JSONObject metadataJson = lastMsgJson.optJSONObject("metadata");
                            // metadata is attached only when it is a JSON object.
                            if (metadataJson != null) {
                                lastMsg.setCustomData(metadataJson);
                            }
                        }

                        // conv.text mirrors the rebuilt text, so the notification-like types show
                        // raw JSON here too. It is empty when the entry has no lastMsg.
                        conv.lastTimeNewMsg = lastTimeNewMsg;
                        conv.text = lastMsgText;
                        // Holds the raw lastMsg JSON, or an empty string when the entry has none.
                        conv.lastMsg = lastMsgJson != null ? lastMsgJson.toString() : "";

                        // Final state. A message from someone else is reset to DELIVERED, and
                        // becomes READ when lastSeq is at most conv.lastMsgSeqSeen. An own message keeps READ,
                        // else becomes DELIVERED once another participant has received lastSeq.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            // RECEIVE or SEND depends only on whether lastMsgSender is the current
                            // user.
                            if (lastMsg != null) {
                                lastMsg.msgType = Message.MsgType.RECEIVE;
                            }
                        } else {
                            if (lastMsg != null) {
                                lastMsg.msgType = Message.MsgType.SEND;
                            }
                            if (lastMsgState != Message.State.READ && lastSeq <= othersReceived) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                        }
                        // Example: for another user's message with lastSeq 15, conv.lastMsgSeqSeen
                        // 15 makes it READ, while conv.lastMsgSeqSeen 14 leaves it DELIVERED.
                        if (!lastMsgSender.equals(client.getUserId()) && lastSeq <= conv.lastMsgSeqSeen) {
                            lastMsgState = Message.State.READ;
                        }
                        // The state is computed even without a lastMsg, but it is only stored on
                        // one.
                        if (lastMsg != null) {
                            lastMsg.setState(lastMsgState);
                        }
                        conv.lastMessage = lastMsg;

                        conversations.add(conv);
                    }
                    // Most recently updated first
                    Collections.sort(conversations, (first, second) -> Long.compare(second.getUpdateAt(), first.getUpdateAt()));
                    // Storage goes through client.databaseExecutor after sorting, so rows are saved in the same
                    // order the listener receives them.
                    client.databaseExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveConversations(conversations, database, client);
                        }
                    });
                }
                // Runs right after the storage task is queued, not after that task finishes, so
                // the listener can see conversations before they are saved.
                if (listener != null) {
                    listener.onSuccess(conversations);
                }
            } else {
                if (listener != null) {
                    // The server's nonzero r is kept as the error code, and no conversations are
                    // parsed or saved.
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException ex) {
            // A failure inside the loop drops the whole reply, including entries already parsed,
            // because the storage task and the callback both come after the loop.
            Logger.getLogger(ConversationListHandler2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Saves each conversation in list order under the current user's id, with one saveConversation
     * call per item. A null or empty list does nothing.
     */
    public static void saveConversations(final List<Conversation> conversations, final ChatDatabase database, final MilatroClient client) {
        if (conversations != null && !conversations.isEmpty()) {
            for (Conversation conv : conversations) {
                database.saveConversation(conv, client.getUserId());
            }
        }
    }

    /**
     * Parsing is passed to client.executor instead of running inline.
     */
    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                parseConversations(data, client);
            }
        });
    }
}
