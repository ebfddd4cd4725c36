/*
 * Exercises one-to-one messaging between two connected clients, alice and bob, in a conversation
 * alice creates. Each client's changes are collected in a `Changes` object, and tests wait for
 * INSERT, UPDATE or DELETE notifications matching a predicate. `send` runs one full exchange and
 * returns bob's copy of the message. Stored state is read back through `ChatDatabase` keyed by the
 * owning user, and uploads are checked against the server's HTTP side. History paths and the three
 * message handlers' ordering are also checked.
 */
package com.milatro.messaging;

import static com.milatro.messaging.MilatroChange.Type.DELETE;
import static com.milatro.messaging.MilatroChange.Type.INSERT;
import static com.milatro.messaging.MilatroChange.Type.UPDATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milatro.MilatroClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;
import unnamed.GetMessagesHandler2;
import unnamed.GetMessagesLegacyHandler;
import unnamed.LoadMessagesHandler;

public class MessageTest extends ChatCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One collector per client, handed over at connect time, so each sees every change from the
     * start of the test.
     */
    private final Changes aliceChanges = new Changes(), bobChanges = new Changes();
    private MilatroClient alice, bob;
    private Conversation conv;

    /** alice and bob connected, with a one-to-one conversation alice made. */
    private void twoUsers() throws Exception {
        alice = connected("alice", aliceChanges);
        bob = connected("bob", bobChanges);
        // `conv` is alice's object. Bob's side is reached only through `bobChanges` or by fetching
        // the conversation from the server.
        conv = create(alice, false, "bob");
    }

    /** alice sends the message; bob's copy once it arrived. */
    private Message send(Message msg) throws Exception {
        Result<Void> sent = new Result<>();
        conv.sendMessage(alice, msg, sent.status);
        sent.ok();
        awaitSent(alice, aliceChanges, msg);
        // Bob's copy is a different instance from `msg`, so it is matched by message id.
        Message got = bobChanges.next(INSERT, Message.class, m -> msg.getId().equals(m.getId()));
        flush(bob);
        return got;
    }

    private static byte[] served(String url) throws Exception {
        // Reads the whole body the URL serves. Try-with-resources closes the stream even when the
        // read fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) texts.add(m.getText());
        return texts;
    }

    private static List<String> msgIds(List<Message> messages) {
        List<String> ids = new ArrayList<>();
        for (Message m : messages) ids.add(m.getId());
        return ids;
    }

    /** Waits, ten seconds at most, until alice's stored copy of the message has the state. */
    private void awaitStored(Message msg, Message.State state) throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Polls every 20 ms for up to ten seconds, flushing alice each round before reading. A
        // null row means the message is not stored yet for owner "alice".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            flush(alice);
            Message stored = db.getMessage(conv.getId(), msg.getId(), "alice");
            if (stored != null && stored.getState() == state) return;
        }
        fail("alice's copy never turned " + state);
    }

    @Test
    public void sendsAndReceivesATextThatTurnsDelivered() throws Exception {
        twoUsers();
        Message msg = new Message("hello bob");
        Message got = send(msg);
        // Sequence 1 is the conversation's `CREATE_CONVERSATION` message, so the first message
        // alice sends gets sequence 2.
        assertEquals(2, msg.getSequence());
        assertEquals(Message.State.SENT, msg.getState());
        assertEquals("hello bob", got.getText());
        assertEquals("alice", got.getSender().getUserId());
        assertEquals(Message.MsgType.RECEIVE, got.getMsgType());
        // Bob's received copy is stored under owner "bob" in the same database.
        assertNotNull(ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getMessage(conv.getId(), msg.getId(), "bob"));
        // The report may come before alice's row has its sequence (MessageStatusHandler then fires no event),
        // but the row turns DELIVERED either way.
        awaitStored(msg, Message.State.DELIVERED);
    }

    @Test
    public void uploadsAPhotoAndAFileAndRefusesATooLargeOne() throws Exception {
        twoUsers();
        File png = folder.newFile("p.png");
        // Writes a blank 300×200 RGB PNG, so the photo path uploads a real image file.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Message photo = new Message(Message.Type.PHOTO);
        photo.setFilePath(png.getPath());
        Result<Void> sent = new Result<>();
        conv.sendMessage(alice, photo, sent.status);
        sent.ok();
        // `progress` must have collected at least one upload progress report before success.
        assertFalse(sent.progress.isEmpty());
        Message got = bobChanges.next(INSERT, Message.class, m -> m.getType() == Message.Type.PHOTO);
        assertArrayEquals(Files.readAllBytes(png.toPath()), served(got.getFileUrl()));
        assertTrue(got.getThumbnailUrl().startsWith(server.httpUrl() + "/files/"));
        // The photo send left two files on the HTTP side, one of them served behind the thumbnail
        // URL checked above.
        assertEquals(2, server.httpSide.files.size());

        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "some notes".getBytes());
        Message file = new Message(Message.Type.FILE);
        file.setFilePath(text.getPath());
        conv.sendMessage(alice, file, sent.status);
        sent.ok();
        got = bobChanges.next(INSERT, Message.class, m -> m.getType() == Message.Type.FILE);
        assertEquals("notes.txt", got.getFileName());
        // 10 is the byte length of "some notes".
        assertEquals(10, got.getFileLength());
        assertArrayEquals("some notes".getBytes(), served(got.getFileUrl()));

        File mp4 = folder.newFile("v.mp4");
        // The bytes are not a real video, yet the VIDEO send is still expected to succeed.
        Files.write(mp4.toPath(), "not a video".getBytes());
        Message video = new Message(Message.Type.VIDEO);
        video.setFilePath(mp4.getPath());
        conv.sendMessage(alice, video, sent.status);
        sent.ok();

        // A 5-byte limit is below the 10-byte file. The send fails with code 1, and alice's change
        // stream deletes exactly that object (`m == tooLarge`).
        server.httpSide.maxUploadBytes = 5;
        Message tooLarge = new Message(Message.Type.FILE);
        tooLarge.setFilePath(text.getPath());
        conv.sendMessage(alice, tooLarge, sent.status);
        assertEquals(1, sent.error());
        aliceChanges.next(DELETE, Message.class, m -> m == tooLarge);
    }

    @Test
    public void readReportsTurnTheSendersCopyRead() throws Exception {
        twoUsers();
        Message first = new Message("first");
        send(first);
        Result<Conversation> fetched = new Result<>();
        bob.getConversationFromServer(conv.getId(), fetched);
        Result<Void> read = new Result<>();
        // Bob marks all messages read through his fetched copy, and alice's copy of `first` turns
        // `READ`.
        fetched.get().markAllAsRead(bob, read.status);
        read.ok();
        aliceChanges.next(UPDATE, Message.class, m -> first.getId().equals(m.getId()) && m.getState() == Message.State.READ);

        Message second = new Message("second");
        // `send` returns bob's copy, so this marks a single message read from bob's side.
        send(second).markAsRead(bob, read.status);
        read.ok();
        aliceChanges.next(UPDATE, Message.class, m -> second.getId().equals(m.getId()) && m.getState() == Message.State.READ);
        Result<Integer> unread = new Result<>();
        bob.getTotalUnread(unread);
        assertEquals(0, (int) unread.get());
    }

    @Test
    public void loadsHistoryFromTheServerAndTheDatabase() throws Exception {
        twoUsers();
        Message m1 = new Message("m1"), m2 = new Message("m2"), m3 = new Message("m3");
        // Sequences become: creation 1, m1 2, m2 3, m3 4, file 5. The history assertions below
        // rely on this numbering.
        for (Message m : Arrays.asList(m1, m2, m3)) send(m);
        Message file = new Message(Message.Type.FILE);
        // A file message given a URL and name but no local path.
        file.setFileUrl(server.httpUrl() + "/files/report.pdf");
        file.setFileName("report.pdf");
        send(file);

        Result<List<Message>> loaded = new Result<>();
        conv.getLastMessages(bob, 2, loaded);
        // The last two messages come oldest first: m3 (4), then the file (5).
        assertEquals(Arrays.asList(m3.getId(), file.getId()), msgIds(loaded.get()));
        // Before sequence 3 yields 1 and 2, and after 3 yields 4 and 5. m2 at 3 is excluded both
        // ways.
        conv.getMessagesBefore(bob, 3, 10, loaded);
        List<Message> before = loaded.get();
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(before.get(0).getSequence(), before.get(1).getSequence()));
        assertEquals(Message.Type.CREATE_CONVERSATION, before.get(0).getType());
        conv.getMessagesAfter(bob, 3, 10, loaded);
        assertEquals(Arrays.asList(m3.getId(), file.getId()), msgIds(loaded.get()));
        conv.getMessages(bob, new String[]{m1.getId(), m3.getId()}, loaded);
        assertEquals(Arrays.asList("m1", "m3"), texts(loaded.get()));
        // `Long.MAX_VALUE` as the bound lets every FILE attachment qualify, up to 10.
        conv.getAttachmentMessages(bob, Message.Type.FILE, Long.MAX_VALUE, 10, loaded);
        assertEquals(file.getFileUrl(), loaded.get().get(0).getFileUrl());
        // The handlers' sort orders treat two messages of the same created time as equal.
        Message x = new Message("x"), y = new Message("y");
        x.setCreatedAt(5);
        y.setCreatedAt(5);
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(LoadMessagesHandler.compareByCreatedAt(x, y),
                GetMessagesHandler2.compareByCreatedAt(x, y), GetMessagesLegacyHandler.compareByCreatedAt(x, y)));

        // Alice's local load returns the same last two ids as bob's load from the server.
        conv.getLocalMessages(alice, 2, loaded);
        assertEquals(Arrays.asList(m3.getId(), file.getId()), msgIds(loaded.get()));
        assertEquals(file.getId(), conv.getLastMessage(RuntimeEnvironment.getApplication()).getId());
    }

    @Test
    public void editsAMessageForBothSides() throws Exception {
        twoUsers();
        Message msg = new Message("typo");
        Message got = send(msg);
        Result<Void> edited = new Result<>();
        // Bob editing alice's message is refused with code 1. Alice's edit updates her own object
        // (`m == msg`) and bob's copy by id.
        got.edit(bob, "not yours", edited.status);
        assertEquals(1, edited.error());
        msg.edit(alice, "fixed", edited.status);
        edited.ok();
        aliceChanges.next(UPDATE, Message.class, m -> m == msg && "fixed".equals(m.getText()));
        bobChanges.next(UPDATE, Message.class, m -> msg.getId().equals(m.getId()) && "fixed".equals(m.getText()));
    }

    @Test
    public void revokesForEveryoneAndDeletesForMe() throws Exception {
        twoUsers();
        Message a = new Message("a"), b = new Message("b");
        send(a);
        send(b);
        Result<Void> result = new Result<>();
        // Only alice, the sender, may revoke. Bob's attempt fails with code 1, and alice's deletes
        // the message on both sides.
        conv.revokeMessages(bob, Collections.singletonList(a.getId()), false, result.status);
        assertEquals(1, result.error());
        conv.revokeMessages(alice, Collections.singletonList(a.getId()), false, result.status);
        result.ok();
        aliceChanges.next(DELETE, Message.class, m -> a.getId().equals(m.getId()));
        bobChanges.next(DELETE, Message.class, m -> a.getId().equals(m.getId()));

        flush(alice);
        // alice's queued database work is held back: the deleted newest message must not come back as the last one.
        CountDownLatch held = new CountDownLatch(1);
        // The latch wait is bounded to ten seconds, so the executor frees itself even if
        // `countDown` is never reached. An interrupt is ignored.
        alice.databaseExecutor.execute(() -> { try { held.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        conv.deleteMessages(alice, new JSONArray().put(b.getId()), result.status);
        result.ok();
        aliceChanges.next(DELETE, Message.class, m -> b.getId().equals(m.getId()));
        // Arrives while alice's database work is still held back.
        aliceChanges.next(UPDATE, Conversation.class, c -> c.getLastMessage() != null && !b.getId().equals(c.getLastMessage().getId()));
        held.countDown();
        conv.deleteMessages(alice, new JSONArray(), result.status);
        // An empty id array to `deleteMessages` gives code -3, while an empty list to
        // `revokeMessages` gives -1.
        assertEquals(-3, result.error());
        conv.revokeMessages(alice, new ArrayList<>(), false, result.status);
        assertEquals(-1, result.error());

        Result<List<Message>> loaded = new Result<>();
        conv.getLastMessages(alice, 10, loaded);
        // Only the creation message remains by default: a was revoked, and b deleted for alice.
        assertEquals(1, loaded.get().size());
        conv.getLastMessages(alice, 10, true, false, false, loaded);
        List<Boolean> deleted = new ArrayList<>();
        for (Message m : loaded.get()) deleted.add(m.isDeleted());
        // With the extra flags, deleted messages come back too: creation (not deleted), a and b
        // (deleted).
        assertEquals(Arrays.asList(false, true, true), deleted);
        conv.getLastMessages(bob, 10, loaded);
        // Deleting for alice did not touch bob, whose second message is still b.
        assertEquals("b", loaded.get().get(1).getText());
    }

    @Test
    public void pinsAndUnpinsForBothSides() throws Exception {
        twoUsers();
        Message msg = new Message("pin me");
        send(msg);
        Result<Void> result = new Result<>();
        msg.pinOrUnpin(alice, true, result.status);
        result.ok();
        // Pinning and unpinning are seen on the conversation, through `getPinnedMsgId`, on both
        // sides. Unpinning clears the pinned id to an empty string.
        aliceChanges.next(UPDATE, Conversation.class, c -> msg.getId().equals(c.getPinnedMsgId()));
        bobChanges.next(UPDATE, Conversation.class, c -> msg.getId().equals(c.getPinnedMsgId()));
        msg.pinOrUnpin(alice, false, result.status);
        result.ok();
        aliceChanges.next(UPDATE, Conversation.class, c -> "".equals(c.getPinnedMsgId()));
        bobChanges.next(UPDATE, Conversation.class, c -> "".equals(c.getPinnedMsgId()));
    }
}
