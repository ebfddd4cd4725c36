/*
 * Holds process-wide static state: two lists created once when the class loads, and two addresses
 * that start as null and that any code can reassign.
 */
package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

public final class SocketAddressRegistry {

    public static final ArrayList<SocketAddress> socketAddresses;
    public static final ArrayList<String> failedHosts;

    static {
        socketAddresses = new ArrayList<>();
        failedHosts = new ArrayList<>();
    }

    public static SocketAddress primarySocketAddress;
    public static SocketAddress currentSocketAddress;
}
