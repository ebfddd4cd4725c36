/*
 * Delivers a room message from the server to the room's listener, on the client executor.
 * handleRoomMessage reads roomId, msg and the sender's user object, and drops the message when the
 * room is unknown. It looks the sender up among the room's remote participants by userId.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONObject;

/**
 * Hands a message sent to the room by another participant (VIDEO_ROOM_MSG_FROM_SERVER) to the room
 * listener, with the sender as a participant of the room (null if the room does not know it).
 */
public final class RoomMessageHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleRoomMessage(data, client));
    }

    public static void handleRoomMessage(RequestData data, MilatroClient client) {
        data.parseData();
        String roomId = data.optString("roomId");
        JSONObject msg = data.optObject("msg");
        JSONObject user = data.optObject("user");
        String userId = user != null ? user.optString("userId") : "";
        MilatroRoom room = client.rooms.get(roomId);
        if (room == null) {
            return;
        }
        // The listener is read once, and when none is set the message is dropped after the
        // lookups.
        MilatroRoomListener listener = room.listener;
        if (listener != null) {
            listener.onMessage(room, msg, room.remoteParticipants.get(userId));
        }
    }
}
