/*
 * Robolectric tests that drive real clients against the test server from ServerTest and check both
 * what the server recorded and what the client stored. Each test connects users, makes a request
 * with a Result as its listener, and blocks on Result.next for each outcome in turn. drained and
 * settled are used when an effect lands after the listener call. Push token tests also read the
 * saved preferences through SessionStore.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;

import com.milatro.call.MilatroCall2;
import com.milatro.call.RoomCallTest.CallEvents;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unnamed.ChatDatabase;
import unnamed.ServerTest;
import unnamed.SessionStore;

/** Push tokens, custom and topic messages, attributes and user info, against the server stand-in. */
public class AccountTest extends ServerTest {
    /**
     * Push token keys on the server and in preferences include this package name, as in pkg +
     * "/tok-1".
     */
    private final String pkg = RuntimeEnvironment.getApplication().getPackageName();

    /** Records each outcome of a request: "ok", the result, or "error <code> <message>". */
    @SuppressWarnings("rawtypes")
    static class Result extends CallbackListener {
        /**
         * Unbounded queue filled from the client's callback threads and read by the test thread,
         * so outcomes are taken in arrival order.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        /**
         * Adapter for calls that take a StatusListener. Success queues "ok", and errors use the
         * same formatting as onError.
         */
        final StatusListener status = new StatusListener() {
            public void onSuccess() { queue.add("ok"); }
            public void onError(MilatroError e) { Result.this.onError(e); }
        };

        public void onSuccess(Object result) { queue.add(result); }
        public void onError(MilatroError e) { queue.add("error " + e.getCode() + " " + e.getMessage()); }

        Object next() throws InterruptedException {
            // Waits at most 10 seconds, then fails the test instead of hanging.
            Object outcome = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer in time", outcome);
            return outcome;
        }
    }

    @Before
    public void freshStores() {
        // Creates or fetches the store before every test, ahead of any read through pref.
        SessionStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String pref(String key) {
        return SessionStore.preferences.getString(key, null);
    }

    /** Waits until the client's executor has finished what it was given so far (a handler goes on after its listener). */
    private static void drained(MilatroClient client) throws Exception {
        // get returns once the empty task has run, which covers all earlier tasks when the
        // executor runs them in order.
        client.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Waits until the client's earlier requests have been answered and handled. */
    private static void settled(MilatroClient client) throws Exception {
        Result r = new Result();
        // A throwaway attribute change acts as a marker request. Its ok is taken to mean that
        // replies to earlier requests were handled first, which holds only if replies keep request
        // order.
        client.changeAttribute("settled", "yes", r.status);
        assertEquals("ok", r.next());
    }

    @Test
    public void registersAPushToken() throws Exception {
        MilatroClient alice = connected("alice");
        Result r = new Result();
        alice.registerPushToken("tok-1", r.status);
        assertEquals("ok", r.next());
        // The preference is written after the listener returns, so the executor is drained before
        // it is read.
        drained(alice);
        assertEquals("alice", server.pushTokens.get(pkg + "/tok-1"));
        assertEquals("registered", new JSONObject(pref("push_register_" + pkg)).getString("status"));
        // The server answers r=2 for a token it has already; the client takes that as success too.
        alice.registerPushToken("tok-1", r.status);
        assertEquals("ok", r.next());
    }

    @Test
    public void unregistersAPushToken() throws Exception {
        MilatroClient alice = connected("alice");
        Result r = new Result();
        alice.registerPushToken("tok-1", r.status);
        assertEquals("ok", r.next());
        alice.unregisterPushToken("tok-1", r.status);
        assertEquals("ok", r.next());
        assertNull(server.pushTokens.get(pkg + "/tok-1"));
        assertNull(pref("push_unregister"));
    }

    @Test
    public void pendingRegisterAndLeftUnregisterAreSentAgainOnConnect() throws Exception {
        MilatroClient first = connected("alice");
        Result r = new Result();
        first.unregisterPushToken("tok-old", r.status);
        // The server does not know this token, so unregistering fails with code 2. A
        // push_unregister entry is still present after the later drain.
        assertEquals("error 2 Fail to unregister push token. Device token does not exist.", r.next());
        first.registerPushToken("tok-old", r.status);
        assertEquals("ok", r.next());
        drained(first);
        assertNotNull(pref("push_unregister"));

        // A token registered while there is no connection stays pending; the next connect sends it.
        MilatroClient second = new MilatroClient(RuntimeEnvironment.getApplication());
        // With a null listener and no connection, the result is visible only through preferences.
        second.registerPushToken("tok-new", null);
        drained(second);
        assertEquals("pending", new JSONObject(pref("push_register_" + pkg)).getString("status"));
        Events events = new Events();
        second.setConnectionListener(events);
        clients.add(second);
        second.connect(token("{\"userId\":\"alice\"}"));
        assertEquals("connected false", events.next());
        // Ensures the register and unregister sent again on connect have been answered before the
        // server state is checked.
        settled(second);
        assertEquals("alice", server.pushTokens.get(pkg + "/tok-new"));
        assertEquals("registered", new JSONObject(pref("push_register_" + pkg)).getString("status"));
        // The stored unregister of tok-old was sent on connect, so the server no longer holds that
        // token and the entry is cleared.
        assertFalse(server.pushTokens.containsKey(pkg + "/tok-old"));
        assertNull(pref("push_unregister"));
    }

    @Test
    public void sendsACustomMessageToTheOtherUser() throws Exception {
        MilatroClient alice = connected("alice");
        Events bobEvents = new Events();
        client("bob", bobEvents);
        assertEquals("connected false", bobEvents.next());
        Result r = new Result();
        alice.sendCustomMessage("bob", new JSONObject().put("text", "hi"), r.status);
        assertEquals("ok", r.next());
        // A custom message reaches the receiver's connection listener as an Object[] of sender id
        // and JSON body.
        Object[] heard = (Object[]) bobEvents.next();
        assertEquals("alice", heard[0]);
        assertEquals("hi", ((JSONObject) heard[1]).getString("text"));
    }

    @Test
    public void customMessageRules() throws Exception {
        MilatroClient alice = connected("alice");
        Events bobEvents = new Events();
        client("bob", bobEvents);
        assertEquals("connected false", bobEvents.next());
        Result r = new Result();
        alice.sendCustomMessage("carol", new JSONObject().put("text", "hi"), r.status);
        // carol never connected, so the server refuses with code 1.
        assertEquals("error 1 carol is not online", r.next());
        // A capture request is consumed even when no call of that id exists: it never reaches the app.
        alice.sendCustomMessage("bob", new JSONObject().put("type", "capture-request").put("call_id", "none"), r.status);
        alice.sendCustomMessage("bob", new JSONObject().put("text", "after"), r.status);
        assertEquals("ok", r.next());
        assertEquals("ok", r.next());
        // Both sends were acknowledged, yet bob's next event is the second message, which shows
        // the capture request never reached his listener.
        assertEquals("after", ((JSONObject) ((Object[]) bobEvents.next())[1]).getString("text"));
    }

    @Test
    public void hearsATopicMessagePublishedByTheServer() throws Exception {
        Events events = new Events();
        client("alice", events);
        assertEquals("connected false", events.next());
        // The message is published through the server's HTTP endpoint rather than by a client, so
        // it arrives unprompted over alice's connection.
        HttpURLConnection http = (HttpURLConnection) new URL(server.httpUrl() + "/v1/topic/publish").openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"userId\":\"alice\",\"topic\":\"news\",\"message\":{\"text\":\"t\"}}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        Object[] heard = (Object[]) events.next();
        assertEquals("alice", heard[0]);
        assertEquals("news", ((JSONObject) heard[1]).getString("topic"));
        assertEquals("t", ((JSONObject) heard[1]).getJSONObject("message").getString("text"));
    }

    @Test
    public void aRefusedAttributeChangeReportsTheServersMessage() throws Exception {
        MilatroClient alice = connected("alice");
        Result r = new Result();
        alice.changeAttribute("", "blue", r.status);
        // The server's refusal text reaches onError unchanged, with code 1.
        assertEquals("error 1 The attribute name is required", r.next());
    }

    @Test
    public void updatesTheOwnUserInfo() throws Exception {
        MilatroClient alice = connected("alice");
        User me = new User("alice");
        me.setName("Alice A");
        me.setEmail("alice@example.org");
        Result r = new Result();
        alice.updateUserInfo(me, r.status);
        assertEquals("ok", r.next());
        assertEquals("Alice A", server.users.get("alice").getString("displayName"));
        assertEquals("alice@example.org", server.users.get("alice").getString("email"));
        // The user is saved on the database executor after the listener returns; the empty task
        // waits for that write.
        alice.databaseExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals("Alice A", ChatDatabase.getInstance(alice.context).getUser("alice").getName());
    }

    @Test
    public void getsTheInfoOfOtherUsers() throws Exception {
        MilatroClient bob = connected("bob");
        server.users.put("dora", new JSONObject().put("userId", "dora").put("displayName", "Dora").put("phone", "555"));
        Result r = new Result();
        bob.getUsersInfo(Arrays.asList("dora", "nobody"), r);
        List<?> users = (List<?>) r.next();
        // Unknown ids are left out rather than failing the request, so asking for dora and nobody
        // yields one user.
        assertEquals(1, users.size());
        User dora = (User) users.get(0);
        assertEquals("Dora", dora.getName());
        assertEquals("555", dora.getPhone());
        bob.databaseExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals("Dora", ChatDatabase.getInstance(bob.context).getUser("dora").getName());
        bob.getUsersInfo(Arrays.asList("nobody"), r);
        // The call fails, with code -3, only when none of the requested ids is found.
        assertEquals("error -3 No user found", r.next());
    }

    @Test
    public void answersACaptureRequestInARoomCall() throws Exception {
        // Camera and microphone are granted first so that the video call's media setup is not
        // refused.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MilatroClient alice = connected("alice");
        Events aliceHears = new Events();
        // alice's incoming custom messages are read from aliceHears.
        alice.setConnectionListener(aliceHears);
        Events bobEvents = new Events();
        client("bob", bobEvents);
        assertEquals("connected false", bobEvents.next());
        CallEvents aliceCall = new CallEvents(), bobCall = new CallEvents();
        MilatroCall2 outgoing = new MilatroCall2(alice, "alice", "bob"), incoming = null;
        try {
            outgoing.setVideoCall(true);
            outgoing.setCallListener(aliceCall);
            outgoing.makeCall(aliceCall.status("made"));
            assertEquals("ok", aliceCall.take("made"));
            incoming = (MilatroCall2) bobEvents.next();
            incoming.setCallListener(bobCall);
            incoming.answer(bobCall.status("answered"));
            // CONNECTED media on bob's side shows the call is fully set up before the capture is
            // requested.
            assertEquals(MilatroCall2.MediaState.CONNECTED, bobCall.take("media"));
            // A capture request naming a live call is answered by bob's client itself, with a
            // capture-result message back to alice that echoes requestId.
            alice.sendCustomMessage("bob", new JSONObject().put("type", "capture-request")
                    .put("call_id", outgoing.getCallId()).put("requestId", "cap-1"), null);
            Object[] heard = (Object[]) aliceHears.next();
            assertEquals("bob", heard[0]);
            JSONObject result = (JSONObject) heard[1];
            assertEquals("capture-result", result.getString("type"));
            assertEquals("cap-1", result.getString("requestId"));
            // Under Robolectric a frame reads back as all-zero pixels: a failed snapshot, status 0, no image.
            assertEquals(0, result.getInt("status"));
            assertFalse(result.has("image-base64"));
        } finally {
            // Both calls are released even when an assertion fails, so their media is not left
            // running into later tests.
            outgoing.releaseResources();
            if (incoming != null) incoming.releaseResources();
        }
    }
}
