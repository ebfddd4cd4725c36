/*
 * Applies a delivery or read receipt for a conversation. The message at the reported sequence is
 * looked up among the client's messages, its state is advanced and announced to the change
 * listener. Then the stored message states and the sender's participant progress are updated on
 * the database executor.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageStatusHandler extends RequestHandler {
    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleMessageStatus(data, client));
    }

    public static void handleMessageStatus(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            String convId = data.getString("convId");
            int status = data.getInt("status");
            JSONObject body = data.json;
            long lastSeq = 0L;
            if (body != null) {
                // When data.json is present, lastMsgSeq is required and a missing one throws.
                // Without data.json the sequence stays 0.
                lastSeq = body.getLong("lastMsgSeq");
            }
            String uid = data.getString("from");

            ChatDatabase db = ChatDatabase.getInstance(client.context);
            String userId = client.getUserId();
            // Only the first row matching the conversation, the client's user id and the sequence
            // is used, and the cursor is closed before the message is handled.
            Cursor cursor = db.readableDatabase.rawQuery(
                    "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ",
                    new String[]{convId, userId, String.valueOf(lastSeq)});
            Message message = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    message = ChatDatabase.cursorToMessage(cursor);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (message != null) {
                Message.State state = Message.State.INITIALIZE;
                // Status 1 maps to DELIVERED and 2 to READ. Any other status keeps INITIALIZE,
                // which the comparison below then checks against the stored state.
                switch (status) {
                    case 1:
                        state = Message.State.DELIVERED;
                        break;
                    case 2:
                        state = Message.State.READ;
                        break;
                }
                // The state only moves forward: a READ message receiving a delivery receipt is
                // left as is. Without a change listener, the message object is not touched.
                if (state.getValue() > message.getState().getValue()) {
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    if (changeEventListener != null) {
                        message.setState(state);
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }
                }
            }
            // seq is an effectively final copy of lastSeq so the lambda can capture it.
            long seq = lastSeq;
            // The database write is queued whether or not a message was found or an event fired.
            client.databaseExecutor.execute(() -> updateSeqStatus(db, status, seq, convId, client, uid));
        } catch (JSONException e) {
            Logger.getLogger(MessageStatusHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Marks the client's sent messages through updateMessageState, then records lastSeq as the
     * participant's last received sequence (status 1) or last seen sequence (status 2). Other
     * statuses skip the participant update, as does a sender who is not a participant.
     */
    public static void updateSeqStatus(ChatDatabase db, int status, long lastSeq, String convId, MilatroClient client, String uid) {
        db.updateMessageState(status, lastSeq, convId, client.getUserId(), Message.MsgType.SEND.getValue());
        if (db.hasParticipant(convId, uid)) {
            if (status == 1) {
                db.writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ? " +
                                "WHERE conversation_id = ? AND user_id =? ",
                        new String[]{String.valueOf(lastSeq), convId, uid});
            } else if (status == 2) {
                db.writableDatabase.execSQL("UPDATE participants SET last_msg_seen_seq = ? " +
                                "WHERE conversation_id = ? AND user_id =? ",
                        new String[]{String.valueOf(lastSeq), convId, uid});
            }
        }
    }
}
