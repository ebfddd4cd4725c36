/*
 * Processes the server's reply to a connect request on the client's executor. A result code r of 0
 * marks the client connected and then, in order, it stores ids and ICE servers, saves the user on
 * the database executor, records the client IP, releases queued requests, retries stored push
 * registrations and unregistrations, notifies the connection listener, starts the heartbeat,
 * fetches chat requests for agents and uploads saved call stats. Any other code first stops
 * auto-reconnect and closes the current streams. Code 15 then redirects to another server on a
 * fresh IoThread, while other codes record refused tokens and report a mapped error.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectResponseHandler extends RequestHandler {
    @Override
    public final void handle(RequestData data, MilatroClient client) {
        // handle only queues the work on client.executor and returns without waiting for it.
        client.executor.execute(() -> handleConnectResponse(data, client));
    }

    /**
     * A missing required field (r, userId, an ICE server's urls) throws,
     * and the handler stops with only a log entry; steps already done stay done and no listener
     * callback fires.
     */
    public final void handleConnectResponse(RequestData data, MilatroClient client) {
        // Parsing runs first, ahead of every field read below, including the direct reads of
        // data.json.
        data.parseData();
        MilatroConnectionListener connectionListener = client.connectionListener;
        try {
            // r selects the branch: 0 is success, 15 is a server redirect, and anything else is
            // reported as an authentication failure.
            int r = data.getInt("r");
            if (r == 0) {
                // connected is set and refused tokens are forgotten before any field below is
                // read, so a response missing userId still leaves the client marked connected.
                client.connected = true;
                client.refusedTokens.clear();
                JSONObject properties = new JSONObject();
                String userId = data.getString("userId");
                String displayName = data.optString("displayName");
                JSONObject body = data.json;
                // projectId and chatAgent are read straight from data.json, falling back to 0 and
                // false when it is null or lacks the key.
                int projectId = 0;
                if (body != null) {
                    projectId = body.optInt("projectId", 0);
                }
                int connectionId = data.optInt("connectionId");
                boolean chatAgent = false;
                if (body != null) {
                    chatAgent = body.optBoolean("chatAgent");
                }
                properties.put("userId", userId);
                properties.put("connectionId", connectionId);
                JSONArray jsonArray = data.getArray("ice_servers");
                // Each entry needs urls; a STUN entry has no username or credential, which are then
                // empty. An empty array leaves
                // MilatroVideo.iceServers holding whatever it held before.
                if (!JsonUtils.isEmptyArray(jsonArray)) {
                    LinkedList<IceServer> iceServers = new LinkedList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String url = object.getString("urls");
                        String username = object.optString("username");
                        String credential = object.optString("credential");
                        iceServers.add(new IceServer(url, username, credential));
                    }
                    MilatroVideo.iceServers = iceServers;
                }

                // Both ids are written to the client before the database save is queued.
                client.userId = userId;
                client.projectId = projectId;

                // Lưu thông tin user vào database (id, name)
                client.databaseExecutor.execute(() -> registerUser(client, userId, displayName));
                String clientIp = data.optString("clientIp");
                // Only the part of the value matched by the IP address pattern is stored; a value
                // with no match leaves client.clientIp unchanged.
                if (!JsonUtils.isBlank(clientIp)) {
                    Matcher m = PatternsCompat.IP_ADDRESS.matcher(clientIp);
                    // Every match overwrites the field, so the last match wins: for a value
                    // holding two addresses, the second one is stored.
                    while (m.find()) {
                        clientIp = m.group();
                        client.clientIp = clientIp;
                    }
                }

                RequestDispatcher dispatcher = client.requestDispatcher;
                if (dispatcher != null) {
                    // Move the pending requests to the send queue
                    while (!dispatcher.pendingQueue.isEmpty()) {
                        try {
                            // The emptiness check comes before each take, so the loop ends once
                            // the queue is drained. An interrupt is logged and the loop checks
                            // again.
                            RequestData pending = dispatcher.pendingQueue.take();
                            dispatcher.incomingQueue.put(pending);
                        } catch (InterruptedException e) {
                            Logger.getLogger(RequestDispatcher.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                }

                Context context = client.context;
                String packageName = context.getPackageName();
                // The stored registration is keyed per package: push_register_ followed by the
                // package name.
                String prefName = "push_register_" + packageName;
                // The returned instance is not used. The call comes before the read of the static
                // SessionStore.preferences, as it does before each later read.
                SessionStore.getInstance(context);
                String rToken = SessionStore.preferences.getString(prefName, null);
                if (!JsonUtils.isBlank(rToken)) {
                    try {
                        JSONObject rTokenObj = new JSONObject(rToken);
                        String status = rTokenObj.optString("status");
                        // Any status other than registered, including a missing one, sends the
                        // stored token again.
                        if (!status.equals("registered")) {// chưa register
                            String token = rTokenObj.getString("token");
                            int rId;
                            // The request id comes from incrementing
                            // ListenerRegistry.lastRequestId under counterLock, so increments made
                            // under that lock hand out distinct ids.
                            synchronized (ListenerRegistry.counterLock) {
                                rId = ++ListenerRegistry.lastRequestId;
                            }
                            MessageRequests.registerPushToken(rId, client, token, packageName);
                        }
                    } catch (JSONException e) {
                        Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                    }
                }

                SessionStore.getInstance(context);
                String unregisters = SessionStore.preferences.getString("push_unregister", null);
                // Each stored entry is an object with token, user_id and project_id. One
                // unregister request is sent per entry, each with its own request id.
                if (unregisters != null) {
                    try {
                        JSONArray unregisterArray = new JSONArray(unregisters);
                        if (!JsonUtils.isEmptyArray(unregisterArray)) {
                            for (int i = 0; i < unregisterArray.length(); i++) {
                                JSONObject obj = unregisterArray.getJSONObject(i);
                                String token = obj.getString("token");
                                String uId = obj.getString("user_id");
                                int prjId = obj.getInt("project_id");
                                int rId;
                                synchronized (ListenerRegistry.counterLock) {
                                    rId = ++ListenerRegistry.lastRequestId;
                                }
                                MessageRequests.unregisterPushToken(client, token, packageName, uId, prjId, rId);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
                // The first successful connect reports false to onConnectionConnected and starts
                // the heartbeat if it is not running. Every later one reports true and leaves the
                // heartbeat as it is.
                if (!client.alreadyConnected) {
                    client.alreadyConnected = true;
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(client, false);
                    }
                    HeartbeatThread heartbeat = client.heartbeat;
                    if (!heartbeat.running) {
                        heartbeat.start();
                    }
                } else {
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(client, true);
                    }
                }
                if (chatAgent) {
                    // Only a response flagged chatAgent fetches chat requests, and the results go
                    // to a ChatRequestListener bound to this client.
                    client.getChatRequests(new ChatRequestListener(client));
                }
                SessionStore.getInstance(context);
                // Saved stats are a JSON array of objects, each keyed by a stat type whose value
                // is the list of items. Only the first key of each object is read.
                String savedStats = SessionStore.preferences.getString("stats", null);
                if (!JsonUtils.isBlank(savedStats)) {
                    // Unlike the push steps, a parse failure here is not caught locally. It goes
                    // to the outer catch, after everything above has already run.
                    JSONArray stats = new JSONArray(savedStats);
                    if (!JsonUtils.isEmptyArray(stats)) {
                        for (int i = 0; i < stats.length(); i++) {
                            JSONObject stat = stats.getJSONObject(i);
                            String statType = stat.keys().next();
                            JSONArray statItems = stat.optJSONArray(statType);
                            if (!JsonUtils.isEmptyArray(statItems)) {
                                // Lists of more than 60 items go out in batches, and shorter ones
                                // are sent in a single call.
                                if (statItems.length() > 60) {
                                    JSONArray batch = new JSONArray();
                                    for (int j = 0; j < statItems.length(); j++) {
                                        JSONObject item = statItems.getJSONObject(j);
                                        batch.put(item);
                                        // A batch is sent at j = 60, 120, 180 and so on, and at
                                        // the last index, so the first batch holds 61 items and
                                        // later full ones hold 60. For example, 130 items go out
                                        // as 61, 60 and 9.
                                        if ((j > 0 && j % 60 == 0) || (j == statItems.length() - 1)) {
                                            JsonUtils.sendCallStats(context, client.token, statType, JsonUtils.getDeviceId(context), batch);
                                            batch = new JSONArray();
                                        }
                                    }
                                } else {
                                    JsonUtils.sendCallStats(context, client.token, statType, JsonUtils.getDeviceId(context), statItems);
                                }
                            }
                        }
                    }
                }
                // Returning here keeps the success path away from the stream shutdown below.
                return;
            }
            // Any nonzero code disables auto-reconnect and closes the current streams before the
            // code is examined further.
            IoThread ioThread = client.ioThread;
            if (ioThread != null) {
                ConnectionManager connectionManager = ioThread.connectionManager;
                if (connectionManager != null) {
                    connectionManager.autoReconnect = false;
                }
                // Streams are closed for code 15 too, before the redirect builds its own IoThread.
                ioThread.closeStreams();
            }
            // r == 15 carries a new server in "change_to_server". The current host is added to
            // failedHosts, without duplicates, before the primary and current addresses are both
            // replaced.
            if (r == 15) {
                String ip = "";
                JSONObject body = data.json;
                if (body != null) {
                    // Without data.json or the key, ip keeps its initial value and the else branch
                    // runs.
                    ip = body.optString("change_to_server", ip);
                }
                if (!JsonUtils.isBlank(ip)) {
                    ArrayList<String> hosts = SocketAddressRegistry.failedHosts;
                    if (!hosts.contains(SocketAddressRegistry.currentSocketAddress.getIp())) {
                        hosts.add(SocketAddressRegistry.currentSocketAddress.getIp());
                    }
                    try {
                        // A syntax error in change_to_server is logged and no new connection is
                        // made, but the error callback below still fires.
                        URI uri = new URI(ip);
                        SocketAddressRegistry.currentSocketAddress = SocketAddressRegistry.primarySocketAddress =
                                new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                        // serverIndex and retryCount are reset to -1 and 0 once the new address is
                        // in place.
                        client.serverIndex = -1;
                        client.retryCount = 0;

                        String ipV4 = "";
                        String ipV6 = "";
                        // Resolution starts from the host name just stored in
                        // primarySocketAddress.
                        String address = SocketAddressRegistry.primarySocketAddress.getIp();
                        try {
                            // The host is resolved, and the last IPv4 and the last IPv6 result are
                            // kept. A lookup failure is logged and leaves both empty.
                            InetAddress[] addrArray = InetAddress.getAllByName(address);
                            if (addrArray != null) {
                                for (InetAddress addr : addrArray) {
                                    if (addr != null) {
                                        if (addr instanceof Inet4Address) {
                                            ipV4 = addr.getHostAddress();
                                        } else if (addr instanceof Inet6Address) {
                                            ipV6 = addr.getHostAddress();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                        }

                        boolean hasIpv4 = false;
                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            if (interfaces != null) {
                                while (interfaces.hasMoreElements()) {
                                    NetworkInterface networkInterface = interfaces.nextElement();
                                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                    if (addresses != null) {
                                        while (addresses.hasMoreElements()) {
                                            InetAddress inetAddress = addresses.nextElement();
                                            String ipAddr = inetAddress.getHostAddress();
                                            // Any non-loopback local address whose text is under
                                            // 17 characters counts; every dotted IPv4 text fits
                                            // within that length.
                                            if (ipAddr != null && !inetAddress.isLoopbackAddress() && ipAddr.length() < 17) {
                                                hasIpv4 = true;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                        }
                        // With such a local address, the resolved IPv4 is preferred, and otherwise
                        // the IPv6. If the preferred family has no result, the host name itself is
                        // used.
                        if (hasIpv4) {
                            if (ipV4 != null && !ipV4.isEmpty()) {
                                address = ipV4;
                            }
                        } else {
                            if (ipV6 != null && !ipV6.isEmpty()) {
                                address = ipV6;
                            }
                        }

                        // client.ioThread.secure is read from the old thread, so this has to run before
                        // client.ioThread is replaced below.
                        ioThread = new IoThread(
                                new ConnectionManager(client),
                                new InetSocketAddress(address, SocketAddressRegistry.primarySocketAddress.getPort()),
                                client.ioThread.secure,
                                SocketAddressRegistry.primarySocketAddress.getSslAcceptedIP(),
                                client.pinnedCerts,
                                client.trustAll,
                                client.pinnedKeys
                        );
                        client.ioThread = ioThread;

                        // The dispatcher and heartbeat are pointed at the new IoThread before it
                        // starts. A failure to start is only logged.
                        RequestDispatcher dispatcher = client.requestDispatcher;
                        if (dispatcher != null) {
                            dispatcher.connection = ioThread;
                        }
                        HeartbeatThread heartbeat = client.heartbeat;
                        if (heartbeat != null) {
                            heartbeat.connection = ioThread;
                        }
                        try {
                            ioThread.start();
                        } catch (Exception e) {
                            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                        }
                    } catch (URISyntaxException e) {
                        Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
                    }
                } else {
                    // Without a target server, the client is no longer marked connecting. In both
                    // branches the error below is reported with code 15.
                    client.connecting = false;
                }
                if (connectionListener != null) {
                    connectionListener.onConnectionError(client, new MilatroError(r, "Current server is slave."));
                }
                return;
            }
            // From here on r is neither 0 nor 15, and connecting is cleared before any token
            // bookkeeping.
            client.connecting = false;
            // Codes 1–8 and 10 add client.token to client.refusedTokens; codes 9, 11, 12 and unknown codes do not.
            // client.refusedTokens is cleared on a successful connect.
            switch (r) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    client.refusedTokens.add(client.token);
                    break;
            }
            if (connectionListener != null) {
                switch (r) {
                    case 1:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token is missing."));
                        break;
                    case 2:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token can not be decoded."));
                        break;
                    case 3:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token format is invalid."));
                        break;
                    case 4:
                        connectionListener.onConnectionError(client, new MilatroError(r, "HS256 must be used to generate the access token."));
                        break;
                    case 5:
                        connectionListener.onConnectionError(client, new MilatroError(r, "API key is not found."));
                        break;
                    case 6:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token is expired or invalid."));
                        // Code 6 is the only one that also asks the listener for a new token,
                        // right after the error is reported.
                        connectionListener.onRequestNewToken(client);

                        break;
                    case 7:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Access token payload is incorrect."));
                        break;
                    case 8:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Project is not found."));
                        break;
                    case 10:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Invalid signature."));
                        break;
                    case 11:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Account expired."));
                        break;
                    case 12:
                        connectionListener.onConnectionError(client, new MilatroError(r, "Account deactivated."));
                        break;
                    default:
                        // Code 9 and any unlisted value fall back to this generic message.
                        connectionListener.onConnectionError(client, new MilatroError(r, "Authentication failed."));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ConnectResponseHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Loads the stored user or starts a new one, and replaces its name only with a non-blank one,
     * so an empty displayName keeps the name already saved. The second lookup decides between
     * insert and update.
     */
    public static void registerUser(MilatroClient client, String userId, String name) {
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        User user = db.getUser(userId);
        if (user == null) {
            user = new User(userId);
        }
        if (!JsonUtils.isBlank(name)) {
            user.setName(name);
        }
        if (db.getUser(user.getUserId()) == null) {
            db.insertUser(user);
        } else {
            db.updateUser(user);
        }
    }
}
