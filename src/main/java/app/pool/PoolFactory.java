/*
 * Builds androidx object pools wrapped in ManagedPool. ManagedPool creates objects on demand when
 * the pool is empty, runs a reset step on release, and flips the ReleaseGuard of Recyclable
 * objects so that use after release can be detected. create pools Recyclable objects with a no-op
 * reset, while the list pools clear each list on release. The backing pools are SynchronizedPool,
 * so acquire and release may come from several threads.
 */
package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class PoolFactory {
    /**
     * Shared by every element type; the unchecked cast in defaultResetter works because this
     * resetter never touches its argument.
     */
    private static final Resetter<Object> noOpResetter = (Resetter<Object>) object -> {
    };

    @NonNull
    private static <T extends Recyclable> Pools.Pool<T> wrapWithDefaultResetter(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return wrap(pool, factory, defaultResetter());
    }

    @NonNull
    private static <T> Pools.Pool<T> wrap(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
        return new ManagedPool<>(pool, factory, resetter);
    }

    @NonNull
    private static <T> Resetter<T> defaultResetter() {
        return (Resetter<T>) noOpResetter;
    }

    public interface Recyclable {
        @NonNull
        ReleaseGuard getReleaseGuard();
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    @NonNull
    public static <T extends Recyclable> Pools.Pool<T> create(int maxPoolSize, @NonNull Factory<T> factory) {
        return wrapWithDefaultResetter(new Pools.SynchronizedPool<>(maxPoolSize), factory);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int maxPoolSize) {
        // Lists are cleared on release so the next caller gets an empty one; createDefaultListPool
        // keeps up to 20 idle lists.
        return wrap(new Pools.SynchronizedPool<>(maxPoolSize), new Factory<List<T>>() {
            @Override
            @NonNull
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(@NonNull List<T> object) {
                object.clear();
            }
        });
    }

    private static final class ManagedPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Resetter<T> resetter;
        private final Pools.Pool<T> pool;

        ManagedPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // An empty pool yields null, so a fresh object is made; the pool size caps idle
            // objects, not how many may be live.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    new StringBuilder().append("Created new ").append(result.getClass());
                }
            }

            if (result instanceof Recyclable) {
                Recyclable recyclable = (Recyclable) result;
                // Marks the object live again, so checkReleased passes until the next release.
                recyclable.getReleaseGuard().setReleased(false);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            if (instance instanceof Recyclable) {
                Recyclable recyclable = (Recyclable) instance;
                recyclable.getReleaseGuard().setReleased(true);
            }
            // Reset runs before the object goes back to the pool, so even an object a full pool
            // drops is already cleared. SynchronizedPool returns false when full and throws if the
            // same instance is already pooled.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
