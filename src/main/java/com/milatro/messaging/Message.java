package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ListenerRegistry;
import unnamed.ErrorNotifier;
import unnamed.MessageRequests;
import unnamed.RequestData;
import unnamed.CommandType;
import unnamed.RequestDispatcher;

/**
 * This class represents for a message.
 */
public class Message implements Serializable, MilatroObject {

    /**
     * The message type.
     */
    public enum Type {
        /**
         * Codes are stored as shorts. The largest, 1000, fits, so the cast in the constructor
         * keeps every value.
         */
        TEXT(1), PHOTO(2), VIDEO(3), AUDIO(4), FILE(5), LINK(6), CREATE_CONVERSATION(7), RENAME_CONVERSATION(8), LOCATION(9), CONTACT(10), STICKER(11), RATING(14), NOTIFICATION(100), TEMP_DATE(1000);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Both 1 and any unknown code return TEXT, so decoding never yields null. A value that has
         * no constant, such as 12, reads back as TEXT.
         */
        public static Type getType(int value) {
            switch (value) {
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                case 4:
                    return AUDIO;
                case 5:
                    return FILE;
                case 6:
                    return LINK;
                case 7:
                    return CREATE_CONVERSATION;
                case 8:
                    return RENAME_CONVERSATION;
                case 9:
                    return LOCATION;
                case 10:
                    return CONTACT;
                case 11:
                    return STICKER;
                case 14:
                    return RATING;
                case 100:
                    return NOTIFICATION;
                case 1000:
                    return TEMP_DATE;
                default:
                    return TEXT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The message state.
     */
    public enum State {
        INITIALIZE(0), SENDING(1), SENT(2), DELIVERED(3), READ(4);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Unknown codes fall back to INITIALIZE, the same as 0.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return SENDING;
                case 2:
                    return SENT;
                case 3:
                    return DELIVERED;
                case 4:
                    return READ;
                case 0:
                default:
                    return INITIALIZE;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Whether the message was sent or received.
     */
    public enum MsgType {
        SEND(0), RECEIVE(1);

        private final short value;

        MsgType(int value) {
            this.value = (short) value;
        }

        /**
         * Anything other than 1 decodes as SEND.
         */
        public static MsgType getType(int value) {
            switch (value) {
                case 1:
                    return RECEIVE;
                default:
                    return SEND;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public String id;
    public String localId;
    public String conversationId;
    public String conversationLocalId;
    public long createdAt;
    public long updateAt;
    /**
     * 0 means the sequence is not yet known, and markAsRead rejects such messages.
     */
    public long sequence;
    public Type type;
    public State state = State.INITIALIZE;
    public String text;
    public String thumbnail;
    public double latitude;
    public double longitude;
    public String address;
    public MsgType msgType = MsgType.SEND;
    public String fileUrl;
    public String filePath;
    public String thumbnailUrl;
    public String contact;
    public int duration;
    public float imageRatio;
    public String fileName;
    public long fileLength;
    public String clientId;
    public String stickerName;
    public String stickerCategory;
    public String customData;
    public User sender;
    public boolean deleted;

    /**
     * This is set only by the typed and text constructors. The no-arg constructor leaves it 0 and
     * type null.
     */
    public long timestamp;

    /**
     * Get message's id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Get message's local id.
     *
     * @return the local id
     */
    public String getLocalId() {
        return localId;
    }

    /**
     * Get parent conversation's id.
     *
     * @return the conversation id
     */
    public String getConversationId() {
        return conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    /**
     * Get sender's id.
     *
     * @return the sender's id
     * @deprecated Call {@link Message#getSender}.{@link User#getUserId} instead.
     */
    @Deprecated
    public String getSenderId() {
        // When there is no sender, these deprecated accessors return an empty string rather than
        // null.
        return sender != null ? sender.getUserId() : "";
    }

    /**
     * Get sender's name.
     *
     * @return the sender's name
     * @deprecated Call {@link Message#getSender}.{@link User#getName} instead.
     */
    @Deprecated
    public String getSenderName() {
        return sender != null ? sender.getName() : "";
    }

    /**
     * Get sender's avatar.
     *
     * @return the sender's avatar url
     * @deprecated Call {@link Message#getSender}.{@link User#getAvatarUrl} instead.
     */
    @Deprecated
    public String getSenderAvatar() {
        return sender != null ? sender.getAvatarUrl() : "";
    }

    /**
     * Get created time.
     *
     * @return the time in milliseconds since the Epoch.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Get last updated time.
     *
     * @return the time in milliseconds since the Epoch.
     */
    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * Get message's state.
     *
     * @return the message's state
     */
    public State getState() {
        return state;
    }

    /**
     * Change message's state.
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * Get message's sequence.
     *
     * @return the sequence
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * Get message's type.
     *
     * @return the message's type
     */
    public Type getType() {
        return type;
    }

    /**
     * Get text message.
     *
     * @return the text message.
     */
    public String getText() {
        return text;
    }

    /**
     * Get message's thumbnail.
     *
     * @return the message's thumbnail.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Get latitude.
     *
     * @return the latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Get longitude.
     *
     * @return the longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Get address.
     *
     * @return the address.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Get message's type to know that this message was sent or received.
     *
     * @return the message's type
     */
    public MsgType getMsgType() {
        return msgType;
    }

    /**
     * Get local file path.
     *
     * @return the message's path.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Get message's file url.
     *
     * @return the message's file url.
     */
    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Get message's file thumbnail.
     *
     * @return the message's file thumbnail.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Get duration of audio or video.
     *
     * @return the duration.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Get ratio of image.
     *
     * @return the ratio.
     */
    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    /**
     * Get contact.
     *
     * @return the contact.
     */
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Get file's name.
     *
     * @return the file name.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get file's length.
     *
     * @return the file length.
     */
    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    /**
     * Get message's client id.
     *
     * @return the client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get name of sticker.
     *
     * @return the sticker's name.
     */
    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    /**
     * Get sticker's category.
     *
     * @return the sticker's category
     */
    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    /**
     * Check whether the message was deleted.
     *
     * @return boolean result
     */
    public boolean isDeleted() {
        return deleted;
    }

    public JSONObject getCustomData() {
        try {
            // The stored string is parsed anew on every call, so each caller gets its own
            // JSONObject. Invalid stored JSON is logged and returned as null, the same as having
            // no data.
            return customData != null ? new JSONObject(customData) : null;
        } catch (JSONException e) {
            Logger.getLogger(Message.class.getName()).log(Level.SEVERE, null, e);
            return null;
        }
    }

    public void setCustomData(JSONObject customData) {
        // Null is ignored, so this cannot clear data that is already set.
        if (customData != null) {
            this.customData = customData.toString();
        }
    }

    /**
     * Get information of sender
     *
     * @return the {@link User} object.
     */
    public User getSender() {
        return sender;
    }

    public Message(Type type) {
        // This records local creation time. createdAt is a separate field and is not set here.
        this.timestamp = System.currentTimeMillis();
        this.type = type;
    }

    public Message(String text) {
        this(Pattern.compile("(?i)\\b(?:https?|ftp)://\\S+(?:/|\\b)").matcher(text).matches() ? Type.LINK : Type.TEXT);
        this.text = text;
    }

    /**
     * This leaves type null and timestamp 0. state and msgType keep their INITIALIZE and SEND
     * defaults.
     */
    public Message() {
    }

    /**
     * Mark this message as read.
     *
     * @param client the MilatroClient instance of SDK.
     * @param cb     a listener to get event of sending request.
     */
    @Deprecated
    public void markAsRead(final MilatroClient client, final StatusListener cb) {
        if (client != null) {
            // A sequence of 0 counts as undefined. Both checks run on the calling thread before
            // anything is queued.
            if (conversationId == null || sequence == 0) {
                ErrorNotifier.notifyError(-1,
                        "Conversation's id is null or message sequence is undefined.", cb);
                return;
            }
            client.executor.execute(() -> sendMarkAsRead(cb, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Send a request to pin or unpin this message.
     *
     * @param client the MilatroClient instance of SDK.
     * @param flag   true to pin and false to unpin.
     * @param cb     a listener to get event of sending request.
     */
    public void pinOrUnpin(final MilatroClient client, final boolean flag, final StatusListener cb) {
        if (client != null) {
            // Unlike markAsRead, conversation and message ids are not checked before queuing.
            client.executor.execute(() -> sendPinOrUnpin(cb, client, flag));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Send a request to edit this message.
     *
     * @param client  the MilatroClient instance of SDK.
     * @param content new content.
     * @param cb      a listener to get event of sending request.
     */
    public void edit(final MilatroClient client, final String content, final StatusListener cb) {
        if (client != null) {
            if (content == null) {
                // Unlike markAsRead, a null content with no listener returns silently.
                if (cb != null) {
                    ErrorNotifier.notifyError(-1, "Content can not be null.", cb);
                }
                return;
            }
            client.executor.execute(() -> sendEdit(content, cb, client));
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * The local text is replaced before the request is queued, not when a reply arrives.
     */
    public final void sendEdit(String content, StatusListener cb, MilatroClient client) {
        this.text = content;

        int requestId;
        // Ids come from one counter shared by all requests, and it is bumped and read under one
        // lock so concurrent callers here never get the same id. The listener is stored before the
        // packet is queued.
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (cb != null) {
            ListenerRegistry.statusListeners.put(requestId, cb);
        }

        // The message is kept under the same requestId so the reply can be matched back to this
        // object.
        client.pendingMessages.put(requestId, this);

        RequestData packet = new RequestData(CommandType.CHAT_EDIT_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());
        JSONObject newContent = new JSONObject();
        try {
            newContent.put("content", content);
        } catch (JSONException ex) {
            Logger.getLogger(MessageRequests.class.getName()).log(Level.SEVERE, null, ex);
        }
        packet.put("newContent", newContent);

        RequestDispatcher requestDispatcher;
        // Nothing is sent when the client has no dispatcher. The listener and the pending message
        // stay registered under requestId.
        if ((requestDispatcher = client.requestDispatcher) != null) {
            requestDispatcher.enqueue(packet);
        }
    }

    public final void sendPinOrUnpin(StatusListener cb, MilatroClient client, boolean flag) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (cb != null) {
            ListenerRegistry.statusListeners.put(requestId, cb);
        }

        client.pendingMessages.put(requestId, this);

        RequestData packet = new RequestData(CommandType.CHAT_PIN_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());
        packet.put("isPin", flag);

        RequestDispatcher requestDispatcher;
        if ((requestDispatcher = client.requestDispatcher) != null) {
            requestDispatcher.enqueue(packet);
        }
    }

    /**
     * Unlike edit and pin, the packet is built by MessageRequests, but the listener and the
     * message are still registered under the same requestId first.
     */
    public final void sendMarkAsRead(StatusListener cb, MilatroClient client) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        if (cb != null) {
            ListenerRegistry.statusListeners.put(requestId, cb);
        }

        client.pendingMessages.put(requestId, this);

        MessageRequests.reportChatMessage(client, requestId, this, 2);
    }
}
