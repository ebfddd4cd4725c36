/*
 * Immutable value. The fields are stored exactly as given, with no checks, so null parts pass
 * through.
 */
package unnamed;

/**
 * One ICE server from the server's "ice_servers" list: its urls, username and credential.
 */
public final class IceServer {
    public final String url;
    public final String username;
    public final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
