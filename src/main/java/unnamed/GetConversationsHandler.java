/*
 * Turns a server reply to a get-conversations request into a Conversation with its participants
 * and last message, saves it, and reports it to the callback stored under the reply's requestId.
 * handle moves the work onto client.executor. handleConversationsResponse parses only the first
 * conversations entry. It reads each participant to find whether the current user is a member and
 * the highest delivered and seen sequences of the others, then derives the last message's state
 * from those values. The database write is queued on client.databaseExecutor before the callback
 * runs, so the callback may see the conversation before the save finishes.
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

public final class GetConversationsHandler extends RequestHandler {

  @Override
  public final void handle(RequestData requestData, MilatroClient client) {
    client.executor.execute(() -> handleConversationsResponse(requestData, client));
  }

  public static void handleConversationsResponse(RequestData requestData, MilatroClient client) {
    requestData.parseData();
    try {
      int requestId = requestData.getInt("requestId");
      int r = requestData.getInt("r");
      // The callback is looked up but not removed here. A null callback still lets the
      // conversation be built and saved; only the report is skipped.
      CallbackListener callback = client.callbackListeners.get(requestId);
      ChatDatabase database = ChatDatabase.getInstance(client.context);
      if (r == 0) {
        JSONArray conversations = requestData.getArray("conversations");
        // Only the first entry is read. A missing or empty array leads to the -3 error further
        // down.
        if (!JsonUtils.isEmptyArray(conversations)) {
          JSONObject convJson = conversations.getJSONObject(0);
          String convId = convJson.optString("convId");
          String localDbId = convJson.optString("localDbId");
          int unReadCount = convJson.optInt("unread");
          long updateAt = convJson.optLong("lastUpdate");
          long createAt = convJson.optLong("created");
          String creator = convJson.optString("creator");
          boolean isGroup = convJson.optBoolean("isGroup");
          // A one-to-one conversation is always distinct. A group is distinct unless the reply
          // sets isDistinct to false.
          boolean isDistinct = isGroup ? convJson.optBoolean("isDistinct", true) : true;
          String lastMsgSender = convJson.optString("lastMsgSender");
          String lastSenderName = "";
          String lastSenderAvatarUrl = "";
          // lastMsgSenderInfo fills in the sender's name and avatar. It supplies the sender id
          // only when lastMsgSender was blank.
          JSONObject lastSenderJson = convJson.optJSONObject("lastMsgSenderInfo");
          if (lastSenderJson != null) {
            if (JsonUtils.isBlank(lastMsgSender)) {
              lastMsgSender = lastSenderJson.optString("user");
            }
            lastSenderName = lastSenderJson.optString("display_name");
            lastSenderAvatarUrl = lastSenderJson.optString("avatar_url");
          }
          String name = convJson.optString("convName");
          JSONArray participants = convJson.optJSONArray("participants");
          long convLastSeq = convJson.optLong("convLastSeq");
          long lastMsgSeqReceived = convJson.optLong("lastMsgSeqReceived");
          String pinnedMsgId = convJson.optString("pinMsgId", "");
          ChannelType channelType = ChannelType.getType(convJson.optInt("channelType"));
          boolean isEnded = convJson.optBoolean("ended");
          // The state starts as LEFT and becomes DEFAULT only if the current user appears among
          // the participants.
          Conversation.State state = Conversation.State.LEFT;
          String oaId = convJson.optString("oaId");
          String customData = convJson.optString("customData");

          long lastMsgTimeCreate = convJson.optLong("lastTimeNewMsg");
          Message.Type lastMsgType = Message.Type.getType(convJson.optInt("lastMsgType"));
          String lastMessageId = convJson.optString("lastMsgId");
          // SENT is the starting state for an own message and is raised to DELIVERED or READ
          // below.
          Message.State lastMsgState = Message.State.SENT;
          String text = "";

          JSONObject msgJson = convJson.optJSONObject("lastMsg");
          Conversation conversation = new Conversation();
          conversation.id = convId;
          conversation.localId = localDbId;
          conversation.totalUnread = unReadCount;
          conversation.updateAt = updateAt;
          conversation.group = isGroup;
          conversation.distinct = isDistinct;
          conversation.setName(name);
          conversation.lastSequence = convLastSeq;
          conversation.lastMsgSeqReceived = lastMsgSeqReceived;
          conversation.pinnedMsgId = pinnedMsgId;
          conversation.channelType = channelType;
          conversation.ended = isEnded;
          conversation.oaId = oaId;
          conversation.customData = customData;
          conversation.creator = creator;
          conversation.createAt = createAt;
          conversation.clientId = client.getUserId();
          ArrayList<User> users = new ArrayList<>();
          // These hold the highest delivered and seen sequences over the other participants, and
          // the current user's highest seen sequence. Each stays 0 when no participant qualifies.
          long othersSeen = 0;
          long otherDelivered = 0;
          long meSeen = 0;

          if (!JsonUtils.isEmptyArray(participants)) {
            for (int i = 0; i < participants.length(); i++) {
              JSONObject participantJson = participants.getJSONObject(i);
              String userId = participantJson.optString("user");
              String displayName = participantJson.optString("displayName", "");
              String avatarUrl = participantJson.optString("avatarUrl", "");
              String role = participantJson.optString("role");
              // lastReceivedSeq holds the participant's lastMsgSeqReceived and lastSeenSeq holds
              // lastMsgSeqSeen. The setters below keep that pairing.
              long lastReceivedSeq = participantJson.optLong("lastMsgSeqReceived");
              long lastSeenSeq = participantJson.optLong("lastMsgSeqSeen");

              User user = new User(userId);
              user.setName(displayName);
              user.setAvatarUrl(avatarUrl);
              user.setRole(User.Role.getRole(role));
              user.setLastMsgSeqReceived(lastReceivedSeq);
              user.setLastMsgSeqSeen(lastSeenSeq);
              users.add(user);
              // Participant data fills in the last sender's name or avatar only where
              // lastMsgSenderInfo left them blank.
              if (userId.equals(lastMsgSender)) {
                if (JsonUtils.isBlank(lastSenderName)) {
                  lastSenderName = displayName;
                }

                if (JsonUtils.isBlank(lastSenderAvatarUrl)) {
                  lastSenderAvatarUrl = avatarUrl;
                }
              }

              if (userId.equals(client.getUserId())) {
                conversation.lastMsgSeqSeen = lastSeenSeq;
                conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                state = Conversation.State.DEFAULT;
              }

              // Example: two other participants with received 7 and 9 and seen 5 and 8 give
              // otherDelivered 9 and othersSeen 8.
              if (!userId.equals(client.getUserId())) {
                if (lastReceivedSeq > otherDelivered) {
                  otherDelivered = lastReceivedSeq;
                }

                if (lastSeenSeq > othersSeen) {
                  othersSeen = lastSeenSeq;
                }
              } else if (lastSeenSeq > meSeen) {
                meSeen = lastSeenSeq;
              }
            }
          }

          // First pass. An incoming message is DELIVERED, or READ once the current user has seen
          // up to convLastSeq. An own message is SENT, DELIVERED or READ, found by comparing
          // convLastSeq with the others' maxima. With convLastSeq 9, otherDelivered 9 and
          // othersSeen 8, an own message ends DELIVERED.
          Message.State msgState;
          if (!lastMsgSender.equals(client.getUserId())) {
            msgState = Message.State.DELIVERED;
            if (convLastSeq <= meSeen) {
              msgState = Message.State.READ;
            }
          } else {
            if (convLastSeq <= otherDelivered) {
              lastMsgState = Message.State.DELIVERED;
            }
            msgState = lastMsgState;
            if (convLastSeq <= othersSeen) {
              msgState = Message.State.READ;
            }
          }

          conversation.participants = users;
          conversation.state = state;
          User lastSender = new User(lastMsgSender);
          lastSender.setName(lastSenderName);
          lastSender.setAvatarUrl(lastSenderAvatarUrl);

          Message lastMsg = null;
          // Without a lastMsg object no Message is built, lastMessage stays null, and the computed
          // state is never applied.
          if (msgJson != null) {
            double lat = 0, lon = 0;
            String url = "", filename = "", thumbnailUrl = "", stickerCategory = "", stickerName = "", contact = "";
            long length = 0;
            int duration = 0;
            float ratio = 0F;
            // content is preferred, and text is the fallback when content is blank.
            text = msgJson.optString("content", "");
            if (JsonUtils.isBlank(text)) {
              text = msgJson.optString("text");
            }
            switch (lastMsgType) {
              case RATING:
              case NOTIFICATION:
              case CREATE_CONVERSATION:
              case RENAME_CONVERSATION:
                // These types keep the whole lastMsg JSON as their text instead of the content
                // string.
                text = msgJson.toString();
                break;
              case LOCATION: {
                JSONObject locationJson = msgJson.optJSONObject("location");
                if (locationJson != null) {
                  lat = locationJson.optDouble("lat");
                  lon = locationJson.optDouble("lon");
                }
                break;
              }
              case CONTACT: {
                JSONObject contactJson = msgJson.optJSONObject("contact");
                if (contactJson != null) {
                  contact = contactJson.optString("vcard");
                }
                break;
              }
              case PHOTO: {
                JSONObject photoJson = msgJson.optJSONObject("photo");
                if (photoJson != null) {
                  ratio = (float) photoJson.optDouble("ratio", 0);
                  url = photoJson.optString("filePath");
                  thumbnailUrl = photoJson.optString("thumbnail");
                }
                break;
              }
              case VIDEO: {
                JSONObject videoJson = msgJson.optJSONObject("video");
                if (videoJson != null) {
                  ratio = (float) videoJson.optDouble("ratio", 0);
                  url = videoJson.optString("filePath");
                  duration = videoJson.optInt("duration");
                  thumbnailUrl = videoJson.optString("thumbnail");
                }
                break;
              }
              case AUDIO: {
                JSONObject audioJson = msgJson.optJSONObject("audio");
                if (audioJson != null) {
                  url = audioJson.optString("filePath");
                  duration = audioJson.optInt("duration");
                }
                break;
              }
              case FILE: {
                JSONObject fileJson = msgJson.optJSONObject("file");
                if (fileJson != null) {
                  url = fileJson.optString("filePath");
                  filename = fileJson.optString("filename");
                  length = fileJson.optLong("length");
                }
                break;
              }
              case STICKER: {
                JSONObject stickerJson = msgJson.optJSONObject("sticker");
                if (stickerJson != null) {
                  stickerCategory = stickerJson.optString("category");
                  stickerName = stickerJson.optString("name");
                }
                break;
              }
              default:
                break;
            }
            // Fields that the matching case did not set keep their initial values, such as an
            // empty URL, a ratio of 0 or a duration of 0.
            lastMsg = new Message();
            lastMsg.conversationId = convId;
            lastMsg.conversationLocalId = localDbId;
            lastMsg.id = lastMessageId;
            lastMsg.setCreatedAt(lastMsgTimeCreate);
            lastMsg.sender = lastSender;
            lastMsg.sequence = convLastSeq;
            lastMsg.text = text;
            lastMsg.type = lastMsgType;
            lastMsg.setLatitude(lat);
            lastMsg.setLongitude(lon);
            lastMsg.setFileUrl(url);
            lastMsg.setThumbnailUrl(thumbnailUrl);
            lastMsg.setDuration(duration);
            lastMsg.setImageRatio(ratio);
            lastMsg.setContact(contact);
            lastMsg.setFileName(filename);
            lastMsg.setFileLength(length);
            lastMsg.clientId = client.getUserId();
            lastMsg.setStickerCategory(stickerCategory);
            lastMsg.setStickerName(stickerName);
          }

          if (lastMsg != null) {
            // metadata is attached as custom data only when it is a JSON object.
            JSONObject metadataJson = msgJson.optJSONObject("metadata");
            if (metadataJson != null) {
              lastMsg.setCustomData(metadataJson);
            }
          }

          conversation.lastTimeNewMsg = lastMsgTimeCreate;
          conversation.text = text;
          // The raw lastMsg JSON is kept as a string, or as an empty string when it is absent.
          conversation.lastMsg = msgJson != null ? msgJson.toString() : "";
          // Overrides the state from the first pass. An incoming message resets to DELIVERED. An
          // own message keeps READ, else becomes DELIVERED once convLastSeq <= otherDelivered.
          if (!lastMsgSender.equals(client.getUserId())) {
            // Example: an incoming message with convLastSeq 9 and lastMsgSeqSeen 9 ends READ after
            // the check below. With lastMsgSeqSeen 8 it stays DELIVERED.
            msgState = Message.State.DELIVERED;
            if (lastMsg != null) {
              lastMsg.msgType = Message.MsgType.RECEIVE;
            }
          } else {
            if (lastMsg != null) {
              lastMsg.msgType = Message.MsgType.SEND;
            }
            if (msgState != Message.State.READ && convLastSeq <= otherDelivered) {
              msgState = Message.State.DELIVERED;
            }
          }

          // READ is decided last for an incoming message, by comparing against the current user's
          // copied seen sequence.
          if (!lastMsgSender.equals(client.getUserId()) && convLastSeq <= conversation.lastMsgSeqSeen) {
            msgState = Message.State.READ;
          }

          if (lastMsg != null) {
            lastMsg.setState(msgState);
          }

          conversation.lastMessage = lastMsg;

          // The save runs later on databaseExecutor, so the callback below can run before the
          // conversation is stored.
          client.databaseExecutor.execute(
              () -> database.saveConversation(conversation, client.getUserId()));

          if (callback != null) {
            callback.onSuccess(conversation);
          }
        } else if (callback != null) {
          // -3 marks a successful reply that carried no conversation.
          callback.onError(new MilatroError(-3, "No conversation found."));
        }
      } else if (callback != null) {
        // Any nonzero r is passed on unchanged as the error code.
        callback.onError(new MilatroError(r, "Failed to get conversations."));
      }
    } catch (JSONException ex) {
      // A JSONException, for example from a participants entry that is not an object, is logged,
      // and no callback is made.
      Logger.getLogger(GetConversationsHandler.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
