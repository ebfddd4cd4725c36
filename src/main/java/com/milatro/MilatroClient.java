/*
 * Holds one client session: the settings made before connect, the IO, dispatcher and heartbeat
 * threads that connect builds, and many concurrent maps keyed by request id, call id or room id.
 * Reply handlers use those maps to match server answers to their requests. No public request
 * method sends directly. Each hops onto the single-thread executor, draws a request id from the
 * counter in ListenerRegistry, stores the caller's listener under it, then enqueues a RequestData
 * on the dispatcher or hands off to MessageRequests. setServerAddresses should run before connect,
 * which reads the first address from SocketAddressRegistry.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.TypingEventListener;
import com.milatro.network.tcpclient.MilatroCertificate;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatDatabase;
import unnamed.CommandType;
import unnamed.ConnectionManager;
import unnamed.HeartbeatThread;
import unnamed.IoThread;
import unnamed.JsonUtils;
import unnamed.ListenerRegistry;
import unnamed.MessageRequests;
import unnamed.RequestData;
import unnamed.RequestDispatcher;
import unnamed.SessionStore;
import unnamed.SocketAddressRegistry;
import unnamed.StringPair;

/**
 * The client an app creates: it holds the connection, the executors, the listeners and the maps
 * that match replies to requests. Server addresses are set with setServerAddresses before
 * connect(token).
 */
public class MilatroClient {

    /**
     * Always the application context, taken in the constructor from whatever context the caller
     * passed.
     */
    public final Context context;
    /**
     * Overwritten by each connect call that gets past the connecting guard; a call ignored by that
     * guard leaves the old token here.
     */
    public String token;
    public String userId;
    public int projectId;
    // The "sessionId" sent in AUTHEN: made on the first connect, sent again on reconnects.
    public String sessionId;
    /**
     * Volatile, so isConnected sees the latest value whichever thread reads it.
     */
    public volatile boolean connected = false;
    // True after the first accepted AUTHEN; never reset.
    public boolean alreadyConnected = false;
    // True while a connect is started and not refused by the server.
    public boolean connecting = false;
    /**
     * Both are reset by connect, retryCount to 0 and serverIndex to -1, so every connect starts
     * over from the primary address with a fresh count.
     */
    public int retryCount = 0;
    public int serverIndex = -1;
    // TLS settings. secure is off by default.
    public boolean secure = false;
    /**
     * Like secure, pinnedCerts, trustAll and pinnedKeys are only read when connect builds the
     * IoThread, so a change takes effect on the next connect, not on the open connection.
     */
    public List<MilatroCertificate> pinnedCerts;
    public boolean trustAll = false;
    public List<String> pinnedKeys;
    // The client IP the AUTHEN reply gives.
    public String clientIp;
    // Tokens the server refused.
    public final Set<String> refusedTokens = Collections.synchronizedSet(new HashSet<>());

    /**
     * All four listeners start as null and stay so until their setter is called.
     */
    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public TypingEventListener typingEventListener;
    public LiveChatEventListener liveChatEventListener;

    /**
     * Volatile because connect replaces it while disconnect may read it from another thread;
     * disconnect copies it to a local first, so the null check and the close act on the same
     * thread object.
     */
    public volatile IoThread ioThread;
    /**
     * Created and started only on the first connect and kept across reconnects; before that, send
     * drops its packets because this is still null.
     */
    public RequestDispatcher requestDispatcher;
    /**
     * Created on the first connect but not started there; its connection field is pointed at each
     * new IoThread.
     */
    public HeartbeatThread heartbeat;
    /**
     * One thread, so request ids are drawn and requests are queued in the order the public methods
     * were called.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    public final ConcurrentHashMap<Integer, MilatroCall> startingCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> pendingCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> activeCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, RequestData> callRequests = new ConcurrentHashMap<>();
    /**
     * newRequest fills this map only for CallbackListener arguments. StatusListener arguments go
     * to ListenerRegistry.statusListeners instead, so a reply is looked up in one of two places by
     * the same id.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    // Accepts null values: a read report may hold no message.
    public final Map<Integer, Message> pendingMessages = Collections.synchronizedMap(new HashMap<>());
    public final ConcurrentHashMap<Integer, MilatroVideoTrack> publishTracks = new ConcurrentHashMap<>();
    // Join request id -> room.
    public final ConcurrentHashMap<Integer, MilatroRoom> joiningRooms = new ConcurrentHashMap<>();
    // Room id -> room.
    public final ConcurrentHashMap<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    // Conversation id -> chat request.
    public final ConcurrentHashMap<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    /**
     * Keyed like holdSignal's key argument: a later SDP under the same key replaces the earlier
     * one.
     */
    public final ConcurrentHashMap<String, StringPair> pendingSdps = new ConcurrentHashMap<>();
    /**
     * One unbounded queue per key, made on the first candidate, so candidates keep their arrival
     * order.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<StringPair>> pendingCandidates = new ConcurrentHashMap<>();

    /**
     * SessionStore.getInstance is called only for its side effect, its result discarded; the
     * push-token methods later read SessionStore's static preferences and editor.
     */
    public MilatroClient(Context context) {
        this.context = context.getApplicationContext();
        SessionStore.getInstance(this.context);
    }

    /**
     * Replaces the server list. The first address is tried first; the others are tried in turn
     * after three failed tries each.
     */
    public void setServerAddresses(List<SocketAddress> addresses) {
        // failedHosts is cleared too, so a new list starts with no address marked as failed.
        SocketAddressRegistry.socketAddresses.clear();
        SocketAddressRegistry.socketAddresses.addAll(addresses);
        SocketAddressRegistry.failedHosts.clear();
        // On an empty list, get(0) throws IndexOutOfBoundsException, and the old addresses have
        // already been cleared by then.
        SocketAddressRegistry.primarySocketAddress = addresses.get(0);
        SocketAddressRegistry.currentSocketAddress = addresses.get(0);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setConnectionListener(MilatroConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setChangeEventListener(ChangeEventListener listener) {
        this.changeEventListener = listener;
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        this.liveChatEventListener = listener;
    }

    public void setTypingEventListener(TypingEventListener listener) {
        this.typingEventListener = listener;
    }

    /**
     * Starts the connection with the given token. The dispatcher is made once; the heartbeat is
     * made here and started by the first accepted AUTHEN. A second call while a connect is
     * running does nothing.
     */
    public void connect(String token) {
        // While a connect is in progress the call returns at once and the new token is not stored.
        if (connecting) {
            return;
        }
        this.token = token;
        connecting = true;
        // Only taken when setServerAddresses was never called: it falls back to the first registry
        // entry, and get(0) throws if the list is empty.
        if (SocketAddressRegistry.primarySocketAddress == null) {
            SocketAddressRegistry.primarySocketAddress = SocketAddressRegistry.socketAddresses.get(0);
        }
        SocketAddress primary = SocketAddressRegistry.primarySocketAddress;
        SocketAddressRegistry.currentSocketAddress = primary;
        // Starting from the primary address here means a connect never resumes from a server an
        // earlier attempt had moved on to.
        serverIndex = -1;
        retryCount = 0;
        // The dispatcher outlives reconnects; below, only its connection field is swapped to the
        // new thread.
        if (requestDispatcher == null) {
            requestDispatcher = new RequestDispatcher(this);
            requestDispatcher.start();
        }
        if (heartbeat == null) {
            heartbeat = new HeartbeatThread();
        }
        // Each connect builds a fresh ConnectionManager and IoThread. The thread gets the
        // primary's host, port and accepted TLS name, plus the current TLS fields.
        ConnectionManager connectionManager = new ConnectionManager(this);
        IoThread thread = new IoThread(connectionManager, new InetSocketAddress(primary.getIp(), primary.getPort()), secure,
                primary.getSslAcceptedIP(), pinnedCerts, trustAll, pinnedKeys);
        // ioThread and both connection fields point at the new thread before start, so anything
        // the thread triggers finds them already set.
        ioThread = thread;
        requestDispatcher.connection = thread;
        heartbeat.connection = thread;
        thread.start();
    }

    /**
     * Closes the connection without reconnecting. The listener hears onConnectionDisconnected.
     */
    public void disconnect() {
        // With no thread (connect never called) only connecting is cleared.
        IoThread thread = ioThread;
        if (thread != null) {
            // autoReconnect is turned off before the streams close, so the close does not start a
            // reconnect.
            thread.connectionManager.autoReconnect = false;
            thread.closeStreams();
        }
        connecting = false;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getSessionId() {
        return clientIp;
    }

    public Context getContext() {
        return context;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAlreadyConnected() {
        return alreadyConnected;
    }

    public ConcurrentHashMap<String, MilatroCall> getCalls() {
        return callMap;
    }

    public ConcurrentHashMap<String, MilatroCall2> getIncomingCalls() {
        return activeCalls;
    }

    /**
     * The stored user, or a user with only the id when none is stored yet.
     */
    public User getUser(String userId) {
        // The database read runs on the calling thread, not on the executor.
        User user = ChatDatabase.getInstance(context).getUser(userId);
        return user != null ? user : new User(userId);
    }

    /**
     * Holds an SDP or an ICE candidate that arrived before its call was ready.
     */
    public void holdSignal(String key, StringPair pair) {
        // pair.key is matched without case, so "SDP" and "sdp" both go to pendingSdps. Every other
        // key, whatever it is, is queued as a candidate.
        if ("sdp".equalsIgnoreCase(pair.key)) {
            pendingSdps.put(key, pair);
        } else {
            // computeIfAbsent creates the queue atomically, so two candidates arriving at once for
            // a new key land in the same queue.
            pendingCandidates.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).offer(pair);
        }
    }

    /**
     * Takes a new request id and keeps the listener (a StatusListener or a CallbackListener) under
     * it for the reply handler.
     */
    private int newRequest(Object listener) {
        int requestId;
        // The lock makes the increment and the read one step. ClientConnectContext takes ids the
        // same way, so ids stay unique across both paths. Example: with lastRequestId at 41, this
        // request gets 42.
        synchronized (ListenerRegistry.counterLock) {
            ListenerRegistry.lastRequestId++;
            requestId = ListenerRegistry.lastRequestId;
        }
        // A listener of neither type, null included, still gets an id, but nothing is stored under
        // it.
        if (listener instanceof StatusListener) {
            ListenerRegistry.statusListeners.put(requestId, (StatusListener) listener);
        } else if (listener instanceof CallbackListener) {
            callbackListeners.put(requestId, (CallbackListener) listener);
        }
        return requestId;
    }

    /**
     * Sends one request on the executor: a new request id and the given keys and values.
     */
    private void send(CommandType type, Object listener, Object... keyValues) {
        // Everything, id allocation included, runs later on the executor; the method returns at
        // once.
        executor.execute(() -> {
            RequestData packet = new RequestData(type);
            packet.put("requestId", newRequest(listener));
            // keyValues alternate key and value. The i + 1 < length test drops a trailing key with
            // no value, so ("a", 1, "b") puts only a=1. A non-String key throws ClassCastException
            // on the executor thread.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                packet.put((String) keyValues[i], keyValues[i + 1]);
            }
            // When the dispatcher is missing the packet is dropped, but its listener stays
            // registered under the id.
            if (requestDispatcher != null) {
                requestDispatcher.enqueue(packet);
            }
        });
    }

    /**
     * Creates a conversation with the given users. The callback gets the conversation the server
     * made, or the distinct one that already exists.
     */
    public void createConversation(String name, List<User> participants, boolean isGroup, boolean isDistinct, CallbackListener<Conversation> callback) {
        // Only the participants' ids are sent, in list order.
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < participants.size(); i++) {
            userIds.put(participants.get(i).getUserId());
        }
        // localDbId joins the device id, the text "-conversation-" and the current time in
        // milliseconds.
        send(CommandType.CHAT_CREATE_CONVERSATION, callback, "participants", userIds, "convName", name, "isGroup", isGroup,
                "isDistinct", isDistinct, "localDbId", JsonUtils.getDeviceId(context) + "-conversation-" + System.currentTimeMillis());
    }

    /**
     * Loads the newest conversations from the server, at most count of them.
     */
    public void getConversations(int count, CallbackListener<List<Conversation>> callback) {
        // Defaults: the widest range, 0 to Long.MAX_VALUE; asc and unread false; no OA,
        // channel-type or support-status filter.
        getConversations(0L, Long.MAX_VALUE, count, false, false, null, null, null, callback);
    }

    /**
     * Conversations updated within (fromDate, toDate); each filter that is false or null is not applied.
     */
    public void getConversations(long fromDate, long toDate, int count, boolean asc, boolean unread, String oaId,
                                 List<ChannelType> channelTypes,
                                 ConversationFilter.ConversationFilterChatSupportStatus filterChatSupportStatus,
                                 CallbackListener<List<Conversation>> callback) {
        // Unlike send, MessageRequests builds the packet itself; newRequest still runs first on
        // the executor to register the callback.
        executor.execute(() -> MessageRequests.loadConversations(newRequest(callback), this, fromDate, toDate, count,
                asc, unread, oaId, channelTypes, filterChatSupportStatus));
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        send(CommandType.GET_CONVERSATION, callback, "convId", convId);
    }

    /**
     * The existing one-to-one conversation with the given user.
     */
    public void getConversationByUserId(String userId, CallbackListener<Conversation> callback) {
        send(CommandType.CHAT_CONVERSATION_FOR_USERS, callback, "userId", userId);
    }

    public void blockUser(String userId, StatusListener listener) {
        send(CommandType.CHAT_BLOCK_USER, listener, "userId", userId);
    }

    /**
     * The number of conversations with unread messages.
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        // The packet carries only the request id.
        send(CommandType.CHAT_UNREAD_CONVERSATION_COUNT, callback);
    }

    public void getUsersInfo(List<String> userIds, CallbackListener<List<User>> callback) {
        // The ids are sent as a JSONArray in list order.
        send(CommandType.GET_USER_INFO, callback, "userIds", new JSONArray(userIds));
    }

    /**
     * Sends this user's profile; on success the user is also stored locally.
     */
    public void updateUserInfo(User user, StatusListener listener) {
        // ClientConnectContext registers a ClientConnectListener built around itself and the user
        // rather than storing the caller's listener directly.
        executor.execute(new ClientConnectContext(this, listener, user));
    }

    /**
     * Registers the push token. It is kept as pending until the server accepts it and is sent
     * again on each connect until then.
     */
    public void registerPushToken(String deviceToken, StatusListener listener) {
        executor.execute(() -> {
            String packageName = context.getPackageName();
            SessionStore.getInstance(context);
            // The "pending" status under "push_register_" plus the package name is saved before
            // the request is sent.
            SessionStore.saveTokenStatus("push_register_" + packageName, deviceToken, "pending");
            MessageRequests.registerPushToken(newRequest(listener), this, deviceToken, packageName);
        });
    }

    /**
     * Unregisters the push token. The request is kept and sent again on each connect until the
     * server confirms it.
     */
    public void unregisterPushToken(String deviceToken, StatusListener listener) {
        executor.execute(() -> {
            String packageName = context.getPackageName();
            SessionStore.getInstance(context);
            try {
                // Each call appends one entry to the JSON array kept in the "push_unregister"
                // preference, and earlier entries stay. Two calls give an array of two entries.
                String saved = SessionStore.preferences.getString("push_unregister", null);
                JSONArray entries = saved != null ? new JSONArray(saved) : new JSONArray();
                JSONObject entry = new JSONObject();
                entry.put("token", deviceToken);
                entry.put("user_id", userId);
                entry.put("project_id", projectId);
                // Example: package "a.b", project 5 and user "u1" give "a.b.5.u1".
                entry.put("user_name", packageName + "." + projectId + "." + userId);
                entries.put(entry);
                SessionStore.editor.putString("push_unregister", entries.toString());
                // commit writes synchronously, so the entry is stored before the unregister
                // request below is sent.
                SessionStore.editor.commit();
            } catch (JSONException e) {
                // A saved value that does not parse as a JSON array is only logged, and the
                // request below is still sent.
                Logger.getLogger(MilatroClient.class.getName()).log(Level.SEVERE, null, e);
            }
            MessageRequests.unregisterPushToken(this, deviceToken, packageName, userId, projectId, newRequest(listener));
        });
    }

    /**
     * The live-chat requests waiting for this agent.
     */
    public void getChatRequests(CallbackListener<List<ChatRequest>> callback) {
        send(CommandType.CHAT_REQUEST_LOAD, callback);
    }

    /**
     * Sends a JSON message to every connection of another user; it arrives in their
     * onCustomMessage.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        send(CommandType.CUSTOM_MESSAGE, listener, "toUserId", toUserId, "message", message);
    }

    public void joinOaConversation(String convId, StatusListener listener) {
        send(CommandType.CHAT_JOIN_OA_CONVERSATION, listener, "convId", convId);
    }

    public void changeAttribute(String attribute, String value, StatusListener listener) {
        send(CommandType.CHANGE_ATTRIBUTE, listener, "attribute", attribute, "value", value);
    }

    /**
     * The live-chat conversations of one customer.
     */
    public void loadXchatCustomerConversationList(String customerId, CallbackListener<List<Conversation>> callback) {
        send(CommandType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST, callback, "customerId", customerId);
    }

    /**
     * The newest live-chat conversations, at most count of them.
     */
    public void loadXchatConversation(int count, CallbackListener<List<Conversation>> callback) {
        // The count goes under the key "limit".
        send(CommandType.XCHAT_LOAD_CONVERSATION, callback, "limit", count);
    }

    /**
     * The newest messages of a live-chat conversation, at most count of them.
     */
    public void loadXchatMessage(String convId, int count, CallbackListener<List<Message>> callback) {
        send(CommandType.XCHAT_LOAD_MESSAGE, callback, "convId", convId, "limit", count);
    }

    public void getXchatConversationInfo(String convId, CallbackListener<List<Conversation>> callback) {
        send(CommandType.XCHAT_GET_CONVERSATION_INFO, callback, "convId", convId);
    }
}
