/*
 * One process-wide map shared by every client, keyed by user id. The map itself is concurrent, but
 * each queue is only as thread-safe as the Queue put into it.
 */
package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Incoming packets parked by user id until that user's info has arrived. UserListHandler replays
 * and removes a user's queue; IoThread clears them all on a new connection.
 */
public final class PendingRequests {
    public static final ConcurrentHashMap<String, Queue<RequestData>> requests = new ConcurrentHashMap<>();
}
