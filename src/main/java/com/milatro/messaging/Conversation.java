/*
 * Holds one chat conversation's fields and turns calls on it into local database work and request
 * packets for the server. Most public methods hand a matching send or load method to
 * client.executor. Each send method takes a new request id from ListenerRegistry and files the
 * caller's listener or callback under that id, in statusListeners or client.callbackListeners. It
 * then builds a RequestData packet that carries the id and this conversation's id. Sending a
 * message also changes shared state in a fixed order: it queues the message insert, fires an
 * INSERT change event, updates the last-message fields on this object, and queues their database
 * update, all before the upload or send begins. The nested enums map stored or wire integers to
 * types, states and ratings.
 */
package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.ChatDatabase;
import unnamed.ListenerRegistry;
import unnamed.ErrorNotifier;
import unnamed.FileUploader;
import unnamed.MessageRequests;
import unnamed.RequestData;
import unnamed.RequestParams;
import unnamed.CommandType;
import unnamed.JsonUtils;

/**
 * Chat conversation model plus the requests that act on it. Public methods check the client on the
 * caller's thread, throwing MilatroException when it is null, and run the work on
 * client.requestExecutor. Database writes are queued on client.databaseExecutor. A packet is only
 * enqueued when client.requestDispatcher is set; otherwise nothing is sent.
 */
public class Conversation implements Serializable, MilatroObject {
    /**
     * Membership state. State.getState turns a stored 1 into LEFT and any other value into
     * DEFAULT.
     */
    public State state;
    public String creator;
    public int dbId;
    /**
     * Server-side id. It goes into every request packet as convId and into the conversation_id
     * column used to find this conversation's rows.
     */
    public String id;
    public String localId;
    /**
     * User id that the local rows are filed under. doSendMessage copies it onto each outgoing
     * message, and updateInDatabase and the local message queries filter by it.
     */
    public String clientId;
    public String name;
    public long createAt;
    public long updateAt;
    public List<User> participants;
    public boolean distinct;
    public boolean group;
    /**
     * Highest message sequence known for the conversation. markAllAsRead refuses to run while it
     * is 0, and deleteConversation uses it as a floor for the sequence it sends.
     */
    public long lastSequence;
    /**
     * Plain string written to the last_message column. It is separate from lastMessage and is not
     * changed when a message is sent from here.
     */
    public String lastMsg;
    public long lastMsgSeqReceived;
    /**
     * Has no getter. In this class only updateInDatabase reads it, and it writes the value to
     * last_msg_seq_seen.
     */
    public long lastMsgSeqSeen = 0;
    public String pinnedMsgId;
    public ChannelType channelType;
    public String oaId;
    public boolean ended;
    public String customData;
    /**
     * Most recent Message object. doSendMessage replaces it, updateInDatabase copies its text,
     * sender, type and state into the conversation row, and the deprecated last-message getters
     * read through it.
     */
    public Message lastMessage;
    public int totalUnread;
    public long lastTimeNewMsg;
    public String text;

    public Conversation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String chatName) {
        name = chatName;
    }

    /**
     * When participants is null this returns a fresh empty list that is not stored, so adding to
     * it does not change the conversation. Otherwise it returns the live field list, and edits to
     * that list do change it.
     */
    public List<User> getParticipants() {
        if (participants == null) {
            return new ArrayList<>();
        } else {
            return participants;
        }
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Gives "" instead of throwing when there is no last message or that message has no sender.
     * The two getters below follow the same nested pattern for name and avatar.
     */
    @Deprecated
    public String getLastMsgSender() {
        return lastMessage != null ? lastMessage.getSender() != null ? lastMessage.getSender().getUserId() : "" : "";
    }

    @Deprecated
    public String getLastMsgSenderName() {
        return lastMessage != null ? lastMessage.getSender() != null ? lastMessage.getSender().getName() : "" : "";
    }

    @Deprecated
    public String getLastMsgSenderAvatar() {
        return lastMessage != null ? lastMessage.getSender() != null ? lastMessage.getSender().getAvatarUrl() : "" : "";
    }

    public String getText() {
        return text;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    /**
     * Falls back to TEXT when there is no last message.
     */
    @Deprecated
    public Message.Type getLastMsgType() {
        return lastMessage != null ? lastMessage.getType() : Message.Type.TEXT;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    /**
     * Gives "" for a missing creator, so callers can compare the result without a null check.
     */
    public String getCreator() {
        return creator != null ? creator : "";
    }

    /**
     * Falls back to INITIALIZE when there is no last message.
     */
    @Deprecated
    public Message.State getLastMsgState() {
        return lastMessage != null ? lastMessage.getState() : Message.State.INITIALIZE;
    }

    public State getState() {
        return state;
    }

    /**
     * Only ChannelType.NORMAL maps to DEFAULT. Every other channel type, and a null channelType,
     * maps to SUPPORT.
     */
    @Deprecated
    public Type getType() {
        return channelType == ChannelType.NORMAL ? Type.DEFAULT : Type.SUPPORT;
    }

    public long getLastSequence() {
        return lastSequence;
    }

    /**
     * Gives "" when there is no last message. getLastMsgCustomData below gives null in the same
     * case.
     */
    @Deprecated
    public String getLastMsgId() {
        return lastMessage != null ? lastMessage.getId() : "";
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getOaId() {
        return oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    /**
     * Turns the custom data into its string form, and returns null when either the last message or
     * its custom data is missing.
     */
    @Deprecated
    public String getLastMsgCustomData() {
        return lastMessage != null ? lastMessage.getCustomData() != null ? lastMessage.getCustomData().toString() : null : null;
    }

    /**
     * Throws MilatroException on the caller's thread when client is null. Otherwise all
     * preparation, storage and sending run later on client.executor.
     */
    public void sendMessage(MilatroClient client, Message msg, StatusListener listener) {
        if (client != null) {
            client.executor.execute(() -> doSendMessage(msg, client, listener));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void doSendMessage(Message msg, MilatroClient client, StatusListener listener) {
        // Ties the message to this conversation and marks it SENDING before it is stored or sent.
        // The insert queued below therefore sees these values.
        msg.clientId = clientId;
        msg.conversationId = id;
        msg.conversationLocalId = localId;
        msg.setState(Message.State.SENDING);
        // Builds the local id as "<deviceId>-message-<millis>". The timestamp is read again on the
        // next lines, so localId and timestamp can differ by a millisecond or more.
        msg.localId = JsonUtils.getDeviceId(client.context) + "-message-" + System.currentTimeMillis();
        // The sender must not be null. updateInDatabase reads its id, name and avatar without
        // checking.
        msg.sender = client.getUser(client.getUserId());
        msg.timestamp = System.currentTimeMillis();
        msg.setCreatedAt(msg.timestamp);
        // Non-media types keep the caller's text. Each media type below replaces it with a label
        // or, for files, with the file name.
        String text = msg.getText();
        Message.Type messageType = msg.getType();
        switch (messageType) {
            case PHOTO:
                text = "Photo";
                if (!JsonUtils.isBlank(msg.getFilePath())) {
                    // The image is resized on disk first, so the aspect ratio and thumbnail
                    // computed next describe the resized file and not the original.
                    JsonUtils.resizeAndSaveImage(msg.getFilePath());

                    // Update aspect ratio of image after resized.
                    msg.setImageRatio(JsonUtils.getImageAspectRatio(msg.getFilePath()));
                    msg.thumbnail = JsonUtils.createThumbnail(msg.getFilePath(), Message.Type.PHOTO);
                }
                break;
            case AUDIO:
                text = "Audio";
                break;
            case VIDEO:
                text = "Video";
                if (!JsonUtils.isBlank(msg.getFilePath())) {
                    // For video the thumbnail must exist first, because the aspect ratio is
                    // measured from the thumbnail image and not from the video file.
                    msg.thumbnail = JsonUtils.createThumbnail(msg.getFilePath(), Message.Type.VIDEO);

                    // Update aspect ratio of video after get thumbnail
                    msg.setImageRatio(JsonUtils.getImageAspectRatio(msg.getThumbnail()));
                }
                break;
            case FILE:
                // Takes the last path segment as the name, for example "/storage/docs/report.pdf"
                // gives "report.pdf". When the path is blank the caller's text is kept and no name
                // or length is set.
                if (!JsonUtils.isBlank(msg.getFilePath())) {
                    String[] filePaths = msg.getFilePath().split("/");
                    text = filePaths[filePaths.length - 1];
                    msg.setFileName(text);

                    // Set file length in bytes
                    msg.setFileLength(new File(msg.getFilePath()).length());
                }
                break;
            case LOCATION:
                text = "Location";
                break;
            case STICKER:
                text = "Sticker";
                break;
            case CONTACT:
                text = "Contact";
                break;
        }
        // This text is what the stored row, the change event and the conversation's last-message
        // text all see.
        msg.text = text;
        // The insert is queued, not run here. The INSERT event below can therefore reach listeners
        // before the row exists in the database.
        client.databaseExecutor.execute(() -> storeMessage(client, msg));
        // The listener is read once into a local so that the null check and the call use the same
        // reference.
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, msg));
        }

        // Update conversation
        updateAt = msg.getCreatedAt();
        lastTimeNewMsg = msg.getCreatedAt();
        // lastMessage must be set before updateInDatabase is queued. That method reads the field
        // when it runs, not when it is queued.
        lastMessage = msg;
        client.databaseExecutor.execute(() -> updateInDatabase(client));

        int requestId;
        // Each request gets a fresh id by incrementing the shared counter under counterLock. Two
        // threads therefore never receive the same value.
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }
        // The message is filed under the request id even when there is no listener, so it can be
        // looked up by that id later.
        client.pendingMessages.put(requestId, msg);

        // Media with no file URL yet go through FileUploader with the same request id. Media that
        // already have a URL, and all other types, are sent at once.
        if (messageType == Message.Type.PHOTO || messageType == Message.Type.AUDIO || messageType == Message.Type.VIDEO || messageType == Message.Type.FILE) {
            if (JsonUtils.isBlank(msg.getFileUrl())) {
                FileUploader.getInstance().uploadInBackground(client, requestId, msg);
            } else {
                MessageRequests.sendChatMessage(client, requestId, msg);
            }
        } else {
            MessageRequests.sendChatMessage(client, requestId, msg);
        }
    }

    /**
     * Static, so it depends only on the client's context. doSendMessage queues it on
     * client.databaseExecutor.
     */
    public static void storeMessage(MilatroClient client, Message message) {
        ChatDatabase.getInstance(client.context).insertMessage(message);
    }

    public void getLocalMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        if (client != null) {
            // Throws on a null client. The database read runs on client.executor and the result
            // reaches only the callback.
            client.executor.execute(() -> loadLocalMessages(client, count, callback));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void loadLocalMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        // Reads at most count recent rows for this conversation, filtered by id and clientId. The
        // returned list must not be null.
        List<Message> messages = ChatDatabase.getInstance(client.context).getRecentMessages(count, id, clientId);
        // An empty result is reported as error -3, "No message found.", and not as an empty
        // success. A null callback means no result is delivered at all.
        if (!messages.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(messages);
            }
        } else {
            if (callback != null) {
                callback.onError(new MilatroError(-3, "No message found."));
            }
        }
    }

    /**
     * Copies the last-message fields into this conversation's row, found by conversation id and
     * clientId. Precondition: lastMessage and its sender are both non-null.
     */
    public final void updateInDatabase(MilatroClient client) {
        ChatDatabase database = ChatDatabase.getInstance(client.context);
        String userId = clientId;
        ContentValues values = new ContentValues();
        values.put("last_update_time", getUpdateAt());
        Message message = getLastMessage();
        // The sender's id, name and avatar are read without checks, so a message with no sender
        // cannot pass through here.
        User sender = message.getSender();
        values.put("last_message_text", message.getText());
        values.put("last_sender_id", sender.getUserId());
        values.put("last_sender_name", sender.getName());
        values.put("last_sender_avatar", sender.getAvatarUrl());
        values.put("last_message_type", message.getType().getValue());
        values.put("last_message_state", message.getState().getValue());
        values.put("last_time_new_message", getLastTimeNewMsg());
        values.put("last_message", getLastMsg());
        values.put("last_msg_seq_received", getLastMsgSeqReceived());
        values.put("last_msg_seq_seen", lastMsgSeqSeen);
        values.put("pinned_msg_id", getPinnedMsgId());
        // last_update_time is put a second time with the same value. ContentValues keeps one entry
        // per key, so the row receives one value.
        values.put("last_update_time", getUpdateAt());
        SQLiteDatabase db = database.writableDatabase;
        // String.valueOf turns a null id into the text "null", so a conversation with no server id
        // matches only rows whose id is that text.
        db.update("conversations", values, "conversation_id = ? AND user_id = ?", new String[]{String.valueOf(getId()), userId});
    }

    /**
     * getLastMessage
     * Get last message of conversation
     *
     * @param context Context
     * @return Last message
     */
    public Message getLastMessage(Context context) {
        // Unlike the getLastMessage() getter, this one reads the database. It returns the latest
        // stored message for this id and clientId rather than the in-memory field.
        return ChatDatabase.getInstance(context).getLatestMessage(id, clientId);
    }

    public void addParticipants(MilatroClient client, List<User> userIds, CallbackListener<List<User>> callback) {
        if (client != null) {
            // Throws on a null client. sendAddParticipants builds and queues the request on
            // client.executor.
            client.executor.execute(() -> sendAddParticipants(callback, client, userIds));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void removeParticipants(MilatroClient client, List<User> userIds, CallbackListener<List<User>> callback) {
        if (client != null) {
            // Throws on a null client. sendRemoveParticipants builds and queues the request on
            // client.executor.
            client.executor.execute(() -> sendRemoveParticipants(callback, client, userIds));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Collects each message's id into a JSONArray and delegates. An empty or null list only
     * notifies the listener with -3, and in that case a null client is not checked and nothing
     * throws.
     */
    @Deprecated
    public void deleteMessages(MilatroClient client, List<Message> messages, StatusListener listener) {
        if (messages != null && !messages.isEmpty()) {
            JSONArray messageIds = new JSONArray();
            for (Message msg : messages) {
                messageIds.put(msg.getId());
            }
            deleteMessages(client, messageIds, listener);
        } else {
            if (listener != null) {
                ErrorNotifier.notifyError(-3, "Message list is empty", listener);

            }
        }
    }

    public void deleteMessages(MilatroClient client, JSONArray msgIds, StatusListener listener) {
        if (client != null) {
            // The empty-list check runs on the caller's thread, so error -3 is reported without
            // touching the executor.
            if (JsonUtils.isEmptyArray(msgIds)) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-3, "Message id list is empty", listener);
                }
            } else {
                client.executor.execute(() -> sendDeleteMessages(listener, client, msgIds));
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void updateConversation(MilatroClient client, String chatName, String groupChatAvatar, StatusListener listener) {
        if (client != null) {
            // A null chatName or avatar is allowed. sendUpdateRequest leaves that key out of the
            // packet but still sets the local name to the given value.
            client.executor.execute(() -> sendUpdateRequest(listener, chatName, client, groupChatAvatar));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void delete(MilatroClient client, StatusListener listener) {
        if (client != null) {
            // deleteConversation decides between the group path, which is local only, and the
            // server request path for other conversations.
            client.executor.execute(() -> deleteConversation(client, listener));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void deleteConversation(MilatroClient client, StatusListener listener) {
        // A group conversation is never deleted through the server here. It is only removed
        // locally, and only after the current user has left it.
        if (group) {
            List<String> participantIds = new ArrayList<>();
            // participants must be non-null on this path; the loop reads it without the
            // getParticipants fallback.
            for (User participant : participants) {
                participantIds.add(participant.getUserId());
            }
            // If the current user is still listed, the method reports -3 and returns before
            // anything is deleted or any event fires.
            if (participantIds.contains(client.getUserId())) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-3, "Delete conversation failed. The conversation is group and User has not yet left the room.", listener);
                }
                return;
            }
            // The row removal is queued, while the DELETE event and onSuccess fire at once.
            // Listeners can therefore hear of the delete before the row is gone.
            client.databaseExecutor.execute(() -> deleteFromDatabase(client));

            ChangeEventListener changeEventListener = client.changeEventListener;
            if (changeEventListener != null) {
                changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, this));
            }

            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // A non-group conversation is deleted by a server request carrying the highest message
            // sequence known from either the database or the lastSequence field.
            long lastMsgSequence = 0;

            // Find last message sequence in db.
            String sql = "SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1";
            // Reads the newest stored sequence for this conversation and clientId. With no rows
            // lastMsgSequence stays 0, and the cursor is closed whenever one was returned.
            Cursor cursor = ChatDatabase.getInstance(client.context).readableDatabase.rawQuery(sql, new String[]{id, clientId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastMsgSequence = cursor.getLong(0);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Takes the larger of the two values. For example, stored 40 with lastSequence 42
            // sends 42, stored 50 with lastSequence 42 sends 50, and no stored rows sends
            // lastSequence.
            if (lastMsgSequence < lastSequence) {
                lastMsgSequence = lastSequence;
            }

            int requestId;
            synchronized (ListenerRegistry.counterLock) {
                ListenerRegistry.lastRequestId++;
                requestId = ListenerRegistry.lastRequestId;
            }

            if (listener != null) {
                ListenerRegistry.statusListeners.put(requestId, listener);
            }

            // This path does not touch the local database or fire an event. It only queues
            // CHAT_DELETE_CONVERSATION with requestId, seq and convId.
            RequestData packet = new RequestData(CommandType.CHAT_DELETE_CONVERSATION);
            packet.put("requestId", requestId);
            packet.put("seq", lastMsgSequence);
            packet.put("convId", id);
            if (client.requestDispatcher != null) {
                client.requestDispatcher.enqueue(packet);
            }
        }
    }

    /**
     * Keys the delete by client.getUserId(), whereas updateInDatabase keys by the clientId field.
     * Both must match for the same row to be affected.
     */
    public final void deleteFromDatabase(MilatroClient client) {
        ChatDatabase database = ChatDatabase.getInstance(client.context);
        String userId = client.getUserId();
        database.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{id, userId});
    }

    public void endChat(MilatroClient client, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. sendEndChat queues an END_CHAT packet that carries only the
            // request id and conversation id.
            client.executor.execute(() -> sendEndChat(listener, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void rateChat(MilatroClient client, String comment, Rating rating, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. rating must be non-null because sendRateChat reads its
            // value.
            client.executor.execute(() -> sendRateChat(listener, client, comment, rating));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    @Deprecated
    public void setAsAdmin(MilatroClient client, String participantId, StatusListener listener) {
        // Same as setRole with ADMIN. setAsMember below does the same with MEMBER.
        setRole(client, participantId, User.Role.ADMIN, listener);
    }

    @Deprecated
    public void setAsMember(MilatroClient client, String participantId, StatusListener listener) {
        setRole(client, participantId, User.Role.MEMBER, listener);
    }

    public void setRole(MilatroClient client, String participantId, User.Role role, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. role must be non-null because sendSetRole reads its value.
            client.executor.execute(() -> sendSetRole(listener, client, participantId, role));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getMessages(MilatroClient client, String[] messageIds, CallbackListener<List<Message>> listener) {
        if (client != null) {
            // messageIds must be non-null. sendGetMessagesInfo joins them into one comma-separated
            // string.
            client.executor.execute(() -> sendGetMessagesInfo(listener, client, messageIds));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void transferTo(MilatroClient client, String supportId, String customerId, String customerName, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. On a NORMAL channel sendTransferRequest reports -1 instead
            // of sending.
            client.executor.execute(() -> sendTransferRequest(listener, client, supportId, customerId, customerName));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void beginTyping(MilatroClient client, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. The typing packets also carry the current user's id, taken
            // from the client.
            client.executor.execute(() -> sendBeginTyping(listener, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void endTyping(MilatroClient client, StatusListener listener) {
        if (client != null) {
            client.executor.execute(() -> sendEndTyping(listener, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void sendChatTranscriptTo(MilatroClient client, String email, String domain, StatusListener listener) {
        if (client != null) {
            // Throws on a null client. Email and domain are passed to the packet as given, without
            // checks here.
            client.executor.execute(() -> sendTranscriptRequest(listener, client, email, domain));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void getAttachmentMessages(MilatroClient client, Message.Type messageType, long createdBefore, int count, CallbackListener<List<Message>> callback) {
        if (client != null) {
            // messageType must be non-null. createdBefore is sent as createdSmaller and count as
            // limit.
            client.executor.execute(() -> sendAttachmentsRequest(callback, client, messageType, createdBefore, count));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public void continueChatting(MilatroClient client, CallbackListener<Conversation> callback) {
        if (client != null) {
            // Throws on a null client. The reply is handled by a ContinueChattingListener that
            // wraps this conversation and the callback.
            client.executor.execute(() -> sendContinueChatting(client, callback));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Loads the newest messages in a Conversation up to a specified count. These messages are returned to the
     * callback.
     *
     * @param client   MilatroClient instance
     * @param count    The number of message to get
     * @param callback The callback handler to invoke with the loaded messages
     */
    public void getLastMessages(MilatroClient client, int count, CallbackListener<List<Message>> callback) {
        // Uses false for all three ignore flags. The short forms of getMessagesAfter and
        // getMessagesBefore below do the same.
        getLastMessages(client, count, false, false, false, callback);
    }

    /**
     * Loads the newest messages in a Conversation up to a specified count. These messages are returned to the
     * callback.
     *
     * @param client       MilatroClient instance
     * @param count        The number of message to get
     * @param ignorePin    Whether to ignore pinned status
     * @param ignoreHidden Whether to ignore hidden status
     * @param ignoreRemove Whether to ignore deleted status
     * @param callback     The callback handler to invoke with the loaded messages
     */
    public void getLastMessages(MilatroClient client, int count, boolean ignorePin, boolean ignoreHidden, boolean ignoreRemove, CallbackListener<List<Message>> callback) {
        if (client != null) {
            // Throws on a null client. The request is built on client.executor by
            // sendLastMessages.
            client.executor.execute(() -> sendLastMessages(callback, client, ignorePin, ignoreHidden, count, ignoreRemove));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Loads messages in a Conversation after a specified message sequence up to a count. These messages are returned to the
     * callback.
     *
     * @param client    MilatroClient instance
     * @param sequence  The sequence of the message after which messages will be loaded.
     * @param count     The number of message to get
     * @param callback  The callback handler to invoke with the loaded messages
     */
    public void getMessagesAfter(MilatroClient client, long sequence, int count, CallbackListener<List<Message>> callback) {
        getMessagesAfter(client, sequence, count, false, false, false, callback);
    }

    /**
     * Loads messages in a Conversation after a specified message sequence up to a count. These messages are returned to the
     * callback.
     *
     * @param client       MilatroClient instance
     * @param sequence     The sequence of the message after which messages will be loaded.
     * @param count        The number of message to get
     * @param ignorePin    Whether to ignore pinned status
     * @param ignoreHidden Whether to ignore hidden status
     * @param ignoreRemove Whether to ignore deleted status
     * @param callback     The callback handler to invoke with the loaded messages
     */
    public void getMessagesAfter(MilatroClient client, long sequence, int count, boolean ignorePin, boolean ignoreHidden, boolean ignoreRemove, CallbackListener<List<Message>> callback) {
        if (client != null) {
            // Throws on a null client. The request is built on client.executor by
            // sendMessagesAfter.
            client.executor.execute(() -> sendMessagesAfter(callback, client, ignorePin, ignoreHidden, sequence, count, ignoreRemove));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Loads messages in a Conversation before a specified message sequence up to a count. These messages are returned to the
     * callback.
     *
     * @param client    MilatroClient instance
     * @param sequence  The sequence of the message before which messages will be loaded.
     * @param count     The number of message to get
     * @param callback  The callback handler to invoke with the loaded messages
     */
    public void getMessagesBefore(MilatroClient client, long sequence, int count, CallbackListener<List<Message>> callback) {
        getMessagesBefore(client, sequence, count, false, false, false, callback);
    }

    /**
     * Loads messages in a Conversation before a specified message sequence up to a count. These messages are returned to the
     * callback.
     *
     * @param client       MilatroClient instance
     * @param sequence     The sequence of the message before which messages will be loaded.
     * @param count        The number of message to get
     * @param ignorePin    Whether to ignore pinned status
     * @param ignoreHidden Whether to ignore hidden status
     * @param ignoreRemove Whether to ignore deleted status
     * @param callback     The callback handler to invoke with the loaded messages
     */
    public void getMessagesBefore(MilatroClient client, long sequence, int count, boolean ignorePin, boolean ignoreHidden, boolean ignoreRemove, CallbackListener<List<Message>> callback) {
        if (client != null) {
            // Throws on a null client. The request is built on client.executor by
            // sendMessagesBefore.
            client.executor.execute(() -> sendMessagesBefore(callback, client, ignorePin, ignoreHidden, sequence, count, ignoreRemove));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void sendMessagesBefore(CallbackListener<List<Message>> callback, MilatroClient client, boolean ignorePin, boolean ignoreHidden, long sequence, int count, boolean ignoreRemove) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            // The callback is filed in the client's own callbackListeners map, not in
            // ListenerRegistry.statusListeners, which holds StatusListener requests.
            client.callbackListeners.put(requestId, callback);
        }
        // Asks for the range from 0 up to sequence, newest first. For example, sequence 100 with
        // count 20 asks for the 20 highest sequences at or below the bound. The pin and hidden
        // flags go as 1 or 0 and ignoreRemove as a boolean.
        MessageRequests.loadMessages(requestId, client, id, 0L, sequence, count, "DESC", ignorePin ? 1 : 0, ignoreHidden ? 1 : 0, ignoreRemove);
    }

    public final void sendMessagesAfter(CallbackListener<List<Message>> callback, MilatroClient client, boolean ignorePin, boolean ignoreHidden, long sequence, int count, boolean ignoreRemove) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }
        // Asks for the range from sequence up to Long.MAX_VALUE, oldest first, so a page continues
        // forward from the given sequence.
        MessageRequests.loadMessages(requestId, client, id, sequence, Long.MAX_VALUE, count, "ASC", ignorePin ? 1 : 0, ignoreHidden ? 1 : 0, ignoreRemove);
    }

    public final void sendLastMessages(CallbackListener<List<Message>> callback, MilatroClient client, boolean ignorePin, boolean ignoreHidden, int count, boolean ignoreRemove) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }
        // Uses the widest range, from 0 to Long.MAX_VALUE, in descending order, so only count
        // limits the result to the newest messages.
        MessageRequests.loadMessages(requestId, client, id, 0L, Long.MAX_VALUE, count, "DESC", ignorePin ? 1 : 0, ignoreHidden ? 1 : 0, ignoreRemove);
    }

    public void markAllAsRead(MilatroClient client, StatusListener listener) {
        if (client != null) {
            // Needs a server id and a known last message sequence
            if (id == null || lastSequence == 0) {
                // Fails with -1 on the caller's thread before any executor work. This happens when
                // there is no server id or no known sequence.
                ErrorNotifier.notifyError(-1, "Conversation's id is null or message sequence is undefined.", listener);
                return;
            }
            client.executor.execute(() -> sendMarkAllAsRead(listener, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void sendMarkAllAsRead(StatusListener listener, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        // Looks up the newest stored message by client.getUserId() and files it under the request
        // id. Whatever getLatestMessage returns, including no message, is stored as is.
        Message latestMessage = ChatDatabase.getInstance(client.context).getLatestMessage(id, client.getUserId());
        client.pendingMessages.put(requestId, latestMessage);
        RequestData packet = new RequestData(CommandType.CHAT_MESSAGE_REPORT);
        // The reported sequence and timestamp come from this object's fields, not from the
        // database message looked up above.
        packet.put("lastMsgSeq", getLastSequence());
        packet.put("lastMsgTimestamp", getLastTimeNewMsg());
        packet.put("status", 2);
        packet.put("convId", getId());
        packet.put("requestId", requestId);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    /**
     * Revoke {@link Message} with id or list
     *
     * @param client     {@link MilatroClient}
     * @param messageIds list id of message to revoke
     * @param hide       value sent as the request's delete flag
     * @param listener   StatusListener
     */
    public void revokeMessages(MilatroClient client, List<String> messageIds, boolean hide, StatusListener listener) {
        if (client != null) {
            // A null or empty id list reports -1 without using the executor.
            if (messageIds == null || messageIds.isEmpty()) {
                ErrorNotifier.notifyError(-1, "No message id found.", listener);
                return;
            }
            client.executor.execute(() -> sendRevokeMessages(listener, messageIds, client, hide));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    public final void sendRevokeMessages(StatusListener listener, List<String> messageIds, MilatroClient client, boolean hide) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        JSONArray jsonArray = new JSONArray();
        // The loop variable shadows the field id only inside the loop; the id put below still
        // reads this.id.
        for (String id : messageIds) {
            jsonArray.put(id);
        }
        RequestData packet = new RequestData(CommandType.CHAT_REVOKE_MESSAGE);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        packet.put("msgIds", jsonArray);
        // The hide flag goes out as delete 1 when true and 0 when false.
        packet.put("delete", hide ? 1 : 0);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendContinueChatting(MilatroClient client, CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        // A listener is registered even when callback is null, because the wrapper needs this
        // conversation and the client to handle the reply.
        ListenerRegistry.statusListeners.put(requestId, new ContinueChattingListener(this, client, callback));

        RequestData packet = new RequestData(CommandType.AGENT_CONTINUE_CHATTING);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendAttachmentsRequest(CallbackListener<List<Message>> callback, MilatroClient client, Message.Type messageType, long createdBefore, int maxCount) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }
        RequestData packet = new RequestData(CommandType.CHAT_CONVERSATION_ATTACHMENT);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // Sends the type's numeric value, so messageType cannot be null.
        packet.put("msgType", messageType.getValue());
        packet.put("createdSmaller", createdBefore);
        packet.put("limit", maxCount);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendTranscriptRequest(StatusListener listener, MilatroClient client, String email, String domain) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData packet = new RequestData(CommandType.CHAT_SEND_TRANSCRIPT);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // Email and domain are always put, even when they are null or blank.
        packet.put("email", email);
        packet.put("domain", domain);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendBeginTyping(StatusListener listener, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData packet = new RequestData(CommandType.CHAT_USER_BEGIN_TYPING);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // Identifies the typing user by the client's current user id, not by clientId.
        packet.put("userId", client.getUserId());
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendEndTyping(StatusListener listener, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData packet = new RequestData(CommandType.CHAT_USER_END_TYPING);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // Mirrors sendBeginTyping and differs only in the command type.
        packet.put("userId", client.getUserId());
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendTransferRequest(StatusListener listener, MilatroClient client, String supportId, String customerId, String customerName) {
        // A transfer is allowed for every channel type except NORMAL, and a null channelType
        // counts as allowed. A refused transfer uses no request id.
        if (channelType != ChannelType.NORMAL) {
            int requestId;
            synchronized (ListenerRegistry.counterLock) {
                ListenerRegistry.lastRequestId++;
                requestId = ListenerRegistry.lastRequestId;
            }

            if (listener != null) {
                ListenerRegistry.statusListeners.put(requestId, listener);
            }

            RequestData packet = new RequestData(CommandType.CHAT_TRANSFER);
            RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
            packet.put("toUserId", supportId);
            packet.put("customerId", customerId);
            packet.put("customerName", customerName);
            if (client.requestDispatcher != null) {
                client.requestDispatcher.enqueue(packet);
            }
        } else {
            ErrorNotifier.notifyError(-1, "This conversation cannot transfer", listener);
        }
    }

    public final void sendGetMessagesInfo(CallbackListener<List<Message>> callback, MilatroClient client, String[] messageIds) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }

        RequestData packet = new RequestData(CommandType.GET_MESSAGES_INFO);
        packet.put("requestId", requestId);
        packet.put("convId", id);
        // Joins the ids with commas and drops the trailing one, e.g. {"a", "b"} gives "a,b" and an
        // empty array gives "". messageIds must be non-null. The loop's id shadows the field
        // only inside the loop.
        StringBuilder msgIdsStr = new StringBuilder();
        for (String id : messageIds) {
            msgIdsStr.append(id).append(",");
        }
        if (msgIdsStr.length() > 0) {
            msgIdsStr = new StringBuilder(msgIdsStr.substring(0, msgIdsStr.length() - 1));
        }
        packet.put("msgIds", msgIdsStr.toString());
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendSetRole(StatusListener listener, MilatroClient client, String participantId, User.Role role) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData packet = new RequestData(CommandType.CHAT_SET_ROLE);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        packet.put("userId", participantId);
        // The role goes out as its numeric value.
        packet.put("role", role.getValue());
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendRateChat(StatusListener listener, MilatroClient client, String comment, Rating rating) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        int ratingValue = rating.getValue();
        RequestData packet = new RequestData(CommandType.RATE_CHAT);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // A blank comment is left out entirely, while the rating is always sent, for example BAD
        // as 0 and GOOD as 1.
        if (!JsonUtils.isBlank(comment)) {
            packet.put("comment", comment);
        }
        packet.put("rating", ratingValue);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendEndChat(StatusListener listener, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }
        RequestData packet = new RequestData(CommandType.END_CHAT);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendUpdateRequest(StatusListener listener, String chatName, MilatroClient client, String avatarUrl) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        // The local name changes before the server replies and even when chatName is null. In that
        // case the name becomes null even though no groupName is sent.
        setName(chatName);

        // Files this object under the request id along with the listener, so the conversation can
        // be found again by that id.
        ListenerRegistry.milatroObjects.put(requestId, this);
        RequestData packet = new RequestData(CommandType.UPDATE_CONVERSATION);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // Each field is sent only when non-null, so a call can change only the name or only the
        // avatar.
        if (chatName != null) {
            packet.put("groupName", chatName);
        }
        if (avatarUrl != null) {
            packet.put("imageUrl", avatarUrl);
        }
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendDeleteMessages(StatusListener listener, MilatroClient client, JSONArray msgIds) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }

        RequestData packet = new RequestData(CommandType.DELETE_MESSAGES);
        RequestParams.putRequestParams(requestId, packet, "requestId", "convId", id);
        // The caller's JSONArray goes into the packet as given; deleteMessages has already
        // rejected an empty one.
        packet.put("messageIds", msgIds);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendRemoveParticipants(CallbackListener<List<User>> callback, MilatroClient client, List<User> userIds) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }

        RequestData packet = new RequestData(CommandType.REMOVE_PARTICIPANTS);
        packet.put("requestId", requestId);
        packet.put("convId", id);
        // Sends each User's id rather than the objects. userIds must be non-null, and an empty
        // list sends an empty array.
        JSONArray userIdArr = new JSONArray();
        for (int i = 0; i < userIds.size(); i++) {
            userIdArr.put(userIds.get(i).getUserId());
        }
        packet.put("userIds", userIdArr);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    public final void sendAddParticipants(CallbackListener<List<User>> callback, MilatroClient client, List<User> userIds) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }

        if (callback != null) {
            client.callbackListeners.put(requestId, callback);
        }

        RequestData packet = new RequestData(CommandType.ADD_PARTICIPANTS);
        packet.put("requestId", requestId);
        packet.put("convId", id);
        // Built the same way as in sendRemoveParticipants; only the command type differs.
        JSONArray userIdArr = new JSONArray();
        for (int i = 0; i < userIds.size(); i++) {
            userIdArr.put(userIds.get(i).getUserId());
        }
        packet.put("userIds", userIdArr);
        if (client.requestDispatcher != null) {
            client.requestDispatcher.enqueue(packet);
        }
    }

    @Deprecated
    public enum Type {
        DEFAULT(0),
        SUPPORT(1);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to SUPPORT. Any other value, for example 0 or 5, gives DEFAULT.
         */
        public static Type getType(int value) {
            if (value != 1) {
                return Type.DEFAULT;
            }
            return Type.SUPPORT;
        }

        public short getValue() {
            return this.value;
        }
    }

    public enum Rating {
        BAD(0),
        GOOD(1);

        private final int value;

        /**
         * Stores the wire value that sendRateChat puts in the rating field.
         */
        Rating(int ratingValue) {
            this.value = ratingValue;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum State {
        DEFAULT(0),
        LEFT(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to LEFT. Any other stored value, including unknown ones, gives DEFAULT.
         */
        public static State getState(int value) {
            if (value != 1) {
                return State.DEFAULT;
            }
            return State.LEFT;
        }

        public short getValue() {
            return this.value;
        }
    }
}
