/*
 * Tests the video room layer: clients join a room with a room token, then publish, subscribe to
 * and unpublish camera or screen tracks. Clients also exchange room messages and media
 * notifications, and leave and release rooms. `Recorder` stores callbacks under a name behind its
 * monitor, and `take` waits up to ten seconds for the oldest entry of a name. `RoomEvents` maps
 * each room and track callback onto one such name. `bothInRoom` and `alicePublishes` build the
 * shared state in a fixed order, and a `@Before` grants audio and camera permission to the
 * Robolectric application.
 */
package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.webrtc.RendererCommon;

import unnamed.ServerTest;

public class RoomTest extends ServerTest {

    /** Records callbacks as {name, argument} in arrival order; take(name) waits for the next of that name. */
    public static class Recorder {
        /**
         * A plain list guarded by this object's monitor; every access goes through a synchronized
         * method.
         */
        private final List<Object[]> events = new ArrayList<>();

        public synchronized void add(String name, Object arg) {
            events.add(new Object[]{name, arg});
            // Wakes any `take` blocked in `wait(left)`, so it can rescan the list.
            notifyAll();
        }

        /**
         * Scans oldest first and removes only the first entry with the wanted name, leaving other
         * names for later calls. Callbacks of different names may therefore arrive in any order.
         * The deadline is fixed once, and each loop waits only the time left; looping again also
         * covers spurious wakeups. Returning right after `remove` keeps the for-each from touching
         * the changed list.
         */
        public synchronized Object take(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                for (Object[] e : events) {
                    if (e[0].equals(name)) {
                        events.remove(e);
                        return e[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                // The failure lists the names still pending, to show what arrived instead.
                if (left <= 0) throw new AssertionError("no " + name + " in time; got " + names());
                wait(left);
            }
        }

        /** The names recorded and not taken yet. */
        public synchronized List<Object> names() {
            List<Object> names = new ArrayList<>();
            for (Object[] e : events) names.add(e[0]);
            return names;
        }

        /**
         * Adapts a status callback into a record under the given name: "ok", or "error " plus the
         * code, e.g. "error 1".
         */
        public StatusListener status(String name) {
            return new StatusListener() {
                @Override
                public void onSuccess() {
                    add(name, "ok");
                }

                @Override
                public void onError(MilatroError e) {
                    add(name, "error " + e.getCode());
                }
            };
        }
    }

    /**
     * Records room callbacks under these names: connected, disconnected, error (code), joined and
     * left (participant id), added and removed (track). It also records message as {json, sender
     * id}, notification as {participant id, track, media type}, media (null) and state.
     */
    static class RoomEvents extends Recorder implements MilatroRoomListener, MilatroVideoTrack.Listener {
        public void onConnected(MilatroRoom room) { add("connected", room); }
        public void onDisconnected(MilatroRoom room) { add("disconnected", room); }
        public void onError(MilatroRoom room, MilatroError e) { add("error", e.getCode()); }
        public void onParticipantConnected(MilatroRoom room, RemoteParticipant p) { add("joined", p.getId()); }
        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant p) { add("left", p.getId()); }
        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack t) { add("added", t); }
        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack t) { add("removed", t); }
        public void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from) { add("message", new Object[]{msg, from.getId()}); }
        public void onVideoTrackNotification(RemoteParticipant p, MilatroVideoTrack t, MilatroVideoTrack.MediaType type) {
            add("notification", new Object[]{p.getId(), t, type});
        }
        public void onMediaAvailable() { add("media", null); }
        public void onMediaStateChange(MilatroVideoTrack.MediaState state) { add("state", state); }
    }

    RoomEvents aliceEvents = new RoomEvents(), bobEvents = new RoomEvents();
    MilatroClient alice, bob;
    MilatroRoom aliceRoom, bobRoom;

    @Before
    public void grant() {
        // Runs before every test. The permission test later denies CAMERA on top of this grant.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    static String roomToken(String roomId) {
        // The payload holds only `roomId`. A token without it gives error 7 in
        // `aBadRoomTokenGivesAnError`.
        return token("{\"roomId\":\"" + roomId + "\"}");
    }

    /** Alice and then Bob in room "r1". */
    void bothInRoom() throws Exception {
        alice = connected("alice");
        bob = connected("bob");
        aliceRoom = MilatroVideo.connect(alice, roomToken("r1"), aliceEvents);
        assertSame(aliceRoom, aliceEvents.take("connected"));
        bobRoom = MilatroVideo.connect(bob, roomToken("r1"), bobEvents);
        assertSame(bobRoom, bobEvents.take("connected"));
        // Alice joined first, so she hears bob's arrival. Bob instead finds alice among his remote
        // participants.
        assertEquals("bob", aliceEvents.take("joined"));
    }

    /** Alice publishes a camera track (audio and video), reaching CONNECTED; Bob is told of it. */
    MilatroVideoTrack alicePublishes(RoomEvents trackEvents) throws Exception {
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(alice.context, new MilatroVideoTrack.Options(), aliceEvents.status("created"));
        assertEquals("ok", aliceEvents.take("created"));
        // The listener is set before publishing, so the `CONNECTED` state change cannot be missed.
        track.setListener(trackEvents);
        aliceRoom.publish(track, aliceEvents.status("published"));
        assertEquals("ok", aliceEvents.take("published"));
        assertEquals(MilatroVideoTrack.MediaState.CONNECTED, trackEvents.take("state"));
        return track;
    }

    @Test
    public void joinsARoomAndTheOthersHearOfIt() throws Exception {
        bothInRoom();
        assertEquals(MilatroRoom.State.CONNECTED, bobRoom.getState());
        assertEquals("r1", bobRoom.getId());
        assertEquals("alice", bobRoom.getRemoteParticipants().get(0).getId());
        assertEquals("bob", bobRoom.getLocalParticipant().userId);
        // A connected room is registered in the client's `rooms` map under its room id.
        assertSame(bobRoom, bob.rooms.get("r1"));
    }

    @Test
    public void aBadRoomTokenGivesAnError() throws Exception {
        alice = connected("alice");
        MilatroVideo.connect(alice, "not-a-token", aliceEvents);
        // A token that cannot be read gives code 2, and a well-formed token without `roomId` gives
        // 7. Neither registers a room.
        assertEquals(2, aliceEvents.take("error"));
        MilatroVideo.connect(alice, token("{\"name\":\"x\"}"), aliceEvents);
        assertEquals(7, aliceEvents.take("error"));
        assertTrue(alice.rooms.isEmpty());
    }

    @Test
    public void publishesATrackThatConnectsAndTheOthersHearOfIt() throws Exception {
        bothInRoom();
        MilatroVideoTrack track = alicePublishes(new RoomEvents());
        MilatroVideoTrack added = (MilatroVideoTrack) bobEvents.take("added");
        assertEquals(track.getId(), added.getId());
        assertEquals("alice", added.getUserId());
        assertTrue(added.audioEnabled() && added.videoEnabled() && !added.isScreenCapture());
        // The remote track is stored under participant "alice", in that participant's `tracks` map
        // keyed by the publisher's track id.
        assertSame(added, bobRoom.remoteParticipants.get("alice").tracks.get(track.getId()));
    }

    @Test
    public void withoutPermissionNoTrackIsCreated() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        // Without camera permission, no track is returned and the status reports -1. With video
        // switched off, only the still-granted audio permission is needed, and creation succeeds.
        assertNull(MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options, aliceEvents.status("created")));
        assertEquals("error -1", aliceEvents.take("created"));
        options.video(false);
        assertNotNull(MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), options, aliceEvents.status("created")));
        assertEquals("ok", aliceEvents.take("created"));
    }

    @Test
    public void subscribesUnsubscribesAndHearsOfAnUnpublish() throws Exception {
        bothInRoom();
        MilatroVideoTrack published = alicePublishes(new RoomEvents());
        MilatroVideoTrack remote = (MilatroVideoTrack) bobEvents.take("added");
        RoomEvents media = new RoomEvents();
        remote.setListener(media);
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        bobRoom.subscribe(remote, options, bobEvents.status("subscribed"));
        assertEquals("ok", bobEvents.take("subscribed"));
        // Media availability is reported before the track's state turns `CONNECTED`.
        media.take("media");
        assertEquals(MilatroVideoTrack.MediaState.CONNECTED, media.take("state"));
        assertEquals(1, remote.mediaStream.audioTracks.size());
        assertEquals(1, remote.mediaStream.videoTracks.size());
        // A subscribed remote track is kept in bob's `localTracks` under its local id.
        assertSame(remote, bobRoom.localTracks.get(remote.getLocalId()));

        bobRoom.unsubscribe(remote, bobEvents.status("unsubscribed"));
        assertEquals("ok", bobEvents.take("unsubscribed"));
        bobRoom.unsubscribe(remote, bobEvents.status("unsubscribed"));
        // A second unsubscribe of the same track fails with code 1, as does a second unpublish
        // below.
        assertEquals("error 1", bobEvents.take("unsubscribed"));

        aliceRoom.unpublish(published, aliceEvents.status("unpublished"));
        assertEquals("ok", aliceEvents.take("unpublished"));
        // Unpublishing hands bob the same remote object he subscribed to, and clears it from his
        // `localTracks`.
        assertSame(remote, bobEvents.take("removed"));
        assertTrue(bobRoom.localTracks.isEmpty());
        aliceRoom.unpublish(published, aliceEvents.status("unpublished"));
        assertEquals("error 1", aliceEvents.take("unpublished"));
    }

    @Test
    public void aRoomMessageReachesTheOthers() throws Exception {
        bothInRoom();
        aliceRoom.sendMessage(new JSONObject().put("text", "hello"), aliceEvents.status("sent"));
        assertEquals("ok", aliceEvents.take("sent"));
        Object[] message = (Object[]) bobEvents.take("message");
        assertEquals("hello", ((JSONObject) message[0]).getString("text"));
        assertEquals("alice", message[1]);
        // The sender records nothing beyond its own status, so room messages are not echoed back.
        assertTrue(aliceEvents.names().isEmpty());
    }

    @Test
    public void mediaNotificationsMuteSwitchAndRender() throws Exception {
        bothInRoom();
        MilatroVideoTrack track = alicePublishes(new RoomEvents());
        MilatroVideoTrack remote = (MilatroVideoTrack) bobEvents.take("added");
        track.sendVideoEnableNotification(false, aliceEvents.status("notified"));
        assertEquals("ok", aliceEvents.take("notified"));
        Object[] notification = (Object[]) bobEvents.take("notification");
        assertEquals("alice", notification[0]);
        assertSame(remote, notification[1]);
        assertEquals(MilatroVideoTrack.MediaType.VIDEO, notification[2]);
        // The video-off notification only clears the video flag on bob's remote track; audio stays
        // enabled until its own notification.
        assertFalse(remote.videoEnabled());
        assertTrue(remote.audioEnabled());
        track.sendAudioEnableNotification(false, aliceEvents.status("notified"));
        assertEquals("ok", aliceEvents.take("notified"));
        assertEquals(MilatroVideoTrack.MediaType.AUDIO, ((Object[]) bobEvents.take("notification"))[2]);
        assertFalse(remote.audioEnabled());

        track.mute(true);
        boolean rear = track.usingRearCamera;
        track.switchCamera(aliceEvents.status("switched"));
        assertEquals("ok", aliceEvents.take("switched"));
        // `switchCamera` flips `usingRearCamera`. Passing "9" instead is refused with -1.
        assertEquals(!rear, track.usingRearCamera);
        track.switchCamera(aliceEvents.status("switched"), "9");
        assertEquals("error -1", aliceEvents.take("switched"));

        assertNotNull(track.getView(alice.context));
        assertNotNull(track.getView2(alice.context));
        RendererCommon.RendererEvents rendered = new RendererCommon.RendererEvents() {
            public void onFirstFrameRendered() { aliceEvents.add("frame", null); }
            public void onFrameResolutionChanged(int w, int h, int r) { }
        };
        // With video disabled, no first frame is rendered within 300 ms. Enabling video then
        // produces one, and `renderView2` reports another.
        track.enableVideo(false);
        track.renderView(true, rendered);
        Thread.sleep(300);
        assertFalse(aliceEvents.names().contains("frame"));
        track.enableVideo(true);
        aliceEvents.take("frame");
        track.renderView2(rendered);
        aliceEvents.take("frame");
    }

    @Test
    public void leavesAndReleases() throws Exception {
        bothInRoom();
        MilatroVideoTrack track = alicePublishes(new RoomEvents());
        MilatroVideoTrack remote = (MilatroVideoTrack) bobEvents.take("added");
        aliceRoom.leave(false, aliceEvents.status("left"));
        assertEquals("ok", aliceEvents.take("left"));
        assertSame(aliceRoom, aliceEvents.take("disconnected"));
        assertEquals(MilatroRoom.State.DISCONNECTED, aliceRoom.getState());
        // Bob hears the track removed, then the participant gone.
        assertSame(remote, bobEvents.take("removed"));
        assertEquals("alice", bobEvents.take("left"));
        assertTrue(bobRoom.getRemoteParticipants().isEmpty());
        aliceRoom.leave(false, aliceEvents.status("left"));
        assertEquals("error 1", aliceEvents.take("left"));
        // Leaving removes the room from the client's map, and a second `leave` fails with code 1.
        assertNull(alice.rooms.get("r1"));

        // Release drops each track's peer connection and capturer, empties `localTracks` and
        // clears the shared factory in `PeerConnectionHolder`.
        MilatroVideo.release(aliceRoom);
        assertNull(track.peerConnection);
        assertNull(track.videoCapturer);
        assertTrue(aliceRoom.localTracks.isEmpty());
        assertNull(PeerConnectionHolder.factory);
    }

    @Test
    public void aScreenCaptureGivesATrackThatCanBePublished() throws Exception {
        bothInRoom();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Screen capture needs an Activity; an empty Intent is passed as the capture permission
        // data.
        MilatroScreenCapture capture = new MilatroScreenCapture(activity);
        BlockingQueue<MilatroVideoTrack> created = new LinkedBlockingQueue<>();
        // Only `onSuccess` is overridden, so a failure shows up as the ten-second `poll` returning
        // null.
        capture.createCapture(new Intent(), new CallbackListener<MilatroVideoTrack>() {
            @Override
            public void onSuccess(MilatroVideoTrack track) {
                created.add(track);
            }
        });
        MilatroVideoTrack track = created.poll(10, TimeUnit.SECONDS);
        assertSame(capture.track, track);
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, track.getTrackType());
        // The capture keeps its track and reports positive width and height.
        assertTrue(capture.dimensions.width > 0 && capture.dimensions.height > 0);
        aliceRoom.publish(track, aliceEvents.status("published"));
        assertEquals("ok", aliceEvents.take("published"));
        MilatroVideoTrack added = (MilatroVideoTrack) bobEvents.take("added");
        // The screen type survives publishing: bob's remote track reports `SCREEN` and
        // `isScreenCapture`.
        assertTrue(added.isScreenCapture());
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, added.getTrackType());
    }
}
