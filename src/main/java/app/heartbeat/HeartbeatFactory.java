/*
 * A single shared factory through which a component container obtains its HeartbeatInfo; create
 * passes the container to UserAgentProvider.create and returns that result unchanged.
 */
package app.heartbeat;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Builds the {@link HeartbeatInfo} of a component container. */
final class HeartbeatFactory implements ComponentFactory<HeartbeatInfo> {
    /**
     * The class has no instance fields, so one instance serves every container.
     */
    private static final HeartbeatFactory instance = new HeartbeatFactory();

    static HeartbeatFactory getInstance() {
        return instance;
    }

    @Override
    public HeartbeatInfo create(ComponentContainer container) {
        return UserAgentProvider.create(container);
    }
}
