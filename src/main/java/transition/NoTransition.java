package transition;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * A {@link Transition} that does nothing.
 *
 * @param <R> The type of resource that may be animated.
 */
public class NoTransition<R> implements Transition<R> {
    /**
     * Shared by every type argument; the class holds no state, so one instance serves all resource
     * types.
     */
    static final NoTransition<?> INSTANCE = new NoTransition<>();
    private static final TransitionFactory<?> NO_OP_FACTORY = new NoTransitionFactory<>();

    public NoTransition() {
    }

    /** Does nothing and returns false, so the caller puts the resource on the view itself. */
    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        return false;
    }

    /**
     * Returns a factory that returns the {@link NoTransition} since the {@link NoTransition} is
     * stateless.
     */
    @SuppressWarnings("unchecked") // we never return the resource so we can safely ignore the type.
    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) NO_OP_FACTORY;
    }

    /**
     * Also returns the shared instance from build, whatever the data source or first-resource
     * flag.
     */
    public static class NoTransitionFactory<R> implements TransitionFactory<R> {

        @SuppressWarnings("unchecked")
        @Override
        public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
            return (Transition<R>) NoTransition.INSTANCE;
        }
    }
}
