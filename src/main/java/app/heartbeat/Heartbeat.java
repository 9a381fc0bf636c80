package app.heartbeat;

/** An SDK's name and version, as it appears in the user agent. */
public final class Heartbeat {
    private final String sdkName;
    private final String version;

    public Heartbeat(String sdkName, String version) {
        this.sdkName = sdkName;
        this.version = version;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getVersion() {
        return version;
    }
}
