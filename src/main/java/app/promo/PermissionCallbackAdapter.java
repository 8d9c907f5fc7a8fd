/*
 * Turns the generic PromoCallback onChanged signal into a named permission result, so subclasses
 * implement only onPermissionResult.
 */
package app.promo;

/**
 * A permission request's callback: onChanged carries whether the permissions were granted.
 */
public abstract class PermissionCallbackAdapter implements PromoCallback {

    public abstract void onPermissionResult(boolean hasPermission);

    @Override
    public void onChanged(boolean granted) {
        onPermissionResult(granted);
    }
}
