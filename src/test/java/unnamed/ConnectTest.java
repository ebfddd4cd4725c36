/*
 * Checks the client's connection life against the LocalServer that ServerTest starts fresh for
 * each test. The checks cover login, a request issued before the login finished, a reconnect after
 * the server closes the socket, refusal of a token without userId, a redirect to a second server,
 * and ping replies with a heartbeat-driven reconnect. Every test reads the client's connection
 * callbacks in order, as text, through an Events queue, and each event is waited for with next().
 * The tests also inspect and change server-side state directly: users, connsOf, close, send, on,
 * redirectTo and clientIp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Test;

public class ConnectTest extends ServerTest {

    @Test
    public void connectsAndSendsWhatWaitedForTheReply() throws Exception {
        // Set before client() is called, so the value is already in place when the connection
        // arrives.
        server.clientIp = "10.0.0.7, 127.0.0.1";
        Events events = new Events();
        MilatroClient client = client("alice", events);
        CountDownLatch changed = new CountDownLatch(1);
        // Called right after connect is started, before "connected false" has been seen. The
        // request may therefore be issued before login completes, and the test expects it to
        // succeed anyway.
        client.changeAttribute("color", "blue", new StatusListener() {
            @Override
            public void onSuccess() {
                changed.countDown();
            }
        });
        assertEquals("connected false", events.next());
        assertEquals("alice", client.getUserId());
        assertTrue(client.isConnected());
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        // Shows that the attribute reached the server's record for alice, not just that the
        // callback fired.
        assertEquals("blue", server.users.get("alice").getJSONObject("attributes").getString("color"));
    }

    @Test
    public void reconnectsWhenTheServerCloses() throws Exception {
        Events events = new Events();
        client("bob", events);
        assertEquals("connected false", events.next());
        // The server closes bob's first connection. The client should report a disconnect, then
        // connect again by itself, with true in both events.
        server.close(server.connsOf("bob").get(0));
        assertEquals("disconnected true", events.next());
        assertEquals("connected true", events.next());
    }

    @Test
    public void aTokenWithoutUserIdIsRefusedWithoutRetry() throws Exception {
        Events events = new Events();
        // Built by hand rather than through client(), which always puts a userId into the token.
        // It is still added to clients so that stopAll disconnects it.
        MilatroClient client = new MilatroClient(org.robolectric.RuntimeEnvironment.getApplication());
        client.setConnectionListener(events);
        clients.add(client);
        client.connect(token("{\"displayName\":\"nobody\"}"));
        // The handler closes the socket before it reports the error, so the two may come in either order.
        assertEquals(new HashSet<>(Arrays.asList("error 7", "disconnected false")), new HashSet<>(Arrays.asList(events.next(), events.next())));
        // Polls the queue directly, because next() would fail on null. Silence for 1.5 seconds
        // shows that no retry followed the refusal.
        assertNull(events.queue.poll(1500, TimeUnit.MILLISECONDS));
        assertTrue(server.connsOf("nobody").isEmpty());
    }

    @Test
    public void aRedirectSendsTheClientToTheOtherServer() throws Exception {
        // The second server is stopped in finally even when an assertion fails. The main server is
        // left to stopAll.
        LocalServer second = new LocalServer(0).start();
        try {
            // Set before carol connects, so her first attempt gets the redirect.
            server.redirectTo = "tcp://127.0.0.1:" + second.port;
            Events events = new Events();
            client("carol", events);
            List<Object> before = new ArrayList<>();
            // Collects every event before the first "connected false". If that never comes, next()
            // fails after ten seconds.
            for (Object e = events.next(); !"connected false".equals(e); e = events.next()) before.add(e);
            assertTrue(before.contains("error 15"));
            // Exactly one connection on the second server means carol ended up there once and did
            // not reconnect again.
            assertEquals(1, second.connsOf("carol").size());
        } finally {
            second.stop();
        }
    }

    @Test
    public void answersPingsAndHeartbeatClosesASilentConnection() throws Exception {
        CountDownLatch pinged = new CountDownLatch(1);
        // Fires when the client sends PING to the server, which is how the client answers the
        // server's PING below.
        server.on(CommandType.PING, (c, j) -> pinged.countDown());
        Events events = new Events();
        MilatroClient client = client("dave", events);
        assertEquals("connected false", events.next());
        server.send(server.connsOf("dave").get(0), CommandType.PING, null);
        assertTrue(pinged.await(10, TimeUnit.SECONDS));

        // Moves the connection's start back by the default timeout plus twenty seconds. After the
        // heartbeat is interrupted, the test expects the silent connection to be dropped and then
        // reconnected.
        client.ioThread.startTime -= ListenerRegistry.defaultTimeoutMs + 20000;
        client.heartbeat.interrupt();
        assertEquals("disconnected true", events.next());
        assertEquals("connected true", events.next());
    }
}
