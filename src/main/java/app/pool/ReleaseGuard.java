/*
 * Tracks whether a pooled object has been returned: ManagedPool sets the flag, and checkReleased
 * throws IllegalStateException when code still uses the object after release.
 */
package app.pool;

import androidx.annotation.NonNull;

public abstract class ReleaseGuard {
    @NonNull
    public static ReleaseGuard createGuard() {
        return new ReleaseGuardImpl();
    }

    private ReleaseGuard() {
    }

    public abstract void checkReleased();

    abstract void setReleased(boolean released);

    private static class ReleaseGuardImpl extends ReleaseGuard {
        /**
         * Volatile, so a release on one thread is seen by checks on another.
         */
        private volatile boolean released;

        ReleaseGuardImpl() {
            super();
        }

        @Override
        public void setReleased(boolean released) {
            this.released = released;
        }

        @Override
        public void checkReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
