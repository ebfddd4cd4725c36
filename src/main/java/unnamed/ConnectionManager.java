/*
 * Frames incoming socket bytes into RequestData messages, routes each one to the RequestHandler
 * registered for its service id, and rebuilds the connection after a drop. parseMessages reads an
 * 8-byte header (2 skipped bytes, a 4-byte length and a 2-byte service id) plus the payload, then
 * hands each complete message to dispatchMessage. reconnect shares state with MilatroClient
 * (connected, retryCount, serverIndex, ioThread) and SocketAddressRegistry (failedHosts,
 * currentSocketAddress). It picks the next server after repeated failures, resolves the host, and
 * starts a new IoThread, pointing the request dispatcher and heartbeat at it.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConnectionManager {
    public final MilatroClient client;
    /**
     * When false, reconnect still marks the client disconnected and notifies the listener, but
     * starts no new IoThread.
     */
    public boolean autoReconnect = true;
    /**
     * Sleep before each reconnect attempt; it doubles after every attempt and is capped at 2000,
     * so the waits run 500, 1000, 2000, 2000.
     */
    public int retryDelayMs = 500;
    /**
     * Once reconnect sets this, it sends no further all-servers-failed error.
     */
    public boolean errorReported = false;

    public ConnectionManager(MilatroClient client) {
        this.client = client;
    }

    /**
     * Consumes every complete message in the buffer. A trailing partial message is left unread,
     * with the position at its first byte, so the caller can append more bytes and call again.
     */
    public final void parseMessages(final IoThread thread, ByteBuffer buffer) {
        while (buffer.remaining() > 0) {
            // Fewer than 8 bytes cannot hold a header, so the loop stops without reading anything.
            if (buffer.remaining() < 8) break;

            // Marks the header start so that reset can rewind over the 8 header bytes when the
            // payload has not fully arrived.
            buffer.mark();
            byte[] magicByte = new byte[2];
            buffer.get(magicByte);

            int length = buffer.getInt();
            short serviceId = buffer.getShort();
            RequestData data = new RequestData(serviceId);

            // A length of zero or less yields a message with no payload; data and dataLength stay
            // unset.
            if (length > 0) {
                if (buffer.remaining() < length) {
                    // Example: a header with length 100 and only 60 bytes left rewinds to the
                    // header and returns, leaving all 68 bytes for the next call.
                    buffer.reset();
                    return;
                }

                byte[] message = new byte[length];
                buffer.get(message);
                data.data = message;
                data.dataLength = length;
            }

            // Dispatch runs on the calling thread, before the next message is parsed.
            dispatchMessage(data, thread);
        }
    }

    public final void dispatchMessage(RequestData requestData, IoThread thread) {
        synchronized (ListenerRegistry.listenerLock) {
            // The lock guards only this null check; the handler lookup and call below run outside
            // it.
            if (thread == null) return;
        }

        // Records when the latest message arrived on this thread.
        thread.startTime = System.currentTimeMillis();
        short serviceId = requestData.serviceId;
        // Service ids with no registered handler are dropped without any log.
        RequestHandler handler = (RequestHandler) RequestHandler.HandlerRegistry.handlers.get(serviceId);

        if (handler != null) {
            try {
                handler.handle(requestData, client);
            } catch (Exception e) {
                // A handler exception is logged and swallowed, so parseMessages goes on with the
                // next message.
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Runs entirely under ListenerRegistry.listenerLock, including the listener callbacks and the retry
     * sleep. It always sets `connected` to false and notifies the listener, but only starts a new
     * IoThread when autoReconnect is on.
     */
    public final void reconnect(IoThread thread) {
        synchronized (ListenerRegistry.listenerLock) {
            if(thread == null) return;

            client.connected = false;
            MilatroConnectionListener listener = client.connectionListener;

            if (listener != null) {
                listener.onConnectionDisconnected(client, autoReconnect);
            }

            // After two or more tries on the current server, its IP is added to failedHosts; the
            // contains check keeps each IP in the list only once.
            if (client.retryCount >= 2) {
                if (!SocketAddressRegistry.failedHosts.contains(SocketAddressRegistry.currentSocketAddress.getIp())) {
                    SocketAddressRegistry.failedHosts.add(SocketAddressRegistry.currentSocketAddress.getIp());
                }
                // Compares the number of failed IPs with the number of configured addresses, so
                // error -100 fires once every address has failed, and at most once.
                if (SocketAddressRegistry.failedHosts.size() == SocketAddressRegistry.socketAddresses.size() && !errorReported) {
                    errorReported = true;
                    if (listener != null) {
                        listener.onConnectionError(client, new MilatroError(-100, "Failed to connect after retrying all servers"));
                    }
                }
            }

            if (autoReconnect) {
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Backoff is updated after the sleep, so the delay just used was the previous
                // value.
                retryDelayMs *= 2;
                if (retryDelayMs > 2000) {
                    retryDelayMs = 2000;
                }

                int serverIndex = client.serverIndex;

                // Rotates servers after repeated failures, with -1 meaning the primary address.
                // With 3 addresses the index moves -1→0, 0→1, 1→2 and 2→0.
                if (client.retryCount >= 2) {
                    if (serverIndex == -1 || serverIndex > SocketAddressRegistry.socketAddresses.size() - 2) {
                        serverIndex = 0;
                    } else {
                        serverIndex++;
                    }

                    client.serverIndex = serverIndex;
                    // Set to -1 because the increment at the end brings it to 0, so the new server
                    // starts with a fresh count.
                    client.retryCount = -1;
                }

                SocketAddress socketAddress = serverIndex == -1 ? SocketAddressRegistry.primarySocketAddress : SocketAddressRegistry.socketAddresses.get(serverIndex);
                SocketAddressRegistry.currentSocketAddress = socketAddress;

                String host = socketAddress.getIp();
                int port = socketAddress.getPort();
                String acceptedIP = socketAddress.getSslAcceptedIP();

                String ipv4 = "";
                String ipv6 = "";

                try {
                    // Keeps the last IPv4 and the last IPv6 address returned. If resolution fails,
                    // both stay empty and the configured host is used as is.
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    if (addresses != null) {
                        for (InetAddress address : addresses) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    ipv4 = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    ipv6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }

                boolean isIpv4 = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = interfaces.nextElement();
                            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                            if (addresses != null) {
                                while (addresses.hasMoreElements()) {
                                    InetAddress inetAddress = addresses.nextElement();
                                    String ip = inetAddress.getHostAddress();
                                    if (ip != null) {
                                        if (!inetAddress.isLoopbackAddress() && ip.length() < 17) {
                                            isIpv4 = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }

                // Uses the resolved address of the preferred family. When that family resolved to
                // nothing, host stays as configured.
                if (isIpv4) {
                    if (!JsonUtils.isBlank(ipv4)) {
                        host = ipv4;
                    }
                } else {
                    if (!JsonUtils.isBlank(ipv6)) {
                        host = ipv6;
                    }
                }

                // The new connection reuses the secure flag of the dropped thread, and the pinning
                // and trust settings of the client.
                IoThread newThread = new IoThread(this, new InetSocketAddress(host, port), thread.secure,
                        acceptedIP, client.pinnedCerts, client.trustAll, client.pinnedKeys);
                // The client, dispatcher and heartbeat are all repointed before the thread starts,
                // so queued requests and heartbeats go to the new connection.
                client.ioThread = newThread;

                RequestDispatcher dispatcher = client.requestDispatcher;
                if (dispatcher != null) {
                    dispatcher.connection = newThread;
                }

                HeartbeatThread heartbeat = client.heartbeat;
                if (heartbeat != null) {
                    heartbeat.connection = newThread;
                }

                try {
                    newThread.start();
                } catch (Exception e) {
                    // A failed start is only logged; retryCount is still incremented, so the next
                    // drop counts it as a try.
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }

                client.retryCount++;
            }
        }
    }
}
