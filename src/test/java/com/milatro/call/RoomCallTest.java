package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RoomTest.Recorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unnamed.CallQualityTask;
import unnamed.ServerTest;

public class RoomCallTest extends ServerTest {

    /** A call listener recording {name, argument}; a state change is recorded as "STATE reason". */
    public static class CallEvents extends Recorder implements MilatroCall2.MilatroCallListener {
        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int code, String sipReason) {
            add("state", state + " " + reason);
        }
        public void onError(MilatroCall2 call, int code, String description) { add("error", code + " " + description); }
        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) { add("handled", state); }
        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) { add("media", state); }
        public void onLocalStream(MilatroCall2 call) { add("localStream", call); }
        public void onRemoteStream(MilatroCall2 call) { add("remoteStream", call); }
        public void onCallInfo(MilatroCall2 call, JSONObject info) { add("info", info); }
        public void onLocalTrackAdded(MilatroCall2 call, MilatroVideoTrack track) { add("localTrack", track); }
        public void onRemoteTrackAdded(MilatroCall2 call, MilatroVideoTrack track) { add("remoteTrack", track); }
        public void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType type, boolean enabled) {
            add("trackMedia", userId + " " + type + " " + enabled);
        }
        public void onVideoTrackRemoved(MilatroVideoTrack track) { add("videoRemoved", track); }
        public void onVideoTrackAdded(MilatroVideoTrack track) { add("videoAdded", track); }
    }

    final CallEvents aliceEvents = new CallEvents(), bobEvents = new CallEvents();
    final Events bobConnection = new Events();
    MilatroClient alice, bob;
    MilatroCall2 outgoing, incoming;

    @Before
    public void grant() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void endCalls() {
        for (MilatroCall2 call : new MilatroCall2[]{outgoing, incoming}) if (call != null) call.releaseResources();
    }

    /** Alice calls Bob (video) and publishes her track in the call's room; Bob's client hears the invite. */
    void aliceCallsBob() throws Exception {
        alice = connected("alice");
        bob = client("bob", bobConnection);
        assertEquals("connected false", bobConnection.next());
        outgoing = new MilatroCall2(alice, "alice", "bob");
        outgoing.setVideoCall(true);
        outgoing.setCallListener(aliceEvents);
        outgoing.makeCall(aliceEvents.status("made"));
        assertEquals("ok", aliceEvents.take("made"));
        assertEquals("CALLING Calling", aliceEvents.take("state"));
        aliceEvents.take("localStream");
        incoming = (MilatroCall2) bobConnection.next();
        incoming.setCallListener(bobEvents);
    }

    /** ... and Bob answers; both end up with the other's track, connected. */
    void bobAnswers() throws Exception {
        incoming.answer(bobEvents.status("answered"));
        assertEquals("ok", bobEvents.take("answered"));
        assertEquals("ANSWERED Starting", bobEvents.take("state"));
        assertEquals("ANSWERED Call answer function", aliceEvents.take("state"));
        for (CallEvents events : new CallEvents[]{aliceEvents, bobEvents}) {
            events.take("remoteStream");
            assertEquals(MilatroCall2.MediaState.CONNECTED, events.take("media"));
        }
    }

    @Test
    public void aRoomCallRingsIsAnsweredAndCarriesBothTracks() throws Exception {
        aliceCallsBob();
        assertEquals("alice", incoming.getFrom());
        assertEquals("bob", incoming.getTo());
        assertTrue(incoming.isVideoCall());
        assertEquals(CallType.APP_TO_APP_INCOMING, incoming.getCallType());
        assertEquals(outgoing.getCallId(), incoming.getCallId());
        assertEquals("alice name", incoming.getFromAlias());
        incoming.ringing(bobEvents.status("ringing"));
        assertEquals("ok", bobEvents.take("ringing"));
        assertEquals("RINGING Call ringing function", aliceEvents.take("state"));
        bobAnswers();
        assertSame(outgoing.localVideoTrack, aliceEvents.take("localTrack"));
        assertEquals("bob", outgoing.remoteVideoTrack.getUserId());
        assertEquals("alice", incoming.remoteVideoTrack.getUserId());
        assertEquals(1, incoming.remoteVideoTrack.mediaStream.videoTracks.size());
        assertNotNull(outgoing.getRemoteView());
    }

    @Test
    public void aCallToSomeoneOfflineFails() throws Exception {
        alice = connected("alice");
        outgoing = new MilatroCall2(alice, "alice", "nobody");
        outgoing.setCallListener(aliceEvents);
        outgoing.makeCall(aliceEvents.status("made"));
        assertEquals("error 1", aliceEvents.take("made"));
        assertEquals("1 The callee is not online", aliceEvents.take("error"));
    }

    @Test
    public void hangingUpEndsTheCallOnBothSides() throws Exception {
        aliceCallsBob();
        bobAnswers();
        outgoing.hangup(aliceEvents.status("hungUp"));
        assertEquals("ENDED NORMAL", aliceEvents.take("state"));
        assertEquals("ok", aliceEvents.take("hungUp"));
        assertEquals("ENDED NORMAL", bobEvents.take("state"));
        assertEquals(MilatroCall2.SignalingState.ENDED, incoming.getState());
        incoming.sendCallInfo(new JSONObject(), bobEvents.status("info"));
        assertEquals("error 1", bobEvents.take("info"));
        MilatroCallTest.waitUntil(() -> bob.rooms.isEmpty() && alice.activeCalls.isEmpty() && bob.activeCalls.isEmpty());
        assertFalse(bobEvents.names().contains("state"));
    }

    @Test
    public void aRejectedCallIsBusyAndACancelledInviteEnds() throws Exception {
        aliceCallsBob();
        incoming.reject(bobEvents.status("rejected"));
        assertEquals("ok", bobEvents.take("rejected"));
        assertEquals("BUSY Call reject function", aliceEvents.take("state"));
        incoming.sendCallInfo(new JSONObject(), bobEvents.status("info"));
        assertEquals("error 1", bobEvents.take("info"));
        MilatroCallTest.waitUntil(() -> bob.activeCalls.isEmpty());
        outgoing.sendDTMF("1", aliceEvents.status("dtmf"));
        assertEquals("error 1", aliceEvents.take("dtmf"));
        assertFalse(aliceEvents.names().contains("state"));

        outgoing = new MilatroCall2(alice, "alice", "bob");
        outgoing.makeCall(aliceEvents.status("made"));
        assertEquals("ok", aliceEvents.take("made"));
        incoming = (MilatroCall2) bobConnection.next();
        incoming.setCallListener(bobEvents);
        outgoing.hangup(aliceEvents.status("cancelled"));
        assertEquals("ok", aliceEvents.take("cancelled"));
        assertEquals("ENDED NORMAL", bobEvents.take("state"));
        incoming.answer(bobEvents.status("answered"));
        assertEquals("ENDED CALL_NOT_EXIST_IN_SERVER", bobEvents.take("state"));
    }

    @Test
    public void dtmfInfoScreenSnapshotAndStats() throws Exception {
        aliceCallsBob();
        bobAnswers();
        outgoing.sendDTMF("12#", aliceEvents.status("dtmf"));
        assertEquals("ok", aliceEvents.take("dtmf"));
        outgoing.sendCallInfo(new JSONObject().put("k", "v"), aliceEvents.status("info"));
        assertEquals("ok", aliceEvents.take("info"));
        assertEquals("v", ((JSONObject) bobEvents.take("info")).getString("k"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MilatroScreenCapture capture = new MilatroScreenCapture(activity);
        capture.createCapture(new Intent(), null);
        outgoing.startCaptureScreen(capture, aliceEvents.status("screen"));
        assertEquals("ok", aliceEvents.take("screen"));
        aliceEvents.take("localTrack");
        assertSame(capture.track, aliceEvents.take("localTrack"));
        MilatroVideoTrack screen = (MilatroVideoTrack) bobEvents.take("videoAdded");
        assertEquals(MilatroVideoTrack.TrackType.SCREEN, screen.getTrackType());
        outgoing.stopCaptureScreen(aliceEvents.status("screenStopped"));
        assertEquals("ok", aliceEvents.take("screenStopped"));
        assertEquals(screen.getId(), ((MilatroVideoTrack) bobEvents.take("videoRemoved")).getId());

        outgoing.snapshotLocal(new CallbackListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                aliceEvents.add("snapshot", bitmap);
            }

            @Override
            public void onError(MilatroError error) {
                aliceEvents.add("snapshot", error.getCode());
            }
        });
        assertEquals(1, aliceEvents.take("snapshot"));

        outgoing.getStats(stats -> aliceEvents.add("stats", stats));
        assertTrue(((MilatroCall2.MilatroCallStats) aliceEvents.take("stats")).timeStamp > 0);
    }

    @Test
    public void muteVideoSwitchAndResumeOfACall() throws Exception {
        aliceCallsBob();
        bobAnswers();
        outgoing.setAutoSendTrackMediaStateChangeEvent(true);
        outgoing.enableVideo(false);
        assertEquals("alice VIDEO false", bobEvents.take("trackMedia"));
        outgoing.mute(true);
        assertEquals("alice AUDIO false", bobEvents.take("trackMedia"));
        assertTrue(outgoing.isMute());
        boolean back = outgoing.useBackCamera;
        outgoing.switchCamera(aliceEvents.status("switched"));
        assertEquals("ok", aliceEvents.take("switched"));
        assertEquals(!back, outgoing.useBackCamera);

        MilatroVideoTrack first = (MilatroVideoTrack) aliceEvents.take("localTrack");
        outgoing.resumeVideo();
        MilatroVideoTrack resumed = (MilatroVideoTrack) aliceEvents.take("localTrack");
        assertTrue(resumed != first);
        assertSame(outgoing.localVideoTrack, resumed);
        bobEvents.take("remoteStream");
        assertEquals(resumed.getId(), incoming.remoteVideoTrack.getId());
    }

    @Test
    public void keepAliveEndsACallTheServerDoesNotKnow() throws Exception {
        aliceCallsBob();
        new CallCheckTask(incoming).run();
        incoming.ringing(bobEvents.status("ringing"));
        assertEquals("ok", bobEvents.take("ringing"));
        assertFalse(bobEvents.names().contains("state"));
        assertSame(incoming, bob.activeCalls.get(incoming.getCallId()));

        MilatroCall2 unknown = new MilatroCall2(bob, "gone", "carol", "bob");
        unknown.setCallListener(bobEvents);
        new CallCheckTask(unknown).run();
        assertEquals("ENDED CALL_NOT_EXIST_IN_SERVER", bobEvents.take("state"));
        unknown.releaseResources();
    }

    @Test
    public void aNewNetworkMakesTheCallRejoinItsRoom() throws Exception {
        aliceCallsBob();
        bobAnswers();
        MilatroVideoTrack before = outgoing.localVideoTrack;
        alice.clientIp = "10.0.0.2";
        new CallQualityTask(outgoing).run();
        aliceEvents.take("localStream");
        assertTrue(outgoing.localVideoTrack != before);
        assertNull(before.peerConnection);
        assertEquals("10.0.0.2", outgoing.clientIp);
        for (CallEvents events : new CallEvents[]{aliceEvents, bobEvents}) {
            events.take("remoteStream");
            assertEquals(MilatroCall2.MediaState.CONNECTED, events.take("media"));
        }
        assertEquals("bob", outgoing.remoteVideoTrack.getUserId());
        assertNotNull(outgoing.remoteVideoTrack.peerConnection);
    }
}
