/*
 * Turns a "listConvs" reply into Conversation objects, each with its participants and, when the
 * entry carries "lastMsg", a last Message whose delivery state is worked out from sequence
 * numbers. handle queues the work on client.executor. handleConversationList reads the packet and
 * finds the waiting CallbackListener by "requestId". It then builds and sorts the list, queues
 * saveConversations on client.databaseExecutor and calls onSuccess with that same list instance. A
 * non-zero "r" reports a MilatroError instead, and a JSONException is only logged, so the callback
 * then hears nothing.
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

/**
 * Builds Conversation objects from the server's "listConvs" reply, returns them to the waiting
 * callback and hands their storage to client.databaseExecutor.
 */
public final class ConversationListHandler extends RequestHandler {
   @Override
   public void handle(RequestData packet, MilatroClient client) {
      // Parsing runs on client.executor, so handle returns at once and the callback fires later on
      // that executor's thread.
      client.executor.execute(() -> handleConversationList(packet, client));
   }

   public static void handleConversationList(RequestData packet, MilatroClient client) {
      packet.parseData();
      try {
         int r           = packet.getInt("r");
         Integer reqId   = packet.getInt("requestId");
         // callback may be null; each later use checks it, and the list is still built and saved
         // when no one is waiting for it.
         CallbackListener callback = client.callbackListeners.get(reqId);

         ArrayList<Conversation> conversations = new ArrayList<>();
         // Only r == 0 counts as success; any other value becomes the error code of the
         // MilatroError below.
         if (r == 0) {
            // db is captured here and handed to the save task that runs later on databaseExecutor.
            ChatDatabase db = ChatDatabase.getInstance(client.context);
            JSONArray listConvs = packet.getArray("listConvs");
            // When JsonUtils.isEmptyArray reports the array as empty, building, sorting and saving
            // are all skipped and onSuccess gets an empty list.
            if (!JsonUtils.isEmptyArray(listConvs)) {
               for (int i = 0; i < listConvs.length(); i++) {
                  JSONObject convObj      = listConvs.getJSONObject(i);
                  String convId           = convObj.optString("convId");
                  String localDbId        = convObj.optString("localDbId");
                  int unread              = convObj.optInt("unread");
                  long updateTime         = convObj.optLong("lastUpdate");
                  long createTime         = convObj.optLong("created");
                  String creatorId        = convObj.optString("creator");
                  boolean isGroup         = convObj.optBoolean("isGroup");
                  // Non-group conversations are always distinct; groups read "isDistinct" and
                  // default to true when the key is missing.
                  boolean isDistinct      = true;

                  if (isGroup) {
                     isDistinct = convObj.optBoolean("isDistinct", true);
                  }

                  // optString yields an empty string for a missing key, so lastSender is never
                  // null for the equals calls below.
                  String lastSender       = convObj.optString("lastMsgSender");
                  String senderName       = "";
                  String senderAvatar     = "";
                  // Sender name and avatar come first from lastMsgSenderInfo. The participant loop
                  // fills them only if they are still blank, taking them from the participant
                  // whose id equals lastSender.
                  JSONObject lastSenderInfo = convObj.optJSONObject("lastMsgSenderInfo");
                  if (lastSenderInfo != null) {
                     if (JsonUtils.isBlank(lastSender)) {
                        lastSender = lastSenderInfo.optString("user");
                     }
                     senderName   = lastSenderInfo.optString("display_name");
                     senderAvatar = lastSenderInfo.optString("avatar_url");
                  }

                  String name             = convObj.optString("convName");
                  JSONArray participants  = convObj.optJSONArray("participants");
                  long lastSequence       = convObj.optLong("convLastSeq");
                  long lastMsgSeqReceived = convObj.optLong("lastMsgSeqReceived");
                  String pinnedMsgId      = convObj.optString("pinMsgId", "");
                  ChannelType channelType = ChannelType.getType(convObj.optInt("channelType"));
                  boolean ended           = convObj.optBoolean("ended");

                  // State starts as LEFT and becomes DEFAULT only if the current user's id appears
                  // among the participants.
                  Conversation.State state   = Conversation.State.LEFT;
                  String oaId                = convObj.optString("oaId");
                  String customData          = convObj.optString("customData");
                  long lastTimeNewMsg        = convObj.optLong("lastTimeNewMsg");
                  Message.Type lastMsgType   = Message.Type.getType(convObj.optInt("lastMsgType"));
                  String lastMsgId           = convObj.optString("lastMsgId");
                  // SENT is the fallback. It survives only when the current user sent the last
                  // message and no other participant has received lastSequence.
                  Message.State lastMsgState = Message.State.SENT;
                  Message lastMessage        = null;

                  String lastMsgContent      = "";

                  JSONObject lastMsg         = convObj.optJSONObject("lastMsg");

                  Conversation conversation  = new Conversation();
                  conversation.id = convId;
                  conversation.localId = localDbId;
                  conversation.totalUnread = unread;
                  conversation.updateAt = updateTime;
                  conversation.group = isGroup;
                  conversation.distinct = isDistinct;
                  conversation.setName(name);
                  conversation.lastSequence = lastSequence;
                  conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                  conversation.pinnedMsgId = pinnedMsgId;
                  conversation.channelType = channelType;
                  conversation.ended = ended;
                  conversation.oaId = oaId;
                  conversation.customData = customData;
                  conversation.creator = creatorId;
                  conversation.createAt = createTime;
                  conversation.clientId = client.getUserId();

                  List<User> userList = new ArrayList<>();

                  // These feed the state derivation: the highest received and seen sequences among
                  // the other participants, and the current user's own highest seen sequence.
                  long maxReceivedIgnoreMyId = 0;
                  long maxSeenIgnoreMyId     = 0;
                  long mySeen                = 0;
                  if (!JsonUtils.isEmptyArray(participants)) {
                     for (int j = 0; j < participants.length(); j++) {
                        JSONObject user      = participants.getJSONObject(j);
                        String userId        = user.optString("user");
                        String userName      = user.optString("displayName", "");
                        String userAvatar    = user.optString("avatarUrl", "");
                        String role          = user.optString("role");
                        long msgSeqReceived  = user.optLong("lastMsgSeqReceived");
                        long msgSeqSeen      = user.optLong("lastMsgSeqSeen");

                        User participant = new User(userId);
                        participant.setName(userName);
                        participant.setAvatarUrl(userAvatar);
                        participant.setRole(User.Role.getRole(role));
                        participant.setLastMsgSeqReceived(msgSeqReceived);
                        participant.setLastMsgSeqSeen(msgSeqSeen);
                        userList.add(participant);

                        if (userId.equals(lastSender)) {
                           if (JsonUtils.isBlank(senderName))   senderName   = userName;
                           if (JsonUtils.isBlank(senderAvatar)) senderAvatar = userAvatar;
                        }

                        // If the current user appears more than once, conversation.lastMsgSeqSeen
                        // keeps the last such entry's value while mySeen keeps the largest.
                        if (userId.equals(client.getUserId())) {
                           state = Conversation.State.DEFAULT;
                           conversation.lastMsgSeqSeen = msgSeqSeen;
                           conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        }

                        if (!userId.equals(client.getUserId())) {
                           if (msgSeqReceived > maxReceivedIgnoreMyId) {
                              maxReceivedIgnoreMyId = msgSeqReceived;
                           }
                           if (msgSeqSeen > maxSeenIgnoreMyId) {
                              maxSeenIgnoreMyId = msgSeqSeen;
                           }
                        } else {
                           if (msgSeqSeen > mySeen) {
                              mySeen = msgSeqSeen;
                           }
                        }
                     }
                  }

                  // Derive the last message's state from the participants' received and seen sequences
                  if (!lastSender.equals(client.getUserId())) {
                     // Example: another user sent lastSequence 10 and mySeen is 10, so the state
                     // goes DELIVERED then READ; with mySeen 9 it stays DELIVERED.
                     lastMsgState = Message.State.DELIVERED;
                     if (lastSequence <= mySeen) {
                        lastMsgState = Message.State.READ;
                     }
                  } else {
                     // Example for the current user's own message with lastSequence 10: another
                     // participant who received 12 but saw 8 gives DELIVERED, one who saw 10 gives
                     // READ, and receipts below 10 leave SENT.
                     if (lastSequence <= maxReceivedIgnoreMyId) {
                        lastMsgState = Message.State.DELIVERED;
                     }
                     if (lastSequence <= maxSeenIgnoreMyId) {
                        lastMsgState = Message.State.READ;
                     }
                  }

                  conversation.participants = userList;
                  conversation.state = state;

                  // senderUser is built for every entry but is attached only when a last Message
                  // is created below.
                  User senderUser = new User(lastSender);
                  senderUser.setName(senderName);
                  senderUser.setAvatarUrl(senderAvatar);
                  if (lastMsg != null) {
                     // Text comes from "content", falling back to "text" when that is blank.
                     lastMsgContent = lastMsg.optString("content", "");
                     if (JsonUtils.isBlank(lastMsgContent)) {
                        lastMsgContent = lastMsg.optString("text");
                     }

                     double lat  = 0;
                     double lon  = 0;

                     String filePath      = "";
                     String filename      = "";
                     long fileLength      = 0;
                     String thumbUrl      = "";
                     int duration         = 0;
                     float ratio          = 0;
                     String stickerName   = "";
                     String stickerCate   = "";
                     String vCard         = "";

                     // The switch keys on the conversation-level "lastMsgType", not on a field
                     // inside lastMsg. Each media case reads its own sub-object and keeps the zero
                     // or empty defaults when that sub-object is absent.
                     switch (lastMsgType) {
                        case PHOTO:
                           JSONObject photoObj = lastMsg.optJSONObject("photo");
                           if (photoObj != null) {
                              ratio    = (float) photoObj.optDouble("ratio", 0);
                              filePath = photoObj.optString("filePath");
                              thumbUrl = photoObj.optString("thumbnail");
                           }
                           break;
                        case LOCATION:
                           JSONObject locationObj = lastMsg.optJSONObject("location");
                           if (locationObj != null) {
                              lat = locationObj.optDouble("lat");
                              lon = locationObj.optDouble("lon");
                           }
                           break;
                        case VIDEO:
                           JSONObject videoObj = lastMsg.optJSONObject("video");
                           if (videoObj != null) {
                              ratio = (float) videoObj.optDouble("ratio", 0);
                              filePath = videoObj.optString("filePath");
                              duration = videoObj.optInt("duration");
                              thumbUrl = videoObj.optString("thumbnail");
                           }
                           break;
                        case AUDIO:
                           JSONObject audioObj = lastMsg.optJSONObject("audio");
                           if (audioObj != null) {
                              filePath = audioObj.optString("filePath");
                              duration = audioObj.optInt("duration");
                           }
                           break;
                        case FILE:
                           JSONObject fileObj = lastMsg.optJSONObject("file");
                           if (fileObj != null) {
                              filePath   = fileObj.optString("filePath");
                              filename   = fileObj.optString("filename");
                              fileLength = fileObj.optLong("length");
                           }
                           break;
                        case CONTACT:
                           JSONObject contactObj = lastMsg.optJSONObject("contact");
                           if (contactObj != null) {
                              vCard = contactObj.optString("vcard");
                           }
                           break;
                        case STICKER:
                           JSONObject stickerObj = lastMsg.optJSONObject("sticker");
                           if (stickerObj != null) {
                              stickerCate = stickerObj.optString("category");
                              stickerName = stickerObj.optString("name");
                           }
                           break;
                        case RATING:
                        case NOTIFICATION:
                        case CREATE_CONVERSATION:
                        case RENAME_CONVERSATION:
                           // For these types the text is the whole lastMsg JSON, and that string
                           // also becomes conversation.text below.
                           lastMsgContent = lastMsg.toString();
                           break;
                        default:
                           break;
                     }

                     // A Message is created only when "lastMsg" is present. Otherwise
                     // conversation.lastMessage ends up null.
                     lastMessage      = new Message();
                     lastMessage.conversationId = convId;
                     lastMessage.conversationLocalId = localDbId;
                     lastMessage.id = lastMsgId;
                     lastMessage.setCreatedAt(lastTimeNewMsg);
                     lastMessage.sender = senderUser;
                     lastMessage.sequence = lastSequence;
                     lastMessage.text = lastMsgContent;
                     lastMessage.type = lastMsgType;
                     lastMessage.setLatitude(lat);
                     lastMessage.setLongitude(lon);
                     lastMessage.setFileUrl(filePath);
                     lastMessage.setThumbnailUrl(thumbUrl);
                     lastMessage.setDuration(duration);
                     lastMessage.setImageRatio(ratio);
                     lastMessage.setContact(vCard);
                     lastMessage.setFileName(filename);
                     lastMessage.setFileLength(fileLength);
                     lastMessage.clientId = client.getUserId();
                     lastMessage.setStickerCategory(stickerCate);
                     lastMessage.setStickerName(stickerName);
                  }

                  if (lastMessage != null) {
                     // lastMessage is non-null only when lastMsg is, so lastMsg can be read here.
                     JSONObject metaData = lastMsg.optJSONObject("metadata");
                     if (metaData != null) {
                        lastMessage.setCustomData(metaData);
                     }
                  }

                  conversation.lastTimeNewMsg = lastTimeNewMsg;
                  // With no lastMsg this is the empty string, and lastMsg below is empty as well.
                  conversation.text = lastMsgContent;
                  String lastMsgJson = "";
                  if (lastMsg != null) {
                     lastMsgJson = lastMsg.toString();
                  }
                  conversation.lastMsg = lastMsgJson;

                  // This runs after the derivation above. A message from someone else is reset to
                  // DELIVERED, and READ once lastSequence is within the user's own seen sequence.
                  // The current user's message keeps READ, else becomes DELIVERED once another
                  // participant has received lastSequence.
                  if (!lastSender.equals(client.getUserId())) {
                     lastMsgState = Message.State.DELIVERED;
                     if (lastMessage != null) {
                        // msgType follows the same sender test: RECEIVE for someone else's
                        // message, SEND for the current user's.
                        lastMessage.msgType = Message.MsgType.RECEIVE;
                     }
                  } else {
                     if (lastMessage != null) {
                        lastMessage.msgType = Message.MsgType.SEND;
                     }
                     if (lastMsgState != Message.State.READ && lastSequence <= maxReceivedIgnoreMyId) {
                        lastMsgState = Message.State.DELIVERED;
                     }
                  }

                  // conversation.lastMsgSeqSeen is the current user's seen sequence from the
                  // participant loop. Example: lastSequence 10 with lastMsgSeqSeen 10 makes
                  // someone else's message READ.
                  if (!lastSender.equals(client.getUserId()) && lastSequence <= conversation.lastMsgSeqSeen) {
                     lastMsgState = Message.State.READ;
                  }
                  if (lastMessage != null) {
                     // The derived state is stored only when a last Message exists; otherwise it
                     // is discarded.
                     lastMessage.setState(lastMsgState);
                  }
                  conversation.lastMessage = lastMessage;
                  conversations.add(conversation);
               }

               // Newest first
               Collections.sort(conversations, (o1, o2) -> Long.compare(o2.getUpdateAt(), o1.getUpdateAt()));

               // The save is queued after sorting, so rows are written newest first. The callback
               // below can run before or during the save, and both receive the same list instance.
               client.databaseExecutor.execute(() -> saveConversations(conversations, db, client));
            }
            if (callback != null) {
               callback.onSuccess(conversations);
            }
         } else {
            if (callback != null) {
               // The error carries r as its code with a fixed message; no server text is read.
               callback.onError(new MilatroError(r, "Failed to load conversations"));
            }
         }
      } catch (JSONException e) {
         // A parse failure here abandons the whole reply: nothing built so far is returned or
         // saved.
         Logger.getLogger(ConversationListHandler.class.getName()).log(Level.SEVERE, null, e);
      }
   }

   /**
    * Writes each conversation through db.saveConversation under the current user's id; a null or
    * empty list writes nothing.
    */
   public static void saveConversations(List<Conversation> conversations, ChatDatabase db, MilatroClient client) {
      if (conversations != null && !conversations.isEmpty()) {
         for (Conversation conversation : conversations) {
            db.saveConversation(conversation, client.getUserId());
         }
      }
   }
}
