/*
 * Receives an account key, or null; a call has no effect.
 */
package account;

/**
 * Told of the account whose data the app now holds (null when signed out). Each account's synced
 * data lives in its own store, named by its account id, so no other copy needs dropping here.
 */
public class UserDataCleaner {

    public static void clean(String accountKey) {
    }
}
