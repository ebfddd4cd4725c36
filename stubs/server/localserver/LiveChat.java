/*
 * Part of the server stand-in (see LocalServer): live chat: routing customers' chats to agents, timers, transfer, end, rating.
 */
package localserver;

public class LiveChat {
    final LocalServer server;

    LiveChat(LocalServer server) {
        this.server = server;
    }
}
