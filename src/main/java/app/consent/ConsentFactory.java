/*
 * A single shared factory that a component container calls to build its ConsentProvider; create
 * hands the container to ConsentManager.create and returns that result unchanged.
 */
package app.consent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** Builds the {@link ConsentProvider} of a component container. */
final class ConsentFactory implements ComponentFactory<ConsentProvider> {
    /**
     * The class has no instance fields, so one instance serves every container.
     */
    private static final ConsentFactory instance = new ConsentFactory();

    static ConsentFactory getInstance() {
        return instance;
    }

    @Override
    public ConsentProvider create(ComponentContainer container) {
        return ConsentManager.create(container);
    }
}
