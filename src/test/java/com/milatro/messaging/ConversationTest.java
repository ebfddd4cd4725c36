package com.milatro.messaging;

import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.TypingEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;

public class ConversationTest extends ChatCase {

    @Test
    public void createsAConversationAndGivesTheDistinctOneAgain() throws Exception {
        Changes aliceChanges = new Changes(), bobChanges = new Changes();
        MilatroClient alice = connected("alice", aliceChanges);
        connected("bob", bobChanges);
        Conversation conv = create(alice, false, "bob");
        assertEquals(Arrays.asList("alice", "bob"), ids(conv.getParticipants()));
        assertEquals("alice", conv.getCreator());
        assertEquals(Message.Type.CREATE_CONVERSATION, conv.getLastMessage().getType());
        aliceChanges.next(INSERT, Conversation.class, c -> c.getId().equals(conv.getId()));
        bobChanges.next(null, Conversation.class, c -> c.getId().equals(conv.getId()));

        assertEquals(conv.getId(), create(alice, false, "bob").getId());
        Result<Conversation> refused = new Result<>();
        alice.createConversation("x", Collections.singletonList(new User("alice")), true, false, refused);
        assertEquals(1, refused.error());
    }

    @Test
    public void listsFetchesAndStoresConversations() throws Exception {
        MilatroClient alice = connected("alice");
        Conversation single = create(alice, false, "bob");
        Conversation group = create(alice, true, "bob", "carol");
        // alice has seen their last messages, her own, which nobody else has: they are not shown READ.
        Result<Void> read = new Result<>();
        single.markAllAsRead(alice, read.status);
        read.ok();
        group.markAllAsRead(alice, read.status);
        read.ok();
        flush(alice);
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.writableDatabase.delete("conversations", null, null);

        Result<List<Conversation>> list = new Result<>();
        alice.getConversations(10, list);
        List<Conversation> got = list.get();
        assertEquals(Arrays.asList(group.getId(), single.getId()), Arrays.asList(got.get(0).getId(), got.get(1).getId()));
        for (Conversation c : got) assertEquals(Message.State.SENT, c.getLastMessage().getState());
        flush(alice);
        assertNotNull(db.getConversation(single.getId(), "alice"));

        db.writableDatabase.delete("conversations", null, null);
        Result<Conversation> one = new Result<>();
        alice.getConversationFromServer(group.getId(), one);
        Conversation fetched = one.get();
        assertEquals(Arrays.asList("alice", "bob", "carol"), ids(fetched.getParticipants()));
        assertEquals(Message.State.SENT, fetched.getLastMessage().getState());
        alice.getConversationByUserId("bob", one);
        fetched = one.get();
        assertEquals(single.getId(), fetched.getId());
        assertEquals(Message.State.SENT, fetched.getLastMessage().getState());
        flush(alice);
        assertNotNull(db.getConversation(group.getId(), "alice"));
        assertNotNull(db.getConversation(single.getId(), "alice"));
        // Stored conversations sharing update times sort newest first, also rows without the last message's JSON.
        Conversation tied = db.getConversation(single.getId(), "alice");
        tied.clientId = "tied";
        for (int i = 0; i < 32; i++) {
            tied.id = "tied-" + (10 + i);
            tied.updateAt = i % 2;
            db.writableDatabase.insert("conversations", null, ChatDatabase.conversationToValues(tied));
        }
        db.writableDatabase.execSQL("UPDATE conversations SET last_message = NULL WHERE user_id = ?", new Object[]{"tied"});
        assertEquals(1, db.getConversationsForUser("tied").get(0).getUpdateAt());
        // Saving a copy without a local id keeps the stored one.
        Conversation copy = db.getConversation(single.getId(), "alice");
        String localId = copy.getLocalId();
        copy.localId = null;
        db.saveConversation(copy, "alice");
        assertEquals(localId, db.getConversation(single.getId(), "alice").getLocalId());

        alice.getConversationFromServer("conv-none", one);
        assertEquals(-3, one.error());
        alice.getConversationByUserId("dave", one);
        assertEquals(-3, one.error());

        String open = server.liveChat.start("alice", "Alice", 1, null);
        alice.getConversationFromServer(server.liveChat.start("alice", "Alice", 1, null), one);
        one.get().endChat(alice, one.status);
        one.ok();
        alice.getConversations(0L, Long.MAX_VALUE, 10, false, false, null, Collections.singletonList(ChannelType.LIVE_CHAT),
                ConversationFilter.ConversationFilterChatSupportStatus.ACTIVE, list);
        got = list.get();
        assertEquals(1, got.size());
        assertEquals(open, got.get(0).getId());
    }

    @Test
    public void addsAndRemovesParticipants() throws Exception {
        Changes aliceChanges = new Changes(), bobChanges = new Changes();
        MilatroClient alice = connected("alice", aliceChanges);
        connected("bob", bobChanges);
        MilatroClient carol = connected("carol");
        Conversation group = create(alice, true, "bob");
        bobChanges.next(null, Conversation.class, c -> c.getId().equals(group.getId()));

        Result<List<User>> result = new Result<>();
        group.addParticipants(alice, Collections.singletonList(new User("carol")), result);
        assertEquals(Collections.singletonList("carol"), ids(result.get()));
        aliceChanges.next(UPDATE, Conversation.class, c -> c.getParticipants().size() == 3);
        flush(alice);

        group.removeParticipants(carol, Collections.singletonList(new User("alice")), result);
        assertEquals(1, result.error());
        group.removeParticipants(alice, Collections.singletonList(new User("bob")), result);
        assertEquals(Collections.singletonList("bob"), ids(result.get()));
        bobChanges.next(DELETE, Conversation.class, c -> c.getId().equals(group.getId()));
        // The clients share one database here, so what alice stores may be rewritten by the others: the server's
        // copy tells that bob is gone.
        Result<Conversation> fetched = new Result<>();
        alice.getConversationFromServer(group.getId(), fetched);
        assertEquals(Arrays.asList("alice", "carol"), ids(fetched.get().getParticipants()));
    }

    @Test
    public void renamesAndSetsRoles() throws Exception {
        Changes aliceChanges = new Changes(), bobChanges = new Changes();
        MilatroClient alice = connected("alice", aliceChanges);
        MilatroClient bob = connected("bob", bobChanges);
        Conversation group = create(alice, true, "bob");

        Result<Void> result = new Result<>();
        group.updateConversation(alice, "renamed", "http://127.0.0.1/a.png", result.status);
        result.ok();
        aliceChanges.next(UPDATE, Conversation.class, c -> "renamed".equals(c.getName()));
        bobChanges.next(null, Conversation.class, c -> "renamed".equals(c.getName()));

        group.setAsMember(bob, "alice", result.status);
        assertEquals(1, result.error());
        group.setAsAdmin(alice, "bob", result.status);
        result.ok();
        aliceChanges.next(UPDATE, Conversation.class, c -> c.getParticipants().stream()
                .anyMatch(u -> u.getUserId().equals("bob") && u.getRole() == User.Role.ADMIN));
    }

    @Test
    public void deletesAOneToOneAndALeftGroup() throws Exception {
        Changes changes = new Changes();
        MilatroClient alice = connected("alice", changes);
        Conversation single = create(alice, false, "bob");
        Result<Void> result = new Result<>();
        single.delete(alice, result.status);
        result.ok();
        changes.next(DELETE, Conversation.class, c -> c.getId().equals(single.getId()));
        Result<List<Conversation>> list = new Result<>();
        alice.getConversations(10, list);
        assertEquals(0, list.get().size());

        Conversation group = create(alice, true, "bob");
        group.delete(alice, result.status);
        assertEquals(-3, result.error());
        Result<List<User>> removed = new Result<>();
        group.removeParticipants(alice, Collections.singletonList(new User("alice")), removed);
        removed.get();
        Conversation left = changes.next(UPDATE, Conversation.class, c -> c.getState() == Conversation.State.LEFT);
        left.delete(alice, result.status);
        result.ok();
        changes.next(DELETE, Conversation.class, c -> c.getId().equals(group.getId()));
        flush(alice);
        assertNull(ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getConversation(group.getId(), "alice"));
    }

    @Test
    public void aDeletedConversationComesBackWithANewerMessageOnly() throws Exception {
        Changes aliceChanges = new Changes();
        MilatroClient alice = connected("alice", aliceChanges);
        MilatroClient bob = connected("bob");
        Conversation conv = create(alice, false, "bob");
        Result<Void> result = new Result<>();
        Message before = new Message("before");
        conv.sendMessage(alice, before, result.status);
        result.ok();
        awaitSent(alice, aliceChanges, before);
        conv.delete(alice, result.status);
        result.ok();

        Result<Conversation> found = new Result<>();
        bob.getConversationByUserId("alice", found);
        found.get().sendMessage(bob, new Message("after"), result.status);
        result.ok();
        aliceChanges.next(INSERT, Message.class, m -> "after".equals(m.getText()));
        Result<List<Conversation>> list = new Result<>();
        alice.getConversations(10, list);
        assertEquals(conv.getId(), list.get().get(0).getId());
        Result<List<Message>> loaded = new Result<>();
        conv.getLastMessages(alice, 10, loaded);
        List<Message> messages = loaded.get();
        assertEquals(1, messages.size());
        assertEquals("after", messages.get(0).getText());
    }

    @Test
    public void relaysTypingToTheOtherParticipant() throws Exception {
        MilatroClient alice = connected("alice");
        MilatroClient bob = connected("bob");
        MilatroClient carol = connected("carol");
        BlockingQueue<String> typing = new LinkedBlockingQueue<>();
        bob.setTypingEventListener(new TypingEventListener() {
            public void onBeginTyping(Conversation c, User u) { typing.add("begin " + c.getId() + " " + u.getUserId()); }
            public void onEndTyping(Conversation c, User u) { typing.add("end " + c.getId() + " " + u.getUserId()); }
        });
        Conversation conv = create(alice, false, "bob");
        Result<Void> result = new Result<>();
        conv.beginTyping(alice, result.status);
        result.ok();
        assertEquals("begin " + conv.getId() + " alice", typing.poll(10, TimeUnit.SECONDS));
        conv.endTyping(alice, result.status);
        result.ok();
        assertEquals("end " + conv.getId() + " alice", typing.poll(10, TimeUnit.SECONDS));
        conv.beginTyping(carol, result.status);
        assertEquals(1, result.error());
    }

    @Test
    public void countsUnreadConversationsAndBlocksAUser() throws Exception {
        MilatroClient alice = connected("alice");
        MilatroClient bob = connected("bob");
        create(alice, false, "bob");
        Result<Integer> unread = new Result<>();
        alice.getTotalUnread(unread);
        assertEquals(0, (int) unread.get());

        Result<Conversation> found = new Result<>();
        bob.getConversationByUserId("alice", found);
        Conversation bobs = found.get();
        Result<Void> sent = new Result<>();
        bobs.sendMessage(bob, new Message("hi"), sent.status);
        sent.ok();
        bobs.sendMessage(bob, new Message("there"), sent.status);
        sent.ok();
        alice.getTotalUnread(unread);
        assertEquals(1, (int) unread.get());

        Result<Void> blocked = new Result<>();
        alice.blockUser("bob", blocked.status);
        blocked.ok();
        bobs.sendMessage(bob, new Message("again"), sent.status);
        assertEquals(1, sent.error());
        alice.blockUser("alice", blocked.status);
        assertEquals(1, blocked.error());
    }
}
