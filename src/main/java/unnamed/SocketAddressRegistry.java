package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

/**
 * Static shared state. Both lists exist from class load, and the two addresses start null.
 */
public final class SocketAddressRegistry {

    public static final ArrayList<SocketAddress> socketAddresses;
    public static final ArrayList<String> socketHosts;

    static {
        socketAddresses = new ArrayList<>();
        socketHosts = new ArrayList<>();
    }

    public static SocketAddress primarySocketAddress;
    public static SocketAddress secondarySocketAddress;
}
