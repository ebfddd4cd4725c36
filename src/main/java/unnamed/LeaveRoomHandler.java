/*
 * Handles the response to a leave-room request on the client executor. On success it notifies the
 * StatusListener found by requestId, marks the room DISCONNECTED, calls the room listener's
 * onDisconnected, and removes the room from client.rooms. On failure it reports the server
 * message, or a default text, to the status listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LeaveRoomHandler extends RequestHandler {
    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleLeaveRoomResponse(data, client));
    }

    public static void handleLeaveRoomResponse(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");
            // roomId is optional; when it is missing, optString returns a default instead of
            // throwing.
            String roomId = data.optString("roomId");

            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            // Order on success: status listener first, then the room state and room listener, then
            // removal from the map.
            if (statusCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                MilatroRoom room = client.rooms.get(roomId);

                if (room != null) {
                    room.state = MilatroRoom.State.DISCONNECTED;
                    MilatroRoomListener roomListener = room.listener;

                    if (roomListener != null) {
                        roomListener.onDisconnected(room);
                    }
                }

                // Removal runs even when no room was found under roomId.
                client.rooms.remove(roomId);
            } else {
                // The default text is used when the parsed json is null or has no "message" key;
                // unlike GenericStatusHandler, this path never throws for a missing message.
                String errorMessage = "Failed to leave the room";
                JSONObject responseData = data.json;

                if (responseData != null) {
                    errorMessage = responseData.optString("message", errorMessage);
                }

                if (listener != null) {
                    listener.onError(new MilatroError(statusCode, errorMessage));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(LeaveRoomHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
