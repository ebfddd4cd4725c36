/*
 * Immutable holder. connect reads ip and port for the socket and passes sslAcceptedIP to the IO
 * thread for the TLS name check.
 */
package com.milatro.common;

/**
 * A server address: host and port, and the name the TLS certificate must carry.
 */
public class SocketAddress {
    public final String ip;
    public final int port;
    public final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
