/*
 * Runs one chat from end to end: it starts a LocalServer, connects alice and bob to it, and has
 * alice create a conversation with bob and send him a text. Each connect() blocks on a latch until
 * its client reports a connection. Bob's change listener then passes every inserted text Message
 * to a queue, and the test thread waits on that queue. A text message travels from alice's success
 * callback through the server to bob's listener and on to the test thread. Clients and server are
 * shut down before the final check, so a run where nothing arrives still releases them before it
 * fails.
 */
package example;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import unnamed.SdkTestRunner;

/**
 * The SDK as an app starts it, under Robolectric, against the server stand-in on 127.0.0.1: alice and
 * bob connect, alice creates a conversation with bob and sends a text, bob receives it and it is printed.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(SdkTestRunner.class)
public class Example {

    @Test
    public void twoUsersChat() throws Exception {
        // Port 0 is passed here; the clients later read the real port back from server.port.
        LocalServer server = new LocalServer(0).start();
        Context context = RuntimeEnvironment.getApplication();
        // The listener adds to this queue and the test thread takes from it, so the queue is the
        // only state the two share.
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();

        MilatroClient alice = connect(context, server, "alice");
        MilatroClient bob = connect(context, server, "bob");
        // Only inserted Message objects of type TEXT get through. Other changes, such as the new
        // conversation, are dropped. The listener is set before alice sends, so the text cannot
        // arrive before anyone is listening.
        bob.setChangeEventListener(change -> {
            if (change.getType() == MilatroChange.Type.INSERT && change.getObject() instanceof Message
                    && ((Message) change.getObject()).getType() == Message.Type.TEXT) {
                received.add((Message) change.getObject());
            }
        });

        // The message is sent only from onSuccess. If creating the conversation fails, nothing is
        // sent, and the poll below returns null after ten seconds.
        alice.createConversation(null, Collections.singletonList(new User("bob")), false, true, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                conversation.sendMessage(alice, new Message("Hello, bob!"), null);
            }
        });

        // poll gives null when nothing arrives within ten seconds; it does not throw.
        Message message = received.poll(10, TimeUnit.SECONDS);
        System.out.println(message == null ? "Nothing arrived."
                : "bob received from " + message.getSender().getUserId() + ": " + message.getText());
        // The cleanup runs before the check, so both clients and the server are stopped on a
        // failed run too.
        alice.disconnect();
        bob.disconnect();
        server.stop();
        if (message == null) throw new AssertionError("Nothing arrived");
    }

    /** A client of the given user, pointed at the server and connected. */
    private static MilatroClient connect(Context context, LocalServer server, String userId) throws InterruptedException {
        MilatroClient client = new MilatroClient(context);
        // There is one address, so the client has no other server to try.
        client.setServerAddresses(Collections.singletonList(new SocketAddress("127.0.0.1", server.port, "127.0.0.1")));
        // The latch counts down on the first onConnectionConnected, whether or not the again flag
        // is set.
        CountDownLatch connected = new CountDownLatch(1);
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean again) { connected.countDown(); }
            public void onConnectionDisconnected(MilatroClient c, boolean again) { }
            // Errors are only printed. A client that never connects shows up as the timeout on the
            // await below.
            public void onConnectionError(MilatroClient c, MilatroError e) { System.out.println("error " + e.getCode()); }
            public void onRequestNewToken(MilatroClient c) { }
            public void onCustomMessage(String from, JSONObject message) { }
            public void onTopicMessage(String from, JSONObject message) { }
            public void onIncomingCall(MilatroCall call) { }
            public void onIncomingCall2(MilatroCall2 call) { }
        });
        // A JWT-shaped token: the server stand-in reads userId from its payload.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are URL-safe Base64 without padding, followed by a fixed third
        // segment. userId is pasted into the JSON as it is, so it must not contain a quote or a
        // backslash.
        client.connect(b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"userId\":\"" + userId + "\"}").getBytes(StandardCharsets.UTF_8)) + ".c2ln");
        // await returns false after ten seconds without a connection, and that becomes an
        // AssertionError naming the user.
        if (!connected.await(10, TimeUnit.SECONDS)) throw new AssertionError(userId + " did not connect");
        return client;
    }
}
