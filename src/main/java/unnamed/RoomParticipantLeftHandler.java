/*
 * Processes a participant-left notice for a room in client.rooms. The leaving user is removed from
 * remoteParticipants and reported, and a ROOM_DELETED reason also reports the room as
 * disconnected. handle queues this work on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONObject;

public final class RoomParticipantLeftHandler extends RequestHandler
{
	/**
	 * Only rooms already in client.rooms are handled. A leave event for an unknown roomId is ignored.
	 */
	public static void handleParticipantLeft(RequestData data, MilatroClient client)
	{
		data.parseData();

		String roomId = data.optString("roomId");
		String reason = data.optString("reason");

		MilatroRoom milatroRoom = client.rooms.get(roomId);
		if (milatroRoom != null)
		{
			MilatroRoomListener listener = milatroRoom.listener;
			JSONObject user = data.optObject("user");
			String userId = user.optString("userId");

			RemoteParticipant participant = milatroRoom.remoteParticipants.remove(userId);
			if (participant != null && listener != null)
			{
				listener.onParticipantDisconnected(milatroRoom, participant);
			}

			// onDisconnected follows the removal even when the user was not a known participant,
			// and the room itself stays in client.rooms here.
			if (reason.equals("ROOM_DELETED"))
			{
				if (listener != null)
				{
					listener.onDisconnected(milatroRoom);
				}
			}
		}
	}

	@Override
	public void handle(RequestData data, MilatroClient client)
	{
		client.executor.execute(() -> handleParticipantLeft(data, client));
	}
}
