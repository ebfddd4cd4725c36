/*
 * Runs two or more MilatroClient instances against the server from ServerTest and checks
 * MilatroCall end to end: signalling, media, in-call requests, calls to several devices of one
 * user, stats upload, and the periodic check tasks. Callbacks become strings in blocking queues so
 * the test thread can wait on them with a ten-second bound while the clients' executors and
 * Robolectric's main looper deliver them. Rec holds call events and Result holds status outcomes.
 * ring and connectedCall build the common starting states. waitUntil polls state that changes
 * asynchronously, such as each client's callMap and server.calls.calls.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.Calls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import unnamed.JsonUtils;
import unnamed.ServerTest;
import unnamed.SessionStore;

public class MilatroCallTest extends ServerTest {

    /** Records every call callback as text, e.g. "RINGING 180", "media CONNECTED" or "error -2". */
    static class Rec implements MilatroCall.MilatroCallListener {
        /**
         * Unbounded, so adding never blocks the thread that delivers callbacks; events pile up
         * until await takes them.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public void onSignalingStateChange(MilatroCall c, MilatroCall.SignalingState s, String reason, int code, String sip) {
            // The text is state, code and reason, so prefixes like "CALLING 100" or "ANSWERED -1"
            // can be matched; the sip argument is dropped.
            queue.add(s + " " + code + " " + reason);
        }
        public void onMediaStateChange(MilatroCall c, MilatroCall.MediaState s) { queue.add("media " + s); }
        public void onLocalStream(MilatroCall c) { queue.add("local"); }
        public void onRemoteStream(MilatroCall c) { queue.add("remote"); }
        public void onCallInfo(MilatroCall c, JSONObject info) { queue.add("info " + info); }
        public void onHandledOnAnotherDevice(MilatroCall c, MilatroCall.SignalingState s, String reason) { queue.add("other " + s); }
        public void onError(MilatroCall c, int code, String text) { queue.add("error " + code); }

        /** Waits for the first event that starts with the text, passing over the others. */
        String await(String start) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // Each poll waits only for the time left until one shared deadline, so skipped events
            // never stretch the ten seconds, and a null means the deadline passed. Skipped events
            // are removed for good, so awaiting a later event first makes an earlier one
            // impossible to await.
            for (String e; (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.startsWith(start)) return e;
            }
            throw new AssertionError("no event " + start);
        }
    }

    /** A status listener whose outcome is "ok" or "error <code>". */
    static class Result extends StatusListener {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() { queue.add("ok"); }

        @Override
        public void onError(MilatroError e) { queue.add("error " + e.getCode()); }

        /**
         * Outcomes come back in the order the listener got them. A single Result may serve several
         * requests, and the asserts then rely on that order.
         */
        String next() throws InterruptedException {
            String r = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result in time", r);
            return r;
        }
    }

    MilatroClient alice;
    MilatroClient bob;
    /**
     * Bob's client events: its first entry is checked as the text "connected false", and incoming
     * calls arrive in it as MilatroCall objects.
     */
    Events bobEvents = new Events();
    final Rec aliceRec = new Rec();
    final Rec bobRec = new Rec();

    @Before
    public void twoUsers() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Alice is made through connected and needs no event queue; Bob is made through client
        // with bobEvents so that incoming calls can be taken from it.
        alice = connected("alice");
        bob = client("bob", bobEvents);
        assertEquals("connected false", bobEvents.next());
    }

    /** Alice calls Bob; Bob hears it ring. */
    MilatroCall[] ring(boolean video) throws Exception {
        MilatroCall out = new MilatroCall(alice, "alice", "bob");
        out.setVideoCall(video);
        out.setCallListener(aliceRec);
        Result made = new Result();
        out.makeCall(made);
        // makeCall's status is checked before the CALLING event is awaited on aliceRec.
        assertEquals("ok", made.next());
        assertEquals("CALLING 100 Calling", aliceRec.await("CALLING"));
        // The cast relies on the next entry in Bob's queue being the incoming call; only from here
        // on does bobRec see its events.
        MilatroCall in = (MilatroCall) bobEvents.next();
        in.setCallListener(bobRec);
        return new MilatroCall[]{out, in};
    }

    /** A call answered by Bob whose media is connected on both sides. */
    MilatroCall[] connectedCall(boolean video) throws Exception {
        MilatroCall[] call = ring(video);
        Result answered = new Result();
        call[1].answer(answered);
        assertEquals("ok", answered.next());
        // Each await skips events in between, such as "remote", so the order of remote-stream and
        // media events does not matter here.
        aliceRec.await("ANSWERED 200");
        aliceRec.await("media CONNECTED");
        bobRec.await("media CONNECTED");
        return call;
    }

    @Test
    public void makeRingAnswerAndHangUp() throws Exception {
        MilatroCall[] call = ring(false);
        // Both ends share one call id, which is also the key into both clients' callMap and
        // server.calls.calls.
        assertEquals(call[0].getCallId(), call[1].getCallId());
        assertEquals("alice", call[1].getFrom());
        assertEquals(CallType.APP_TO_APP_INCOMING, call[1].getCallType());
        Result rang = new Result();
        call[1].ringing(rang);
        assertEquals("ok", rang.next());
        assertEquals("RINGING 180 Ringing", aliceRec.await("RINGING"));
        Result answered = new Result();
        call[1].answer(answered);
        assertEquals("ok", answered.next());
        // The callee's own ANSWERED carries code -1, unlike the caller's 200, so only the prefix
        // is checked.
        assertTrue(bobRec.await("ANSWERED").startsWith("ANSWERED -1"));
        aliceRec.await("ANSWERED 200");
        aliceRec.await("remote");
        aliceRec.await("media CONNECTED");
        bobRec.await("remote");
        bobRec.await("media CONNECTED");
        assertEquals(1000, call[0].getCallStatus());
        assertEquals(1000, call[1].getCallStatus());

        Result hungUp = new Result();
        call[0].hangup(hungUp);
        assertEquals("ok", hungUp.next());
        aliceRec.await("ENDED");
        bobRec.await("ENDED");
        // The clients remove ended calls from callMap asynchronously, so this is polled; the
        // server's table is checked only after both are empty.
        waitUntil(() -> alice.callMap.isEmpty() && bob.callMap.isEmpty());
        assertTrue(server.calls.calls.isEmpty());
    }

    @Test
    public void aRejectIsBusyForTheCallerAndEndsTheCall() throws Exception {
        MilatroCall[] call = ring(false);
        Result rejected = new Result();
        call[1].reject(rejected);
        assertEquals("ok", rejected.next());
        assertEquals("BUSY 486 Busy", aliceRec.await("BUSY"));
        // Alice's call is polled out of her callMap by id, since the removal is asynchronous.
        waitUntil(() -> !alice.callMap.containsKey(call[0].getCallId()));
        // Released without an ENDED: the call stays BUSY.
        assertEquals(MilatroCall.SignalingState.BUSY, call[0].getState());
        waitUntil(() -> bob.callMap.isEmpty());
        assertTrue(server.calls.calls.isEmpty());
    }

    @Test
    public void dtmfInfoTransferAndHold() throws Exception {
        MilatroCall[] call = ring(false);
        // Before the answer, transfer and hold are refused by the SDK itself.
        Result early = new Result();
        call[0].hold(early);
        call[0].transferToUserId("bob", early);
        // Both refusals go to one Result: hold's outcome is read first, then transfer's.
        assertEquals("error -2", early.next());
        assertEquals("error -2", early.next());
        Result answered = new Result();
        call[1].answer(answered);
        assertEquals("ok", answered.next());
        aliceRec.await("ANSWERED");
        Calls.Call onServer = server.calls.calls.get(call[0].getCallId());

        Result dtmf = new Result();
        call[0].sendDTMF("12#", dtmf);
        assertEquals("ok", dtmf.next());
        call[0].sendDTMF("x", dtmf);
        // The rejected string gets error 3 and adds nothing on the server, which still holds only
        // the three digits from the first send.
        assertEquals("error 3", dtmf.next());
        assertEquals("12#", onServer.digits.toString());

        Result info = new Result();
        call[0].sendCallInfo(new JSONObject().put("note", "hello"), info);
        assertEquals("ok", info.next());
        assertEquals("info {\"note\":\"hello\"}", bobRec.await("info"));
        // The same Result is reused in the other direction; each next takes the outcome of the
        // request just made.
        call[1].sendCallInfo(new JSONObject().put("back", 1), info);
        assertEquals("ok", info.next());
        assertEquals("info {\"back\":1}", aliceRec.await("info"));

        Result transfer = new Result();
        call[0].transferToUserId("nobody", transfer);
        assertEquals("error 3", transfer.next());
        // Transfer to a user with no connected client fails with error 3; once carol is connected,
        // the same request succeeds and the server records the target as "internal:carol".
        connected("carol");
        call[0].transferToUserId("carol", transfer);
        assertEquals("ok", transfer.next());
        assertEquals("internal:carol", onServer.transferredTo);
        call[0].transferToPhone("+84900000001", "+84900000002", transfer);
        assertEquals("ok", transfer.next());
        // For a phone transfer the server records the second number as the target, with an
        // "external:" prefix.
        assertEquals("external:+84900000002", onServer.transferredTo);

        Result hold = new Result();
        call[1].hold(hold);
        // onHold is already true right after hold returns, before the server's outcome is read.
        assertTrue(call[1].onHold);
        assertEquals("ok", hold.next());
        assertTrue(onServer.onHold);
        call[1].unHold(hold);
        assertEquals("ok", hold.next());
        assertFalse(onServer.onHold);
    }

    @Test
    public void mediaControlsOfAVideoCall() throws Exception {
        MilatroCall[] call = ring(true);
        // Both clients share CallSession's static capturer and source: Bob's answer takes them
        // over, so Alice's first camera is stopped at the end by hand.
        aliceCamera = CallSession.videoCapturer;
        BlockingQueue<String> capture = new LinkedBlockingQueue<>();
        call[1].setCaptureSessionListener(new MilatroCall.CaptureSessionListener() {
            public void onCapturerStarted() { capture.add("started"); }
            public void onCapturerStopped() { capture.add("stopped"); }
        });
        Result answered = new Result();
        call[1].answer(answered);
        assertEquals("ok", answered.next());
        bobRec.await("media CONNECTED");
        assertEquals("started", capture.poll(10, TimeUnit.SECONDS));
        MilatroCall b = call[1];
        assertFalse(b.remoteStream.videoTracks.isEmpty());

        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        RendererCommon.RendererEvents events = new RendererCommon.RendererEvents() {
            public void onFirstFrameRendered() { frames.add("first"); }
            public void onFrameResolutionChanged(int w, int h, int r) { frames.add(w + "x" + h); }
        };
        b.renderLocalView(true, events);
        assertEquals("first", frames.poll(10, TimeUnit.SECONDS));
        assertEquals("800x480", frames.poll(10, TimeUnit.SECONDS));
        b.renderLocalView2(events);
        assertEquals("first", frames.poll(10, TimeUnit.SECONDS));
        b.renderRemoteView(false);
        b.renderRemoteView2();
        assertNotNull(b.remoteView);
        assertNotNull(b.remoteView2);

        b.mute(true);
        // mute takes effect asynchronously, so the track's enabled flag is polled through the
        // reflective helper.
        waitUntil(() -> !enabled(b.mediaSession.audioTrack));
        b.mute(false);
        waitUntil(() -> enabled(b.mediaSession.audioTrack));

        Result switched = new Result();
        b.switchCamera(switched);
        assertEquals("ok", switched.next());
        // After one switch useRearCamera is false; a switch naming camera "9" fails with error -1.
        assertFalse(b.useRearCamera);
        b.switchCamera(switched, "9");
        assertEquals("error -1", switched.next());

        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        waitUntil(() -> {
            // Each round asks for fresh stats and polls for them, repeating until both byte
            // counters are above zero.
            b.getStats(stats::add);
            MilatroCall.MilatroCallStats s = stats.poll(10, TimeUnit.SECONDS);
            return s.callBytesReceived > 0 && s.videoBytesReceived > 0;
        });

        BlockingQueue<Object> shots = new LinkedBlockingQueue<>();
        b.snapShot(new CallbackListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) { shots.add(bitmap); }

            @Override
            public void onError(MilatroError e) { shots.add(e.getCode()); }
        });
        // The stand-in camera sends blank frames, which the SDK reports as a failed snapshot.
        assertEquals(1, shots.poll(10, TimeUnit.SECONDS));

        Result hold = new Result();
        b.hold(hold);
        assertEquals("error -1", hold.next());
        ShadowLooper.idleMainLooper();

        call[0].hangup(hold);
        assertEquals("ok", hold.next());
        // Alice's hangup ends Bob's capture, which his capture listener reports as "stopped".
        assertEquals("stopped", capture.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Set only by mediaControlsOfAVideoCall; in the other tests it stays null and stopCameras
     * skips it.
     */
    org.webrtc.CameraVideoCapturer aliceCamera;

    /** Stops the stand-in cameras that a test's calls left running. */
    @After
    public void stopCameras() {
        if (aliceCamera != null) aliceCamera.dispose();
        // The static capturer holds whatever the last call set, and it is disposed after every
        // test.
        if (CallSession.videoCapturer != null) CallSession.videoCapturer.dispose();
    }

    @Test
    public void resumeVideoTurnsAVoiceCallIntoAVideoCall() throws Exception {
        MilatroCall[] call = connectedCall(false);
        assertTrue(call[1].remoteStream.videoTracks.isEmpty());
        call[0].resumeVideo();
        // Only Alice calls resumeVideo; Bob is polled until he also reports a video call and
        // receives a remote video track.
        waitUntil(() -> call[1].isVideoCall() && !call[1].remoteStream.videoTracks.isEmpty());
        assertTrue(call[0].isVideoCall());
        assertFalse(call[0].localStream.videoTracks.isEmpty());
        // Bob's localStream is the very object his media session holds as its stream.
        assertSame(call[1].mediaSession.mediaStream, call[1].localStream);
        BlockingQueue<String> capture = new LinkedBlockingQueue<>();
        call[0].setCaptureSessionListener(new MilatroCall.CaptureSessionListener() {
            public void onCapturerStarted() { capture.add("started"); }
            public void onCapturerStopped() { capture.add("stopped"); }
        });
        // A second resumeVideo on a call already in video stops the capturer; the listener was set
        // just before, so the first start is not recorded.
        call[0].resumeVideo();
        assertEquals("stopped", capture.poll(10, TimeUnit.SECONDS));
        call[0].enableVideo(false);
        // enableVideo(false) disables only the video track; the audio track stays enabled.
        waitUntil(() -> !enabled(call[0].mediaSession.videoTrack));
        assertTrue(enabled(call[0].mediaSession.audioTrack));
    }

    /** Whether a stand-in track is enabled; the engine's tracks have no getter the SDK calls. */
    static boolean enabled(Object track) throws Exception {
        // Reads the private "enabled" field of org.webrtc.MediaStreamTrack by reflection; if that
        // class has no such field, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field field = org.webrtc.MediaStreamTrack.class.getDeclaredField("enabled");
        field.setAccessible(true);
        return field.getBoolean(track);
    }

    @Test
    public void anotherDeviceOfTheCalleeAnswersOrRejects() throws Exception {
        Events bob2Events = new Events();
        // A second client for the same user "bob" receives the same incoming call as the first
        // one.
        MilatroClient bob2 = client("bob", bob2Events);
        assertEquals("connected false", bob2Events.next());
        Rec bob2Rec = new Rec();

        MilatroCall[] call = ring(false);
        MilatroCall other = (MilatroCall) bob2Events.next();
        other.setCallListener(bob2Rec);
        Result answered = new Result();
        call[1].answer(answered);
        assertEquals("ok", answered.next());
        assertEquals("other ANSWERED", bob2Rec.await("other"));
        // With no status listener given, the refusal after another device's answer arrives as
        // onError -2 on bob2Rec.
        other.answer(null);
        assertEquals("error -2", bob2Rec.await("error"));
        call[0].hangup(null);
        bobRec.await("ENDED");
        assertEquals("other ENDED", bob2Rec.await("other"));
        waitUntil(() -> bob2.callMap.isEmpty());

        // ring again takes the new call from bobEvents and sets bobRec on it, which is why Bob's
        // first device reports "other BUSY" after the second device rejects.
        ring(false);
        MilatroCall other2 = (MilatroCall) bob2Events.next();
        other2.reject(null);
        aliceRec.await("BUSY");
        assertEquals("other BUSY", bobRec.await("other"));
        waitUntil(() -> bob.callMap.isEmpty() && alice.callMap.isEmpty());
    }

    @Test
    public void callStatsAreUploadedOnReleaseAndAgainOnTheNextConnect() throws Exception {
        MilatroCall[] call = connectedCall(false);
        String id = call[0].getCallId();
        // statsList fills only once Alice's stats timer has taken a sample.
        waitUntil(() -> call[0].statsList.length() > 0);
        // The two clients share the app's preferences in this JVM: only Alice's stats are followed.
        call[1].statsTimer.cancel();
        // Bob's timer is cancelled and his list cleared before hangup, leaving Alice's samples as
        // the only ones counted below.
        call[1].statsList = null;
        call[0].hangup(null);
        // HangupTask and release both save Alice's samples. Volley posts them one at a time, the
        // next once the main looper delivers the answer, which this test does not run yet.
        waitUntil(() -> saved(id) == 2 && uploads(id).size() == 1);
        JSONObject log = uploads(id).get(0);
        assertEquals(JsonUtils.getDeviceId(RuntimeEnvironment.getApplication()), log.getString("device_id"));
        JSONObject content = log.getJSONObject("content");
        assertEquals(id, content.getString("callId"));
        JSONObject sample = content.getJSONArray("stats").getJSONObject(0);
        // Each sample is an object keyed by a single name; only the value under its first key is
        // checked for callBytesReceived.
        assertTrue(sample.getJSONObject(sample.keys().next()).has("callBytesReceived"));

        // The next connect posts both saved samples again (its handler is let finish before the main looper
        // runs the first answer); the answers remove what was posted.
        connected("carol").getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        waitUntil(() -> {
            ShadowLooper.idleMainLooper();
            // The four uploads are the first post, the second saved sample sent once the looper
            // delivers the first answer, and both samples posted again on carol's connect. saved
            // reaches 0 as the answers are processed.
            return uploads(id).size() == 4 && saved(id) == 0;
        });
    }

    /** The call-stats logs the server got for the call. */
    List<JSONObject> uploads(String callId) {
        List<JSONObject> list = new ArrayList<>();
        // Matches on the log's top-level call_id; a log without one yields "" from optString and
        // never matches a call id.
        for (JSONObject log : server.httpSide.callStats) if (callId.equals(log.optString("call_id"))) list.add(log);
        return list;
    }

    /** How many saved stats entries name the call. */
    static int saved(String callId) throws Exception {
        // The returned instance is unused; the call is made before the static
        // SessionStore.preferences field is read.
        SessionStore.getInstance(RuntimeEnvironment.getApplication());
        // With no saved key, the default "[]" gives a count of zero.
        String stats = SessionStore.preferences.getString("stats", "[]");
        JSONArray all = new JSONArray(stats);
        int n = 0;
        // An entry counts when the call id is one of its keys, so two saves for one call count as
        // 2.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).has(callId)) n++;
        return n;
    }

    @Test
    public void theExistCheckEndsACallTheServerNoLongerHas() throws Exception {
        MilatroCall[] call = ring(false);
        // Run directly on the test thread rather than on a schedule; while the server still has
        // the call, the check leaves it ringing, at status 180 below.
        new ExistCallCheckTask(call[1]).run();
        // The ringing reply comes after the check's on the same connection and executor.
        Result rang = new Result();
        call[1].ringing(rang);
        assertEquals("ok", rang.next());
        assertEquals(180, call[1].getCallStatus());

        // Once the call is gone from the server's table, the next check ends it on Bob's side with
        // ENDED -1 and status 487.
        server.calls.calls.remove(call[1].getCallId());
        new ExistCallCheckTask(call[1]).run();
        assertEquals("ENDED -1 Ended", bobRec.await("ENDED"));
        assertEquals(487, call[1].getCallStatus());
        waitUntil(() -> bob.callMap.isEmpty());
    }

    @Test
    public void theIceWatchdogRestartsIceAfterNineStalledChecks() throws Exception {
        MilatroCall[] call = connectedCall(false);
        MilatroCall a = call[0];
        // One task is built and driven by hand through run and checkIceRestart; stalledChecks
        // lives on the call, not on the task.
        IceRestartTask task = new IceRestartTask(a);
        // Fresh bytes in the stand-in's stats reset the count.
        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        waitUntil(() -> {
            a.getStats(stats::add);
            return stats.poll(10, TimeUnit.SECONDS).callBytesReceived > 0;
        });
        // Five earlier stalls are preset; a run that sees fresh bytes brings the count back to 0.
        a.stalledChecks = 5;
        task.run();
        waitUntil(() -> a.stalledChecks == 0);

        MilatroCall.MilatroCallStats flat = new MilatroCall.MilatroCallStats();
        // Reports exactly the last byte count seen, so every check sees no progress and adds one
        // stall.
        flat.callBytesReceived = (int) a.lastBytesReceived;
        String offer = a.mediaSession.localDescription.description;
        String answer = call[1].mediaSession.localDescription.description;
        for (int i = 0; i < 8; i++) task.checkIceRestart(flat);
        assertEquals(8, a.stalledChecks);
        a.onHold = true;
        // While the call is on hold, a stalled check resets the count to 0 instead of adding a
        // ninth stall.
        task.checkIceRestart(flat);
        assertEquals(0, a.stalledChecks);
        a.onHold = false;
        // The ninth stalled check in a row starts the ICE restart and resets stalledChecks to 0.
        for (int i = 0; i < 9; i++) task.checkIceRestart(flat);
        assertEquals(0, a.stalledChecks);

        // The restart offer carries new ICE credentials; Bob answers it with new ones too.
        waitUntil(() -> !ufrag(a.mediaSession.localDescription.description).equals(ufrag(offer)));
        waitUntil(() -> !ufrag(call[1].mediaSession.localDescription.description).equals(ufrag(answer)));
    }

    static String ufrag(String sdp) {
        int at = sdp.indexOf("a=ice-ufrag:");
        // Returns the text from "a=ice-ufrag:" up to the line's CRLF; if the SDP has no such line,
        // indexOf gives -1 and substring throws.
        return sdp.substring(at, sdp.indexOf("\r\n", at));
    }

    interface Condition {
        /**
         * Declared to throw so conditions can call poll, reflection or JSON code directly.
         */
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            // The condition is tested before the deadline, so one that holds when time runs out
            // still passes; otherwise it is retried every 20 ms until the ten seconds are up.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
