package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored consents, in the preference file "app.consent": under "global" for every SDK and under
 * "sdk." + name for one SDK, each the time in milliseconds until which the consent holds.
 */
public class ConsentPreferences {
    private final SharedPreferences prefs;

    private ConsentPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static ConsentPreferences create(Context context) {
        return new ConsentPreferences(context.getSharedPreferences("app.consent", Context.MODE_PRIVATE));
    }

    public boolean isSdkAllowed(String sdk, long timestamp) {
        return prefs.getLong("sdk." + sdk, 0L) > timestamp;
    }

    public boolean isGlobalAllowed(long timestamp) {
        return prefs.getLong("global", 0L) > timestamp;
    }
}
