/*
 * Keeps a local SQLite copy of chat state (conversations, messages, participants and users) and
 * converts between those rows and the messaging model objects. One shared instance, created lazily
 * by getInstance, opens a writable and a readable handle in its constructor, and the instance
 * methods run all their SQL through those two handles. The static converters read cursor columns
 * by fixed position, so they depend on the column order set in onCreate and on the shape of the
 * joined conversation query, where participant and user columns follow the conversation columns.
 * saveConversation is the main write path: it upserts users and participant rows, raises the state
 * of sent messages from the other participants' sequences, then inserts or updates the
 * conversation row and moves messages to a changed local id. The list readers fold the several
 * joined rows of one conversation into one object carrying its participant list, then sort by
 * newest update first.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChannelType;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper so the framework runs onCreate on a new database file and onUpgrade
 * when the stored version is lower than the one given to the constructor.
 */
public final class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Shared instance set by getInstance. saveConversation reaches hasParticipant,
     * insertParticipant and the writable handle through this field rather than through this, so
     * getInstance must have run before saveConversation is called.
     */
    public static ChatDatabase instance;
    /**
     * Both handles are opened once in the constructor and kept for the life of the object, and
     * every query below uses one of them instead of asking the helper again. Per SQLiteOpenHelper,
     * the readable one is the same object as the writable one unless the database could only be
     * opened read-only.
     */
    public final SQLiteDatabase writableDatabase;
    public final SQLiteDatabase readableDatabase;

    /**
     * Synchronized so that two threads calling at the same moment for the first time still create
     * a single helper. Later calls return the existing instance and ignore the context passed in.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }

    public ChatDatabase(Context context) {
        // The file name is the package name with a fixed suffix appended directly, and 16 is the
        // schema version that onUpgrade steps up to. Calling getWritableDatabase here makes
        // onCreate or onUpgrade run inside this constructor, on the thread that first calls
        // getInstance.
        super(context, context.getPackageName() + "com.milatro.db", null, 16);
        writableDatabase = getWritableDatabase();
        readableDatabase = getReadableDatabase();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Column order here is what cursorToConversation relies on: it reads positions 0 to 29,
        // with id at 0, conversation_id at 2 and last_msg_seq_seen at 29, so a new column has to
        // be appended at the end. UNIQUE(conversation_id,user_id) allows one row per conversation
        // for each local account stored in user_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (" +
                "id INTEGER PRIMARY KEY," +
                "local_id TEXT," +
                "conversation_id TEXT," +
                "name TEXT," +
                "is_group INTEGER DEFAULT 0," +
                "is_distinct INTEGER DEFAULT 0," +
                "user_id TEXT," +
                "last_update_time INTEGER," +
                "last_message_text TEXT," +
                "last_sender_id TEXT," +
                "last_message_type INTEGER," +
                "total_unread INTEGER," +
                "creator TEXT," +
                "last_time_new_message INTEGER," +
                "last_message_state INTEGER," +
                "type INTEGER," +
                "state INTEGER," +
                "last_sequence INTEGER," +
                "last_message_id TEXT," +
                "created_at INTEGER," +
                "last_message TEXT," +
                "last_msg_seq_received INTEGER," +
                "pinned_msg_id TEXT, " +
                "channel_type INTEGER," +
                "ended INTEGER DEFAULT 0, " +
                "oa_id TEXT, " +
                "custom_data TEXT, " +
                "last_sender_name TEXT, " +
                "last_sender_avatar TEXT, " +
                "last_msg_seq_seen INTEGER, " +
                "UNIQUE(conversation_id,user_id))"
        );
        // cursorToMessage reads positions 0 to 32 in this order, with author at 5 and author_name
        // and author_avatar at 31 and 32. UNIQUE(message_id,user_id) rejects a second copy of a
        // server message for the same account. SQLite treats NULL message ids as distinct, so rows
        // without a server id never collide.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (" +
                "id INTEGER PRIMARY KEY," +
                "message_id TEXT," +
                "local_id TEXT," +
                "conv_local_id TEXT," +
                "conversation_id TEXT," +
                "author TEXT," +
                "create_at INTEGER," +
                "server_created_at INTEGER," +
                "update_at INTEGER," +
                "state INTEGER," +
                "type INTEGER," +
                "file_path TEXT," +
                "thumbnail TEXT," +
                "latitude REAL," +
                "longitude REAL," +
                "address TEXT," +
                "sequence INTEGER," +
                "message_type INTEGER," +
                "text TEXT," +
                "file_url TEXT," +
                "thumbnail_url TEXT," +
                "duration INTEGER," +
                "ratio REAL," +
                "contact TEXT," +
                "file_name TEXT," +
                "file_length INTEGER," +
                "user_id TEXT," +
                "sticker_category TEXT," +
                "sticker_name TEXT," +
                "custom_data TEXT," +
                "deleted INTEGER DEFAULT 0, " +
                 "author_name TEXT," +
                 "author_avatar TEXT," +
                "UNIQUE(message_id,user_id))");

        // This table has no uniqueness constraint, and saveConversation checks hasParticipant
        // before inserting to keep one row per conversation and user. The joined queries select
        // these columns in a different order, with role before the two sequences, and that is the
        // order cursorToUser relies on.
        db.execSQL("CREATE TABLE IF NOT EXISTS participants (" +
                "id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "user_id TEXT," +
                "last_msg_received_seq INTEGER," +
                "last_msg_seen_seq INTEGER," +
                "role TEXT)");

        // Because user_id is UNIQUE, a second insertUser for the same id is rejected. getUser
        // reads full_name to user_agent by positions 2 to 12.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                "id INTEGER PRIMARY KEY," +
                "user_id TEXT UNIQUE," +
                "full_name TEXT," +
                "avatar TEXT," +
                "email TEXT," +
                "phone TEXT," +
                "location TEXT," +
                "browser TEXT," +
                "platform TEXT," +
                "device TEXT," +
                "ip_address TEXT," +
                "host_name TEXT," +
                "user_agent TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS chatRequest(id INTEGER PRIMARY KEY," +
                "conversation_id TEXT," +
                "state INTEGER," +
                "name TEXT," +
                "created_at INTEGER," +
                "updated_at INTEGER," +
                "user_id TEXT," +
                "customer_Id TEXT," +
                "channel_type INTEGER," +
                "request_type INTEGER," +
                "transfer_from TEXT," +
                "transfer_from_name TEXT," +
                "transfer_from_avatar TEXT, " +
                "UNIQUE(conversation_id,user_id))");
        // These index statements have no IF NOT EXISTS. onCreate runs only for a database file
        // with no version set, inside the same transaction as the tables, so each index is created
        // once. The conversation_id indexes serve the lookups and joins used by the readers below.
        db.execSQL("CREATE INDEX conv_id_index ON conversations(conversation_id)");
        db.execSQL("CREATE INDEX author_index ON messages(author)");
        db.execSQL("CREATE INDEX par_conv_id_index ON participants(conversation_id)");
        db.execSQL("CREATE INDEX request_index ON chatRequest(conversation_id)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the stored version is at or below its step and the target is above
        // it, so the blocks apply cumulatively in order. Upgrading from 9 to 16 runs the steps for
        // 9, 10, 11, 12, 13, 14 and 15. The first step tests == 1, which covers the same case
        // because versions start at 1.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_sequence INTEGER");
        }
        if (oldVersion <= 2 && newVersion > 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN sticker_category TEXT");
            db.execSQL("ALTER TABLE messages ADD COLUMN sticker_name TEXT");
        }
        if (oldVersion <= 3 && newVersion > 3) {
            // This step alone is guarded: a failing ALTER is logged at SEVERE and the remaining
            // steps still run. A failure in any other step propagates out of onUpgrade and rolls
            // back the transaction that SQLiteOpenHelper wraps around the upgrade.
            try {
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_message_id TEXT");
            } catch (Exception e) {
                Logger.getLogger(ChatDatabase.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        if (oldVersion <= 4 && newVersion > 4) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN created_at INTEGER");
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_message TEXT");
        }
        if (oldVersion <= 5 && newVersion > 5) {
            db.execSQL("ALTER TABLE messages ADD COLUMN custom_data TEXT");
        }
        if (oldVersion <= 6 && newVersion > 6) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_msg_seq_received INTEGER");
        }
        if (oldVersion <= 7 && newVersion > 7) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN pinned_msg_id TEXT");
        }
        if (oldVersion <= 8 && newVersion > 8) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN channel_type INTEGER");
            db.execSQL("ALTER TABLE conversations ADD COLUMN ended INTEGER");
            db.execSQL("ALTER TABLE messages ADD COLUMN deleted INTEGER");
            db.execSQL("ALTER TABLE participants ADD COLUMN role TEXT");

        }
        if (oldVersion <= 9 && newVersion > 9) {
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN channel_type INTEGER");
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN request_type INTEGER");
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN transfer_from TEXT");
        }
        if (oldVersion <= 10 && newVersion > 10) {
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN transfer_from_name TEXT");
            db.execSQL("ALTER TABLE chatRequest ADD COLUMN transfer_from_avatar TEXT");
        }
        if (oldVersion <= 11 && newVersion > 11) {
            db.execSQL("DROP TABLE chatRequest");
        }

        if (oldVersion <= 12 && newVersion > 12) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN oa_id INTEGER");
            db.execSQL("ALTER TABLE conversations ADD COLUMN custom_data INTEGER");
        }

        if (oldVersion <= 13 && newVersion > 13) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_sender_name TEXT");
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_sender_avatar TEXT");

            db.execSQL("ALTER TABLE messages ADD COLUMN author_name TEXT");
            db.execSQL("ALTER TABLE messages ADD COLUMN author_avatar TEXT");
        }

        if (oldVersion <= 14 && newVersion > 14) {
            db.execSQL("ALTER TABLE users ADD COLUMN email TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN phone TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN location TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN browser TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN platform TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN device TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN ip_address TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN host_name TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN user_agent TEXT");
        }

        // This last step brings a database to version 16, the number passed to the constructor.
        // Adding a column needs a higher number there, a matching block here and the column
        // appended at the end in onCreate.
        if (oldVersion <= 15 && newVersion > 15) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN last_msg_seq_seen INTEGER");
        }
    }

    /**
     * Builds the column set used both to insert a new conversation row and to update an existing
     * one by row id. The id column is never set, so SQLite assigns it on insert. local_id and
     * creator are left out when blank, so on update the stored values stay.
     */
    public static ContentValues conversationToValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        if (!JsonUtils.isBlank(conversation.getLocalId())) {
            values.put("local_id", conversation.getLocalId());
        }
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        values.put("is_group", conversation.isGroup() ? 1 : 0);
        values.put("is_distinct", conversation.isDistinct() ? 1 : 0);
        values.put("user_id", conversation.getClientId());
        values.put("last_update_time", conversation.getUpdateAt());
        Message lastMessage = conversation.getLastMessage();
        // The last message and its sender are dereferenced without checks, so the conversation
        // must carry both. Their values are flattened into the last_* preview columns.
        User sender = lastMessage.getSender();
        values.put("last_message_text", lastMessage.getText());
        values.put("last_sender_id", sender.getUserId());
        values.put("last_sender_name", sender.getName());
        values.put("last_sender_avatar", sender.getAvatarUrl());
        // Enum-like values are stored through getValue() and turned back by the matching getType
        // or getState lookups in cursorToConversation.
        values.put("last_message_type", lastMessage.getType().getValue());
        values.put("last_message_state", lastMessage.getState().getValue());
        values.put("total_unread", conversation.getTotalUnread());
        String creator = conversation.getCreator();
        if (!JsonUtils.isBlank(creator)) {
            values.put("creator", creator);
        }
        values.put("last_time_new_message", conversation.getLastTimeNewMsg());
        values.put("state", conversation.getState().getValue());
        values.put("type", conversation.getType().getValue());
        values.put("last_sequence", conversation.getLastSequence());
        values.put("last_message_id", lastMessage.getId());
        // last_message holds the JSON text that cursorToConversation parses to rebuild the preview
        // message. last_message_text keeps the plain text separately.
        values.put("last_message", conversation.getLastMsg());
        values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        values.put("pinned_msg_id", conversation.getPinnedMsgId());
        values.put("ended", conversation.isEnded() ? 1 : 0);
        values.put("oa_id", conversation.getOaId());
        values.put("custom_data", conversation.getCustomData());
        values.put("created_at", conversation.getCreateAt());
        values.put("channel_type", conversation.getChannelType().getValue());
        values.put("last_msg_seq_seen", conversation.lastMsgSeqSeen);
        return values;
    }

    public static Conversation cursorToConversation(Cursor cursor) {
        Conversation conversation = new Conversation();
        // Positions follow the onCreate column order of conversations. The same positions hold for
        // the joined queries because conversations.* comes first in their select list.
        conversation.dbId = cursor.getInt(0);
        conversation.localId = cursor.getString(1);
        conversation.id = cursor.getString(2);
        conversation.setName(cursor.getString(3));
        // Flags are stored as 0 or 1, and any value other than 1 reads back as false.
        conversation.group = cursor.getInt(4) == 1;
        conversation.distinct = cursor.getInt(5) == 1;
        conversation.clientId = cursor.getString(6);
        conversation.updateAt = cursor.getLong(7);
        conversation.totalUnread = cursor.getInt(11);
        String creator = cursor.getString(12);
        // A blank creator, like a blank oa id below, leaves whatever the new Conversation already
        // holds instead of storing the blank string.
        if (!JsonUtils.isBlank(creator)) {
            conversation.creator = creator;
        }
        conversation.lastTimeNewMsg = cursor.getLong(13);
        conversation.state = Conversation.State.getState(cursor.getInt(16));
        conversation.lastSequence = cursor.getInt(17);
        conversation.createAt = cursor.getLong(19);
        conversation.lastMsgSeqReceived = cursor.getLong(21);
        conversation.pinnedMsgId = cursor.getString(22);
        conversation.channelType = ChannelType.getType(cursor.getInt(23));
        conversation.ended = cursor.getInt(24) == 1;
        String oaId = cursor.getString(25);
        if (!JsonUtils.isBlank(oaId)) {
            conversation.oaId = oaId;
        }
        conversation.customData = cursor.getString(26);
        conversation.lastMsgSeqSeen = cursor.getLong(29);
        // These preview columns are not kept on the conversation itself. They feed the Message
        // rebuilt below.
        String lastSenderId = cursor.getString(9);
        String senderName = cursor.getString(27);
        String senderAvatarUrl = cursor.getString(28);
        String lastText = cursor.getString(8);
        Message.Type lastMsgType = Message.Type.getType(cursor.getInt(10));
        Message.State lastMsgState = Message.State.getState(cursor.getInt(14));
        String lastMessageId = cursor.getString(18);
        String lastMsg = cursor.getString(20);
        conversation.text = lastText;
        conversation.lastMsg = lastMsg;
        // These are the defaults for the fields a type-specific JSON block may set. A type with no
        // case, or with its block missing, leaves them as they are here.
        String text = null;
        double latitude = 0;
        double longitude = 0;
        String fileUrl = "";
        String thumbnailUrl = "";
        String contact = "";
        int duration = 0;
        float ratio = 0;
        String fileName = "";
        long fileLength = 0;
        String stickerCategory = "";
        String stickerName = "";
        // The stored last-message JSON is parsed to rebuild a Message for the conversation
        // preview. If parsing fails, the error is logged and the conversation is still returned
        // without that Message; the column fields above are already set by then. A row whose
        // last_message is NULL (kept from before that column) parses as an empty object.
        try {
            JSONObject root = new JSONObject(lastMsg != null ? lastMsg : "{}");
            // content is taken first, and text is used when JsonUtils.isBlank reports content
            // blank. optString returns "" for a missing key, so text is never null after this.
            text = root.optString("content", "");
            if (JsonUtils.isBlank(text)) {
                text = root.optString("text");
            }
            // Each media type reads its own nested object, named after the type, and a missing
            // object leaves the defaults. For PHOTO with
            // {"photo":{"filePath":"a.jpg","ratio":1.5}} the result is fileUrl "a.jpg", ratio 1.5
            // and thumbnailUrl "", because the thumbnail key is missing.
            switch (lastMsgType) {
                case PHOTO:
                    JSONObject photo = root.optJSONObject("photo");
                    if (photo != null) {
                        // The explicit 0 default keeps a missing ratio at 0. Without a default,
                        // optDouble would return NaN.
                        ratio = (float) photo.optDouble("ratio", 0);
                        fileUrl = photo.optString("filePath");
                        thumbnailUrl = photo.optString("thumbnail");
                    }
                    break;
                case VIDEO:
                    JSONObject video = root.optJSONObject("video");
                    if (video != null) {
                        ratio = (float) video.optDouble("ratio", 0);
                        fileUrl = video.optString("filePath");
                        // optInt returns 0 when duration is missing or not numeric.
                        duration = video.optInt("duration");
                        thumbnailUrl = video.optString("thumbnail");
                    }
                    break;
                case AUDIO:
                    JSONObject audio = root.optJSONObject("audio");
                    if (audio != null) {
                        fileUrl = audio.optString("filePath");
                        duration = audio.optInt("duration");
                    }
                    break;
                case FILE:
                    JSONObject file = root.optJSONObject("file");
                    if (file != null) {
                        fileUrl = file.optString("filePath");
                        fileName = file.optString("filename");
                        // optLong returns 0 for a missing length, and optString returns "" for a
                        // missing file name.
                        fileLength = file.optLong("length");
                    }
                    break;
                case LOCATION:
                    JSONObject location = root.optJSONObject("location");
                    if (location != null) {
                        // These optDouble calls have no default, so a location block without lat
                        // or lon yields NaN for that coordinate rather than 0.
                        latitude = location.optDouble("lat");
                        longitude = location.optDouble("lon");
                    }
                    break;
                case CONTACT:
                    JSONObject contactJson = root.optJSONObject("contact");
                    if (contactJson != null) {
                        contact = contactJson.optString("vcard");
                    }
                    break;
                case STICKER:
                    JSONObject sticker = root.optJSONObject("sticker");
                    if (sticker != null) {
                        stickerCategory = sticker.optString("category");
                        stickerName = sticker.optString("name");
                    }
                    break;
                case NOTIFICATION:
                case RATING:
                case CREATE_CONVERSATION:
                case RENAME_CONVERSATION:
                    // For these system types, text becomes the whole serialized JSON object and
                    // replaces the content or text chosen above. Types with no case here keep that
                    // text.
                    text = root.toString();
                    break;
            }

            Message msg = new Message();
            // The preview Message takes its ids, client id, creation time and sequence from the
            // conversation (the last time of a new message and the last sequence), not from a
            // stored messages row.
            msg.conversationId = conversation.getId();
            msg.conversationLocalId = conversation.getLocalId();
            msg.id = lastMessageId;
            msg.setCreatedAt(conversation.getLastTimeNewMsg());
            msg.setState(lastMsgState);
            msg.sequence = conversation.getLastSequence();
            msg.text = text;
            msg.type = lastMsgType;
            msg.setLatitude(latitude);
            msg.setLongitude(longitude);
            msg.setFileUrl(fileUrl);
            msg.setThumbnailUrl(thumbnailUrl);
            msg.setDuration(duration);
            msg.setImageRatio(ratio);
            msg.setContact(contact);
            msg.setFileName(fileName);
            msg.setFileLength(fileLength);
            msg.clientId = conversation.getClientId();
            msg.setStickerCategory(stickerCategory);
            msg.setStickerName(stickerName);

            // The sender is rebuilt only from the three last_sender columns, so its other User
            // fields stay unset.
            User sender = new User(lastSenderId);
            sender.setName(senderName);
            sender.setAvatarUrl(senderAvatarUrl);
            msg.sender = sender;

            // When the metadata object is present, it becomes the message's custom data.
            JSONObject customData = root.optJSONObject("metadata");
            if (customData != null) {
                msg.setCustomData(customData);
            }

            // This is reached only when parsing succeeded, so lastMessage stays unset after a
            // parse error.
            conversation.lastMessage = msg;
        } catch (JSONException ex) {
            Logger.getLogger(ChatDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return conversation;
    }

    // Participant columns follow the conversation columns in the joined row.
    public static User cursorToUser(Cursor cursor) {
        // Position 31 is the participant user_id. It is NULL when the LEFT JOIN found no
        // participant for the conversation, and then no User is made. Counting from 30, the member
        // columns are conversation_id 30, user_id 31, role 32, last_msg_seen_seq 33 and
        // last_msg_received_seq 34, followed by users.* from 35, so full_name sits at 37 and
        // user_agent at 47.
        String userId = cursor.getString(31);
        if (userId != null) {
            User user = new User(userId);
            user.setRole(User.Role.getRole(cursor.getString(32)));
            user.setLastMsgSeqSeen(cursor.getLong(33));
            user.setLastMsgSeqReceived(cursor.getLong(34));
            // When the participant has no users row, the inner LEFT JOIN leaves positions 35 to 47
            // NULL, so the name and the other profile fields come back null.
            user.setName(cursor.getString(37));
            user.setAvatarUrl(cursor.getString(38));
            user.setEmail(cursor.getString(39));
            user.setPhone(cursor.getString(40));
            user.setLocation(cursor.getString(41));
            user.setBrowser(cursor.getString(42));
            user.setPlatform(cursor.getString(43));
            user.setDevice(cursor.getString(44));
            user.setIpAddress(cursor.getString(45));
            user.setHostName(cursor.getString(46));
            user.setUserAgent(cursor.getString(47));
            return user;
        }
        return null;
    }

    public static ContentValues messageToValues(Message message) {
        // Holds the columns shared by every message write, and insertMessage adds the rest. The
        // sender is dereferenced, so it must not be null. server_created_at takes the message's
        // created time.
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("conversation_id", message.getConversationId());
        values.put("server_created_at", message.getCreatedAt());
        values.put("update_at", message.getUpdateAt());
        values.put("state", message.getState().getValue());
        values.put("sequence", message.getSequence());
        values.put("text", message.getText());
        values.put("author_name", message.getSender().getName());
        values.put("author_avatar", message.getSender().getAvatarUrl());
        values.put("deleted", message.isDeleted() ? 1 : 0);
        return values;
    }

    /**
     * Positions follow the onCreate order of messages, so this suits SELECT * on that table only.
     * Position 0, the row id, is not read.
     */
    public static Message cursorToMessage(Cursor cursor) {
        Message message = new Message();
        message.id = cursor.getString(1);
        message.localId = cursor.getString(2);
        message.conversationLocalId = cursor.getString(3);
        message.conversationId = cursor.getString(4);
        // create_at holds the local timestamp and server_created_at holds the created time. These
        // are the two values compareByCreatedAt switches between.
        message.timestamp = cursor.getLong(6);
        message.setCreatedAt(cursor.getLong(7));
        message.updateAt = cursor.getLong(8);
        message.setState(Message.State.getState(cursor.getInt(9)));
        message.type = Message.Type.getType(cursor.getInt(10));
        message.setFilePath(cursor.getString(11));
        message.thumbnail = cursor.getString(12);
        message.setLatitude(cursor.getDouble(13));
        message.setLongitude(cursor.getDouble(14));
        message.setAddress(cursor.getString(15));
        message.sequence = cursor.getLong(16);
        message.msgType = Message.MsgType.getType(cursor.getInt(17));
        message.text = cursor.getString(18);
        message.setFileUrl(cursor.getString(19));
        message.setThumbnailUrl(cursor.getString(20));
        message.setDuration(cursor.getInt(21));
        message.setImageRatio(cursor.getFloat(22));
        message.setContact(cursor.getString(23));
        message.setFileName(cursor.getString(24));
        message.setFileLength(cursor.getLong(25));
        message.clientId = cursor.getString(26);
        message.setStickerCategory(cursor.getString(27));
        message.setStickerName(cursor.getString(28));
        String customData = cursor.getString(29);
        // Custom data is stored as JSON text. A value that fails to parse is logged, and the
        // message is returned without it.
        if (!JsonUtils.isBlank(customData)) {
            try {
                message.setCustomData(new JSONObject(customData));
            } catch (JSONException ex) {
                Logger.getLogger(ChatDatabase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        message.deleted = cursor.getInt(30) == 1;

        // The sender is rebuilt from author together with the author_name and author_avatar
        // columns at 31 and 32.
        String fromId = cursor.getString(5);
        String fromName = cursor.getString(31);
        String fromAvatar = cursor.getString(32);

        User sender = new User(fromId);
        sender.setName(fromName);
        sender.setAvatarUrl(fromAvatar);
        message.sender = sender;

        return message;
    }

    public final void deleteMessagesByLocalId(String convId, String userId, String[] localIds) {
        // One placeholder is appended per id and the trailing comma is cut off, so three ids give
        // "IN (?,?,?)". Arguments are added in the same order as the placeholders: conversation
        // id, user id, then the ids. With an empty array the cut removes the opening parenthesis
        // instead, so at least one id is needed.
        StringBuilder query = new StringBuilder("DELETE FROM messages WHERE conversation_id = ? AND user_id =?" +
                " AND local_id IN (");
        for (String localId : localIds) {
            query.append("?,");
        }
        query = new StringBuilder(query.substring(0, query.length() - 1));
        query.append(")");
        ArrayList<String> args = new ArrayList<>();
        args.add(convId);
        args.add(userId);

        Collections.addAll(args, localIds);
        writableDatabase.execSQL(query.toString(), args.toArray(new String[args.size()]));
    }

    public final void deleteMessagesById(String convId, String userId, String[] messageIds) {
        // Uses the same placeholder building as deleteMessagesByLocalId but matches server message
        // ids, and likewise needs at least one id.
        StringBuilder query = new StringBuilder("DELETE FROM messages WHERE conversation_id = ? AND user_id =?" +
                " AND message_id IN (");
        for (String messageId : messageIds) {
            query.append("?,");
        }
        query = new StringBuilder(query.substring(0, query.length() - 1));
        query.append(")");
        ArrayList<String> args = new ArrayList<>();
        args.add(convId);
        args.add(userId);

        Collections.addAll(args, messageIds);
        writableDatabase.execSQL(query.toString(), args.toArray(new String[args.size()]));
    }

    public final long getLastSeenSeq(String convId, String userId) {
        String[] args = new String[]{convId, userId};
        // Sorting DESC and taking the first row gives the highest seen sequence if several rows
        // exist for the pair. With no row the result is 0. The cursor is closed on both branches
        // before returning.
        Cursor cursor = readableDatabase.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE " +
                "conversation_id = ? AND " +
                "user_id = ? " +
                "ORDER BY last_msg_seen_seq DESC", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long lastSeenSeq = cursor.getLong(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return lastSeenSeq;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    public final long getLastSeenSeqOfOthers(String convId, String userId) {
        String[] args = new String[]{convId, userId};
        // The <> test selects every participant except userId, so the result is the furthest any
        // other member has seen. With rows A=5, B=9 and userId=12, it returns 9.
        Cursor cursor = readableDatabase.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE " +
                "conversation_id = ? AND " +
                "user_id <> ? " +
                "ORDER BY last_msg_seen_seq DESC", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long lastSeenSeq = cursor.getLong(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return lastSeenSeq;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    public final long getLastReceivedSeqOfOthers(String convId, String userId) {
        String[] args = new String[]{convId, userId};
        // Works like getLastSeenSeqOfOthers but over received sequences, and returns 0 when no
        // other participant is stored.
        Cursor cursor = readableDatabase.rawQuery("SELECT last_msg_received_seq FROM participants WHERE " +
                "conversation_id = ? AND " +
                "user_id <> ? " +
                "ORDER BY last_msg_received_seq DESC", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long lastReceivedSeq = cursor.getLong(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return lastReceivedSeq;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    public final void deleteParticipants(String convId, String[] participants) {
        // Only participant rows are removed, and the users rows stay. The placeholder building is
        // the same as above, so at least one id is required.
        StringBuilder query = new StringBuilder("DELETE FROM participants WHERE conversation_id = ? AND user_id IN (");
        for (String participant : participants) {
            query.append("?,");
        }
        query = new StringBuilder(query.substring(0, query.length() - 1));
        query.append(")");
        ArrayList<String> args = new ArrayList<>();
        args.add(convId);

        Collections.addAll(args, participants);
        writableDatabase.execSQL(query.toString(), args.toArray(new String[args.size()]));
    }

    public final void insertParticipant(String convId, String user, long lastMsgReceivedSeq, long lastMsgSeenSeq, User.Role role) {
        // Adds a row unconditionally, so calling it twice for one pair stores two rows;
        // saveConversation checks hasParticipant first for that reason. role must not be null,
        // because getValue() is called on it.
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", user);
        values.put("last_msg_received_seq", lastMsgReceivedSeq);
        values.put("last_msg_seen_seq", lastMsgSeenSeq);
        values.put("role", role.getValue());
        writableDatabase.insert("participants", null, values);
    }

    public final boolean hasParticipant(String convId, String user) {
        String[] args = new String[]{convId, user};
        // Only whether a row exists matters, and no columns are read.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM participants WHERE " +
                "conversation_id = ? " +
                "AND user_id = ? ", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return true;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public final Message getLatestMessage(String convId, String userId) {
        String[] args = new String[]{convId, userId};
        // Orders by newest server time. SQLite sorts NULL as the smallest value, so rows with a
        // NULL server time come last here. Returns null when the conversation has no messages for
        // this account.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC" +
                " LIMIT 1", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Message result = cursorToMessage(cursor);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return result;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public final long getLatestServerCreatedAt(String convId, String userId, String[] messageIds) {
        // Returns the newest server time among the given ids, or 0 when none of them is stored.
        // The placeholder building matches the delete methods, so messageIds needs at least one
        // entry.
        StringBuilder query = new StringBuilder("SELECT server_created_at FROM messages WHERE conversation_id = ? AND " +
                "user_id = ? AND message_id IN(");
        for (int i = 0; i < messageIds.length; i++) {
            query.append("?,");
        }
        query = new StringBuilder(query.substring(0, query.length() - 1));
        query.append(") ORDER BY server_created_at DESC");

        ArrayList<String> args = new ArrayList<>();
        args.add(convId);
        args.add(userId);
        Collections.addAll(args, messageIds);
        Cursor cursor = readableDatabase.rawQuery(query.toString(), args.toArray(new String[0]));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long latestServerCreatedAt = cursor.getLong(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return latestServerCreatedAt;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    public final void insertUser(User user) {
        // Writes every column, nulls included. A duplicate user_id breaks the UNIQUE constraint,
        // and SQLiteDatabase.insert then returns -1 instead of throwing; saveConversation calls
        // getUser first to choose between insert and update.
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("full_name", user.getName());
        values.put("avatar", user.getAvatarUrl());
        values.put("email", user.getEmail());
        values.put("phone", user.getPhone());
        values.put("location", user.getLocation());
        values.put("browser", user.getBrowser());
        values.put("platform", user.getPlatform());
        values.put("device", user.getDevice());
        values.put("ip_address", user.getIpAddress());
        values.put("host_name", user.getHostName());
        values.put("user_agent", user.getUserAgent());

        writableDatabase.insert("users", null, values);
    }

    public final void updateUser(User user) {
        ContentValues values = new ContentValues();
        // Only non-null fields are written, so a User carrying partial data does not blank stored
        // values.
        if (user.getName() != null) {
            values.put("full_name", user.getName());
        }
        if (user.getAvatarUrl() != null) {
            values.put("avatar", user.getAvatarUrl());
        }
        if (user.getEmail() != null) {
            values.put("email", user.getEmail());
        }
        if (user.getPhone() != null) {
            values.put("phone", user.getPhone());
        }
        if (user.getLocation() != null) {
            values.put("location", user.getLocation());
        }
        if (user.getBrowser() != null) {
            values.put("browser", user.getBrowser());
        }
        if (user.getPlatform() != null) {
            values.put("platform", user.getPlatform());
        }
        if (user.getDevice() != null) {
            values.put("device", user.getDevice());
        }
        if (user.getIpAddress() != null) {
            values.put("ip_address", user.getIpAddress());
        }
        if (user.getHostName() != null) {
            values.put("host_name", user.getHostName());
        }
        if (user.getUserAgent() != null) {
            values.put("user_agent", user.getUserAgent());
        }
        // The update is skipped when nothing was set, because SQLiteDatabase.update rejects empty
        // values.
        if (values.size() != 0) {
            String[] args = new String[]{user.getUserId()};
            writableDatabase.update("users", values, "user_id = ?", args);
        }
    }

    public final User getUser(String userId) {
        String[] args = new String[]{userId};
        // Columns are read by position in users, from full_name at 2 to user_agent at 12. The user
        // id comes from the argument rather than the row. Returns null when the user is not
        // stored.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM users WHERE user_id = ? ", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                User user = new User(userId);
                user.setName(cursor.getString(2));
                user.setAvatarUrl(cursor.getString(3));
                user.setEmail(cursor.getString(4));
                user.setPhone(cursor.getString(5));
                user.setLocation(cursor.getString(6));
                user.setBrowser(cursor.getString(7));
                user.setPlatform(cursor.getString(8));
                user.setDevice(cursor.getString(9));
                user.setIpAddress(cursor.getString(10));
                user.setHostName(cursor.getString(11));
                user.setUserAgent(cursor.getString(12));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return user;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public final void insertMessage(Message message) {
        // getType(), getMsgType() and the sender are dereferenced here and must not be null. No
        // conflict strategy is given, so a second insert of the same message_id for the same
        // user_id is rejected by the UNIQUE constraint and insert returns -1.
        ContentValues values = messageToValues(message);
        values.put("local_id", message.getLocalId());
        values.put("conv_local_id", message.getConversationLocalId());
        values.put("author", message.getSender().getUserId());
        values.put("create_at", message.timestamp);
        values.put("type", message.getType().getValue());
        values.put("thumbnail", message.getThumbnail());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("address", message.getAddress());

        values.put("message_type", message.getMsgType().getValue());
        values.put("file_path", message.getFilePath());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_path", message.getFilePath());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("user_id", message.getClientId());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // Custom data is stored as its JSON string and parsed back by cursorToMessage.
        if (message.getCustomData() != null) {
            values.put("custom_data", message.getCustomData().toString());
        }
        writableDatabase.insert("messages", null, values);
    }

    public final void updateConversation(Conversation conversation) {
        ContentValues values = conversationToValues(conversation);
        // Rows are matched by the local row id, so dbId must already hold the stored id.
        // saveConversation sets it before calling this.
        String[] args = new String[]{String.valueOf(conversation.dbId)};
        writableDatabase.update("conversations", values, "id = ? ", args);
    }

    public final void updateMessageState(int event, long seq, String convId, String userId, int msgType) {
        // Event 1 maps to DELIVERED and 2 to READ. Any other event leaves state at 0.
        short state = 0;
        switch (event) {
            case 1:
                state = Message.State.DELIVERED.getValue();
                break;
            case 2:
                state = Message.State.READ.getValue();
                break;
        }

        // Only messages of the given msgType in this conversation and account, with a nonzero
        // sequence at or below seq, are touched. The state < ? test means a state only ever rises
        // by numeric value and is never lowered. With seq 7 and event 1, matching messages with
        // sequence 7 or less (other than 0) that are below DELIVERED become DELIVERED, and the
        // rest stay as they are.
        String query = "UPDATE messages SET state = ? " +
                " WHERE message_type = ? " +
                " AND conversation_id = ? " +
                " AND user_id = ? " +
                " AND sequence <= ? " +
                " AND state < ? " +
                " AND sequence  <> 0";

        // The arguments are bound as strings. SQLite applies the INTEGER affinity of the state,
        // message_type and sequence columns to them when comparing and storing.
        writableDatabase.execSQL(query, new String[]{String.valueOf(state), String.valueOf(msgType), convId, userId, String.valueOf(seq), String.valueOf(state)});
    }

    public final Conversation getConversation(String convId, String userId) {
        Conversation conversation = null;
        String[] args = new String[]{convId, userId};

        // The LEFT JOIN yields one row per participant, or a single row with NULL member columns
        // when the conversation has none, so the conversation fields repeat on every row.
        String query = "SELECT conversations.*, members.* " +
                "FROM conversations " +
                "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq," +
                "participants.last_msg_received_seq,users.* " +
                " FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id " +
                "WHERE conversations.conversation_id = ? " +
                "AND conversations.user_id = ? " +
                "ORDER BY members.user_id ASC";

        Cursor cursor = readableDatabase.rawQuery(query, args);

        if (cursor != null) {
            // The first row builds the conversation and also carries the first participant, and
            // each later row adds one more User. participants stays null when no row has a
            // participant. Returns null when no conversation row exists for the pair.
            if (cursor.moveToFirst()) {
                conversation = cursorToConversation(cursor);
                ArrayList<User> participants = new ArrayList<>();
                User user = cursorToUser(cursor);
                if (user != null) {
                    participants.add(user);
                    conversation.participants = participants;
                }

                while (cursor.moveToNext()) {
                    user = cursorToUser(cursor);
                    if (user != null) {
                        if (conversation.participants == null) {
                            conversation.participants = new ArrayList<>();
                        }
                        conversation.participants.add(user);
                    }
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversation;
    }

    public final ArrayList<Conversation> getConversationsForUser(String userId) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        String[] args = new String[]{userId};

        // Ordering by conversation id keeps all rows of one conversation next to each other, which
        // the grouping loop below depends on.
        String query = "SELECT conversations.*, members.* " +
                "FROM conversations " +
                "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq," +
                "participants.last_msg_received_seq,users.* " +
                " FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id " +
                "WHERE conversations.user_id = ? " +
                "ORDER BY conversations.conversation_id, members.user_id ASC";

        Cursor cursor = readableDatabase.rawQuery(query, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Conversation conversation;
                    String id = cursor.getString(2);
                    // Position 2 is conversation_id. A row starts a new conversation when its id
                    // differs from the last one added; otherwise it only adds a participant to
                    // that conversation.
                    if (conversations.isEmpty() || !id.equals(conversations.get(conversations.size() - 1).getId())) {
                        conversation = cursorToConversation(cursor);
                        ArrayList<User> participants = new ArrayList<>();
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            participants.add(user);
                            conversation.participants = participants;
                        }

                        // A conversation with an oa id is kept only when its creator equals
                        // userId. A skipped conversation is never added, so each of its further
                        // rows fails the id check again, rebuilds it and skips it again, and none
                        // of its participants end up on the previous entry.
                        if (JsonUtils.isBlank(conversation.getOaId())) {
                            conversations.add(conversation);
                        } else {
                            if (conversation.getCreator().equals(userId)) {
                                conversations.add(conversation);
                            }
                        }
                    } else {
                        conversation = conversations.get(conversations.size() - 1);
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            if (conversation.participants == null) {
                                conversation.participants = new ArrayList<>();
                            }
                            conversation.participants.add(user);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // The final order is newest update first: update times 100, 300 and 200 come out as 300,
        // 200 and 100.
        Collections.sort(conversations, (Conversation lhs, Conversation rhs) -> Long.compare(rhs.getUpdateAt(), lhs.getUpdateAt()));
        return conversations;
    }

    public final ArrayList<Conversation> getConversationsByType(String userId, String types, boolean ended) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        // types goes into the SQL text as it stands, so it must be a comma-separated list of
        // numeric type values such as "1,2", which gives IN (1,2). userId and the ended flag, as 1
        // or 0, are bound as arguments.
        String query = "SELECT conversations.*, members.* " +
                "FROM conversations " +
                "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq," +
                "participants.last_msg_received_seq,users.* " +
                " FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id " +
                "WHERE conversations.user_id = ? " +
                "AND conversations.type in (" + types + ") " +
                "AND conversations.ended = ? " +
                "ORDER BY conversations.conversation_id, members.user_id ASC";

        Cursor cursor = readableDatabase.rawQuery(query, new String[]{userId, String.valueOf(ended ? 1 : 0)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Conversation conversation;
                    String id = cursor.getString(2);
                    // Uses the same grouping as getConversationsForUser but without the oa id
                    // filter, so every matching conversation is added.
                    if (conversations.isEmpty() || !id.equals(conversations.get(conversations.size() - 1).getId())) {
                        conversation = cursorToConversation(cursor);
                        ArrayList<User> participants = new ArrayList<>();
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            participants.add(user);
                            conversation.participants = participants;
                        }
                        conversations.add(conversation);
                    } else {
                        conversation = conversations.get(conversations.size() - 1);
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            if (conversation.participants == null) {
                                conversation.participants = new ArrayList<>();
                            }
                            conversation.participants.add(user);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        Collections.sort(conversations, (Conversation lhs, Conversation rhs) -> Long.compare(rhs.getUpdateAt(), lhs.getUpdateAt()));
        return conversations;
    }

    public final ArrayList<Conversation> getConversationsForOa(String userId, String oaId) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        // Returns the account's conversations whose oa_id equals oaId. Grouping and the final sort
        // match the other list readers, and no creator filter is applied.
        String query = "SELECT conversations.*, members.* " +
                "FROM conversations " +
                "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq," +
                "participants.last_msg_received_seq,users.* " +
                " FROM participants" +
                " LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id " +
                "WHERE conversations.user_id = ? " +
                "AND conversations.oa_id = ? " +
                "ORDER BY conversations.conversation_id, members.user_id ASC";

        Cursor cursor = readableDatabase.rawQuery(query, new String[]{userId, oaId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Conversation conversation;
                    String id = cursor.getString(2);
                    if (conversations.isEmpty() || !id.equals(conversations.get(conversations.size() - 1).getId())) {
                        conversation = cursorToConversation(cursor);
                        ArrayList<User> participants = new ArrayList<>();
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            participants.add(user);
                            conversation.participants = participants;
                        }
                        conversations.add(conversation);
                    } else {
                        conversation = conversations.get(conversations.size() - 1);
                        User user = cursorToUser(cursor);
                        if (user != null) {
                            if (conversation.participants == null) {
                                conversation.participants = new ArrayList<>();
                            }
                            conversation.participants.add(user);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        Collections.sort(conversations, (Conversation lhs, Conversation rhs) -> Long.compare(rhs.getUpdateAt(), lhs.getUpdateAt()));
        return conversations;
    }

    public final ArrayList<Message> getRecentMessages(int pageSize, String convId, String user) {
        ArrayList<Message> messages = new ArrayList<>();
        String[] args = new String[]{convId, user, String.valueOf(pageSize)};

        // The query takes the newest pageSize rows by server time, then compareByCreatedAt
        // re-sorts them oldest first. With times 10, 20, 30 and 40 and pageSize 3, it reads 40, 30
        // and 20 and returns 20, 30 and 40.
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC" +
                " LIMIT ?";
        Cursor cursor = readableDatabase.rawQuery(query, args);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = cursorToMessage(cursor);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        Collections.sort(messages, ChatDatabase::compareByCreatedAt);
        return messages;
    }

    public final Message getMessage(String convId, String messageId, String user) {
        // Returns null when the message is not stored for this conversation and account.
        String query = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id = ?";
        String[] args = new String[]{convId, user, messageId};
        Cursor cursor = readableDatabase.rawQuery(query, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Message message = cursorToMessage(cursor);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return message;
            } else {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Sorts in ascending time order. A message whose created time is 0 falls back to timestamp. Equal
     * times give 0.
     */
    public static int compareByCreatedAt(Message lhs, Message rhs) {
        long lhsCreatedAt = lhs.getCreatedAt();
        if (lhsCreatedAt == 0) {
            lhsCreatedAt = lhs.timestamp;
        }
        long rhsCreatedAt = rhs.getCreatedAt();
        if (rhsCreatedAt == 0) {
            rhsCreatedAt = rhs.timestamp;
        }
        // For lhs with created time 0 and timestamp 50 against rhs with created time 40, the
        // values compared are 50 and 40, so lhs sorts after rhs.
        return Long.compare(lhsCreatedAt, rhsCreatedAt);
    }

    public final void saveConversation(Conversation conv, String userId) {
        // userId is the local account. These two maxima collect the furthest received and seen
        // sequences among the other participants, and both start at 0.
        long otherReceivedSeq = 0;
        long otherSeenSeq = 0;
        // getParticipants() is iterated directly and must not be null. Each participant is
        // upserted into users, with updateUser writing only the fields it carries.
        for (User user : conv.getParticipants()) {
            if (getUser(user.getUserId()) == null) {
                insertUser(user);
            } else {
                updateUser(user);
            }

            // An existing participant row gets only its two sequences updated. Its role is written
            // only when the row is first inserted.
            if (instance.hasParticipant(conv.getId(), user.getUserId())) {
                instance.writableDatabase.execSQL("UPDATE participants SET " +
                        "last_msg_received_seq = ?, last_msg_seen_seq = ? " +
                        "WHERE conversation_id = ? AND user_id =? ", new String[]{String.valueOf(user.getLastMsgSeqReceived()), String.valueOf(user.getLastMsgSeqSeen()), conv.getId(), user.getUserId()});
            } else {
                instance.insertParticipant(conv.getId(), user.getUserId(), user.getLastMsgSeqReceived(), user.getLastMsgSeqSeen(), user.getRole());
            }

            // The local account is skipped so that its own sequences do not count. With other
            // participants at received 8 and 5 and seen 6 and 3, the maxima are 8 and 6.
            if (!user.getUserId().equals(userId)) {
                if (user.getLastMsgSeqReceived() > otherReceivedSeq) {
                    otherReceivedSeq = user.getLastMsgSeqReceived();
                }
                if (user.getLastMsgSeqSeen() > otherSeenSeq) {
                    otherSeenSeq = user.getLastMsgSeqSeen();
                }
            }
        }

        // 1 marks sent messages as delivered, 2 as read
        updateMessageState(1, otherReceivedSeq, conv.getId(), userId, Message.MsgType.SEND.getValue());
        updateMessageState(2, otherSeenSeq, conv.getId(), userId, Message.MsgType.SEND.getValue());

        // The stored row is read back through the joined query. Below, only dbId, the update time and
        // the local id are used from it.
        Conversation old = getConversation(conv.getId(), userId);

        // When no row is stored, the conversation is inserted and dbId takes the new row id cast
        // to int. insert returns -1 on failure, and that value would then end up in dbId.
        if (old == null) {
            ContentValues values = conversationToValues(conv);
            conv.dbId = (int) writableDatabase.insert("conversations", null, values);
        } else {
            conv.dbId = old.dbId;
            // The stored row is overwritten only when the incoming update time is not older. With
            // a stored time of 200 and an incoming 150 the row is kept, yet dbId is still copied
            // and the local id step below still runs.
            if (old.getUpdateAt() <= conv.getUpdateAt()) {
                updateConversation(conv);
            }

            // When the local id changes, messages still pointing at the old one are moved to the
            // new one so they stay attached. A blank or null new local id keeps the stored one,
            // as conversationToValues does.
            String oldLocalId = old.getLocalId();
            // A null stored local id skips the move. With stored "a" and incoming "b", every
            // message whose conv_local_id is "a" moves to "b". The statement does not filter by
            // user_id, so this applies to all accounts.
            if (oldLocalId != null && !JsonUtils.isBlank(conv.getLocalId()) && !conv.getLocalId().equals(oldLocalId)) {
                String newLocalId = conv.getLocalId();
                String query = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
                writableDatabase.execSQL(query, new String[]{newLocalId, oldLocalId});
            }
        }
    }
}
