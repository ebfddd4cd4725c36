/*
 * Drives live-chat flows between one customer and agent clients through the `server` object. A
 * chat is started by an HTTP POST to the server's start hook, or directly on `server.liveChat`.
 * Its request then reaches every connected agent client, and agents accept, reject, transfer, end,
 * rate and continue it. Each client's live-chat callbacks are queued in a `Live` recorder, and
 * tests take them strictly in arrival order with `next` or `first`. `agent()` returns only after
 * the connect-time load of waiting requests has been answered, so any chat started afterwards
 * arrives as a pushed request.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Live chat: the server stand-in routes a customer's chat (started on its HTTP hook) to agents. */
public class LiveChatTest extends ChatCase {

    /** Records one client's live-chat events as {kind, arguments...}. */
    static class Live implements LiveChatEventListener {
        /**
         * Unbounded queue filled from whatever thread the client runs callbacks on. Slot 0 of each
         * entry is the kind string, and the later slots are the callback arguments in their
         * declared order, so `[2]` of an "elsewhere" entry is the state.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        /**
         * The kind strings written here are the ones tests match on with `next` and `first`, so
         * renaming one means changing every lookup in the tests.
         */
        public void onReceiveChatRequest(ChatRequest r) { queue.add(new Object[]{"request", r}); }
        public void onTimeoutAnswerChat(ChatRequest r) { queue.add(new Object[]{"timeout", r}); }
        public void onHandleOnAnotherDevice(ChatRequest r, ChatRequest.State s) { queue.add(new Object[]{"elsewhere", r, s}); }
        public void onConversationEnded(Conversation c, User by) { queue.add(new Object[]{"ended", c, by}); }
        public void onTimeoutInQueue(Conversation c) { queue.add(new Object[]{"queue", c}); }

        /** The next event, which must be of the given kind. */
        Object[] next(String kind) throws InterruptedException {
            // `poll` returns null after ten seconds, and the assertion turns that into a failure
            // naming the expected kind. Events are never skipped: an event of another kind at the
            // head fails the `assertEquals` that follows.
            Object[] event = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + kind + " in time", event);
            assertEquals(kind, event[0]);
            return event;
        }

        @SuppressWarnings("unchecked")
        <T> T first(String kind) throws InterruptedException {
            // Unchecked cast of the first callback argument to the type the caller asks for. A
            // mismatch only surfaces as a `ClassCastException` where the result is assigned, e.g.
            // `first("timeout")` assigned to a `Conversation`.
            return (T) next(kind)[1];
        }
    }

    /** A connected agent whose connect-time load of chat requests has been answered. */
    private MilatroClient agent(String userId, Live live) throws Exception {
        Events events = new Events();
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(events);
        client.setLiveChatEventListener(live);
        clients.add(client);
        // The raw JSON payload carries `chatAgent` true, which is what distinguishes an agent's
        // token from a customer's.
        client.connect(token("{\"userId\":\"" + userId + "\",\"chatAgent\":true}"));
        assertEquals("connected false", events.next());
        // Queued behind the connect's own load, so that one has been answered when this one is.
        Result<List<ChatRequest>> loaded = new Result<>();
        // `get` on the future only waits until the call has been made on the client's executor.
        // `loaded.next()` then waits for the answer itself, so both waits are needed before
        // requests can be treated as pushed.
        client.executor.submit(() -> client.getChatRequests(loaded)).get(10, TimeUnit.SECONDS);
        loaded.next();
        return client;
    }

    private MilatroClient customer(Live live) throws Exception {
        MilatroClient client = connected("cust");
        // The listener is attached after `connected` returns, so nothing the connect itself
        // triggers is recorded for the customer.
        client.setLiveChatEventListener(live);
        return client;
    }

    /** Starts a live chat of the customer "cust" on the server's hook; its convId. */
    private String start() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.httpUrl() + "/v1/livechat/start").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The body names customer "cust" with display name "Carl". Later assertions depend on
        // both, e.g. `getName()` and the transcript line starting "cust name:".
        http.getOutputStream().write("{\"customerId\":\"cust\",\"customerName\":\"Carl\"}".getBytes(StandardCharsets.UTF_8));
        // Reads the whole response as UTF-8 JSON and returns its `convId`. An error status makes
        // `getInputStream` throw, which fails the calling test.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("convId");
    }

    private static Conversation accept(MilatroClient agent, ChatRequest request) throws InterruptedException {
        Result<Conversation> accepted = new Result<>();
        // The accepted conversation arrives through the `Result` callback, and `get` waits for it.
        request.accept(agent, accepted);
        return accepted.get();
    }

    @Test
    public void anAgentLoadsWaitingChatsOnConnectAndHearsNewOnes() throws Exception {
        connected("cust");
        // This chat is opened directly on the server with arguments `2` and `null`, and before the
        // agent connects. The connect-time load therefore reports it first, with channel type
        // `NORMAL`, followed by the HTTP-started `LIVE_CHAT` request.
        String other = server.liveChat.start("cust", "Carl", 2, null);
        String waiting = start();
        Live live = new Live();
        agent("agent1", live);
        ChatRequest first = live.first("request");
        assertEquals(Arrays.asList(other, ChannelType.NORMAL), Arrays.asList(first.getConvId(), first.getChannelType()));
        ChatRequest loaded = live.first("request");
        assertEquals(Arrays.asList(waiting, "cust", "Carl", ChannelType.LIVE_CHAT, ChatRequest.RequestType.NORMAL),
                Arrays.asList(loaded.getConvId(), loaded.getCustomerId(), loaded.getName(), loaded.getChannelType(), loaded.getRequestType()));
        // Started after `agent()` returned, so this request can only be a push, not part of the
        // load.
        String pushed = start();
        assertEquals(pushed, live.<ChatRequest>first("request").getConvId());
    }

    @Test
    public void acceptAndRejectAreHeardOnTheAgentsOtherDevice() throws Exception {
        connected("cust");
        Live phone = new Live(), desk = new Live(), other = new Live();
        // agent1 connects twice, as "phone" and "desk", and agent2 once, so every new request is
        // delivered to three clients.
        MilatroClient agentPhone = agent("agent1", phone), agentDesk = agent("agent1", desk), agent2 = agent("agent2", other);
        String first = start();
        phone.next("request");
        Result<Void> rejected = new Result<>();
        // Rejecting on the desk makes the server tell agent1's other device, the phone, with state
        // `REJECTED`. agent2 still holds the request and can accept it afterwards.
        desk.<ChatRequest>first("request").reject(agentDesk, rejected.status);
        rejected.ok();
        assertEquals(ChatRequest.State.REJECTED, phone.next("elsewhere")[2]);
        Conversation taken = accept(agent2, other.first("request"));
        assertEquals(first, taken.getId());
        assertEquals(Arrays.asList("agent2", "cust"), ids(taken.getParticipants()));

        String second = start();
        // The desk's copy is only drained here. The phone accepts, and the desk then hears
        // "elsewhere" with state `ACCEPTED`, not a new request.
        desk.next("request");
        Conversation conv = accept(agentPhone, phone.first("request"));
        assertEquals(second, conv.getId());
        assertEquals(Arrays.asList("agent1", "cust"), ids(conv.getParticipants()));
        assertEquals(ChatRequest.State.ACCEPTED, desk.next("elsewhere")[2]);
    }

    @Test
    public void anUnansweredChatTimesOutForTheAgentThenInTheQueue() throws Exception {
        // Shortens the server's timers to 300 ms for an agent to answer and 1500 ms in the queue.
        // The agent's "timeout" therefore comes well before the customer's "queue" event.
        server.liveChat.answerMillis = 300;
        server.liveChat.queueMillis = 1500;
        Live customer = new Live(), live = new Live();
        customer(customer);
        MilatroClient agent = agent("agent1", live);
        String convId = start();
        ChatRequest request = live.first("request");
        // `assertSame` shows the timeout callback hands back the very `ChatRequest` object
        // delivered earlier, not a new copy.
        assertSame(request, live.first("timeout"));
        assertEquals(convId, customer.<Conversation>first("queue").getId());

        // Refused on the calling thread, before anything is sent.
        Result<Conversation> late = new Result<>();
        request.accept(agent, late);
        // `poll` without a wait only works because the error is already queued when `accept`
        // returns. `reject` reports through `late.status` into the same queue, and also gives code
        // -3.
        assertEquals(-3, ((MilatroError) late.queue.poll()).getCode());
        request.reject(agent, late.status);
        assertEquals(-3, ((MilatroError) late.queue.poll()).getCode());
    }

    @Test
    public void anAgentTransfersALiveChatButNotANormalOne() throws Exception {
        connected("cust");
        Live live1 = new Live(), live2 = new Live();
        MilatroClient agent1 = agent("agent1", live1);
        String convId = start();
        Conversation conv = accept(agent1, live1.first("request"));
        MilatroClient agent2 = agent("agent2", live2);
        Result<Void> sent = new Result<>();
        // The arguments name the target agent, then the customer id and name. agent2 receives a
        // request of type `TRANSFER` carrying the same `convId` and the name "Carl".
        conv.transferTo(agent1, "agent2", "cust", "Carl", sent.status);
        sent.ok();
        ChatRequest transfer = live2.first("request");
        assertEquals(Arrays.asList(convId, "Carl", ChatRequest.RequestType.TRANSFER),
                Arrays.asList(transfer.getConvId(), transfer.getName(), transfer.getRequestType()));
        Conversation taken = accept(agent2, transfer);
        // agent1 stays in the conversation after the transfer is accepted, so the participants
        // become three ids.
        assertEquals(Arrays.asList("agent1", "agent2", "cust"), ids(taken.getParticipants()));

        // A conversation made with `create` rather than the start hook; transferring it fails with
        // code -1.
        Conversation normal = create(agent1, false, "cust");
        normal.transferTo(agent1, "agent2", "cust", "Carl", sent.status);
        assertEquals(-1, sent.error());
    }

    @Test
    public void endsRatesMailsAndContinuesAChat() throws Exception {
        Live customerLive = new Live(), agentLive = new Live();
        MilatroClient customer = customer(customerLive);
        MilatroClient agent = agent("agent1", agentLive);
        String convId = start();
        Conversation conv = accept(agent, agentLive.first("request"));
        Result<Conversation> fetched = new Result<>();
        // The customer's own `Conversation` object for the same chat, fetched from the server. The
        // customer-side calls below (send, rate, transcript) go through it, not through the
        // agent's `conv`.
        customer.getConversationFromServer(convId, fetched);
        Conversation mine = fetched.get();
        Result<Void> status = new Result<>();
        mine.sendMessage(customer, new Message("my parcel is late"), status.status);
        status.ok();
        flush(agent);
        flush(customer);

        conv.endChat(agent, status.status);
        status.ok();
        assertEquals(convId, agentLive.<Conversation>first("ended").getId());
        // The customer's "ended" event carries the conversation, already marked ended, and in slot
        // 2 the user who ended it, agent1.
        Object[] heard = customerLive.next("ended");
        assertTrue(((Conversation) heard[1]).isEnded());
        assertEquals("agent1", ((User) heard[2]).getUserId());

        mine.rateChat(customer, "quick help", Conversation.Rating.GOOD, status.status);
        status.ok();
        // `Rating.GOOD` is stored by the server as the integer 1 under "rating", keyed by
        // `convId`.
        assertEquals(1, server.liveChat.ratings.get(convId).getInt("rating"));
        mine.sendChatTranscriptTo(customer, "carl@example.com", "example.com", status.status);
        status.ok();
        JSONObject mail = server.liveChat.transcripts.get(0);
        assertEquals("carl@example.com", mail.getString("email"));
        // The transcript text is passed as the assertion message, so a failure shows what was
        // mailed. Each line takes the form "sender name: text".
        assertTrue(mail.getString("text"), mail.getString("text").contains("cust name: my parcel is late"));

        Result<Conversation> continued = new Result<>();
        // Called on the agent's ended conversation. It yields a conversation with the same id that
        // is no longer ended.
        conv.continueChatting(agent, continued);
        Conversation again = continued.get();
        assertEquals(convId, again.getId());
        assertTrue(!again.isEnded());
    }

    @Test
    public void loadsACustomersLiveChatsAndMessagesAndJoinsOne() throws Exception {
        MilatroClient customer = connected("cust");
        Live live = new Live();
        MilatroClient agent = agent("agent1", live);
        String first = start();
        Conversation conv = accept(agent, live.first("request"));
        Result<Void> status = new Result<>();
        conv.sendMessage(agent, new Message("how can I help?"), status.status);
        status.ok();
        String second = start();

        Result<List<Conversation>> convs = new Result<>();
        customer.loadXchatCustomerConversationList("cust", convs);
        List<Conversation> mine = convs.get();
        // The customer's list is newest first: the second chat before the first.
        assertEquals(Arrays.asList(second, first), convIds(mine));
        // The customer has seen the second chat's last message, her own, which nobody else has: it is not shown READ.
        mine.get(0).markAllAsRead(customer, status.status);
        status.ok();
        customer.loadXchatCustomerConversationList("cust", convs);
        // The same message is reported `SENT` by all three load paths: the customer list,
        // `loadXchatConversation` and `getXchatConversationInfo`.
        assertEquals(Message.State.SENT, convs.get().get(0).getLastMessage().getState());
        customer.loadXchatConversation(10, convs);
        assertEquals(Message.State.SENT, convs.get().get(0).getLastMessage().getState());
        customer.getXchatConversationInfo(second, convs);
        assertEquals(Message.State.SENT, convs.get().get(0).getLastMessage().getState());
        agent.loadXchatConversation(10, convs);
        // The agent's list holds only the chat it accepted. After `joinOaConversation` on the
        // second chat, agent1 appears among that chat's participants.
        assertEquals(Arrays.asList(first), convIds(convs.get()));
        agent.joinOaConversation(second, status.status);
        status.ok();
        agent.getXchatConversationInfo(second, convs);
        assertEquals(Arrays.asList("agent1", "cust"), ids(convs.get().get(0).getParticipants()));

        Result<List<Message>> msgs = new Result<>();
        // Loads at most one message of the first chat, which is the agent's greeting.
        customer.loadXchatMessage(first, 1, msgs);
        List<Message> got = msgs.get();
        assertEquals(1, got.size());
        assertEquals("how can I help?", got.get(0).getText());
    }

    @Test
    public void theServerRefusesWhatItsRulesForbid() throws Exception {
        MilatroClient customer = connected("cust");
        Live live = new Live();
        MilatroClient agent = agent("agent1", live);
        String convId = start();
        Conversation conv = accept(agent, live.first("request"));
        Result<Conversation> result = new Result<>();
        // Each refused call below reports code 1, and the assertion message names the rule it
        // breaks.
        conv.transferTo(agent, "cust", "cust", "Carl", result.status);
        assertEquals("not an agent", 1, result.error());
        conv.continueChatting(agent, result);
        assertEquals("not ended", 1, result.error());
        customer.joinOaConversation(convId, result.status);
        assertEquals("not an agent", 1, result.error());
        // An anonymous `Result` whose `onError` forwards into `result`, so this list call's
        // failure can be read through `result.error()`. Only the error path is routed there.
        customer.loadXchatCustomerConversationList("someone", new Result<List<Conversation>>() {
            public void onError(MilatroError e) { result.onError(e); }
        });
        assertEquals("another customer's chats", 1, result.error());
        conv.endChat(agent, result.status);
        result.ok();
        // The first `endChat` succeeds, and ending the same chat again is refused with code 1.
        conv.endChat(agent, result.status);
        assertEquals("already ended", 1, result.error());
    }

    private static List<String> convIds(List<Conversation> convs) {
        // Keeps list order, so tests can compare orders, such as newest first.
        String[] ids = new String[convs.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = convs.get(i).getId();
        return Arrays.asList(ids);
    }
}
