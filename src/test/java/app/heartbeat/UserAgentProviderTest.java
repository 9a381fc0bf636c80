/*
 * Checks the user-agent string that UserAgentProvider's component builds from Heartbeat set
 * components in a ComponentRuntime, with heartbeats from the HeartbeatStore singleton added after
 * them. Each entry is written as name/version, and entries are separated by spaces.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class UserAgentProviderTest {
  private HeartbeatInfo info(Component<?>... heartbeats) {
    // Copies the heartbeats into an array one slot longer and puts the provider's component in the
    // last slot.
    Component<?>[] components = Arrays.copyOf(heartbeats, heartbeats.length + 1);
    components[heartbeats.length] = UserAgentProvider.createComponent();
    return new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(), components)
        .get(HeartbeatInfo.class);
  }

  @Test
  public void joinsTheRegisteredHeartbeats() {
    String agent = info(Component.intoSet(new Heartbeat("core", "1.2"), Heartbeat.class),
        Component.intoSet(new Heartbeat("push", "20"), Heartbeat.class)).getUserAgent();

    // Set order is not fixed, so either order of the two heartbeats is accepted.
    assertTrue(agent, agent.equals("core/1.2 push/20") || agent.equals("push/20 core/1.2"));
  }

  @Test
  public void addsTheStoredHeartbeatsAfterTheRegisteredOnes() {
    HeartbeatInfo info = info(Component.intoSet(new Heartbeat("core", "1.2"), Heartbeat.class));
    assertEquals("core/1.2", info.getUserAgent());

    // The same info object picks up the added entry, so the string is rebuilt on each call; the
    // finally block empties the process-wide store for later tests.
    HeartbeatStore.getInstance().getHeartbeats().add(new Heartbeat("kept", "3"));
    try {
      assertEquals("core/1.2 kept/3", info.getUserAgent());
    } finally {
      HeartbeatStore.getInstance().getHeartbeats().clear();
    }
  }
}
