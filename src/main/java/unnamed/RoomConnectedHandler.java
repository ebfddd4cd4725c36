/*
 * Turns a room connect reply into a connected MilatroRoom. The reply's requestId picks the room
 * waiting in client.joiningRooms, which is removed before the outcome is known. Success fills in
 * the room id, state, recording flag, local participant permissions, published tracks and remote
 * participants, then stores the room in client.rooms and calls onConnected. A nonzero r or a blank
 * roomId leads to onError instead.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's reply to a room connect request. handle only queues the work on client.executor,
 * so none of this runs on the caller's thread.
 */
public final class RoomConnectedHandler extends RequestHandler
{
	public static void handleConnected(RequestData data, MilatroClient client)
	{
		data.parseData();

		try
		{
			int r = data.getInt("r");
			int requestId = data.getInt("requestId");

			MilatroRoom room = client.joiningRooms.get(requestId);
			// An unknown or already answered requestId is dropped without calling any listener.
			if (room == null)
			{
				return;
			}

			client.joiningRooms.remove(requestId);

			MilatroRoomListener listener = room.listener;

			if (r == 0)
			{
				String roomId = data.getString("roomId");
				if (JsonUtils.isBlank(roomId))
				{
					if (listener != null)
					{
						// The error carries r, which is 0 here even though the connect failed.
						listener.onError(room, new MilatroError(r, "Failed to connect the room"));
					}
					return;
				}
				boolean permissionControlRoom = data.getBoolean("permissionControlRoom");
				boolean permissionPublish = data.getBoolean("permissionPublish");
				boolean permissionSubscribe = data.getBoolean("permissionSubscribe");
				boolean record = data.getBoolean("record");
				// The casts expect JSONArray values; a null for either skips its loop below.
				JSONArray users = (JSONArray) data.getObject("users");
				JSONArray tracks = (JSONArray) data.getObject("tracks");

				room.roomId = roomId;
				// State is set to CONNECTED before tracks and users are parsed, so a JSONException
				// in those loops leaves the room marked connected while it is not stored in
				// client.rooms.
				room.state = MilatroRoom.State.CONNECTED;
				room.recorded = record;

				LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
				localParticipant.permissionControlRoom = permissionControlRoom;
				localParticipant.permissionPublish = permissionPublish;
				localParticipant.permissionSubscribe = permissionSubscribe;
				room.localParticipant = localParticipant;

				// tracks grouped by the id of the publishing user
				Map<String, List<MilatroVideoTrack>> trackMap = new HashMap<>();

				// Tracks are grouped before users are read so that each participant can take its
				// own tracks. A track whose publisher is not listed in users is kept only in
				// room.localTracks.
				if (tracks != null)
				{
					for (int i = 0; i < tracks.length(); i++)
					{
						JSONObject jsonTrack = tracks.getJSONObject(i);
						MilatroVideoTrack track = new MilatroVideoTrack();
						track.client = client;
						track.trackId = jsonTrack.getString("serverId");
						track.audioEnabled = jsonTrack.getBoolean("audio");
						track.videoEnabled = jsonTrack.getBoolean("video");
						track.screenCapture = jsonTrack.getBoolean("screen");
						// isPlayer is optional and defaults to false; the other track fields are
						// required and throw JSONException if missing.
						track.player = jsonTrack.optBoolean("isPlayer", false);
						track.userId = jsonTrack.getString("userPublish");
						track.roomId = roomId;
						if (track.player)
						{
							track.trackType = MilatroVideoTrack.TrackType.PLAYER;
						}
						// The screen check runs after the player check, so a track flagged as both
						// player and screen ends up SCREEN. A track with neither flag keeps
						// whatever trackType MilatroVideoTrack starts with.
						if (track.isScreenCapture())
						{
							track.trackType = MilatroVideoTrack.TrackType.SCREEN;
						}

						// room.localTracks gets every track in the reply, keyed by track id,
						// whoever published it; trackMap is built alongside for the participant
						// loop.
						room.localTracks.put(track.getId(), track);
						List<MilatroVideoTrack> list = trackMap.get(track.getUserId());
						if (list == null)
						{
							list = new ArrayList<>();
							trackMap.put(track.getUserId(), list);
						}
						list.add(track);
					}
				}

				if (users != null)
				{
					for (int j = 0; j < users.length(); j++)
					{
						JSONObject jsonParticipant = users.getJSONObject(j);
						String userId = jsonParticipant.getString("userId");

						RemoteParticipant participant = new RemoteParticipant(userId);

						List<MilatroVideoTrack> list = trackMap.get(userId);
						if (list != null && !list.isEmpty())
						{
							for (int i = 0; i < list.size(); i++)
							{
								MilatroVideoTrack track = list.get(i);
								participant.tracks.put(track.getId(), track);
							}
						}
						// A userId listed twice replaces the earlier participant, and both
						// participants hold the same track objects.
						room.remoteParticipants.put(userId, participant);
					}
				}
				// The room reaches client.rooms only after all parsing succeeds, just before
				// onConnected.
				client.rooms.put(roomId, room);

				if (listener != null)
				{
					listener.onConnected(room);
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onError(room, new MilatroError(r, "Failed to connect the room"));
				}
			}
		}
		catch (JSONException ex)
		{
			// A JSONException after the entry was removed leaves the room in neither client.joiningRooms nor
			// client.rooms, and no listener is called.
			Logger.getLogger(RoomConnectedHandler.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public void handle(RequestData data, MilatroClient client)
	{
		client.executor.execute(() -> handleConnected(data, client));
	}
}
