/*
 * Part of the server stand-in (see LocalServer): one-to-one calls: ids, signalling relay, states and ends.
 */
package localserver;

public class Calls {
    final LocalServer server;

    Calls(LocalServer server) {
        this.server = server;
    }
}
