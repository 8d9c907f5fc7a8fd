/*
 * Declares the subscription command surface as an interface with no method bodies, plus the data
 * classes its commands take and return. Each abstract method is bound by annotations to a command
 * name, an authorisation type, descriptions and examples; most commands exist twice, once keyed by
 * a product string and once by a Long subscription id, and the product-keyed form usually carries
 * @Deprecated naming its id-keyed replacement. Results flow back as SubscriptionResult, which
 * nests SubscriptionAccount and, inside it, AccountDevice lists. Background account adds return a
 * job id that the status and job-listing commands take back, so the add call must come first.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.DeviceType;
import com.fenlerel.connect.common.beans.KeyValidationResponse;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.beans.SubKeyReservation;
import com.fenlerel.connect.common.beans.SubscriptionAccountJob;
import com.fenlerel.connect.common.beans.SubscriptionAccountStatus;
import com.fenlerel.connect.common.beans.SubscriptionAccountsStatus;
import com.fenlerel.connect.common.beans.SubscriptionKeyRequest;
import com.fenlerel.connect.common.beans.SubscriptionOrigin;
import com.fenlerel.connect.common.beans.UserRole;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Authorisation.Type;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Deprecated;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;
import com.fenlerel.connect.common.util.SizeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The class-level annotations give the path segment and server resource shared by every command
 * below. Classes nested in an interface are implicitly public and static, so callers create them
 * without any Subscriptions instance, for example new Subscriptions.SubAccount(id, name).
 */
@Path("subscriptions")
@Server(value = Server.Type.connect, resource = "/api")
public interface Subscriptions {

    String PRODUCT = "OFFICESUITE_NOW";
    /**
     * Concatenated into the num-accounts descriptions; since both parts are constants the whole
     * string stays a constant expression, which annotation values require. A non-constant value
     * here would stop those annotations from compiling.
     */
    String PLAN_BIZ = "business";

    String PRODIDDESC = "Product ID for the subscription.";

    /**
     * One of three Java overloads named createSubscription; the compiler picks this one by its
     * four arguments (String, String, Integer, PaymentIn), while the other two take a single key
     * String or a SubscriptionKeyRequest. It is also the only one of the three that takes a
     * payment.
     */
    @Command("create-subscription")
    @Authorisation(Type.user)
    @Description({ "Create subscription for the logged-in user.",
            "In this method client app specifies the plan type (business/group/personal) and number of users (for business only)",
            "This method should be called right after paypal payment is performed",
            "The new subscription's master will be the logged-in account",
            "Expiration date will correspond to the payment expiration date",
            "The payment parameter should be of type (inap item) that corresponds to the subscription plan and number of users",
            "Returns information about the new subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult createSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
			@Description("The plan for the subscription. Possible values 'business'/'personal','group'") @Example(PLAN_BIZ)
            @Param("plan") @NonNull String plan,
			@Description("Number of users. Should be null for any plan other than '" + PLAN_BIZ + "'") @Example("0")
            @Param("num-accounts") @NonNull Integer numAccounts,
			@Description("Initial payment information") @Example("")
            @Param("payment") @NonNull Payments.PaymentIn payment);

    /**
     * Same parameters as the plan-based createSubscription minus plan, under its own Java name and
     * command name, so it never competes with the createSubscription overloads during overload
     * resolution.
     */
    @Command("create-new-subscription")
    @Authorisation(Type.user)
    @Description({ "Create subscription for the logged-in user.",
            "In this method client app specifies the number of users (for business only)",
            "This method should be called right after paypal payment is performed",
            "The new subscription's master will be the logged-in account",
            "Expiration date will correspond to the payment expiration date",
            "The payment parameter should be of type (inap item) that corresponds to the subscription plan and number of users",
            "Returns information about the new subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult createNewSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Description("Number of users. Should be null for any plan other than '" + PLAN_BIZ + "'") @Example("0")
            @Param("num-accounts") @NonNull Integer numAccounts,
            @Description("Initial payment information") @Example("")
            @Param("payment") @NonNull Payments.PaymentIn payment);

    /**
     * The two reserveKey overloads differ only in the argument type, a raw key String or a
     * SubscriptionKeyRequest, and each maps to its own command name. Both run under application
     * authorisation, whereas consuming a reservation through create-subscription-with-reservation
     * needs user authorisation.
     */
    @Command("reserve-subscription-key")
    @Authorisation(Type.application)
    @Description({})
    @Example("")
    public @Nullable
    SubKeyReservation reserveKey(@Example("abcd-efgh") @Param("key") @NonNull String key);


    /**
     * Request-object form of key reservation; keeping a distinct command name lets the request be
     * passed as one structured parameter instead of a bare key string.
     */
    @Command("reserve-subscription-key-request")
    @Authorisation(Type.application)
    @Description({})
    @Example("")
    public @Nullable
    SubKeyReservation reserveKey(@Example("abcd-efgh") @Param("request") @NonNull SubscriptionKeyRequest request);


    /**
     * Single-String overload of createSubscription: a call such as createSubscription("abcd-efgh")
     * resolves here rather than to the four-argument payment form. It uses application rather than
     * user authorisation.
     */
    @Command("create-subscription-with-key")
    @Authorisation(Type.application)
    @Description({
            "Create subscription from subscription key for the logged in user.",
            "The key itself holds information about the plan, number of users and validity",
            "The new subscription's master will be the logged-in account",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult createSubscription(@Example("abcd-efgh") @Param("key") @NonNull String key);

    /**
     * Request-object twin of the key-based createSubscription; the argument's static type
     * SubscriptionKeyRequest selects this overload over the String one.
     */
    @Command("create-subscription-with-key-request")
    @Authorisation(Type.application)
    @Description({
            "Create subscription from subscription key for the logged in user.",
            "The key itself holds information about the plan, number of users and validity",
            "The new subscription's master will be the logged-in account",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult createSubscription(@Example("abcd-efgh") @Param("request") @NonNull SubscriptionKeyRequest request);

    /**
     * The reservation is a plain String, not the SubKeyReservation object reserveKey returns, so
     * callers pass a value taken from that object rather than the object itself.
     */
    @Command("create-subscription-with-reservation")
    @Authorisation(Type.user)
    @Description({
            "Create subscription from subscription key for the logged in user.",
            "The key itself holds information about the plan, number of users and validity",
            "The new subscription's master will be the logged-in account",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult createSubscriptionWithRsrv(@Example("0123456789abcdef") @Param("reservation") @NonNull String reservation);

    /**
     * Takes the same four parameters as the plan-based createSubscription but under a separate
     * name, so changing one signature never changes which method a call binds to.
     */
    @Command("upgrade-subscription")
    @Authorisation(Type.user)
    @Description({ "Change subscription's pricing plan.",
            "If user already has a subscription, he cannot create new one ('create-subscription' method will throw an exception)",
            "We still need to provide means to allow the user to change subscription (to change to different pricing plan)",
            "This method is similar to 'create-subscription' - it needs plan, payment and number of accounts",
            "This method will upgrade(/or downgrade) the plan to the new desired plan", "Returns information about the new/updated subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult upgradeSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
			@Example("business") @Param("plan") @NonNull String plan,
			@Example(value = "0") @Param("num-accounts") @NonNull Integer numAccounts,
			@Example("") @Param("payment") @NonNull Payments.PaymentIn payment);

    @Command("get-subscription")
    @Deprecated("use get-subscription-by-id")
    @Authorisation(Type.user)
    @Description({ "Get current account's subscription. ", "Includes account data if subscription is master, and this account's data - otherwise." })
    @Example("")
    @Transactionless
    public @Nullable
    SubscriptionResult getSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    @Command("get-subscriptions")
    @Authorisation(Type.user)
    @Description({ "Get current account's subscriptions. ",
            "TODO: describe that SubscriptionResult will not be fully loaded" })
    @Example("")
    public @NonNull
    List<SubscriptionResult> getSubscriptions(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Product-keyed event listing; its id-keyed twin shares the Java name and differs only in the
     * parameter type, String versus Long.
     */
    @Command("get-subscription-events")
    @Deprecated("use get-subscription-events-by-id")
    @Authorisation(Type.user)
    @Description("Load subscription life events - such as payments, creation, etc.")
    @Example("")
    public @NonNull
    List<SubscriptionEventResult> getSubscriptionEvents(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Each returned SubscriptionEventResult is Comparable, so a caller that sorts the list with
     * Collections.sort gets the newest event first.
     */
    @Command("get-subscription-events-by-id")
    @Authorisation(Type.user)
    @Description("Load subscription life events - such as payments, creation, etc.")
    @Example("")
    public @NonNull
    List<SubscriptionEventResult> getSubscriptionEvents(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);

    /**
     * Returns SubscriptionHistory entries whose pricing plan is never null when set through the
     * three-argument constructor or the setter, because both map null to "Unknown".
     */
    @Command("get-subscription-history")
    @Description("If a account (but not the master) wants to leave a group/business subscription, he can use this method")
    @Example("")
    @Authorisation(Type.user)
    public @NonNull
    List<SubscriptionHistory> getSubscriptionHistory(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Two-argument overload of savePayment; the id-keyed form adds a Long subscription between
     * product and payment, so arity alone separates the two.
     */
    @Command("save-payment")
    @Deprecated("use save-payment-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Once subscription is created based on a paypal payment it should be periodically extended",
            "This method should be called 'offline' each time a new payment is reported by paypal for an account" })
    @Example("")
    public @NonNull
    Payments.SavePaymentResult savePayment(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example("") @Param("payment") @NonNull Payments.PaymentIn payment);

    /**
     * Unlike most id-keyed replacements this one keeps the product parameter and adds the
     * subscription id, so callers need both values.
     */
    @Command("save-payment-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Once subscription is created based on a paypal payment it should be periodically extended",
            "This method should be called 'offline' each time a new payment is reported by paypal for an account" })
    @Example("")
    public @NonNull
    Payments.SavePaymentResult savePayment(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example("") @Param("payment") @NonNull Payments.PaymentIn payment);


    /**
     * First of four addAccounts overloads, told apart by the first parameter's type (String
     * product or Long id) and by whether a third role argument follows. The Void return type means
     * the only value a call can produce is null.
     */
    @Command("add-accounts")
    @Deprecated("use add-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Add accounts to the logged-in user's subscription, if multiusers allowed",
            "If one or more of these accounts are already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccounts(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts") @NonNull List<String> accounts);

    /**
     * Id-keyed two-argument form; a call with (Long, List<String>) binds here, while (String,
     * List<String>) binds to the deprecated product form.
     */
    @Command("add-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Add accounts to the logged-in user's subscription, if multiusers allowed",
            "If one or more of these accounts are already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccounts(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts") @NonNull List<String> accounts);


    @Command("add-accounts-with-role")
    @Deprecated("use add-accounts-by-subscription-with-role")
    @Authorisation(Type.user)
    @Description({ "Add accounts to the logged-in user's subscription, if multiusers allowed",
            "If one or more of these accounts are already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccounts(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example({"user1@example.com", "user2@example.com"})
            @Param("accounts")
            @NonNull List<String> accounts,
            @Param("role") @Nullable UserRole role);

    /**
     * Id-keyed three-argument form and the replacement for add-accounts-with-role; the same role
     * value applies to every account in the list.
     */
    @Command("add-accounts-by-subscription-with-role")
    @Authorisation(Type.user)
    @Description({ "Add accounts to the logged-in user's subscription, if multiusers allowed",
            "If one or more of these accounts are already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccounts(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example({"user1@example.com", "user2@example.com"})
            @Param("accounts")
            @NonNull List<String> accounts,
            @Param("role") @Nullable UserRole role);

    /**
     * Single-account form taking a plain String; the Ext variants take a SubAccount instead, which
     * SubAccount.convert(String) builds from the same String with a null name.
     */
    @Command("add-account-with-role")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccount(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT) @NonNull String product,
            @Example("user1@example.com")
            @Param("account")
            @NonNull String account, @Param("role") @Nullable UserRole role);


    /**
     * Ext variants carry a SubAccount (id plus name) rather than a bare String, so a display name
     * can travel with the account; the name may be null when built through convert.
     */
    @Command("add-account-with-role-ext")
    @Deprecated("use add-account-by-subscription-with-role-ext")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccountExt(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT) @NonNull String product,
            @Example("user1@example.com")
            @Param("account")
            @NonNull SubAccount account, @Param("role") @Nullable UserRole role);


    /**
     * Id-keyed replacement for add-account-with-role-ext, overloaded on the first parameter type,
     * Long versus String.
     */
    @Command("add-account-by-subscription-with-role-ext")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)" })
    @Example("")
    public @Nullable
    Void addAccountExt(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example("user1@example.com")
            @Param("account")
            @NonNull SubAccount account, @Param("role") @Nullable UserRole role);


    /**
     * Same inputs as addAccount but returns a SubscriptionAccountStatus instead of Void, so the
     * caller learns the outcome per account without a separate lookup.
     */
    @Command("add-account-with-role-and-status")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)",
            "Returns SubscriptionAccountStatus" })
    @Example("")
    public @Nullable
    SubscriptionAccountStatus addAccountStatus(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT) @NonNull String product,
            @Example("user1@example.com")
            @Param("account")
            @NonNull String account, @Param("role") @Nullable UserRole role);


    /**
     * Product-keyed status-returning Ext form; its replacement keeps the Java name
     * addAccountExtStatus and swaps product for a Long subscription id.
     */
    @Command("add-account-with-role-ext-and-status")
    @Deprecated("use add-account-by-subscription-with-role-ext-and-status")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)",
            "Returns status" })
    @Example("")
    public @Nullable
    SubscriptionAccountStatus addAccountExtStatus(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT) @NonNull String product,
            @Example("user1@example.com")
            @Param("account")
            @NonNull SubAccount account, @Param("role") @Nullable UserRole role);


    /**
     * Id-keyed form combining a SubAccount argument with a status result.
     */
    @Command("add-account-by-subscription-with-role-ext-and-status")
    @Authorisation(Type.user)
    @Description({ "Add account to the logged-in user's subscription",
            "If this account is already part of a different subscription the method will throw exception",
            "In that case client application must call 'send-invitation' to those accounts (with a button click or something)",
            "Returns status" })
    @Example("")
    public @Nullable
    SubscriptionAccountStatus addAccountExtStatus(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example("user1@example.com")
            @Param("account")
            @NonNull SubAccount account, @Param("role") @Nullable UserRole role);


    /**
     * Metadata arrives as a String-to-String map; the stored pairs come back through
     * SubscriptionResult.getMetadata, which this command also returns.
     */
    @Command("meta-set")
    @Deprecated("use meta-set-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Edit subscription metadata", "Attach key-value pairs to the subscription",
            "Use this method to store information about business account" })
    @Example("")
    public @Nullable
    SubscriptionResult meta(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example({
            "a",
					"b",
					"c" }) @Param("metadata") @NonNull Map<String, String> metadata);

    /**
     * Id-keyed overload of meta; as with the other pairs, the first parameter's type, Long or
     * String, chooses between the two.
     */
    @Command("meta-set-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Edit subscription metadata", "Attach key-value pairs to the subscription",
            "Use this method to store information about business account" })
    @Example("")
    public @Nullable
    SubscriptionResult meta(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example({
            "a",
					"b",
					"c" }) @Param("metadata") @NonNull Map<String, String> metadata);

    /**
     * Application-authorised lookup; its return carries no nullability annotation, so callers have
     * no declared contract about a null result.
     */
    @Command("find-subscription-by-key")
    @Authorisation(Type.application)
    public SubscriptionResult findSubscriptionByKey(@Description("Subscription Key") @Example("AAAA-BBBB") @Param("key") @NonNull String key);


    /**
     * Product-keyed renewal with a payment; the id-keyed replacement below takes the same payment
     * type.
     */
    @Command("renew-subscription")
    @Authorisation(Type.user)
    @Description({ "Renew existing subscription" })
    @Deprecated("use renew-subscription-by-id")
    @Example("")
    public @Nullable
    SubscriptionResult renewSubscription(
            @Description(PRODIDDESC) @Param("product")
			@Example(PRODUCT)
            @NonNull String product,
			@Description("Payment information") @Example("")
            @Param("payment") @NonNull Payments.PaymentIn payment);


    /**
     * Overload of renewSubscription on (Long, PaymentIn) versus (String, PaymentIn).
     */
    @Command("renew-subscription-by-id")
    @Authorisation(Type.user)
    @Description({ "Renew existing subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult renewSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Description("Payment information") @Example("")
            @Param("payment") @NonNull Payments.PaymentIn payment);


    @Command("get-subscription-by-id")
    @Authorisation(Type.user)
    @Description({ "Get current account's subscription. ",
            "Includes account data if subscription is master, and this account's data - otherwise." })
    @Example("")
    @Transactionless
    public @Nullable
    SubscriptionResult getSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);

    /**
     * Pages through SubscriptionAccountInfo, which carries only id, email, name and role and no
     * device list, which keeps each page smaller than listAccounts. Options may be null.
     */
    @Command("quick-list-accounts")
    @Deprecated("use quick-list-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "List accounts from a subscription using pagination",
            "This method should be used in order to retrieve large amount of accounts in big business subscriptions" })
    @Example("")
    @Transactionless
    public @NonNull
    PaginatedResults<SubscriptionAccountInfo> quickList(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
			@Description("List options - size and cursor") @Example("")
            @Param("options") @Nullable ListOptions options);

    @Command("quick-list-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "List accounts from a subscription using pagination",
            "This method should be used in order to retrieve large amount of accounts in big business subscriptions" })
    @Example("")
    @Transactionless
    public @NonNull
    PaginatedResults<SubscriptionAccountInfo> quickList(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Description("List options - size and cursor") @Example("")
            @Param("options") @Nullable ListOptions options);

    /**
     * Pages through full SubscriptionAccount objects, each with its own devices list, instead of
     * the slimmer SubscriptionAccountInfo used by quickList.
     */
    @Command("list-accounts")
    @Deprecated("use list-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "List accounts from a subscription using pagination",
            "This method should be used in order to retrieve large amount of accounts in big business subscriptions" })
    @Example("")
    @Transactionless
    public @NonNull
    PaginatedResults<SubscriptionAccount> listAccounts(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
			@Description("List options - size and cursor") @Example("")
            @Param("options") @Nullable ListOptions options);

    /**
     * Id-keyed replacement for list-accounts; the element type, page type and nullable options are
     * unchanged.
     */
    @Command("list-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description({ "List accounts from a subscription using pagination",
            "This method should be used in order to retrieve large amount of accounts in big business subscriptions" })
    @Example("")
    @Transactionless
    public @NonNull
    PaginatedResults<SubscriptionAccount> listAccounts(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Description("List options - size and cursor") @Example("")
            @Param("options") @Nullable ListOptions options);


    @Command("account-profile")
    @Deprecated("use account-profile-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Load single account profile in the context of a subscription" })
    @Example("")
    @Transactionless
    public @NonNull
    SubscriptionAccount accountProfile(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT) @NonNull String product,
            @Description("Account ID or account email") @Example("") @Param("account") @Nullable String account);

    /**
     * Id-keyed form of accountProfile; account still accepts either an id or an email.
     */
    @Command("account-profile-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Load single account profile in the context of a subscription" })
    @Example("")
    @Transactionless
    public @NonNull
    SubscriptionAccount accountProfile(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Description("Account ID or account email") @Example("") @Param("account") @Nullable String account);


    /**
     * Removal counterpart of addAccounts; the accounts list holds ids or emails as Strings.
     */
    @Command("remove-accounts")
    @Deprecated("use remove-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description("Remove accounts from subscription, if multiusers allowed")
    @Example("")
    public @Nullable
    Void removeAccounts(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts") @NonNull List<String> accounts);


    /**
     * Id-keyed removeAccounts; overloaded with the product form on the first parameter's type.
     */
    @Command("remove-accounts-by-subscription")
    @Authorisation(Type.user)
    @Description("Remove accounts from subscription, if multiusers allowed")
    @Example("")
    @Transactionless
    public @Nullable
    Void removeAccounts(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts") @NonNull List<String> accounts);


    /**
     * Here accounts is an Integer seat count, not a list of accounts as in addAccounts, and a
     * payment must accompany the change.
     */
    @Command("change-accounts-num")
    @Deprecated("use change-accounts-num-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Add to (or remove from) account slots(seats) from subscription", "This method requires valid subscription payment" })
    @Example("")
    public @Nullable
    Void changeAccountsNum(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example("10")
            @Param("accounts")
            @NonNull Integer accounts,
            @Example("") @Param("payment")
            @NonNull Payments.PaymentIn payment);


    /**
     * Id-keyed form of changeAccountsNum; overloaded with the product form on the first
     * parameter's type.
     */
    @Command("change-accounts-num-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Add to (or remove from) account slots(seats) from subscription", "This method requires valid subscription payment" })
    @Example("")
    public @Nullable
    Void changeAccountsNum(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example("10")
            @Param("accounts")
            @NonNull Integer accounts,
            @Example("") @Param("payment")
            @NonNull Payments.PaymentIn payment);


    /**
     * Returns BasicSubsriptionInfo, which holds only origin, created and validTo, a small subset
     * of SubscriptionResult.
     */
    @Command("basic-subscription-info")
    @Deprecated("use basic-subscription-info-by-id")
    @Authorisation(Type.user)
    @Example("")
    public @NonNull
    BasicSubsriptionInfo basicSubscriptionInfo(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Id-keyed basic info; the class name's spelling is used as it stands and any rename would
     * have to touch every reference.
     */
    @Command("basic-subscription-info-by-id")
    @Authorisation(Type.user)
    @Example("")
    public @NonNull
    BasicSubsriptionInfo basicSubscriptionInfo(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);


    @Command("is-trial-consumed")
    @Description("If the specified account had in the past a subscription with trial for the pricing plan that is associated to the in-app then isTrialPossible should return false, otherwise - true.")
    @Example("")
    @Transactionless
    public @NonNull
    Boolean isTrialConsumed(@Description("InApp item id") @Example("com.fenlerel.office.yearly.with.trial") @Param("inapp")
									@NonNull String inAppItemId);


    @Command("leave-subscription")
    @Deprecated("use leave-subscription-by-id")
    @Description("If a account (but not the master) wants to leave a group/business subscription, he can use this method")
    @Authorisation(Type.user)
    @Example("")
    @Transactionless
    public @NonNull
    Boolean leaveSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    @Command("leave-subscription-by-id")
    @Authorisation(Type.user)
    @Description("If a account (but not the master) wants to leave a group/business subscription, he can use this method")
    @Example("")
    public @NonNull
    Boolean leaveSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);


    /**
     * Sends a ValidatePlanRequest (a list of in-app item ids) and gets back a map from item id
     * string to valid or invalid.
     */
    @Command("validate-active-plan")
    @Description("Validate active plan response")
    @Authorisation(Type.user)
    public ValidatePlanResponse validate(
            @Description("Validate active plan request") @Example("") @Param("request") @NonNull ValidatePlanRequest request);

    /**
     * Takes no arguments, unlike getSubscriptions, so it is not narrowed to one product.
     */
    @Command("list-all-subscriptions")
    @Authorisation(Type.user)
    @Description("List all account subscriptions")
    @Example("")
    @Transactionless
    public @NonNull
    List<SubscriptionResult> listAllSubscriptions();


    /**
     * Returns the job id that addAccountsStatus and retrieveExistingJobs take back, so this call
     * has to happen before either of them. The accounts are Strings; the Ext form takes SubAccount
     * and needs a different Java name, because List<String> and List<SubAccount> erase to the same
     * List, and same-named methods with those lists in the same position would clash.
     */
    @Command("add-accounts-in-background")
    @Authorisation(Type.user)
    @Description(
            {
                    "Add accounts to the logged-in user's subscription, if multiusers allowed",
                    "This method will return numeric (long) id pointing to the background job that handles new subscription accounts",
                    "24 HOURS AFTER THE BACKGROUND JOB FINISHES IT WILL BE DELETED!",
                    "'finishes' means that the job will no longer continue",
                    "either because all accounts are added to the subscription (except for those that already have a sub)",
                    "or because 'tooManyAccounts' reached",
                    "Client applications might query this job id for status update via method 'add-accounts-status'"
            })
    @Example("")
    public @NonNull
    Long addAccountsInBackground(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull final String product,
            @Description({ "List of accounts to be added into the subscription",
                    "Might be account id or account email",
                    "There is no limit to the number of accounts that can be passed to this method, but just to be sure do not pass more that 1024 accounts" })
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts")
            @NonNull final List<String> accounts,
            @Description({ "The user role to be added to all of the accounts passed to this method",
                    "Might be null - if so - no user role added (will create regular subscription accounts)", }) @Example("userAdmin")
            @Param("role")
            @Nullable final UserRole role);

    /**
     * Same background job as addAccountsInBackground but with SubAccount entries;
     * SubAccount.convert(Collection) turns an existing String list into this form with null names.
     */
    @Command("add-accounts-in-background-ext")
    @Deprecated("use add-accounts-in-background-ext-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Add accounts to the logged-in user's subscription, if multiusers allowed",
                    "This method will return numeric (long) id pointing to the background job that handles new subscription accounts",
                    "24 HOURS AFTER THE BACKGROUND JOB FINISHES IT WILL BE DELETED!",
                    "'finishes' means that the job will no longer continue",
                    "either because all accounts are added to the subscription (except for those that already have a sub)",
                    "or because 'tooManyAccounts' reached",
                    "Client applications might query this job id for status update via method 'add-accounts-status'"
            })
    @Example("")
    public @NonNull
    Long addAccountsInBackgroundExt(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull final String product,
            @Description({ "List of accounts to be added into the subscription",
                    "Might be account id or account email",
                    "There is no limit to the number of accounts that can be passed to this method, but just to be sure do not pass more that 1024 accounts" })
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts")
            @NonNull final List<SubAccount> accounts,
            @Description({ "The user role to be added to all of the accounts passed to this method",
                    "Might be null - if so - no user role added (will create regular subscription accounts)", }) @Example("userAdmin")
            @Param("role")
            @Nullable final UserRole role);


    /**
     * Id-keyed form of the SubAccount background add; it can share the Java name with the product
     * form because the first parameter type differs (Long versus String).
     */
    @Command("add-accounts-in-background-ext-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Add accounts to the logged-in user's subscription, if multiusers allowed",
                    "This method will return numeric (long) id pointing to the background job that handles new subscription accounts",
                    "24 HOURS AFTER THE BACKGROUND JOB FINISHES IT WILL BE DELETED!",
                    "'finishes' means that the job will no longer continue",
                    "either because all accounts are added to the subscription (except for those that already have a sub)",
                    "or because 'tooManyAccounts' reached",
                    "Client applications might query this job id for status update via method 'add-accounts-status'"
            })
    @Example("")
    public @NonNull
    Long addAccountsInBackgroundExt(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull final Long subscription,
            @Description({ "List of accounts to be added into the subscription",
                    "Might be account id or account email",
                    "There is no limit to the number of accounts that can be passed to this method, but just to be sure do not pass more that 1024 accounts" })
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts")
            @NonNull final List<SubAccount> accounts,
            @Description({ "The user role to be added to all of the accounts passed to this method",
                    "Might be null - if so - no user role added (will create regular subscription accounts)", }) @Example("userAdmin")
            @Param("role")
            @Nullable final UserRole role);

    @Command("retrieve-existing-jobs")
    @Deprecated("use retrieve-existing-jobs-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Retrieves all existing subscription jobs of an account",
                    "The job object contains three fields = id and two dates",
                    "1. id - this is the id of pending subscription account",
                    "The two dates represent pending and processed accounts: started, finished",
                    "2. started - cannot be null; this is the date that the pending account object was created",
                    "3. finished - can be null; if 'finished!=null' that means that the job will no longer continue",
                    "either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
                    "24 HOURS AFTER THE BACKGROUND JOB IS SET TO FINISHED IT WILL BE DELETED!"
            })
    @Example("")
    public @NonNull
    List<SubscriptionAccountJob> retrieveExistingJobs(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull final String product,
            @Description({ "If true - Return only running tasks",
                    "If false or empty - return all tasks" })
            @Example("true")
            @Param("running")
            @NonNull final Boolean runningTasks);

    /**
     * Id-keyed job listing, overloaded with the product form on its first parameter type.
     */
    @Command("retrieve-existing-jobs-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Retrieves all existing subscription jobs of an account",
                    "The job object contains three fields = id and two dates",
                    "1. id - this is the id of pending subscription account",
                    "The two dates represent pending and processed accounts: started, finished",
                    "2. started - cannot be null; this is the date that the pending account object was created",
                    "3. finished - can be null; if 'finished!=null' that means that the job will no longer continue",
                    "either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
                    "24 HOURS AFTER THE BACKGROUND JOB IS SET TO FINISHED IT WILL BE DELETED!"
            })
    @Example("")
    public @NonNull
    List<SubscriptionAccountJob> retrieveExistingJobs(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull final Long subscription,
            @Description({ "If true - Return only running tasks",
                    "If false or empty - return all tasks" })
            @Example("true")
            @Param("running")
            @NonNull final Boolean runningTasks);


    /**
     * job is a primitive long while the background add returns a Long, so the returned value
     * auto-unboxes when passed here; unboxing a null Long would throw NullPointerException before
     * the call is made.
     */
    @Command("add-accounts-status")
    @Deprecated("use add-accounts-status-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Load add-accounts-in-background status",
                    "The status object contains two arrays: ",
                    "1. pending - the accounts not processed yet",
                    "2. statuses - little json objects containing the processed account, the processed date and the account job status",
                    "Status of an account is one of the following : added, alreadyPartOfThisSub, alreadyPartOfOtherSub, tooManyAccounts",
                    "If status = added then the account is now a part of the desired subscription",
                    "alreadyPartOfThisSub, alreadyPartOfOtherSub indicate that account is not added",
                    "Statuses 'added', ''alreadyPartOfThisSub, 'alreadyPartOfOtherSub ' do not stop the job - the rest of the accounts will be eventually added",
                    "If we reach 'tooManyAccounts' (too many accounts in subscription) - the job stops",
                    "There are two dates returned with the as well as the pending and processed accounts: started, finished",
                    "non-null 'finished' date means that the job will no longer continue - either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
                    "Do not call this method too often, if client application needs to show a progress bar - loop for status as long as it reaches 'finished' state, but pause (sleep) in-between calls for at lease 500ms",
                    "Client application might choose not to call the 'status' method at all - 'add-accounts' job will run as long as it has to, and just listing accounts would show the updates to the subscription"
            }
    )
    @Example("")
    @Transactionless
    public @NonNull
    SubscriptionAccountsStatus addAccountsStatus(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull final String product,
            @Description("Job id; Obtained via 'add-accounts-in-background' call") @Example("123456")
            @Param("job")
            final long job);


    /**
     * Id-keyed status lookup; the subscription id is a boxed Long but the job id stays primitive,
     * so only the first can be null at the Java level.
     */
    @Command("add-accounts-status-by-subscription")
    @Authorisation(Type.user)
    @Description(
            {
                    "Load add-accounts-in-background status",
                    "The status object contains two arrays: ",
                    "1. pending - the accounts not processed yet",
                    "2. statuses - little json objects containing the processed account, the processed date and the account job status",
                    "Status of an account is one of the following : added, alreadyPartOfThisSub, alreadyPartOfOtherSub, tooManyAccounts",
                    "If status = added then the account is now a part of the desired subscription",
                    "alreadyPartOfThisSub, alreadyPartOfOtherSub indicate that account is not added",
                    "Statuses 'added', ''alreadyPartOfThisSub, 'alreadyPartOfOtherSub ' do not stop the job - the rest of the accounts will be eventually added",
                    "If we reach 'tooManyAccounts' (too many accounts in subscription) - the job stops",
                    "There are two dates returned with the as well as the pending and processed accounts: started, finished",
                    "non-null 'finished' date means that the job will no longer continue - either because all accounts are added to the subscription (except for those that already have a sub), or because 'tooManyAccounts' reached",
                    "Do not call this method too often, if client application needs to show a progress bar - loop for status as long as it reaches 'finished' state, but pause (sleep) in-between calls for at lease 500ms",
                    "Client application might choose not to call the 'status' method at all - 'add-accounts' job will run as long as it has to, and just listing accounts would show the updates to the subscription"
            }
    )
    @Example("")
    @Transactionless
    public @NonNull
    SubscriptionAccountsStatus addAccountsStatus(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull final Long subscription,
            @Description("Job id; Obtained via 'add-accounts-in-background' call") @Example("123456")
            @Param("job")
            final long job);


    /**
     * Result is a MergeSubscriptionResult whose Type tells ok from the two already-owned cases;
     * anotherUserEmail and anotherUserName are meaningful for the named-owner case.
     */
    @Command("merge-subscription")
    @Description("Instead of calling 'save-payment' to associate anonymoys subscription to the current account, clients can call 'merge-subs'")
    @Example("")
    public @NonNull
    MergeSubscriptionResult mergeSubscription(
            @Description("Source device id") @Param("source-device-id") @NonNull String sourceDeviceId,
            @Description("Source device id") @Param("subscription") @NonNull Long subscription);

    @Command("set-role")
    @Deprecated("use set-role-by-subscription")
    @Authorisation(Type.user)
    @Description("The master of the subscription can mark one or more other accounts as \"delegated admin\" accounts.")
    @Example("")
    public @Nullable
    SubscriptionResult setUserRole(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts") @NonNull List<String> accounts, @Param("role") @Nullable UserRole role);

    /**
     * Id-keyed setUserRole returning the updated SubscriptionResult.
     */
    @Command("set-role-by-subscription")
    @Authorisation(Type.user)
    @Description("The master of the subscription can mark one or more other accounts as \"delegated admin\" accounts.")
    @Example("")
    public @Nullable
    SubscriptionResult setUserRole(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example({ "user1@example.com", "user2@example.com" })
            @Param("accounts")
            @NonNull List<String> accounts,
            @Param("role") @Nullable UserRole role);


    /**
     * Single-String overload of extendSubscription; the id-keyed form adds a Long before the key,
     * so arity separates them.
     */
    @Command("extend-subscription-with-key")
    @Authorisation(Type.user)
    @Deprecated("use extend-subscription-by-id-with-key")
    @Description({
            "Extend subscription with subscription key.",
            "The provided subscription key should be of the same 'plan' as the plan of the logged user subscription",
            "The validity of the subscription will be extended with the validity of the key",
            "The number of users will be changed to the number of users of the key (if plan is 'business')",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult extendSubscription(
            @Example("") @Param("key") @NonNull String key);


    /**
     * Id-keyed extension with a key, overloaded with the deprecated product-free form by arity.
     */
    @Command("extend-subscription-by-id-with-key")
    @Authorisation(Type.user)
    @Description({
            "Extend subscription with subscription key.",
            "The provided subscription key should be of the same 'plan' as the plan of the logged user subscription",
            "The validity of the subscription will be extended with the validity of the key",
            "The number of users will be changed to the number of users of the key (if plan is 'business')",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult extendSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription,
            @Example("") @Param("key") @NonNull String key);

    /**
     * Returns the updated SubscriptionResult, whose canceled field is where the cancel timestamp
     * surfaces; cancelOnlySubscription performs the same action but returns Void.
     */
    @Command("cancel-subscription")
    @Authorisation(Type.user)
    @Deprecated("use cancel-subscription-by-id")
    @Description({
            "Cancel subscription.",
            "Timestamp of the cancel is saved in the subscription",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult cancelSubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Id-keyed form of cancelSubscription, overloaded with the product form on the parameter type.
     */
    @Command("cancel-subscription-by-id")
    @Authorisation(Type.user)
    @Description({
            "Cancel subscription.",
            "Timestamp of the cancel is saved in the subscription",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    SubscriptionResult cancelSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);

    /**
     * Same cancel as cancelSubscription but the Void return yields only null, so the caller must
     * fetch the subscription again to see the canceled date.
     */
    @Command("cancel-only-subscription")
    @Authorisation(Type.user)
    @Deprecated("use cancel-only-subscription-by-id")
    @Description({
            "Cancel subscription.",
            "Timestamp of the cancel is saved in the subscription",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    Void cancelOnlySubscription(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull String product);

    /**
     * Id-keyed cancelOnlySubscription.
     */
    @Command("cancel-only-subscription-by-id")
    @Authorisation(Type.user)
    @Description({
            "Cancel subscription.",
            "Timestamp of the cancel is saved in the subscription",
            "Returns information about the subscription" })
    @Example("")
    public @Nullable
    Void cancelOnlySubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);


    /**
     * Exists only in an id-keyed form, with a Void return.
     */
    @Command("disable-subscription-by-id")
    @Description("Disable subscription.")
    @Example("")
    public @Nullable
    Void disableSubscription(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull Long subscription);

    @Command("reset-devices-all")
    @Deprecated("use reset-devices-all-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Use this method to remove devices that use the premium features of a subscription",
            "If 'account' and 'device' parameters are both not empty - removes specific device",
            "If 'account' parameter is no empty - remove devices of specific user",
            "If both 'account' and 'device' parameters are empty - remove all devices" })
    @Example("")
    public @NonNull
    Boolean resetDevices(
            @Description(PRODIDDESC) @Param("product")
            @Example(PRODUCT)
            @NonNull final String product,
            @Example("user1@example.com") @Param("account") @NonNull final String account,
            @Example("abdcef-012345") @Param("device") @Nullable final String device);

    @Command("reset-devices-all-by-subscription")
    @Authorisation(Type.user)
    @Description({ "Use this method to remove devices that use the premium features of a subscription",
            "If 'account' and 'device' parameters are both not empty - removes specific device",
            "If 'account' parameter is no empty - remove devices of specific user",
            "If both 'account' and 'device' parameters are empty - remove all devices" })
    @Example("")
    public @NonNull
    Boolean resetDevices(
            @Description("Subscription id") @Example("1234567890") @Param("subscription") @NonNull final Long subscription,
            @Example("user1@example.com") @Param("account") @NonNull final String account,
            @Example("abdcef-012345") @Param("device") @Nullable final String device);

    /**
     * activations has no nullability annotation, unlike the key; the Void return yields only null.
     */
    @Command("edit-max-key-activations")
    @Authorisation(Type.application)
    public Void editMaxKeyActivations(@Description("Subscription Key") @Example("AAAA-BBBB") @Param("key") @NonNull String key,
							   @Description("Number of activations per keys") @Example("200") @Param("activations") Integer activations);

    /**
     * features is a Set, so repeated feature names collapse to one entry before the call; for
     * example {"x", "x"} sends just "x".
     */
    @Command("validate-key")
    @Authorisation(Type.application)
    @Description({})
    @Example("")
    public @Nullable
    KeyValidationResponse validateKey(@Example("abcd-efgh") @Param("key") @NonNull String key,
                                      @Example("abcd-efgh") @Param("target-app") @NonNull String targetApp,
                                      @Example("abcd-efgh") @Param("features") @NonNull Set<String> features);

    /**
     * One device registered under a subscription account, held in SubscriptionAccount.devices.
     * Every setter returns this, so calls can be chained, e.g. new
     * AccountDevice("t1").setName("Phone").setDeviceType(type).
     */
    @Example("device")
    class AccountDevice {
        /**
         * Device identifier; the one-argument constructor stores it as given.
         */
        private String token;
        private String name;
        /**
         * Device category enum; the default constructor leaves it null, while the token
         * constructor sets mobile.
         */
        private DeviceType deviceType;
        /**
         * When the device was added; set to the current time by the token constructor.
         */
        private Date added;
        /**
         * Last use time; initialised separately from added.
         */
        private Date used;

        /**
         * No-argument constructor leaves all five fields null, so serialisers can create the
         * object and fill it through setters.
         */
        public AccountDevice() {
        }

        /**
         * Example: new AccountDevice("t1") yields token "t1", type mobile, name "Device Name", and
         * added and used set to now. Each date comes from its own new Date() call, so the two can
         * differ by a millisecond.
         */
        public AccountDevice(final String token) {
            this.token = token;
            this.deviceType = DeviceType.mobile;
            this.added = new Date();
            this.used = new Date();
            this.name = "Device Name";
        }

        /**
         * Chainable setter; replaces the fixed name the token constructor sets.
         */
        public AccountDevice setName(final String name) {
            this.name = name;
            return this;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public DeviceType getDeviceType() {
            return deviceType;
        }

        public Date getAdded() {
            return added;
        }

        public Date getUsed() {
            return used;

        }

        /**
         * Chainable like the other setters here, so a device can be built in one expression.
         */
        public AccountDevice setToken(String token) {
            this.token = token;
            return this;
        }

        public AccountDevice setDeviceType(final DeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public AccountDevice setAdded(final Date added) {
            this.added = added;
            return this;
        }

        public AccountDevice setUsed(final Date used) {
            this.used = used;
            return this;
        }

        /**
         * Single-line text of all five fields for logs; null fields print as "null" through string
         * concatenation.
         */
        @Override
        public String toString() {
            return "{" +
                    "token='" + token + '\''
                    + ", name='" + name + '\''
                    + ", deviceType=" + deviceType
                    + ", added=" + added
                    + ", used=" + used
                    + '}';
        }
    }

    /**
     * Account entry inside a subscription, carried in SubscriptionResult.accounts and returned by
     * listAccounts and accountProfile. All setters except setRole return this for chaining.
     */
    @Example("account")
    class SubscriptionAccount {
        /**
         * Holds the account id; the String constructor also copies it into name.
         */
        private String accountId;
        private String accountEmail;
        private String accountPhone;
        private String name;
        /**
         * Primitive boolean, so it defaults to false rather than null when not set.
         */
        private boolean isMaster;
        private Date added;
        /**
         * Role within the subscription; null when no role is assigned.
         */
        private UserRole role;

        /**
         * Initialised to an empty list so the default constructor never yields a null device list;
         * only setDevices(null) makes it null.
         */
        private List<AccountDevice> devices = new ArrayList<>();

        /**
         * Leaves every field but devices null (isMaster false), for deserialisation through
         * setters.
         */
        public SubscriptionAccount() {
        }

        public SubscriptionAccount(final String accountId) {
            this.accountId = accountId;
            this.name = accountId;
            this.added = new Date();
            devices.add(new AccountDevice(UUID.randomUUID().toString()));
            devices.add(new AccountDevice(UUID.randomUUID().toString()));
            devices.add(new AccountDevice(UUID.randomUUID().toString()));
        }

        public String getAccountId() {
            return accountId;
        }

        public SubscriptionAccount setAccountId(final String accountId) {
            this.accountId = accountId;
            return this;
        }

        public String getAccountEmail() {
            return accountEmail;
        }

        public SubscriptionAccount setAccountEmail(String accountEmail) {
            this.accountEmail = accountEmail;
            return this;
        }

        public String getAccountPhone() {
            return accountPhone;
        }

        public SubscriptionAccount setAccountPhone(String accountPhone) {
            this.accountPhone = accountPhone;
            return this;
        }

        public String getName() {
            return name;
        }

        public SubscriptionAccount setName(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Exposes the primitive flag under the isX getter form; its setter is named setMaster.
         */
        public boolean isMaster() {
            return isMaster;
        }

        public SubscriptionAccount setMaster(final boolean master) {
            isMaster = master;
            return this;
        }

        public Date getAdded() {
            return added;
        }

        public SubscriptionAccount setAdded(final Date added) {
            this.added = added;
            return this;
        }

        /**
         * Returns the stored list itself, so adding to it changes this account's devices directly.
         */
        public List<AccountDevice> getDevices() {
            return devices;
        }

        /**
         * Stores the given reference without copying; later changes to the caller's list show up
         * here.
         */
        public SubscriptionAccount setDevices(List<AccountDevice> devices) {
            this.devices = devices;
            return this;
        }

        public UserRole getRole() {
            return role;
        }


        /**
         * Returns void, unlike the other setters, so it cannot end a chain.
         */
        public void setRole(UserRole role) {
            this.role = role;
        }

        /**
         * Prints id, email, name, added, devices and role; phone and the master flag are not
         * included. The devices part uses each AccountDevice's own toString.
         */
        @Override
        public String toString() {
            return "SubscriptionAccount{" +
                    "accountId='" + accountId + '\'' +
                    ", accountEmail='" + accountEmail + '\'' +
                    ", name='" + name + '\'' +
                    ", added=" + added +
                    ", devices=" + devices +
                    ", delegated admin= " + role +
                    '}';
        }
    }

    /**
     * Slimmer account row used by quickList pages: id, email, name and role, with no devices,
     * phone or master flag. Its setters return void, so they do not chain.
     */
    @Example("info")
    class SubscriptionAccountInfo {
        private String accountId;
        private String accountEmail;
        private String name;
        private UserRole role;

        public SubscriptionAccountInfo() {
        }

        /**
         * Sets a random UUID string as id, a fixed email and the userAdmin role; name stays null.
         */
        public SubscriptionAccountInfo(String multiUserInvitation) {
            accountId = UUID.randomUUID().toString();
            accountEmail = "test@pest.com";
            role = UserRole.userAdmin;

        }

        /**
         * Full constructor; each argument is stored as given, nulls included.
         */
        public SubscriptionAccountInfo(final String accountId,
                                       final String accountEmail, final String name, final UserRole role) {
            this.accountId = accountId;
            this.accountEmail = accountEmail;
            this.name = name;
            this.role = role;
        }

        public String getAccountEmail() {
            return accountEmail;
        }

        public void setAccountEmail(final String accountEmail) {
            this.accountEmail = accountEmail;
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public UserRole getRole() {
            return role;
        }

        public void setRole(final UserRole role) {
            this.role = role;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(final String accountId) {
            this.accountId = accountId;
        }

        /**
         * Prints email, name, role and id in that order.
         */
        @Override
        public String toString() {
            return "SubscriptionAccountInfo{" +
                    "accountEmail='" + accountEmail + '\'' +
                    ", name='" + name + '\'' +
                    ", role=" + role +
                    ", accountId='" + accountId + '\'' +
                    '}';
        }
    }


    /**
     * Full subscription record returned by the create, get, renew, extend, cancel, meta and role
     * commands. Most setters return this for chaining; setDisabled is the exception.
     */
    @Example("result")
    class SubscriptionResult {
        private String product;
        private String pricingPlan;
        private String pricingPlanTitle;
        private String licenseType;
        private String masterId;
        private String masterName;
        private Date validFrom;
        private Date validTo;
        /**
         * Separate from validTo; in the String constructor it ends three days earlier than
         * validTo.
         */
        private Date validToNoGrace;
        private Date created;
        /**
         * Set once the subscription is canceled; the String constructor explicitly sets it null.
         */
        private Date canceled;
        private Date disabled;
        /**
         * Keyed by device category; for example desktop maps to 2 and mobile to 5 in the String
         * constructor.
         */
        private Map<DeviceType, Integer> devicesPerAccount = new HashMap<>();
        /**
         * features, settings and metadata start as empty maps, so their getters return a non-null
         * map until a setter replaces it.
         */
        private Map<String, String> features = new HashMap<>();
        private Map<String, String> settings = new HashMap<>();
        private Map<String, String> metadata = new HashMap<>();
        /**
         * Starts empty; each entry is a SubscriptionAccount with its own device list.
         */
        private List<SubscriptionAccount> accounts = new ArrayList<>();
        /**
         * Boxed Integer, so null means the value was never set rather than zero.
         */
        private Integer maxAccounts;
        /**
         * Boxed count kept apart from accounts, so it can be set without filling the account list.
         */
        private Integer totalAccounts;
        private SubscriptionOrigin origin;
        /**
         * Boxed Long identifier, null until set through setSid.
         */
        private Long sid;
        /**
         * Boxed Boolean read through getInTrial, so it can be null as well as true or false.
         */
        private Boolean isInTrial;
        private UserRole currentUserRole;
        private String productTitle;
        private String lastPaymentOrigin;
        /**
         * Unlike the other maps this one starts null, so callers must check it before reading
         * entries.
         */
        private Map<String, String> lastPaymentPayload = null;
        private String lastPaymentManageUrl;

        /**
         * Boxed Long, null until set; the String constructor fills it from SizeUnit.parse("5gb").
         */
        private Long storagePerAccount;

        /**
         * Static, so the key string belongs to the class and not to any one result's fields.
         */
        static public final String ACCOUNTS_MERGED_META_KEY = "accounts-merged";

        /**
         * Leaves scalar fields null while the collections stay at their empty initial values.
         */
        public SubscriptionResult() {
        }


        /**
         * Fills the result through its own setters, product from PRODUCT and plan from PLAN_BIZ,
         * so these values track the interface constants.
         */
        public SubscriptionResult(String placeholder) {
            setProduct(PRODUCT);
            setPricingPlan(PLAN_BIZ);
            setPricingPlanTitle("Business");
            setLicenseType("Monthly");
            setMasterId("master.account@subscription.com");
            setMasterName("Master Name");
            // Dates are offsets from one reading of the clock each: if now is day D, validFrom is
            // D-100, validTo D+100 and validToNoGrace D+97, placing a three-day gap between the
            // two end dates.
            setValidFrom(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100)));
            setValidTo(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(100)));
            setValidToNoGrace(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(97)));
            // Passes the validFrom Date object itself, so created and validFrom share one
            // instance; calling setTime on either changes both.
            setCreated(getValidFrom());
            setCanceled(null);
            setMaxAccounts(10);
            setStoragePerAccount(SizeUnit.parse("5gb"));
            // Writes into the map the field initialiser created, through the getter, so these puts
            // depend on the field having been initialised.
            getDevicesPerAccount().put(DeviceType.desktop, 2);
            getDevicesPerAccount().put(DeviceType.mobile, 5);
            getFeatures().put("OSP-A", "yes");
            getFeatures().put("OSP-I", "no");
            getFeatures().put("OSP-W", "no");
            getMetadata().put("a", "b");
            getMetadata().put("c", "d");
            getMetadata().put("e", "f");
            // Each account comes from SubscriptionAccount(String), which adds three devices, so
            // these two lines create six AccountDevice objects in total.
            getAccounts().add(new SubscriptionAccount("slave.user1@subscription.com"));
            getAccounts().add(new SubscriptionAccount("slave.user2@subscription.com"));
            // Assigned directly instead of through the setters used above; the result is the same
            // field value.
            this.origin = SubscriptionOrigin.manual;
            // Replaces the field's initial null with an empty map, so this constructor yields a
            // non-null payload.
            this.lastPaymentPayload = new HashMap<>();
        }

        public Map<String, String> getLastPaymentPayload() {
            return lastPaymentPayload;
        }

        public SubscriptionResult setLastPaymentPayload(Map<String, String> lastPaymentPayload) {
            this.lastPaymentPayload = lastPaymentPayload;
            return this;
        }

        /**
         * Returns the boxed value, so an unset flag comes back null; unboxing it into a boolean
         * would throw.
         */
        public Boolean getInTrial() {
            return isInTrial;
        }

        public SubscriptionResult setInTrial(Boolean inTrial) {
            isInTrial = inTrial;
            return this;
        }

        public String getProduct() {
            return product;
        }

        public SubscriptionResult setProduct(String product) {
            this.product = product;
            return this;
        }

        public String getPricingPlan() {
            return pricingPlan;
        }

        public SubscriptionResult setPricingPlan(String pricingPlan) {
            this.pricingPlan = pricingPlan;
            return this;
        }

        public Long getSid() {
            return sid;
        }

        public SubscriptionResult setSid(final Long sid) {
            this.sid = sid;
            return this;
        }

        public String getPricingPlanTitle() {
            return pricingPlanTitle;
        }

        public SubscriptionResult setPricingPlanTitle(String pricingPlanTitle) {
            this.pricingPlanTitle = pricingPlanTitle;
            return this;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public SubscriptionResult setLicenseType(final String licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public String getMasterId() {
            return masterId;
        }

        public SubscriptionResult setMasterId(String masterId) {
            this.masterId = masterId;
            return this;
        }

        public String getMasterName() {
            return masterName;
        }

        public SubscriptionResult setMasterName(String masterName) {
            this.masterName = masterName;
            return this;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public SubscriptionResult setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        public Date getValidTo() {
            return validTo;
        }

        public SubscriptionResult setValidTo(Date validTo) {
            this.validTo = validTo;
            return this;
        }

        public Date getValidToNoGrace() {
            return validToNoGrace;
        }

        public SubscriptionResult setValidToNoGrace(final Date validToNoGrace) {
            this.validToNoGrace = validToNoGrace;
            return this;
        }

        public Date getCreated() {
            return created;
        }

        public SubscriptionResult setCreated(final Date created) {
            this.created = created;
            return this;
        }

        public Date getCanceled() {
            return canceled;
        }

        public SubscriptionResult setCanceled(final Date canceled) {
            this.canceled = canceled;
            return this;
        }

        public Date getDisabled() {
            return disabled;
        }

        /**
         * Returns void, unlike the chainable setters around it.
         */
        public void setDisabled(Date disabled) {
            this.disabled = disabled;
        }

        public Integer getMaxAccounts() {
            return maxAccounts;
        }

        public SubscriptionResult setMaxAccounts(Integer maxAccounts) {
            this.maxAccounts = maxAccounts;
            return this;
        }

        public Long getStoragePerAccount() {
            return storagePerAccount;
        }

        public SubscriptionResult setStoragePerAccount(Long storagePerAccount) {
            this.storagePerAccount = storagePerAccount;
            return this;
        }

        /**
         * Returns the stored map itself, so puts through it change this result; the String
         * constructor relies on that.
         */
        public Map<DeviceType, Integer> getDevicesPerAccount() {
            return devicesPerAccount;
        }

        public SubscriptionResult setDevicesPerAccount(final Map<DeviceType, Integer> devicesPerAccount) {
            this.devicesPerAccount = devicesPerAccount;
            return this;
        }

        public Map<String, String> getFeatures() {
            return features;
        }

        public SubscriptionResult setFeatures(final Map<String, String> features) {
            this.features = features;
            return this;
        }

        public Map<String, String> getSettings() {
            return settings;
        }

        public SubscriptionResult setSettings(final Map<String, String> settings) {
            this.settings = settings;
            return this;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public SubscriptionResult setMetadata(final Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Returns the live list, so adding accounts through it changes this result directly.
         */
        public List<SubscriptionAccount> getAccounts() {
            return accounts;
        }

        public SubscriptionResult setAccounts(final List<SubscriptionAccount> accounts) {
            this.accounts = accounts;
            return this;
        }

        public Integer getTotalAccounts() {
            return totalAccounts;
        }

        public SubscriptionResult setTotalAccounts(final Integer totalAccounts) {
            this.totalAccounts = totalAccounts;
            return this;
        }

        public SubscriptionOrigin getOrigin() {
            return origin;
        }

        public SubscriptionResult setOrigin(SubscriptionOrigin origin) {
            this.origin = origin;
            return this;
        }

        public UserRole getCurrentUserRole() {
            return currentUserRole;
        }

        public SubscriptionResult setCurrentUserRole(UserRole currentUserRole) {
            this.currentUserRole = currentUserRole;
            return this;
        }

        public String getProductTitle() {
            return productTitle;
        }

        public SubscriptionResult setProductTitle(String productTitle) {
            this.productTitle = productTitle;
            return this;
        }

        public String getLastPaymentOrigin() {
            return lastPaymentOrigin;
        }

        public SubscriptionResult setLastPaymentOrigin(String lastPaymentOrigin) {
            this.lastPaymentOrigin = lastPaymentOrigin;
            return this;
        }

        public String getLastPaymentManageUrl() {
            return lastPaymentManageUrl;
        }

        public SubscriptionResult setLastPaymentManageUrl(String lastPaymentManageUrl) {
            this.lastPaymentManageUrl = lastPaymentManageUrl;
            return this;
        }

        /**
         * Prints most fields for logging; validToNoGrace, disabled, totalAccounts, isInTrial,
         * currentUserRole and productTitle are left out. Nested accounts print through
         * SubscriptionAccount.toString, devices included.
         */
        @Override
        public String toString() {
            return "SubscriptionResult{" +
                    "product='" + product + '\'' +
                    ", pricingPlan='" + pricingPlan + '\'' +
                    ", licenseType='" + licenseType + '\'' +
                    ", masterId='" + masterId + '\'' +
                    ", masterName='" + masterName + '\'' +
                    ", validFrom=" + validFrom +
                    ", validTo=" + validTo +
                    ", created=" + created +
                    ", canceled=" + canceled +
                    ", pricingPlanTitle='" + pricingPlanTitle + '\'' +
                    ", maxAccounts=" + maxAccounts +
                    ", storagePerAccount=" + storagePerAccount +
                    ", devicesPerAccount=" + devicesPerAccount +
                    ", features=" + features +
                    ", settings=" + settings +
                    ", metadata=" + metadata +
                    ", accounts=" + accounts +
                    ", origin=" + origin +
                    ", lastPaymentPayload=" + lastPaymentPayload +
                    ", lastPaymentOrigin='" + lastPaymentOrigin + '\'' +
                    ", lastPaymentManageUrl='" + lastPaymentManageUrl + '\'' +
                    ", sid=" + sid +
                    '}';
        }
    }

    /**
     * Three-field summary returned by basicSubscriptionInfo. Setters return void, so they do not
     * chain.
     */
    @Example("info")
    class BasicSubsriptionInfo {
        private SubscriptionOrigin origin;
        private Date created;
        private Date validTo;


        /**
         * Leaves origin, created and validTo null, as the no-argument constructor does.
         */
        public BasicSubsriptionInfo(String placeholder) {
        }

        /**
         * Stores the three values as given; the Date objects are kept by reference, not copied.
         */
        public BasicSubsriptionInfo(SubscriptionOrigin origin, Date created, Date validTo) {
            this.origin = origin;
            this.created = created;
            this.validTo = validTo;
        }

        public BasicSubsriptionInfo() {
        }

        public SubscriptionOrigin getOrigin() {
            return origin;
        }

        public void setOrigin(SubscriptionOrigin origin) {
            this.origin = origin;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        /**
         * Prints origin, created and validTo in that order.
         */
        @Override
        public String toString() {
            return "BasicSubsriptionInfo{" +
                    "origin=" + origin +
                    ", created=" + created +
                    ", validTo=" + validTo +
                    '}';
        }

    }


    /**
     * Result of validate-active-plan: a map from item id string to a two-value Status. The String
     * constructor uses the same two keys that ValidatePlanRequest(String) fills in, pairing each
     * with one status.
     */
    class ValidatePlanResponse {
        /**
         * Field-level description of the allowed values, which are exactly the two constants of
         * Status below.
         */
        @Description("values: valid or invalid")
        private Map<String, Status> status;

        public ValidatePlanResponse() {
        }


        /**
         * Keeps the caller's map reference; later changes to that map show through getStatus.
         */
        public ValidatePlanResponse(final Map<String, Status> status) {
            this.status = status;
        }

        /**
         * Builds a new HashMap with "a.b.c" mapped to valid and "a.b.c.1" to invalid.
         */
        public ValidatePlanResponse(String placeholder) {
            this.status = new HashMap<>();
            status.put("a.b.c", Status.valid);
            status.put("a.b.c.1", Status.invalid);
        }

        public Map<String, Status> getStatus() {
            return status;
        }

        public void setStatus(Map<String, Status> status) {
            this.status = status;
        }

        /**
         * Nested enum with exactly two constants; a status map value is either one of them or
         * null.
         */
        public enum Status {
            valid,
            invalid
        }
    }

    /**
     * Request for validate-active-plan: the list of in-app item ids to check.
     */
    class ValidatePlanRequest {
        private List<String> inAppItemIds;

        public ValidatePlanRequest() {
        }

        /**
         * Stores the list reference as given; null is accepted and kept.
         */
        public ValidatePlanRequest(final List<String> inAppItemIds) {
            this.inAppItemIds = inAppItemIds;
        }

        /**
         * Arrays.asList returns a fixed-size list, so add or remove on this list throws
         * UnsupportedOperationException; set on an existing index still works.
         */
        public ValidatePlanRequest(String placeholder) {
            this.inAppItemIds = Arrays.asList("a.b.c", "a.b.c.1");
        }

        public List<String> getInAppItemIds() {
            return inAppItemIds;
        }

        public void setInAppItemIds(List<String> inAppItemIds) {
            this.inAppItemIds = inAppItemIds;
        }
    }


    /**
     * Outcome of merge-subscription. Inside this class the name Type refers to the nested enum
     * below, which shadows the imported Authorisation.Type, so code here that needs the
     * authorisation type must qualify it.
     */
    class MergeSubscriptionResult {
        private Type type;
        private String anotherUserEmail;
        private String anotherUserName;

        /**
         * Three outcomes; the other-user fields are filled by the three-argument constructor and
         * left null by the one-argument constructor.
         */
        public enum Type {
            ok,
            alreadyOwnedByThisUser,
            alreadyOwnedByAnotherNamedUser
        }

        public MergeSubscriptionResult() {
        }

        /**
         * Stores all three values as given, nulls included.
         */
        public MergeSubscriptionResult(final Type type, final String anotherUserEmail, final String anotherUserName) {
            this.type = type;
            this.anotherUserEmail = anotherUserEmail;
            this.anotherUserName = anotherUserName;
        }

        public Type getType() {
            return type;
        }

        /**
         * Sets only the type, leaving both other-user fields null.
         */
        public MergeSubscriptionResult(final Type type) {
            this.type = type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getAnotherUserEmail() {
            return anotherUserEmail;
        }

        public void setAnotherUserEmail(final String anotherUserEmail) {
            this.anotherUserEmail = anotherUserEmail;
        }

        public String getAnotherUserName() {
            return anotherUserName;
        }

        public void setAnotherUserName(final String anotherUserName) {
            this.anotherUserName = anotherUserName;
        }
    }


    /**
     * One life event of a subscription. Its natural order is reversed on created, so sorting a
     * list of events puts the newest first.
     */
    @Example("event")
    class SubscriptionEventResult implements Comparable<SubscriptionEventResult> {
        private String type;
        /**
         * Starts as an empty map, so getPayload is non-null until setPayload(null).
         */
        private Map<String, String> payload = new HashMap<>();
        private Date created;

        public SubscriptionEventResult() {
        }

        /**
         * Sets only the type; created stays null until setCreated is called.
         */
        public SubscriptionEventResult(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public Date getCreated() {
            return created;
        }

        /**
         * Returns void, while setPayload and setCreated return this for chaining.
         */
        public void setType(String type) {
            this.type = type;
        }

        public SubscriptionEventResult setPayload(Map<String, String> payload) {
            this.payload = payload;
            return this;
        }

        public SubscriptionEventResult setCreated(Date created) {
            this.created = created;
            return this;
        }

        // Newest events sort first
        @Override
        public int compareTo(final SubscriptionEventResult o) {
            // Calls the argument's created date and passes this one's, reversing Date order: with
            // this at 10:00 and o at 11:00 the result is positive, so this sorts after o. Both
            // events need a non-null created date, or the call throws NullPointerException.
            return o.getCreated().compareTo(getCreated());
        }
    }




    /**
     * One period of a pricing plan, with from and to dates. Outside the default constructor, the
     * three-argument constructor and the setter keep pricingPlan non-null.
     */
    @Example("")
    class SubscriptionHistory {

        /**
         * Package-private static constant used in place of a null plan name.
         */
        static final String PRICING_PLAN_UNKNOWN = "Unknown";
        private String pricingPlan;
        private Date from;
        private Date to;

        /**
         * Leaves all fields null, including pricingPlan, since only the other paths apply the null
         * replacement.
         */
        public SubscriptionHistory() {
        }

        public SubscriptionHistory(String pricingPlan) {
            this.pricingPlan = "Business";
            this.from = new Date();
            this.to = new Date();
        }

        /**
         * Example: new SubscriptionHistory(null, a, b) stores "Unknown" as the plan with from a
         * and to b; a non-null plan is stored unchanged.
         */
        public SubscriptionHistory(String pricingPlan, Date from, Date to) {
            this.pricingPlan = pricingPlan == null ? PRICING_PLAN_UNKNOWN : pricingPlan;
            this.from = from;
            this.to = to;
        }

        public String getPricingPlan() {
            return pricingPlan;
        }

        /**
         * Same null-to-"Unknown" rule as the constructor, so setPricingPlan(null) makes
         * getPricingPlan() return "Unknown".
         */
        public void setPricingPlan(String pricingPlan) {
            this.pricingPlan = pricingPlan == null ? PRICING_PLAN_UNKNOWN : pricingPlan;
        }

        public Date getTo() {
            return to;
        }

        public void setTo(Date to) {
            this.to = to;
        }

        public Date getFrom() {
            return from;
        }

        public void setFrom(Date from) {
            this.from = from;
        }
    }


    /**
     * Account reference with an id and an optional display name, taken by the Ext add commands.
     * Its static convert methods adapt the String-based account lists to this form.
     */
    class SubAccount {

        private String id;
        private String name;

        public SubAccount() {
        }

        public SubAccount(final String id) {
            this.id = "test@pest.com";
            this.name = "Test Account 123";
        }

        /**
         * Stores both values as given; convert passes null as the name.
         */
        public SubAccount(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public static List<SubAccount> convert(Collection<String> accounts) {
            List<SubAccount> result = new ArrayList<>();
            for (String account : accounts) {
                result.add(new SubAccount(account, null));
            }
            return result;
        }

        /**
         * Single-value form of convert: the string becomes the id and the name stays null.
         */
        public static SubAccount convert(String account) {
            return new SubAccount(account, null);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Setters return void, so unlike SubscriptionResult they do not chain.
         */
        public void setId(final String id) {
            this.id = id;
        }

        public void setName(final String name) {
            this.name = name;
        }
    }
}
