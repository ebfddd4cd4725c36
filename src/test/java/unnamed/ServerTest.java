/*
 * Base class for the tests that run real MilatroClient instances against a LocalServer in the same
 * JVM. Before each test it clears two storage singletons, starts a server, and points both the
 * socket addresses and ApiConfig's HTTP base URL at it. After each test it disconnects every
 * recorded client and stops the server. client() starts a connection without blocking. Events
 * turns connection callbacks into queue entries, and next() takes them one at a time with a
 * timeout.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that run the SDK against the server stand-in in the same JVM. */
@RunWith(SdkTestRunner.class)
public abstract class ServerTest {
    protected LocalServer server;
    protected final List<MilatroClient> clients = new ArrayList<>();

    /** Records every connection callback as text, e.g. "connected false" or "error 7". */
    public static class Events implements MilatroConnectionListener {
        /**
         * Holds Strings for connection events, Object[] pairs of sender and message, and call
         * objects, so the element type is Object.
         */
        public final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void onConnectionConnected(MilatroClient c, boolean again) { queue.add("connected " + again); }
        public void onConnectionDisconnected(MilatroClient c, boolean again) { queue.add("disconnected " + again); }
        public void onConnectionError(MilatroClient c, MilatroError e) { queue.add("error " + e.getCode()); }
        public void onRequestNewToken(MilatroClient c) { queue.add("new token"); }
        public void onCustomMessage(String from, JSONObject message) { queue.add(new Object[]{from, message}); }
        public void onTopicMessage(String from, JSONObject message) { queue.add(new Object[]{from, message}); }
        public void onIncomingCall(MilatroCall call) { queue.add(call); }
        public void onIncomingCall2(MilatroCall2 call) { queue.add(call); }

        /** The next event, failing after ten seconds. */
        public Object next() throws InterruptedException {
            Object event = queue.poll(10, TimeUnit.SECONDS);
            // A null from the ten-second poll fails the test with "no event in time".
            assertNotNull("no event in time", event);
            return event;
        }
    }

    @Before
    public void startServer() throws Exception {
        // The storage singletons belong to the application of the test that made them.
        SessionStore.instance = null;
        // Cleared for the same reason as SessionStore, so the next client builds it again for the
        // current application.
        ChatDatabase.instance = null;
        server = new LocalServer(0).start();
        // Must run before any client connects, because client() never sets addresses itself.
        pointAt(server);
        // HTTP requests go to the same LocalServer as the socket.
        ApiConfig.getInstance().baseUrl = server.httpUrl();
    }

    @After
    public void stopAll() throws Exception {
        // Covers every client made through client() and any a test added to clients itself. The
        // server is stopped after them.
        for (MilatroClient c : clients) c.disconnect();
        server.stop();
    }

    protected static void pointAt(LocalServer s) {
        // The addresses are set through a throwaway client, yet clients made later connect to this
        // server. The setting is therefore held beyond that one instance.
        SocketAddressRegistry.primarySocketAddress = null;
        new MilatroClient(RuntimeEnvironment.getApplication())
                .setServerAddresses(Collections.singletonList(new SocketAddress("127.0.0.1", s.port, "127.0.0.1")));
    }

    /** A JWT-shaped token whose payload holds the given claims. */
    public static String token(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Same form as the token in Example. The claims are inserted as they are, so they must
        // already be valid JSON.
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** A client that connects as the given user, without waiting. */
    protected MilatroClient client(String userId, Events events) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(events);
        clients.add(client);
        // displayName is the user id plus " name", for example "alice name" for alice.
        client.connect(token("{\"userId\":\"" + userId + "\",\"displayName\":\"" + userId + " name\"}"));
        return client;
    }

    /** A client of the given user, connected. */
    protected MilatroClient connected(String userId) throws InterruptedException {
        Events events = new Events();
        MilatroClient client = client(userId, events);
        // Fails if the first callback is anything else, for example "error 7".
        org.junit.Assert.assertEquals("connected false", events.next());
        return client;
    }
}
