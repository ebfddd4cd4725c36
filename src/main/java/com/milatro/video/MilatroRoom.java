/*
 * Keeps the client-side view of one video room and turns track and room actions into request
 * packets for the client's dispatcher. Each request method takes a fresh id from the shared
 * counter in ListenerRegistry under its lock and stores the optional callback under that id. It
 * then builds a RequestData holding the id and room id plus its own fields, and enqueues it only
 * when the client currently has a dispatcher. Of these methods, only publish also records the
 * track locally, both in this room and in the client's publishTracks map.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.ListenerRegistry;
import unnamed.RequestData;
import unnamed.RequestDispatcher;
import unnamed.RequestParams;
import unnamed.CommandType;
import unnamed.JsonUtils;

public class MilatroRoom {

    public String roomId;
    public boolean recorded;
    /**
     * Set to DISCONNECTED by the constructor; no method in this class changes it afterwards.
     */
    public State state;

    public MilatroRoomListener listener;
    public final MilatroClient client;

    public LocalParticipant localParticipant;
    /**
     * Concurrent maps, so they can be read and written from several threads without outside
     * locking; they reject null keys, so a participant or track with a null id throws here.
     */
    public final ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroVideoTrack> localTracks = new ConcurrentHashMap<>();

    public enum State {
        CONNECTING,
        CONNECTED,

        RECONNECTING,
        DISCONNECTED
    }

    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public String getId() {
        return roomId;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    /**
     * Returns a copy, so changing the list does not change the room; the order follows the map and
     * is not guaranteed.
     */
    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public void addRemoteParticipant(RemoteParticipant participant) {
        // A participant with an id already present replaces the earlier entry.
        remoteParticipants.put(participant.getId(), participant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the track this room's client before anything is sent. If the client has no dispatcher,
     * the track and callback are still registered but no packet is queued.
     */
    public void publish(MilatroVideoTrack video, StatusListener callback) {
        video.client = client;
        int requestId;
        // Allocate the next request id
        synchronized (ListenerRegistry.counterLock) {
            // The increment happens under the lock so that concurrent requests from any room get
            // distinct ids; for example, a last id of 41 gives this request 42.
            requestId = ++ListenerRegistry.lastRequestId;
        }
        // Keyed by the track's local id, so publishing a second track with the same local id
        // overwrites the first.
        localTracks.put(video.getLocalId(), video);
        if (callback != null) {
            ListenerRegistry.statusListeners.put(requestId, callback);
        }
        client.publishTracks.put(requestId, video);
        RequestData packet = new RequestData(CommandType.VIDEO_PUBLISH_TRACK);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        packet.put("localPcId", video.getLocalId());
        // The track's flags go out as boxed Booleans, telling the server which media the track
        // carries.
        packet.put("audio", Boolean.valueOf(video.audioEnabled()));
        packet.put("video", Boolean.valueOf(video.videoEnabled()));
        packet.put("screen", Boolean.valueOf(video.isScreenCapture()));
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Copies the option flags onto the track before delegating, so the packet reports them;
     * options must be non-null here or this throws.
     */
    public void publish(MilatroVideoTrack video, MilatroVideoTrack.Options options, StatusListener callback) {
        video.audioEnabled = options.audioEnabled();
        video.videoEnabled = options.videoEnabled();
        video.screenCapture = options.isScreenCapture();
        publish(video, callback);
    }

    public void unpublish(MilatroVideoTrack video, StatusListener callback) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            ListenerRegistry.statusListeners.put(requestId, callback);
        }
        // Unpublishing names the track by getId rather than the local id used when publishing.
        String serverTrackId = video.getId();
        RequestData packet = new RequestData(CommandType.VIDEO_UNPUBLISH_TRACK);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        packet.put("serverTrackId", serverTrackId);
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void subscribe(MilatroVideoTrack video, MilatroVideoTrack.Options options, StatusListener callback) {
        // With null options, audio defaults to on and video and screen to off; with options, all
        // three are copied as given.
        video.audioEnabled = options == null || options.audioEnabled();
        video.videoEnabled = options != null && options.videoEnabled();
        video.screenCapture = options != null && options.isScreenCapture();
        // Gives the subscribed track a new local id made from the device id, the track id and the
        // current time, so a track "t7" subscribed at 1000 ms becomes "<device id>-t7-1000".
        video.localId = JsonUtils.getDeviceId(client.context) + "-" + video.getId() + "-" + System.currentTimeMillis();

        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            ListenerRegistry.statusListeners.put(requestId, callback);
        }
        RequestData packet = new RequestData(CommandType.VIDEO_SUBSCRIBE_TRACK);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        packet.put("subscribeTrackId", video.getId());
        packet.put("localPcId", video.getLocalId());
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void unsubscribe(MilatroVideoTrack video, StatusListener callback) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            ListenerRegistry.statusListeners.put(requestId, callback);
        }
        RequestData packet = new RequestData(CommandType.VIDEO_UNSUBSCRIBE_TRACK);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        packet.put("serverTrackId", video.getId());
        // Unsubscribe identifies the track by its track id together with the serverPcId stored on
        // the track.
        packet.put("serverPcId", video.serverPcId);
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void leave(boolean allClients, StatusListener callback) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            ListenerRegistry.statusListeners.put(requestId, callback);
        }
        RequestData packet = new RequestData(CommandType.VIDEO_LEFT_ROOM);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        // When true, the leave request is sent with the flag set under the key allMilatroClient.
        packet.put("allMilatroClient", Boolean.valueOf(allClients));
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void sendMessage(JSONObject msg, StatusListener listener) {
        int requestId;
        synchronized (ListenerRegistry.counterLock) {
            requestId = ++ListenerRegistry.lastRequestId;
        }
        if (listener != null) {
            ListenerRegistry.statusListeners.put(requestId, listener);
        }
        RequestData packet = new RequestData(CommandType.VIDEO_ROOM_SEND_MSG);
        RequestParams.putRequestParams(requestId, packet, "requestId", "roomId", roomId);
        // The message object is placed in the packet as is, under the key msg.
        packet.put("msg", msg);
        RequestDispatcher dispatcher = client.requestDispatcher;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }
}
