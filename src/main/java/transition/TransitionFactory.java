package transition;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * A factory interface for generating {@link Transition Transitions} lazily.
 *
 * @param <R> The type of resource that may be transitioned.
 */
public interface TransitionFactory<R>
{
    /**
     * The factory method used to generate the {@link Transition} to be applied.
     *
     * @param dataSource Where the resource to animate was loaded from
     * @param isFirstResource True if this Transition is being used on the first resource.
     */
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
