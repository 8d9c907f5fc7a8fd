package app.device;

/**
 * A callback interface that all activities containing this fragment must implement.
 */
public interface ContextProvider {
    /**
     * Every callback defaults to a no-op, so implementers override only what they use.
     */
    default void onRedeem(String code) {

    }
    default void onRedeemDialogDismissed(RedeemDialog dialog) {

    }

    default void onRedeemCancelled() {

    }
}
