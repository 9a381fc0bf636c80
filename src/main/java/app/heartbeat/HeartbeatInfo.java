package app.heartbeat;

/** Gives the user agent string built from the SDK heartbeats. */
public interface HeartbeatInfo {
    String getUserAgent();
}
