package app.promo;

/**
 * A permission callback that only wants to know whether the permissions were granted.
 */
public abstract class PermissionCallbackAdapter implements PromoCallback {
    public abstract void onPermissionResult(boolean hasPermission);

    @Override
    public void onChanged(boolean granted) {
        onPermissionResult(granted);
    }
}
