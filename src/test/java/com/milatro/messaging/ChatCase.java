package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;


import unnamed.ServerTest;

/** Base of the chat tests: recorders for callbacks and change events, and a conversation maker. */
public abstract class ChatCase extends ServerTest {

    /** Records results: the value given to onSuccess, or the MilatroError; "ok" for a StatusListener. */
    public static class Result<T> extends CallbackListener<T> {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        final StatusListener status = new StatusListener() {
            public void onSuccess() { queue.add("ok"); }
            public void onError(MilatroError e) { queue.add(e); }
            public void onProgress(int percent) { progress.add(percent); }
        };
        final BlockingQueue<Integer> progress = new LinkedBlockingQueue<>();

        public void onSuccess(T result) { queue.add(result); }
        public void onError(MilatroError e) { queue.add(e); }

        /** The next result, failing when it is an error or does not come in ten seconds. */
        @SuppressWarnings("unchecked")
        T get() throws InterruptedException {
            Object o = next();
            if (o instanceof MilatroError) fail("error " + ((MilatroError) o).getCode() + " " + ((MilatroError) o).getMessage());
            return (T) o;
        }

        /** The next result, which must be an error; its code. */
        int error() throws InterruptedException {
            Object o = next();
            if (!(o instanceof MilatroError)) fail("expected an error, got " + o);
            return ((MilatroError) o).getCode();
        }

        /** The next result, which must be a StatusListener's success. */
        void ok() throws InterruptedException {
            assertEquals("ok", get());
        }

        Object next() throws InterruptedException {
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no result in time", o);
            return o;
        }
    }

    /** Records the change events of one client. */
    public static class Changes implements ChangeEventListener {
        final BlockingQueue<MilatroChange> queue = new LinkedBlockingQueue<>();

        public void onChangeEvent(MilatroChange change) { queue.add(change); }

        /** The next change of this type (any type when null) whose object passes the test; others are skipped. */
        @SuppressWarnings("unchecked")
        <T extends MilatroObject> T next(MilatroChange.Type type, Class<T> kind, Predicate<T> test) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            StringBuilder seen = new StringBuilder();
            for (MilatroChange c; (c = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if ((type == null || c.getType() == type) && kind.isInstance(c.getObject()) && test.test((T) c.getObject())) return (T) c.getObject();
                seen.append(' ').append(c.getType()).append(' ').append(c.getObject() == null ? null : c.getObject().getClass().getSimpleName());
            }
            fail("no " + type + " of " + kind.getSimpleName() + " in time; seen:" + seen);
            return null;
        }
    }

    /** A connected client whose change events go to `changes`. */
    protected MilatroClient connected(String userId, Changes changes) throws InterruptedException {
        MilatroClient client = connected(userId);
        client.setChangeEventListener(changes);
        return client;
    }

    /** A conversation the client creates with the given users, once it is stored locally. */
    protected static Conversation create(MilatroClient client, boolean group, String... others) throws Exception {
        Result<Conversation> created = new Result<>();
        List<User> users = new java.util.ArrayList<>();
        for (String id : others) users.add(new User(id));
        client.createConversation(group ? "team" : null, users, group, true, created);
        Conversation conv = created.get();
        flush(client);
        return conv;
    }

    /** Waits until the client's sent message has its id and sequence, also in its stored row. */
    protected static void awaitSent(MilatroClient client, Changes changes, Message msg) throws Exception {
        changes.next(MilatroChange.Type.UPDATE, Message.class, m -> m == msg);
        // The conversation's refresh is handled after the reply, which has queued the row's update by then.
        changes.next(MilatroChange.Type.UPDATE, Conversation.class, c -> c.getId().equals(msg.getConversationId()));
        flush(client);
    }

    /** Waits until the client's queued database work has run. */
    protected static void flush(MilatroClient client) throws Exception {
        client.databaseExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    static List<String> ids(List<? extends User> users) {
        String[] ids = new String[users.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = users.get(i).getUserId();
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }
}
