/*
 * Turns a server reply listing conversations into Conversation objects, each with its participants
 * and an optional last Message, and reports them to the callback registered under the reply's
 * requestId. handle queues loadConversations on client.executor, and saving is queued again on
 * client.databaseExecutor through saveConversations. The callback can therefore run before or
 * while the database writes happen, and both get the same list object. The last message's delivery
 * state is worked out from the participants' received and seen sequence numbers.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetConversationsHandler2 extends RequestHandler {

	@Override
	public final void handle(final RequestData req, final MilatroClient client) {
		client.executor.execute(() -> loadConversations(req, client));
	}

	/**
	 * Builds Conversation objects from the server list, passes them to the callback and hands them
	 * to client.databaseExecutor for saving. Only JSONException is caught, so one malformed entry drops the whole
	 * reply and the callback is not called. A nonzero r reports a fixed message.
	 */
	public static void loadConversations(RequestData data, MilatroClient client) {
		data.parseData();
		try {
			// getInt throws if r or requestId is absent, so such a reply is logged and no callback
			// of either kind runs.
			int r = data.getInt("r");
			Integer requestId = data.getInt("requestId");
			// The callback may be null; both the success and the error path check for it before
			// use.
			CallbackListener<List<Conversation>> callback = client.callbackListeners.get(requestId);
			if (r == 0) {
				// Fetched once per reply and captured by the save task queued after the loop.
				ChatDatabase db = ChatDatabase.getInstance(client.context);
				JSONArray listConvs = data.getArray("listConvs");
				final ArrayList<Conversation> conversations = new ArrayList<>();
				// When JsonUtils.isEmptyArray reports the list empty, no save task is queued, but
				// the callback still gets an empty list.
				if (!JsonUtils.isEmptyArray(listConvs)) {
					for (int i = 0; i < listConvs.length(); i++) {
						JSONObject convObject = listConvs.getJSONObject(i);

						String convId = convObject.optString("convId");
						String localDbId = convObject.optString("localDbId");
						int unread = convObject.optInt("unread");
						long lastUpdate = convObject.optLong("lastUpdate");
						long created = convObject.optLong("created");
						String creator = convObject.optString("creator");
						boolean isGroup = convObject.optBoolean("isGroup");
						// Non-group conversations are always distinct; a group is distinct unless
						// isDistinct is sent as false, since the default passed here is true.
						boolean isDistinct = !isGroup ? true : convObject.optBoolean("isDistinct", true);
						String lastMsgSender = convObject.optString("lastMsgSender");
						String lastMsgSenderName = "";
						String lastMsgSenderAvatarUrl = "";

						// Sender info from this object wins: its name and avatar are taken first,
						// and the participant loop only fills them if they are still blank. Its
						// user field is used only when lastMsgSender is blank.
						JSONObject lastMsgSenderInfo = convObject.optJSONObject("lastMsgSenderInfo");
						if (lastMsgSenderInfo != null) {
							if (JsonUtils.isBlank(lastMsgSender)) {
								lastMsgSender = lastMsgSenderInfo.optString("user");
							}
							lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
							lastMsgSenderAvatarUrl = lastMsgSenderInfo.optString("avatar_url");
						}
						String convName = convObject.optString("convName");
						JSONArray participantArray = convObject.optJSONArray("participants");
						long convLastSeq = convObject.optLong("convLastSeq");
						long lastMsgSeqReceived = convObject.optLong("lastMsgSeqReceived");
						String pinMsgId = convObject.optString("pinMsgId", "");
						ChannelType channelType = ChannelType.getType(convObject.optInt("channelType"));
						boolean ended = convObject.optBoolean("ended");
						// Starts as LEFT and becomes DEFAULT only if the current user is found
						// among the participants, so a conversation with no participant list stays
						// LEFT.
						Conversation.State state = Conversation.State.LEFT;
						String oaId = convObject.optString("oaId");
						String customData = convObject.optString("customData");
						long lastTimeNewMsg = convObject.optLong("lastTimeNewMsg");

						Message.Type lastMsgType = Message.Type.getType(convObject.optInt("lastMsgType"));
						String lastMsgId = convObject.optString("lastMsgId");
						// SENT survives only for a message the current user sent whose convLastSeq
						// is above every other participant's received and seen values.
						Message.State lastMsgState = Message.State.SENT;

						String lastMsgText = "";
						Message lastMsg = null;

						JSONObject lastMsgObj = convObject.optJSONObject("lastMsg");

						Conversation conv = new Conversation();
						conv.id = convId;
						conv.localId = localDbId;
						conv.totalUnread = unread;
						conv.updateAt = lastUpdate;
						conv.group = isGroup;
						conv.distinct = isDistinct;
						conv.setName(convName);
						conv.lastSequence = convLastSeq;
						conv.lastMsgSeqReceived = lastMsgSeqReceived;
						conv.pinnedMsgId = pinMsgId;
						conv.channelType = channelType;
						conv.ended = ended;
						conv.oaId = oaId;
						conv.customData = customData;
						conv.creator = creator;
						conv.createAt = created;
						conv.clientId = client.getUserId();

						ArrayList<User> participants = new ArrayList<>();
						// The maxima start at 0 and only grow. Others' values feed the delivered
						// and read checks for sent messages, and the user's own seen value feeds
						// the check for received ones.
						long maxLastMsgSeqReceived = 0;
						long maxLastMsgSeqSeenOfOthers = 0;
						long maxLastMsgSeqSeenOfUser = 0;
						if (!JsonUtils.isEmptyArray(participantArray)) {
							for (int j = 0; j < participantArray.length(); j++) {
								JSONObject participantObj = participantArray.getJSONObject(j);

								String userId = participantObj.optString("user");
								String displayName = participantObj.optString("displayName", "");
								String avatarUrl = participantObj.optString("avatarUrl", "");
								String role = participantObj.optString("role");
								long lastMsgSeqRvd = participantObj.optLong("lastMsgSeqReceived");
								long lastMsgSeqSeen = participantObj.optLong("lastMsgSeqSeen");

								User participant = new User(userId);
								participant.setName(displayName);
								participant.setAvatarUrl(avatarUrl);
								participant.setRole(User.Role.getRole(role));
								participant.setLastMsgSeqReceived(lastMsgSeqRvd);
								participant.setLastMsgSeqSeen(lastMsgSeqSeen);
								participants.add(participant);

								// A participant matching the last sender fills the name and avatar
								// only where lastMsgSenderInfo left them blank.
								if (userId.equals(lastMsgSender)) {
									if (JsonUtils.isBlank(lastMsgSenderName)) {
										lastMsgSenderName = displayName;
									}
									if (JsonUtils.isBlank(lastMsgSenderAvatarUrl)) {
										lastMsgSenderAvatarUrl = avatarUrl;
									}
								}

								if (userId.equals(client.getUserId())) {
									state = Conversation.State.DEFAULT;
									//Mark read for participant me
									conv.lastMsgSeqSeen = lastMsgSeqSeen;
									conv.lastMsgSeqReceived = lastMsgSeqReceived;
								}

								//Get max last msg seq received of others to check delivered.
								if (!userId.equals(client.getUserId())) {
									if (lastMsgSeqRvd > maxLastMsgSeqReceived) {
										maxLastMsgSeqReceived = lastMsgSeqRvd;
									}
									if (lastMsgSeqSeen > maxLastMsgSeqSeenOfOthers) {
										maxLastMsgSeqSeenOfOthers = lastMsgSeqSeen;
									}
								} else {
									if (lastMsgSeqSeen > maxLastMsgSeqSeenOfUser) {
										maxLastMsgSeqSeenOfUser = lastMsgSeqSeen;
									}
								}
							}
						}

						// fromMe decides both the delivery state and whether lastMsg is marked
						// SEND or RECEIVE.
						boolean fromMe = lastMsgSender.equals(client.getUserId());
						if (!fromMe) {
							lastMsgState = Message.State.DELIVERED;
							// Example: convLastSeq 12 with the user's highest seen 12 gives READ,
							// and with 11 it stays DELIVERED.
							if (convLastSeq <= maxLastMsgSeqSeenOfUser) {
								lastMsgState = Message.State.READ;
							}
						} else {
							// Example: convLastSeq 12, others' best received 12 and best seen 10
							// gives DELIVERED, and best seen 12 gives READ. If received is 11 and
							// seen 10, it stays SENT. With convLastSeq 0 the starting maxima of 0
							// already pass both tests.
							if (convLastSeq <= maxLastMsgSeqReceived) {
								lastMsgState = Message.State.DELIVERED;
							}
							if (convLastSeq <= maxLastMsgSeqSeenOfOthers) {
								lastMsgState = Message.State.READ;
							}
						}
						conv.participants = participants;
						conv.state = state;

						// Built even when there is no last message, but only a Message created
						// below refers to it.
						User lastMsgSenderU = new User(lastMsgSender);
						lastMsgSenderU.setName(lastMsgSenderName);
						lastMsgSenderU.setAvatarUrl(lastMsgSenderAvatarUrl);

						// fileUrl carries the file path for photo, video, audio and file messages
						// alike.
						String fileUrl = "";
						String thumbnailUrl = "";
						String fileName = "";
						String contact = "";
						int duration = 0;
						float imageRatio = 0;
						String stickerName = "";
						String stickerCategory = "";
						long fileLength = 0;
						double lat = 0;
						double lon = 0;
						// Without a lastMsg object no Message is built, so conv.lastMessage stays
						// null and conv.text empty.
						if (lastMsgObj != null) {
							String lastMsgStr = lastMsgObj.optString("content", "");
							// content is preferred; text is read when content is missing or blank.
							if (JsonUtils.isBlank(lastMsgStr)) {
								lastMsgStr = lastMsgObj.optString("text");
							}

							switch (lastMsgType) {
								case RENAME_CONVERSATION:
								case NOTIFICATION:
								case CREATE_CONVERSATION:
								case RATING:
									// These types keep the whole last-message JSON as their text
									// rather than the content string.
									lastMsgText = lastMsgObj.toString();
									break;
								case LOCATION:
									lastMsgText = lastMsgStr;
									JSONObject locationJson =  lastMsgObj.optJSONObject("location");
									if (locationJson != null) {
										lat = locationJson.optDouble("lat");
										lon = locationJson.optDouble("lon");
									}
									break;
								case CONTACT:
									lastMsgText = lastMsgStr;
									JSONObject contactJson =  lastMsgObj.optJSONObject("contact");
									if (contactJson != null) {
										contact = contactJson.optString("vcard");
									}
									break;
								case PHOTO:
									lastMsgText = lastMsgStr;
									JSONObject photoJson = lastMsgObj.optJSONObject("photo");
									if (photoJson != null) {
										// ratio defaults to 0 when absent, the same as
										// imageRatio's starting value.
										imageRatio = (float) photoJson.optDouble("ratio", 0);
										fileUrl = photoJson.optString("filePath");
										thumbnailUrl = photoJson.optString("thumbnail");
									}
									break;
								case VIDEO:
									lastMsgText = lastMsgStr;
									JSONObject videoJson = lastMsgObj.optJSONObject("video");
									if (videoJson != null) {
										imageRatio = (float) videoJson.optDouble("ratio", 0);
										fileUrl = videoJson.optString("filePath");
										duration = videoJson.optInt("duration");
										thumbnailUrl = videoJson.optString("thumbnail");
									}
									break;
								case AUDIO:
									lastMsgText = lastMsgStr;
									JSONObject audioJson = lastMsgObj.optJSONObject("audio");
									if (audioJson != null) {
										fileUrl = audioJson.optString("filePath");
										duration = audioJson.optInt("duration");
									}
									break;
								case FILE:
									lastMsgText = lastMsgStr;
									JSONObject fileJson = lastMsgObj.optJSONObject("file");
									if (fileJson != null) {
										fileUrl = fileJson.optString("filePath");
										fileName = fileJson.optString("filename");
										fileLength = fileJson.optLong("length");
									}
									break;
								case STICKER:
									lastMsgText = lastMsgStr;
									JSONObject stickerJson = lastMsgObj.optJSONObject("sticker");
									if (stickerJson != null) {
										stickerCategory = stickerJson.optString("category");
										stickerName = stickerJson.optString("name");
									}
									break;
								// Other types get only the content or text string; every media
								// field keeps its empty or zero default.
								default:
									lastMsgText = lastMsgStr;
									break;
							}

							// Every media field is written whatever the type, with the defaults
							// from above where the type has none.
							lastMsg = new Message();
							lastMsg.conversationId = convId;
							lastMsg.conversationLocalId = localDbId;
							lastMsg.id = lastMsgId;
							lastMsg.setCreatedAt(lastTimeNewMsg);
							lastMsg.sender = lastMsgSenderU;
							lastMsg.sequence = convLastSeq;
							lastMsg.text = lastMsgText;
							lastMsg.type = lastMsgType;

							lastMsg.setLatitude(lat);
							lastMsg.setLongitude(lon);
							lastMsg.setFileUrl(fileUrl);
							lastMsg.setThumbnailUrl(thumbnailUrl);
							lastMsg.setDuration(duration);
							lastMsg.setImageRatio(imageRatio);
							lastMsg.setContact(contact);
							lastMsg.setFileName(fileName);
							lastMsg.setFileLength(fileLength);
							lastMsg.clientId = client.getUserId();

							lastMsg.setStickerCategory(stickerCategory);
							lastMsg.setStickerName(stickerName);
						}
						if (lastMsg != null) {
							// lastMsgObj is non-null here, because lastMsg is only created inside
							// the lastMsgObj branch.
							JSONObject metaData = lastMsgObj.optJSONObject("metadata");
							if (metaData != null) {
								lastMsg.setCustomData(metaData);
							}
						}
						conv.lastTimeNewMsg = lastTimeNewMsg;
						conv.text = lastMsgText;
						// Holds the raw JSON text of the last message, or an empty string when
						// there is none.
						conv.lastMsg = lastMsgObj != null ? lastMsgObj.toString() : "";

						// Final adjustment before the state is written to lastMsg. Received
						// messages are set to DELIVERED, and READ when conv.lastMsgSeqSeen reaches
						// convLastSeq: convLastSeq 10 with lastMsgSeqSeen 10 gives READ, and with 9 it
						// does not.
						// Sent ones keep READ, else become DELIVERED once another participant's
						// received seq reaches it.
						if (!fromMe) {
							// This resets a READ worked out earlier from maxLastMsgSeqSeenOfUser;
							// only the conv.lastMsgSeqSeen test below can make it READ again.
							lastMsgState = Message.State.DELIVERED;
							if (lastMsg != null) {
								lastMsg.msgType = Message.MsgType.RECEIVE;
							}
						} else {
							if (lastMsg != null) {
								lastMsg.msgType = Message.MsgType.SEND;
							}
							if (lastMsgState != Message.State.READ && convLastSeq <= maxLastMsgSeqReceived) {
								lastMsgState = Message.State.DELIVERED;
							}
						}
						if (!fromMe && convLastSeq <= conv.lastMsgSeqSeen) {
							lastMsgState = Message.State.READ;
						}
						if (lastMsg != null) {
							// With no lastMsg, the computed state is discarded.
							lastMsg.setState(lastMsgState);
						}
						conv.lastMessage = lastMsg;
						conversations.add(conv);
					}

					// Queued only after every entry has parsed and before the callback runs,
					// though the writes happen whenever the database executor gets to them.
					client.databaseExecutor.execute(() -> saveConversations(conversations, db, client));
				}
				if (callback != null) {
					callback.onSuccess(conversations);
				}
			} else {
				if (callback != null) {
					// The server's r becomes the error code.
					callback.onError(new MilatroError(r, "Fail to get the conversation info."));
				}
			}
		} catch (JSONException e) {
			Logger.getLogger(GetConversationsHandler2.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Saves entries one at a time on the calling thread; a null or empty list does nothing. Each
	 * save passes the current user id, read when the save runs rather than when the list was
	 * built.
	 */
	public static void saveConversations(List<Conversation> conversations, ChatDatabase db, MilatroClient client) {
		if (conversations != null && !conversations.isEmpty()) {
			for (Conversation conversation : conversations) {
				db.saveConversation(conversation, client.getUserId());
			}
		}
	}
}
