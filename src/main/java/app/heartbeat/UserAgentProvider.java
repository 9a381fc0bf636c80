/*
 * Builds a user agent string made of name/version tokens. The tokens for the heartbeats passed in
 * at construction are formatted once and kept as baseUserAgent. Each getUserAgent call appends the
 * tokens for whatever the shared HeartbeatStore holds at that moment. createComponent declares a
 * dependency on the set of Heartbeat components and hands construction to HeartbeatFactory.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * UserAgentProvider builds a user agent string from the registered heartbeats and the stored ones.
 */
public class UserAgentProvider implements HeartbeatInfo {

    private final String baseUserAgent;
    private final HeartbeatStore heartbeatStore;

    UserAgentProvider(Set<Heartbeat> heartbeats, HeartbeatStore heartbeatStore) {
        this.baseUserAgent = formatHeartbeats(heartbeats);
        this.heartbeatStore = heartbeatStore;
    }

    public static Component<HeartbeatInfo> createComponent() {
        Component.Builder<HeartbeatInfo> builder = Component.builder(HeartbeatInfo.class);
        builder.add(Dependency.setOf(Heartbeat.class));
        builder.factory(HeartbeatFactory.getInstance());
        return builder.build();
    }

    /** Builds a UserAgentProvider from the container's heartbeats and the shared store. */
    static HeartbeatInfo create(ComponentContainer container) {
        return new UserAgentProvider(container.setOf(Heartbeat.class), HeartbeatStore.getInstance());
    }

    /**
     * Joins each heartbeat as name/version with single spaces between tokens and none at the end.
     * For example, beats a 1.0 and b 2.0 give "a/1.0 b/2.0", in the set iterator's order. An empty
     * set gives an empty string.
     */
    private static String formatHeartbeats(Set<Heartbeat> heartbeats) {
        StringBuilder formatBuilder = new StringBuilder();
        Iterator<Heartbeat> itr = heartbeats.iterator();
        while (itr.hasNext()) {
            Heartbeat beat = itr.next();
            formatBuilder.append(beat.getSdkName());
            formatBuilder.append('/');
            formatBuilder.append(beat.getVersion());
            if (itr.hasNext()) formatBuilder.append(' ');
        }
        return formatBuilder.toString();
    }

    /** Returns the user agent string, combined with the stored heartbeats. */
    @Override
    public String getUserAgent() {
        // An empty store returns the base string unchanged, so no trailing space is added.
        // Otherwise a single space separates the base tokens from the stored ones.
        if (heartbeatStore.getHeartbeats().isEmpty()) {
            return baseUserAgent;
        }
        return baseUserAgent + ' ' + formatHeartbeats(heartbeatStore.getHeartbeats());
    }
}
