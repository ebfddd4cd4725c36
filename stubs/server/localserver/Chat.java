/*
 * Part of the server stand-in (see LocalServer): conversations, participants, messages and read pointers.
 */
package localserver;

public class Chat {
    final LocalServer server;

    Chat(LocalServer server) {
        this.server = server;
    }
}
