/*
 * Feeds ConnectionManager.parseMessages frames built by hand, to check that it splits a byte
 * stream into frames and dispatches each one by its code. One buffer holds two whole frames plus
 * the first 11 bytes of a third. Only two frames may be handled from it, and the rest of the third
 * completes it on the next call. A capturing handler temporarily replaces the registry entries for
 * two codes, and the old entries are put back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.milatro.MilatroClient;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SdkTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Layout: RequestData.header, then a 4-byte big-endian body length, a 2-byte code and the
     * body. With only 8 extra bytes allocated, header must be exactly 2 bytes long. Example:
     * "{\"n\":1}" is 7 bytes, which makes a 15-byte frame.
     */
    private static byte[] frame(CommandType code, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + body.length).put(RequestData.header).putInt(body.length)
                .putShort(code.getCode()).put(body).array();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void joinedAndSplitFramesReachTheHandlerOfTheirCode() throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        ConnectionManager manager = new ConnectionManager(client);
        // The socket address is never connected here; the thread is only handed to parseMessages.
        IoThread thread = new IoThread(manager, new InetSocketAddress("127.0.0.1", 1), false, null, null, false, null);
        List<RequestData> got = new ArrayList<>();
        RequestHandler capture = new RequestHandler() {
            @Override
            public void handle(RequestData data, MilatroClient c) {
                // Fills data.json from the body, which the assertions read later.
                data.parseData();
                got.add(data);
            }
        };
        // put returns the previous handler. It is kept so the finally block can restore the
        // registry that other tests share.
        Object ping = RequestHandler.HandlerRegistry.handlers.put(CommandType.PING.code, capture);
        Object custom = RequestHandler.HandlerRegistry.handlers.put(CommandType.CUSTOM_MESSAGE_FROM_SERVER.code, capture);
        try {
            byte[] first = frame(CommandType.PING, "{\"n\":1}");
            byte[] second = frame(CommandType.CUSTOM_MESSAGE_FROM_SERVER, "{\"n\":2}");
            byte[] split = frame(CommandType.PING, "{\"n\":3}");
            ByteBuffer buffer = ByteBuffer.allocate(256);
            // 11 of the third frame's 15 bytes hold its 8 header bytes and 3 bytes of body. flip
            // switches the buffer to reading.
            buffer.put(first).put(second).put(split, 0, 11).flip();
            manager.parseMessages(thread, buffer);
            // compact moves the unread partial frame to the start of the buffer and switches it
            // back to writing, so the missing 4 bytes can be appended.
            buffer.compact();
            assertEquals(2, got.size());
            buffer.put(split, 11, split.length - 11).flip();
            manager.parseMessages(thread, buffer);

            assertEquals(3, got.size());
            assertEquals(CommandType.CUSTOM_MESSAGE_FROM_SERVER.code, got.get(1).serviceId);
            for (int i = 0; i < 3; i++) assertEquals(i + 1, got.get(i).json.getInt("n"));
            // Nothing is left over once the third frame is complete.
            assertEquals(0, buffer.remaining());
        } finally {
            RequestHandler.HandlerRegistry.handlers.put(CommandType.PING.code, ping);
            RequestHandler.HandlerRegistry.handlers.put(CommandType.CUSTOM_MESSAGE_FROM_SERVER.code, custom);
        }
    }
}
