/*
 * Declares the billing API as an interface whose methods carry annotations for a command name, a
 * parameter name for each argument and an authorisation type, all under the path "billing". The
 * calls create subscriptions from a payment, a key or a reservation, read subscription details,
 * change accounts, devices and metadata, and page through accounts, payments, events and devices.
 * Each paged call takes an optional PagerOptions and returns a Pager holding the page's items and
 * a cursor string. The nested classes give the request and response shapes, with Items wrappers
 * nesting keys, accounts and devices inside SubscriptionDetails.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Path("billing")
public interface AccountSubscriptions {

    /**
     * Create a subscription based on a payment object
     */
    @Authorisation(Authorisation.Type.anonymous)
    @Command("create-subscription")
    CreateSubscriptionResponse createSubscription(
            @Param("request") @NonNull SavePaymentRequest request
    );

    /**
     * List account's subscriptions
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-subscriptions")
    Pager<SubscriptionDetails> listSubscriptions(
            @Param("options") @Nullable PagerOptions options
    );

    /**
     * Get details of a subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("get-subscription")
    SubscriptionDetails getSubscription(
            @Param("subscription") @NonNull Long subscription
    );

    /**
     * List accounts of a payment
     *
     * @param subscription subscription id
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-accounts")
    Pager<SubscriptionAccountDetails> listAccounts(
            @Param("subscription") @NonNull Long subscription,
            @Param("options") @Nullable PagerOptions options
    );

    /**
     * List payments related to a subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-payments")
    Pager<SubscriptionPaymentDetails> listPayments(
            @Param("subscription") @NonNull Long subscription,
            @Param("options") @Nullable PagerOptions options
    );

    /**
     * Pages through a subscription's events; the argument goes out under the parameter name
     * "subscription" given by its Param annotation, whatever its Java name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-events")
    Pager<SubscriptionEventDetails> listEvents(
            @Param("subscription") @NonNull Long strategy,
            @Param("options") @Nullable PagerOptions options
    );

    /**
     * Remove accounts from payment
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-accounts")
    void removeAccounts(
            @Param("subscription") @NonNull Long subscription,
            @Param("accounts") @NonNull List<String> accounts
    );

    /**
     * Sets one account's role in a subscription; role is marked Nullable, so callers may pass
     * null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("set-account-role")
    void setAccountRole(
            @Param("subscription") @NonNull Long subscription,
            @Param("account") @NonNull String account,
            @Param("role") @Nullable String role
    );

    /**
     * List all devices connected with a particular subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-devices")
    Pager<SubscriptionDevice> listDevices(
            @Param("subscription") @NonNull Long subscription,
            @Param("account") @NonNull String account,
            @Param("options") @Nullable PagerOptions options
    );

    /**
     * Remove all devices of accounts in a specific subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-devices")
    void removeDevices(
            @Param("request") @NonNull RemoveDevicesRequest request
    );

    /**
     * Save key-value pair into meta object of subscription
     *
     * @param payload key-value pairs
     */
    @Authorisation(Authorisation.Type.user)
    @Command("meta-set")
    void metaSet(
            @Param("subscription") @NonNull Long subscription,
            @Param("payload") @NonNull Map<String, String> payload
    );

    /**
     * Add accounts to subscription in background
     */
    @Authorisation(Authorisation.Type.user)
    @Command("add-accounts")
    AddAccountsJob addAccounts(
            @Param("request") @NonNull AddAccountsRequest request
    );

    /**
     * Check progress of adding accounts to subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("add-accounts-check-status")
    AddAccountsJob addAccountsCheckStatus(
            @Param("job") @NonNull AddAccountsJob job
    );

    /**
     * Create a subscription from a subscription key
     */
    @Authorisation(Authorisation.Type.user)
    @Command("create-subscription-with-key")
    CreateSubscriptionResponse createSubscriptionWithKey(
            @Param("key") @NonNull String key
    );

    /**
     * Add a subscription key to an existing subscription
     */
    @Authorisation(Authorisation.Type.user)
    @Command("extend-subscription-with-key")
    void extendSubscriptionWithKey(
            @Param("subscription") @NonNull Long subscription,
            @Param("key") @NonNull String key
    );

    /**
     * Reserve a key for later usage.
     */
    @Command("reserve-key")
    @Authorisation(Authorisation.Type.user)
    KeyReservationResponse reserveSubscriptionKey(
            @Param("key") @NonNull String key);

    /**
     * Unlike the other account calls, this one and createSubscription carry the anonymous
     * authorisation type; it returns nothing.
     */
    @Command("subscription-status-change")
    @Authorisation(Authorisation.Type.anonymous)
    void subscriptionStatusUpdate(
            @Param("request") @NonNull SubscriptionStatusUpdate request
    );

    /**
     * Takes a reservation string, the same type as the reservation field of KeyReservationResponse
     * returned by reserveSubscriptionKey.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("create-subscription-with-reservation")
    CreateSubscriptionResponse createSubscriptionWithReservation(
            @Param("reservation") @NonNull String reservation
    );

    /**
     * One page of results with a cursor string; both fields are mutable and stay null when built
     * with the no-argument constructor until the setters fill them.
     */
    class Pager<T> {
        private List<T> items;
        private String nextCursor;

        public Pager() {
        }

        public List<T> getItems() {
            return items;
        }

        public String getNextCursor() {
            return nextCursor;
        }

        public void setItems(List<T> items) {
            this.items = items;
        }

        public void setNextCursor(String nextCursor) {
            this.nextCursor = nextCursor;
        }

        public Pager(List<T> items, String nextCursor) {
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    /**
     * Paging request with a cursor and a boxed count; count stays null until set, and norm relies
     * on that null to tell a missing count from a given one.
     */
    class PagerOptions {
        private String cursor;
        private Integer count;

        public PagerOptions() {
        }

        /**
         * Applies a default page size of 10 through norm(options, count); for example norm(null)
         * gives cursor null and count 10.
         */
        public static PagerOptions norm(PagerOptions options) {
            return norm(options, 10);
        }

        public Integer getCount() {
            return count;
        }

        public String getCursor() {
            return cursor;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;
        }

        /**
         * The int count is autoboxed into the Integer field, so an instance built here never has a
         * null count.
         */
        public PagerOptions(String cursor, int count) {
            this.cursor = cursor;
            this.count = count;
        }

        /**
         * Never modifies its argument: null gives a new object with no cursor and the given count,
         * a null count gives a new object keeping the old cursor, and otherwise the same instance
         * comes back even if its count differs. Example: cursor "c" with count null and count 25
         * yields a new object with cursor "c" and count 25.
         */
        public static PagerOptions norm(PagerOptions options, int count) {
            if (options == null)
                return new PagerOptions(null, count);
            if (options.count == null)
                return new PagerOptions(options.getCursor(), count);
            return options;
        }
    }

    /**
     * List wrapper with a separate total; total is not computed from the list, so it can differ
     * from items.size(), and it defaults to 0.
     */
    class Items<T> {
        private List<T> items;
        private int total;

        public List<T> getItems() {
            return items;
        }

        public int getTotal() {
            return total;
        }

        public void setItems(List<T> items) {
            this.items = items;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    /**
     * Full subscription record returned by getSubscription and listSubscriptions, combining
     * validity dates, trial flags, the plan, the seat count and Items wrappers for keys, accounts
     * and devices.
     */
    class SubscriptionDetails {
        private Long id;

        /**
         * Type of license
         */
        private String licenseType;
        private String origin;
        private boolean isTrialUsed;
        private boolean isTrialNow;
        private Items<SubscriptionKeyDetails> subscriptionKeys;
        private Date validFrom;
        private Date validTo;
        private Date created;

        /**
         * Payment payload
         */
        private Map<String, String> payload;

        private String inAppItemId;

        private SubscriptionPlan plan;

        /**
         * Boxed, so it stays null when unset, whereas the primitive trial flags default to false.
         */
        private Integer accountSeats;

        private Items<SubscriptionAccountDetails> accounts;

        private Items<SubscriptionDevice> devices;

        private Map<String, String> metadata;

        private String masterId;
    }

    /**
     * One key attached to a subscription, listed inside SubscriptionDetails.subscriptionKeys.
     */
    class SubscriptionKeyDetails {
        private String key;
        /**
         * Date when key was added
         */
        private Date added;
    }

    /**
     * One account's membership in a subscription, returned by listAccounts, with its role and its
     * own devices in an Items wrapper.
     */
    class SubscriptionAccountDetails {
        private String id;
        private String email;
        private String name;
        private String phone;
        private String role;
        private Date added;
        private Items<SubscriptionDevice> devices;
    }

    class SubscriptionDevice {
        private String id;
        private String userFriendlyName;
        private String deviceType;
    }

    /**
     * devicesPerAccount maps string keys to integer counts, and storagePerAccount is boxed, so it
     * may be null when absent.
     */
    class SubscriptionPlan {
        private Map<String, String> features;
        private Map<String, Integer> devicesPerAccount;
        private Long storagePerAccount;
        private Map<String, String> settings;

        /**
         * Plan identifier
         */
        private String planId;

        /**
         * Plan title
         */
        private String planTitle;

        /**
         * Product identifier
         */
        private String productId;

        /**
         * Product title
         */
        private String productTitle;
    }

    /**
     * One payment in a subscription's history with its own validity window; returned by
     * listPayments.
     */
    class SubscriptionPaymentDetails {
        private String id;
        private Date saved;
        private Date validFrom;
        private Date validTo;
        private String origin;
        private Map<String, String> payload;
    }

    class SubscriptionEventDetails {
        /**
         * Starts as an empty map, so an event's payload is non-null unless something replaces it
         * with null.
         */
        private Map<String, String> payload = new HashMap<String, String>();
        private String type;
        private Date created;
    }

    /**
     * Returned by reserveSubscriptionKey: the reservation string with its creation and expiry
     * times.
     */
    class KeyReservationResponse {
        private Date expires;
        private Date created;
        private String reservation;
    }

    class SubscriptionStatusUpdate {

    }

    class CreateSubscriptionResponse {

    }

    class SavePaymentRequest {

    }

    class AddAccountsJob {

    }

    class AddAccountsRequest {

    }

    class RemoveDevicesRequest {

    }
}
