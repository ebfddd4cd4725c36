/*
 * Owns one plain or TLS socket to the server and runs that connection on its own thread. run()
 * connects, optionally checks the peer's public key against pinned keys and the host name, queues
 * an authentication request, then reads bytes into a buffer that ConnectionManager parses. send()
 * writes framed packets on the same socket from whichever thread calls it. When reading ends for
 * any reason, the socket and streams are closed and ConnectionManager.reconnect is asked to start
 * over. The TLS socket factory and hostname verifier are static, built once and shared by all
 * instances.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.Certificate;

@SuppressWarnings("ThrowableResultIgnored")
public final class IoThread extends Thread {
    /**
     * Used by run() unless connect was last called with another timeout, since connect overwrites
     * timeoutMillis.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15_000;
    public final boolean secure;
    public final Socket socket;
    public final InetSocketAddress address;
    public final ConnectionManager connectionManager;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Built lazily by the first secure instance and reused afterwards, so certificates and
     * skipPinning passed to later constructors never change the factory.
     */
    public static SSLSocketFactory sslSocketFactory;
    public static HostnameVerifier hostnameVerifier;
    public final String host;
    public final List<String> pinnedKeys;
    public final boolean skipPinning;
    public int timeoutMillis = DEFAULT_TIMEOUT_MS;
    /**
     * Keeps partial frames between reads: after parsing, compact leaves unparsed bytes at the
     * front. If a read adds more than the space left in this 5 MiB buffer, put throws
     * BufferOverflowException.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
    public long startTime = System.currentTimeMillis();
    public boolean connected = false;

    // Always fails; instances are created with the full constructor.
    public IoThread() {
        throw null;
    }

    public IoThread(ConnectionManager connectionManager,
            InetSocketAddress address,
            boolean secure,
            String host,
            List<MilatroCertificate> listCertificates,
            boolean skipPinning,
            List<String> pinnedKeys) {
        super("io-thread");
        this.address = address;
        this.connectionManager = connectionManager;
        this.secure = secure;
        this.host = host;
        this.skipPinning = skipPinning;
        this.pinnedKeys = pinnedKeys;
        // If createSocket fails, the IOException is only logged and socket stays null, which makes
        // isReady report false.
        if (secure) {
            if (sslSocketFactory == null) {
                initSsl(listCertificates, skipPinning);
            }
            Socket sslSocket = null;
            try {
                //noinspection SocketOpenedButNotSafelyClosed
                sslSocket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
            socket = sslSocket;
        } else {
            socket = new Socket();
        }
    }

    public static void initSsl(List<MilatroCertificate> listCertificates, boolean skipPinning) {
        try {
            sslSocketFactory = new SocketFactoryBuilder(listCertificates, skipPinning).buildSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Android's default verifier, used after the handshake to match the session against host.
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public final boolean connect(int timeoutMs) {
        this.timeoutMillis = timeoutMs;
        try {
            socket.connect(address, timeoutMs);
            if (secure) {
                final SSLSocket sock = (SSLSocket) socket;
                sock.addHandshakeCompletedListener(
                        event -> {
                        });
                sock.startHandshake();
                Objects.toString(sock.getSession().getPeerPrincipal());
                boolean correct = false;
                // With pinning on and keys given, the connection passes only if a key in the peer
                // chain matches a pinned key and the host name verifies. With pinning on and no
                // keys, only the host name is checked. With skipPinning set, neither check runs.
                if (!skipPinning && pinnedKeys != null && !pinnedKeys.isEmpty()) {
                    try {
                        final Certificate[] peerCertificates = sock.getSession().getPeerCertificateChain();
                        for (Certificate peerCertificate : peerCertificates) {
                            for (String pinnedKey : pinnedKeys) {
                                // Whitespace and newlines are stripped from both sides because
                                // Base64.DEFAULT breaks long output into lines, which would make
                                // equal keys compare unequal.
                                pinnedKey = pinnedKey.trim().replaceAll("\n", "");
                                final String encoded = Base64.encodeToString(peerCertificate.getPublicKey().getEncoded(), Base64.DEFAULT).trim().replaceAll("\n", "");
                                if (encoded.equals(pinnedKey)) {
                                    correct = true;
                                    break;
                                }
                            }
                            if (correct) {
                                break;
                            }
                        }
                        correct = correct && hostnameVerifier.verify(host, sock.getSession());
                    } catch (SSLPeerUnverifiedException ex) {
                        throw new RuntimeException(ex);
                    }
                } else if (!skipPinning) {
                    correct = hostnameVerifier.verify(host, sock.getSession());
                }
                // The socket is closed before throwing; the IOException is caught below, so
                // connect returns false and run() goes on to reconnect.
                if (!skipPinning && !correct) {
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: " + sock.getSession().getPeerPrincipal());
                }
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connected = true;
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (IOException ex) {
            address.getHostName();
            address.getPort();
            // Only a handshake failure whose message starts with "Unacceptable certificate"
            // reaches the connection listener; every other IO failure just returns false.
            if (ex instanceof SSLHandshakeException) {
                if (!JsonUtils.isBlank(ex.getMessage())) {
                    if (ex.getMessage().startsWith("Unacceptable certificate")) {
                        synchronized (ListenerRegistry.listenerLock) {
                            final MilatroClient client = connectionManager.client;
                            final MilatroConnectionListener listener = client.connectionListener;
                            if (listener != null) {
                                listener.onConnectionError(client, new MilatroError(-101, "Certificate is invalid"));
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean isReady() {
        // The connected flag matters because isConnected alone is true as soon as the socket
        // connects, before pinning checks and stream setup have finished.
        return socket != null && connected && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public final void run() {
        // If connect fails, control falls straight through to closeStreams and reconnect.
        if (connect(timeoutMillis)) {
            if (socket.isConnected()) {
                // A successful connection resets the manager's retry delay and the client's retry
                // count, so a later failure starts again from these values.
                connectionManager.retryDelayMs = 500;
                final MilatroClient client = connectionManager.client;
                client.retryCount = 0;
                // Authenticate right after the connection is up
                final RequestData authPacket = new RequestData(CommandType.AUTHEN);
                authPacket.put("accesstoken", client.token);
                synchronized (ListenerRegistry.counterLock) {
                    authPacket.put("requestId", ++ListenerRegistry.lastRequestId);
                }
                authPacket.put("sdkVersion", "1.1.8");
                final Point screenSize = JsonUtils.getDisplaySize(client.context);
                authPacket.put("screenSize", screenSize.x + "x" + screenSize.y);
                authPacket.put("platformVersion", Build.VERSION.RELEASE);
                authPacket.put("deviceName", Build.MODEL);
                authPacket.put("platform", 2);
                authPacket.put("deviceId", JsonUtils.getDeviceId(client.context));
                // The first connection builds a session id from the device id and the current
                // time, for example deviceId-1700000000000, and saves it on the client; reconnects
                // with alreadyConnected set reuse the saved one.
                if (!client.alreadyConnected) {
                    final String sessionId = JsonUtils.getDeviceId(client.context) + "-" + System.currentTimeMillis();
                    client.sessionId = sessionId;
                    authPacket.put("sessionId", sessionId);
                } else {
                    authPacket.put("sessionId", client.sessionId);
                }
                final RequestDispatcher dispatcher = client.requestDispatcher;
                if (dispatcher != null) {
                    // The auth packet is queued rather than written directly; without a dispatcher
                    // no authentication is sent.
                    dispatcher.enqueue(authPacket);
                }
                PendingRequests.requests.clear();
                connectionManager.errorReported = false;
                final byte[] buf = new byte[4096];
                // isConnected stays true after a socket closes, so in practice the loop ends on
                // end of stream (read returns -1) or on an IOException.
                while (socket.isConnected()) {
                    try {
                        final int len = inputStream.read(buf);
                        if (len > 0) {
                            readBuffer.put(buf, 0, len);
                            // flip exposes all unread bytes to the parser and compact moves any
                            // leftovers to the front; for example, 100 buffered bytes with 60
                            // parsed leave 40 at the start for the next read.
                            readBuffer.flip();
                            connectionManager.parseMessages(this, readBuffer);
                            readBuffer.compact();
                        } else if (len < 0) {
                            break;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
                        break;
                    }
                }
            }
        }
        // Runs on every exit path of run(), so each IoThread ends by handing itself to reconnect.
        closeStreams();
        connectionManager.reconnect(this);
    }

    public final void closeStreams() {
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public final void send(RequestData packet) {
        // json is serialized only while dataLength is 0, so packets with prebuilt data are sent
        // unchanged, and a packet sent a second time reuses the bytes from its first send.
        if (packet.json != null && packet.dataLength == 0) {
            packet.data = packet.json.toString().getBytes(StandardCharsets.UTF_8);
            packet.dataLength = packet.data.length;
        }
        // The frame is RequestData.header, a 4-byte big-endian payload length, a 2-byte serviceId,
        // then the payload, in a buffer of 8 bytes plus the payload; a 30-byte payload gives 38
        // bytes.
        final ByteBuffer sendBuf = ByteBuffer.allocate(8 + packet.dataLength);
        sendBuf.put(RequestData.header);
        sendBuf.putInt(packet.dataLength);
        sendBuf.putShort(packet.serviceId);
        sendBuf.put(packet.data);
        sendBuf.flip();
        // Before connect sets outputStream the frame is not written; write failures are logged
        // rather than thrown to the caller.
        if (outputStream != null && socket.isConnected()) {
            try {
                // allocate gives a heap buffer, so array() is valid, and after flip remaining
                // equals the whole frame length.
                outputStream.write(sendBuf.array(), 0, sendBuf.remaining());
            } catch (IOException ex) {
                Logger.getLogger(IoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
