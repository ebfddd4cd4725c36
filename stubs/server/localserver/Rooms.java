/*
 * Part of the server stand-in (see LocalServer): video rooms, their participants and tracks, and room calls.
 */
package localserver;

public class Rooms {
    final LocalServer server;

    Rooms(LocalServer server) {
        this.server = server;
    }
}
