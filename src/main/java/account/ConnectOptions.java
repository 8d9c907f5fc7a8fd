/*
 * Immutable holder of the silent flag behind ConnectError; toString prints it as silent=true or
 * silent=false.
 */
package account;

/**
 * The options of a sign-in or sign-out: a silent one (an automatic sign-in by token) shows no UI.
 */
public class ConnectOptions implements ConnectError {
    private final boolean silent;

    public ConnectOptions(boolean silent) {
        this.silent = silent;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public String toString() {
        return "silent=" + silent;
    }
}
