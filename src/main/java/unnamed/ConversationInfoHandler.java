/*
 * Turns a conversation-info reply into a Conversation with its participants and, when the reply
 * carries one, its last Message. Each participant entry does three jobs in one pass: it adds a
 * User, it sets the conversation state, and it feeds the highest receive and seen sequences. Those
 * sequences then decide the last message's delivery state in two passes. Fields of the last
 * message are chosen by its type. Failures reach the CallbackListener as MilatroError, with code r
 * or -3.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Conversation and its last Message from the first entry of listConvs. It queues a save
 * through databaseExecutor and answers the CallbackListener stored in callbackListeners under requestId.
 */
public final class ConversationInfoHandler extends RequestHandler {

    /**
     * Only r and requestId are read with throwing getters, so a reply missing either is logged and
     * no listener is answered. Every conversation field below uses opt getters, so an absent key
     * gives a default: "" for strings, 0 for numbers and false for booleans.
     */
    public static void handleConversationInfo(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        try {
            int r = requestData.getInt("r");
            Integer requestId = requestData.getInt("requestId");
            // The listener may be null, and every callback below checks for that.
            CallbackListener listener = milatroClient.callbackListeners.get(requestId);
            ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
            if (r == 0) {
                JSONArray arrConv = requestData.getArray("listConvs");
                // An empty listConvs ends in error -3 further down, not in an exception.
                if (!JsonUtils.isEmptyArray(arrConv)) {
                    JSONObject convObject = arrConv.getJSONObject(0);
                    String id = convObject.optString("convId");
                    String localId = convObject.optString("localDbId");
                    int totalUnread = convObject.optInt("unread");
                    long updatedAt = convObject.optLong("lastUpdate");
                    long createTime = convObject.optLong("created");
                    String creator = convObject.optString("creator");
                    boolean isGroup = convObject.optBoolean("isGroup");
                    // A one-to-one conversation is always distinct. A group is distinct unless
                    // isDistinct is sent as false, so isGroup true with no isDistinct gives true.
                    boolean isDistinct = !isGroup || convObject.optBoolean("isDistinct", true);
                    String lastSender = convObject.optString("lastMsgSender");
                    String lastSenderName = "";
                    String lastSenderAvatar = "";
                    // Sender info from lastMsgSenderInfo is taken first, and its user id is used
                    // only when lastMsgSender is blank. The participant loop later fills in only a
                    // name or avatar that is still blank.
                    JSONObject lastMsgSenderInfo = convObject.optJSONObject("lastMsgSenderInfo");
                    if (null != lastMsgSenderInfo) {
                        if (JsonUtils.isBlank(lastSender)) {
                            lastSender = lastMsgSenderInfo.optString("user");
                        }
                        lastSenderName = lastMsgSenderInfo.optString("display_name");
                        lastSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                    }
                    String name = convObject.optString("convName");
                    JSONArray jsonPar = convObject.optJSONArray("participants");
                    long lastMsgSequence = convObject.optLong("convLastSeq");
                    long lastMsgSeqReceived = convObject.optLong("lastMsgSeqReceived");
                    String pinnedMsgId = convObject.optString("pinMsgId", "");
                    ChannelType channelType = ChannelType.getType(convObject.optInt("channelType"));
                    boolean ended = convObject.optBoolean("ended");
                    // LEFT is the default. It becomes DEFAULT only if the current user's id
                    // appears among the participants.
                    Conversation.State state = Conversation.State.LEFT;
                    final String oaId = convObject.optString("oaId");
                    final String customData = convObject.optString("customData");
                    long lastMsgTime = convObject.optLong("lastTimeNewMsg");

                    final Message.Type lastMsgType = Message.Type.getType(convObject.optInt("lastMsgType"));
                    final String lastMsgId = convObject.optString("lastMsgId");
                    String lastMsgContent = "";
                    Message lastMessage = null;
                    final JSONObject lastMsg = convObject.optJSONObject("lastMsg");
                    // conversationNew is final so the databaseExecutor lambda below can capture
                    // it.
                    final Conversation conversationNew = new Conversation();
                    conversationNew.id = id;
                    conversationNew.localId = localId;
                    conversationNew.totalUnread = totalUnread;
                    conversationNew.updateAt = updatedAt;
                    conversationNew.group = isGroup;
                    conversationNew.distinct = isDistinct;
                    conversationNew.setName(name);
                    conversationNew.lastSequence = lastMsgSequence;
                    conversationNew.lastMsgSeqReceived = lastMsgSeqReceived;
                    conversationNew.pinnedMsgId = pinnedMsgId;
                    conversationNew.channelType = channelType;
                    conversationNew.ended = ended;
                    conversationNew.oaId = oaId;
                    conversationNew.customData = customData;
                    conversationNew.creator = creator;
                    conversationNew.createAt = createTime;
                    // clientId holds the same current-user id that saveConversation later
                    // receives.
                    conversationNew.clientId = milatroClient.getUserId();
                    ArrayList<User> listParticipants = new ArrayList<>();
                    // These maxima start at 0 and stay there when there are no participants. In
                    // that case the current user's own message stays SENT unless lastMsgSequence
                    // is 0 or less.
                    long lastMsgSeqSeenByOthers = 0L;
                    long lastMsgSeqReceivedByOthers = 0L;
                    long lastMsgSeqSeenByMe = 0L;
                    if (!JsonUtils.isEmptyArray(jsonPar)) {
                        for (int i = 0; i < jsonPar.length(); i++) {
                            JSONObject participantObject = jsonPar.getJSONObject(i);
                            String userId = participantObject.optString("user");
                            String displayName = participantObject.optString("displayName", "");
                            String avatarUrl = participantObject.optString("avatarUrl", "");
                            String role = participantObject.optString("role");
                            long lastMsgReceived = participantObject.optLong("lastMsgSeqReceived");
                            long lastMsgSeen = participantObject.optLong("lastMsgSeqSeen");
                            User u = new User(userId);
                            u.setName(displayName);
                            u.setAvatarUrl(avatarUrl);
                            u.setRole(User.Role.getRole(role));
                            u.setLastMsgSeqReceived(lastMsgReceived);
                            u.setLastMsgSeqSeen(lastMsgSeen);
                            listParticipants.add(u);
                            // Matching on lastSender lets this participant's displayName and
                            // avatarUrl stand in for sender details that lastMsgSenderInfo left
                            // blank.
                            if (userId.equals(lastSender)) {
                                if (JsonUtils.isBlank(lastSenderName)) {
                                    lastSenderName = displayName;
                                }
                                if (JsonUtils.isBlank(lastSenderAvatar)) {
                                    lastSenderAvatar = avatarUrl;
                                }
                            }
                            if (userId.equals(milatroClient.getUserId())) {
                                state = Conversation.State.DEFAULT;
                                // lastMsgSeqSeen takes the current user's own lastMsgSeqSeen.
                                conversationNew.lastMsgSeqSeen = lastMsgSeen;
                                conversationNew.lastMsgSeqReceived = lastMsgSeqReceived;
                            }

                            // Only other participants raise the receive and seen maxima. For
                            // example, two others who have seen 8 and 11 give
                            // lastMsgSeqSeenByOthers 11.
                            if (!userId.equals(milatroClient.getUserId())) {
                                if (lastMsgReceived > lastMsgSeqReceivedByOthers) {
                                    lastMsgSeqReceivedByOthers = lastMsgReceived;
                                }
                                if (lastMsgSeen > lastMsgSeqSeenByOthers) {
                                    lastMsgSeqSeenByOthers = lastMsgSeen;
                                }
                            } else {
                                // Only the current user's own entry feeds lastMsgSeqSeenByMe. If
                                // that id appears more than once, the higher seen value wins.
                                if (lastMsgSeen > lastMsgSeqSeenByMe) {
                                    lastMsgSeqSeenByMe = lastMsgSeen;
                                }
                            }
                        }
                    }
                    // First pass. Another sender's message is DELIVERED, or READ when
                    // lastMsgSequence is at most lastMsgSeqSeenByMe. The user's own message is
                    // SENT, DELIVERED once others have received it, and READ once others have seen
                    // it. For example, an own message at sequence 10 with others at received 10
                    // and seen 9 gives DELIVERED.
                    Message.State messageState = Message.State.SENT;
                    if (!lastSender.equals(milatroClient.getUserId())) {
                        messageState = Message.State.DELIVERED;
                        if (lastMsgSequence <= lastMsgSeqSeenByMe) {
                            messageState = Message.State.READ;
                        }
                    } else {
                        if (lastMsgSequence <= lastMsgSeqReceivedByOthers) {
                            messageState = Message.State.DELIVERED;
                        }
                        if (lastMsgSequence <= lastMsgSeqSeenByOthers) {
                            messageState = Message.State.READ;
                        }
                    }

                    conversationNew.participants = listParticipants;
                    conversationNew.state = state;
                    // lastSenderUser is built even when lastMsg is absent, but it is only attached
                    // to lastMessage.
                    User lastSenderUser = new User(lastSender);
                    lastSenderUser.setName(lastSenderName);
                    lastSenderUser.setAvatarUrl(lastSenderAvatar);
                    // Without lastMsg, lastMessage stays null, the stored content is "", and
                    // conversationNew.lastMsg is "".
                    if (lastMsg != null) {
                        // When content is blank, the message's text field is used instead. Event
                        // types replace it in the switch below.
                        String content = lastMsg.optString("content", "");
                        if (JsonUtils.isBlank(content)) {
                            content = lastMsg.optString("text");
                        }
                        double lat = 0.0;
                        double lon = 0.0;
                        String url = "";
                        String thumbUrl = "";
                        String filename = "";
                        long fileLength = 0;
                        int duration = 0;
                        float ratio = 0f;
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        // Only the fields of lastMsgType's own nested object are read. All other
                        // media fields keep their starting defaults and are still set on the
                        // Message. A missing nested object also leaves its fields at these
                        // defaults.
                        switch (lastMsgType) {
                            case PHOTO:
                                JSONObject photo = lastMsg.optJSONObject("photo");
                                if (null != photo) {
                                    // A missing ratio gives 0, which is then cast from double to
                                    // float.
                                    ratio = (float) photo.optDouble("ratio", 0);
                                    url = photo.optString("filePath");
                                    thumbUrl = photo.optString("thumbnail");
                                }
                                break;
                            case VIDEO:
                                JSONObject video = lastMsg.optJSONObject("video");
                                if (null != video) {
                                    ratio = (float) video.optDouble("ratio", 0);
                                    url = video.optString("filePath");
                                    duration = video.optInt("duration");
                                    thumbUrl = video.optString("thumbnail");
                                }
                                break;
                            case LOCATION:
                                JSONObject loc = lastMsg.optJSONObject("location");
                                if (null != loc) {
                                    // optDouble with no fallback returns NaN, so a location object
                                    // without lat or lon stores NaN rather than 0.0.
                                    lat = loc.optDouble("lat");
                                    lon = loc.optDouble("lon");
                                }
                                break;
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION:
                            case RATING:
                            case NOTIFICATION:
                                // Conversation events keep the whole lastMsg JSON as their
                                // content, so conversationNew.text shows that raw JSON for them.
                                content = lastMsg.toString();
                                break;
                            case FILE:
                                JSONObject file = lastMsg.optJSONObject("file");
                                if (null != file) {
                                    url = file.optString("filePath");
                                    filename = file.optString("filename");
                                    fileLength = file.optLong("length");
                                }
                                break;
                            case AUDIO:
                                JSONObject audio = lastMsg.optJSONObject("audio");
                                if (null != audio) {
                                    url = audio.optString("filePath");
                                    duration = audio.optInt("duration");
                                }
                                break;
                            case CONTACT:
                                JSONObject cto = lastMsg.optJSONObject("contact");
                                if (null != cto) {
                                    contact = cto.optString("vcard");
                                }
                                break;
                            case STICKER:
                                JSONObject sticker = lastMsg.optJSONObject("sticker");
                                if (null != sticker) {
                                    stickerCategory = sticker.optString("category");
                                    stickerName = sticker.optString("name");
                                }
                                break;
                            default:
                                break;
                        }
                        // lastMsgContent becomes conversationNew.text. This is the type-adjusted
                        // content, not the raw field.
                        lastMsgContent = content;
                        lastMessage = new Message();
                        lastMessage.conversationId = id;
                        lastMessage.conversationLocalId = localId;
                        lastMessage.id = lastMsgId;
                        lastMessage.setCreatedAt(lastMsgTime);
                        lastMessage.sender = lastSenderUser;
                        lastMessage.sequence = lastMsgSequence;
                        lastMessage.text = content;
                        lastMessage.type = lastMsgType;
                        lastMessage.setLatitude(lat);
                        lastMessage.setLongitude(lon);
                        lastMessage.setFileUrl(url);
                        lastMessage.setThumbnailUrl(thumbUrl);
                        lastMessage.setDuration(duration);
                        lastMessage.setImageRatio(ratio);
                        lastMessage.setContact(contact);
                        lastMessage.setFileName(filename);
                        lastMessage.setFileLength(fileLength);
                        lastMessage.clientId = milatroClient.getUserId();
                        lastMessage.setStickerCategory(stickerCategory);
                        lastMessage.setStickerName(stickerName);
                    }
                    // A non-null lastMessage means lastMsg was present, so reading metadata from
                    // lastMsg here cannot hit a null.
                    if (lastMessage != null) {
                        JSONObject metadata = lastMsg.optJSONObject("metadata");
                        if (null != metadata) {
                            lastMessage.setCustomData(metadata);
                        }
                    }

                    conversationNew.lastTimeNewMsg = lastMsgTime;
                    conversationNew.text = lastMsgContent;
                    conversationNew.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                    // This is the final pass. Another sender's message starts as DELIVERED. The
                    // current user's own message keeps its first-pass state, raised to DELIVERED
                    // when lastMsgSequence is within lastMsgSeqReceivedByOthers.
                    if (!lastSender.equals(milatroClient.getUserId())) {
                        messageState = Message.State.DELIVERED;
                        if (lastMessage != null) {
                            lastMessage.msgType = Message.MsgType.RECEIVE;
                        }
                    } else {
                        if (lastMessage != null) {
                            lastMessage.msgType = Message.MsgType.SEND;
                        }
                        // For example, an own message at sequence 10, with others at received 12
                        // and seen 7, is DELIVERED after the first pass and stays DELIVERED here.
                        if (messageState != Message.State.READ && lastMsgSequence <= lastMsgSeqReceivedByOthers) {
                            messageState = Message.State.DELIVERED;
                        }
                    }

                    // Another sender's message becomes READ when lastMsgSequence is at most
                    // conversationNew.lastMsgSeqSeen. For example, sequence 12 with lastMsgSeqSeen
                    // at 12 gives READ.
                    if (!lastSender.equals(milatroClient.getUserId()) && lastMsgSequence <= conversationNew.lastMsgSeqSeen) {
                        messageState = Message.State.READ;
                    }
                    if (lastMessage != null) {
                        lastMessage.setState(messageState);
                    }
                    // lastMessage is null when the reply has no lastMsg, and its state is then
                    // left unset.
                    conversationNew.lastMessage = lastMessage;
                    // The save is queued through databaseExecutor. The listener receives this same
                    // conversationNew instance.
                    milatroClient.databaseExecutor.execute(() -> chatDatabase.saveConversation(conversationNew, milatroClient.getUserId()));
                    // onSuccess is called right after the save is queued, without waiting for that
                    // save to finish.
                    if (listener != null) {
                        listener.onSuccess(conversationNew);
                    }
                } else {
                    if (listener != null) {
                        // Code -3 is used only for a success reply whose listConvs is empty.
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            } else {
                if (listener != null) {
                    // A nonzero r is passed on with a fixed text, and any server message is not
                    // read.
                    listener.onError(new MilatroError(r, "Fail to get the conversation info."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationInfoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        // Parsing, the database lookup and the callbacks all run on milatroClient.executor, not on
        // the caller's thread.
        milatroClient.executor.execute(() -> {
            handleConversationInfo(requestData, milatroClient);
        });
    }
}
