/*
 * Reports which consent checks pass for an SDK. The constructor builds the preferences store from
 * a Context. createComponent registers the class as a ConsentProvider component that needs a
 * Context, and hands construction to the factory returned by ConsentFactory.getInstance().
 */
package app.consent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * ConsentManager reports a {@link ConsentStatus} for an SDK, combining the SDK-specific and the
 * global checks of {@link ConsentPreferences}.
 */
public class ConsentManager implements ConsentProvider {

    private ConsentPreferences storage;

    ConsentManager(Context context) {
        storage = ConsentPreferences.create(context);
    }

    public static Component<ConsentProvider> createComponent() {
        Component.Builder<ConsentProvider> builder = Component.builder(ConsentProvider.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(ConsentFactory.getInstance());
        return builder.build();
    }

    /** Builds a ConsentManager from the container's {@link Context}. */
    static ConsentProvider create(ComponentContainer container) {
        return new ConsentManager(container.get(Context.class));
    }

    @Override
    public ConsentStatus getConsentStatus(String sdk) {
        ConsentStatus status;
        // Both checks get the same timestamp, so they judge one instant. The pair of results maps
        // as follows: both true gives COMBINED, only the global check gives GLOBAL, only the SDK
        // check gives SDK, and neither gives NONE.
        long timestamp = System.currentTimeMillis();
        boolean sdkStatus = storage.isSdkAllowed(sdk, timestamp);
        boolean globalStatus = storage.isGlobalAllowed(timestamp);
        if (sdkStatus && globalStatus) {
            status = ConsentStatus.COMBINED;
        } else if (globalStatus) {
            status = ConsentStatus.GLOBAL;
        } else if (sdkStatus) {
            status = ConsentStatus.SDK;
        } else {
            status = ConsentStatus.NONE;
        }
        return status;
    }
}
