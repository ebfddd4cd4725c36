/*
 * Reacts to a participant-connected event. It creates a RemoteParticipant from the event's user
 * id, records it in the matching room's remoteParticipants under that id and notifies the room's
 * listener when one is set. handle only queues this work on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONObject;

final public class RoomParticipantHandler extends RequestHandler {

    public RoomParticipantHandler() {
    }

    @Override
    final public void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleParticipantConnected(data, client));
    }

    /**
     * Runs on client.executor. An unknown roomId means the participant is neither recorded nor reported.
     */
    public static void handleParticipantConnected(RequestData data, MilatroClient client) {
        data.parseData();
        String roomId = data.optString("roomId");
        JSONObject userJson = data.optObject("user");
        String userId = userJson.optString("userId");
        RemoteParticipant participant = new RemoteParticipant(userId);

        MilatroRoom room = client.rooms.get(roomId);
        if (room != null) {
            // The participant is stored before the listener call, so the listener can already find
            // it in remoteParticipants.
            room.remoteParticipants.put(userId, participant);
            MilatroRoomListener roomListener = room.listener;
            if (roomListener != null) {
                roomListener.onParticipantConnected(room, participant);
            }
        }
    }

}
