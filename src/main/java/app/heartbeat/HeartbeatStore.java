/*
 * Holds one process-wide set of heartbeats, reached through getInstance; callers read and change
 * the returned set directly.
 */
package app.heartbeat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The process-wide store of heartbeats kept besides the registered ones. */
public final class HeartbeatStore {
    private static final HeartbeatStore instance = new HeartbeatStore();

    /**
     * LinkedHashSet keeps insertion order. Heartbeat does not override equals, so only the same
     * object counts as a duplicate. Iterating needs a lock on the set.
     */
    private final Set<Heartbeat> heartbeats = Collections.synchronizedSet(new LinkedHashSet<Heartbeat>());

    private HeartbeatStore() {}

    public static HeartbeatStore getInstance() {
        return instance;
    }

    public Set<Heartbeat> getHeartbeats() {
        return heartbeats;
    }
}
