/*
 * Declares the partner side of a remote command API as an interface of abstract, annotated
 * methods. Each method pairs a @Command string with the authorisation types it accepts, and gives
 * named parameters with description and example text. Per the login and logout descriptions, login
 * issues the token for every later partner call and logout invalidates it, so a session runs from
 * one to the other. The methods cover partner accounts, resellers, subscriptions, subscription key
 * batches and single keys, and most list calls take a nullable cursor string. The nested Util
 * class holds Example.Builder types that each build a two-item sample page.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.BillingPeriod;
import com.fenlerel.connect.common.beans.BlockedProfile;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupFileOrMember;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.GroupSearchResult;
import com.fenlerel.connect.common.beans.ListSubKeysSortOptions;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.beans.PartnerAccountId;
import com.fenlerel.connect.common.beans.PartnerAccountProfile;
import com.fenlerel.connect.common.beans.PartnerBatchProfile;
import com.fenlerel.connect.common.beans.PartnerProfile;
import com.fenlerel.connect.common.beans.PartnerResellerId;
import com.fenlerel.connect.common.beans.PartnerResellerProfile;
import com.fenlerel.connect.common.beans.PartnerSubInfo;
import com.fenlerel.connect.common.beans.PartnerSubscriptionKeyProfile;
import com.fenlerel.connect.common.beans.PartnerSubscriptionProfile;
import com.fenlerel.connect.common.beans.PartnerToken;
import com.fenlerel.connect.common.beans.PartnerTransactionProfile;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Server(resource = "/api", value = Server.Type.connect)
@Path("partners")
public interface Partners {

    @Authorisation({Authorisation.Type.partner_nu, Authorisation.Type.partner_sign})
    @Command("login")
    @Description({
            "Email + password login for a partner account. ",
            "Returns token that should be used in all partner API calls"
    })
    @Example("abcd-123")
    @NonNull
    PartnerToken login(@Param("email") @Description("Partner account email") @Example("partner@partner.com") @NonNull String email,
                    @Param("password") @Description("Partner account password") @Example("password") @NonNull String password);

    /*
    ** Partner accounts
     */

    @Authorisation(Authorisation.Type.partner)
    @Command("account-profile-current")
    @Description("Returns complete account profile of the currently logged user")
    @NonNull
    PartnerAccountProfile accountProfile();

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("logout")
    @Example("")
    @Description({
            "Logout partner account",
            "Invalidates the partner API token and no more calls can be made with it"})
    @Nullable
    Void logout();

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("account-edit")
    @Description({"Edit partner account profile",
            "Master account can edit every account's profile",
            "Each account can edit his own profile",
            "Metadata is a free String to String map that should contain data such as phone, address, position, or anything else"})
    @Example("")
    @NonNull
    PartnerAccountProfile accountEdit(@Param("id") @Description("Partner account id") @Example("1234567890") @NonNull Long userId,
                                             @Param("email") @Description("Partner account new email") @Example("new-email@partner.com") @NonNull String email,
                                             @Param("name") @Description("Partner account new name") @Example("New Name") @NonNull String name,
                                             @Param("metadata") @Description("Partner account new metadata") @Example({"address", "position", "skype"}) @NonNull Map<String, String> metadata);

    /**
     * This acts on the logged-in account, so it takes no account id. The old password must be sent
     * with the new one for the check the description names, and as with the other Void commands a
     * success returns null.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("account-change-pass")
    @Description({
            "Change password of the currently account",
            "Needs old password to verify"
    })
    @Example("")
    @Nullable
    Void accountChangePass(@Param("old-password") @Description("Old password") @Example("old-password") @NonNull String oldPassword,
                                                    @Param("new-password") @Description("New password") @Example("new-password") @NonNull String newPassword);

    /**
     * Per the description only the master account may call this. It returns a PartnerAccountId
     * with id, name and email rather than a full profile, so metadata is set afterwards through
     * accountEdit using the Long id it carries.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("account-create")
    @Description({
            "Create new partner account",
            "Only master account can execute this method",
            "Returns partner account info (id, name, email)"})
    @Example("")
    @NonNull
    PartnerAccountId accountCreate(@Param("email") @Description("Partner account email") @Example("partner-account@partner.com") @NonNull String email,
                                          @Param("password") @Description("Partner account password") @Example("password") @NonNull String password);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("account-delete")
    @Description({"Delete partner account",
            "Only master account can delete other accounts"})
    @Example("")
    @Nullable
    Void accountDelete(@Param("id") @Description("Account id") @Example("01234567890") @NonNull Long id);

    /**
     * This overloads the no-argument accountProfile by arity. The one-argument form is the
     * account-profile command and also accepts partner_sign, while the no-argument form is
     * account-profile-current and accepts only partner. Passing one's own id works for any
     * account, while other ids need the master account, per the description.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("account-profile")
    @Description({
            "Returns complete account profile of the partner account for the id parameter",
            "If the ID parameter is the same as the ID of the logged-in partner account - the method will be executed",
            "Otherwise only master account has permissions to load other partner account's complete profile."
    })
    @NonNull
    PartnerAccountProfile accountProfile(@Param("id") @Description("Partner account id") @Example("1234567890") @NonNull Long id);

    /**
     * Entries are PartnerAccountId values (id, name, email), not full profiles. Full details for
     * each entry come from accountProfile(id), which for other accounts also needs the master
     * account, as this method itself does.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("accounts-list")
    @Description({"Returns a list of all accounts (id, name, email) of the partner",
            "Only master account can execute this method"})
    @Example({"account1", "account2", "account3"})
    @NonNull
    List<PartnerAccountId> accountsList();

    /**
     * This reads the partner-level profile, which differs from the per-account profiles above. No
     * parameter picks the partner, so it is the partner the calling account belongs to.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-profile")
    @Description("Load partner complete profile")
    @Example("")
    @NonNull
    PartnerProfile loadPartnerProfile();

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-edit")
    @Description({"Edit partner profile (name and metadata)",
            "Only master account can edit partner profile"})
    @Example("")
    @NonNull
    PartnerProfile editPartnerInfo(@Param("name") @Description("Partner new name") @Example("New Partner Name") @NonNull String name,
            @Param("metadata") @Description("Partner new metadata") @Example({"fax", "phone", "vat", "address"}) @NonNull Map<String, String> metadata);


    /*
    ** Resellers
     */

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-edit")
    @Description({"Edit reseller profile (name, email, metadata)",
            "Metadata is a free string to string map to keep data such as fax, skype, address, contract No, etc.",
            "Only master account can edit resellers"})
    @Example("")
    PartnerResellerProfile resellerEdit(@Param("id") @Description("Reseller id") @Example("1234567890") Long id,
            @Param("email") @Description("Reseller new email") @Example("new-email@reseller.com") String email,
            @Param("name") @Description("Reseller new name") @Example("New Name") String name,
            @Param("metadata") @Description("Reseller new metadata") @Example({"address", "phone", "notes"}) Map<String, String> metadata);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-create")
    @Description({"Create new partner reseller",
            "Only master account can create reseller"})
    @Example("")
    PartnerResellerId resellerCreate(@Param("email") @Description("Reseller notification email") @Example("email@reseller.com") String email,
                                            @Param("name") @Description("Reseller name") @Example("Reseller Name") String name);

    /**
     * This has its own Java name and command, so it never competes in overload resolution with
     * resellerCreate. It takes the same email and name plus the free metadata map that
     * resellerEdit also accepts.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-create-with-meta")
    @Description({"Create new partner reseller with metadata",
            "Only master account can create reseller"})
    @Example("")
    PartnerResellerId resellerCreateWithMeta(@Param("email") @Description("Reseller notification email") @Example("email@reseller.com") String email,
            @Param("name") @Description("Reseller name") @Example("Reseller Name") String name,
            @Param("metadata") @Description("Reseller new metadata") @Example({"address", "phone", "notes"}) Map<String, String> metadata);


    /**
     * Per the description the delete is refused with ppResellerHasReferences while any
     * subscription or key batch refers to the reseller, so those references have to be gone first.
     * For a reseller that is still referenced, resellerSetActive(id, false) is the declared way to
     * drop it from resellers-list.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-delete")
    @Description({"Delete reseller",
            "Only master account can delete resellers",
            "Reseller will not be deleted and an error will be thrown 'ppResellerHasReferences' if reseller is reffered by any subscription or any subscription key batch"})
    @Example("")
    Void resellerDelete(@Param("id") @Description("Reseller id") @Example("1234567890") Long id);

    /**
     * Each entry holds only id, name and email. Per the resellerSetActive description, inactive
     * resellers are left out of this list, so it is not a full inventory.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("resellers-list")
    @Description({"Load resellers info list (only id, name, email)",
            "Complete reseller profile is obtained via 'reseller-load-profile'"})
    @Example("")
    List<PartnerResellerId> resellersList();

    /**
     * This returns the full PartnerResellerProfile type for every entry, the type
     * resellerLoadProfile returns for a single id. resellersList, in contrast, returns only
     * PartnerResellerId entries.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("resellers-list-profiles")
    List<PartnerResellerProfile> resellersListProfiles();


    /**
     * The resellersList description points here for the complete profile of one reseller, selected
     * by its Long id.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-load-profile")
    @Description("Load complete profile of a reseller")
    @Example("")
    PartnerResellerProfile resellerLoadProfile(@Param("id") @Description("Reseller id") @Example("1234567890") Long id);


    /**
     * active is a primitive boolean, so every call passes an explicit true or false and null
     * cannot be sent. Per the description only the master account may change it, and false hides
     * the reseller from resellers-list.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("reseller-set-active")
    @Description({"Set reseller state to active/inactive",
            "Only master account can activate/deactivate resellers",
            "If a reseller is set to inactive - it will not appear in 'resellers-list'"})
    @Example("")
    Void resellerSetActive(@Param("id") @Description("Reseller id") @Example("1234567890") Long id,
            @Param("active") @Description("flag to activate/deactivate") @Example("false") boolean active);


    /*
    ** Partner Subscriptions
     */

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-create-subscription")
    @Description({
            "Create subscription ('comples subscription', 'business subscription')",
            "Susbcription might be associated with a reseller, but not necessarily"
    })
    @Example("")
    PartnerSubscriptionProfile partnerCreateSubscription(
            @Param("reseller") @Description("Reseller id") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("users") @Description("Number of seats in subscription") @Example("10") Integer users,
            @Param("master") @Description("Master of the subscription") @Example("master@subscription.com") String master,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period);

    /**
     * This takes the same six leading parameters as the plain partner-create-subscription method,
     * plus a metadata map, described as the place for values such as a company name. Its separate
     * Java name keeps it out of the partnerCreateSubscription overloads. Per the description the
     * reseller may be left out, since a subscription need not belong to one.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-create-subscription-with-meta")
    @Description({
            "Create subscription ('complex subscription', 'business subscription')",
            "Susbcription might be associated with a reseller, but not necessarily",
            "Additional metadata parameter to store information such as company name"
    })
    @Example("")
    PartnerSubscriptionProfile partnerCreateSubscriptionWithMeta(
            @Param("reseller") @Description("Reseller id") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("users") @Description("Number of seats in subscription") @Example("10") Integer users,
            @Param("master") @Description("Master of the subscription") @Example("master@subscription.com") String master,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("metadata") @Description("Meta data") Map<String, String> metadata);

    /**
     * This second partnerCreateSubscription overload is chosen by its nine arguments against six.
     * It adds the account to assign the subscription to, a delta whose description lists 5, 6 and
     * 8, and metadata. metadata is declared as HashMap rather than Map, so a caller holding, for
     * example, a TreeMap has to copy it into a HashMap to pass it.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-create-sub-and-assign")
    @Description({
            "Create subscription ('comples subscription', 'business subscription')",
            "Susbcription might be associated with a reseller, but not necessarily"
    })
    @Example("")
    PartnerSubscriptionProfile partnerCreateSubscription(
            @Param("reseller") @Description("Reseller id") @Example("1234567890") Long reseller,
            @Param("account") @Description("Assign to account id") @Example("1234567890") Long account,
            @Param("product") @Description("Product Id") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("users") @Description("Number of seats in subscription") @Example("10") Integer users,
            @Param("master") @Description("Master of the subscription") @Example("master@subscription.com") String master,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Length of billing period: 5, 6, 8") @Example("5") Integer delta,
            @Param("metadata") @Description("Meta data") HashMap<String, String> metadata);

    /**
     * Like the six-parameter create, but with a delta and a metadata map. Here delta is a boxed
     * Integer, which can be null, unlike the primitive int delta of the batch generators below. It
     * has its own command name, so it differs from the sub-and-assign overload in that it names no
     * account.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-create-subscription-delta")
    @Description({
            "Create subscription ('comples subscription', 'business subscription')",
            "Susbcription might be associated with a reseller, but not necessarily"
    })
    @Example("")
    PartnerSubscriptionProfile partnerCreateSubscriptionDelta(
            @Param("reseller") @Description("Reseller id") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("users") @Description("Number of seats in subscription") @Example("10") Integer users,
            @Param("master") @Description("Master of the subscription") @Example("master@subscription.com") String master,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Length of billing period: 5, 6, 8") @Example("5") Integer delta,
            @Param("metadata") @Description("Meta data") Map<String, String> metadata);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-add-seats")
    @Example("")
    PartnerSubscriptionProfile partnerAddSeats(@Param("subscription") @Description("Subscription id") @Example("1234567890")  Long id,
                                               @Param("seats") @Example("3") Integer seats);

    /**
     * Changes the metadata of an existing subscription, the same map the -with-meta, -delta and
     * sub-and-assign create commands accept at creation.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-edit-subscription-meta")
    @Description("Edit subscription metadata")
    @Example("")
    PartnerSubscriptionProfile partnerEditSubscriptionMeta(@Param("subscription") @Description("Subscription id") @Example("1234567890")  Long id,
                                                                  @Param("metadata") @Description("Meta data") Map<String, String> metadata);

    /**
     * Replaces the master email given through the master parameter at creation. The new value is
     * sent under the name new-master, not master.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-edit-subscription-master")
    @Description("Edit subscription master")
    @Example("")
    PartnerSubscriptionProfile partnerEditSubscriptionMaster(@Param("subscription") @Description("Subscription id") @Example("1234567890") Long id,
                                                             @Param("new-master") @Description("New Master of the subscription") @Example("master@subscription.com") String master);

    /**
     * The two-argument form takes only the billing period kind. The three-argument overload below
     * adds delta for a count of periods, and Java picks between the two by argument count.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-extend-subscription")
    @Description("Extend subscription ('complex subscription', 'business subscription') for a certain amount of time")
    @Example("")
    PartnerSubscriptionProfile partnerExtendSubscription(@Param("subscription") @Description("Subscription id") @Example("1234567890")  Long id,
                                                                @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period);

    /**
     * delta is described as the number of billing periods, so period monthly with delta 3 names
     * three monthly periods. The boxed Integer allows null here, unlike the int delta of the batch
     * generators.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-extend-subscription-delta")
    @Description("Extend subscription ('complex subscription', 'business subscription') for a certain amount of time")
    @Example("")
    PartnerSubscriptionProfile partnerExtendSubscription(@Param("subscription") @Description("Subscription id") @Example("1234567890")  Long id,
                                                                @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                                @Param("delta") @Description("Number billing periods") @Example("1") Integer delta);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-list-transactions")
    @Example(builder = Util.PartnerListTransactions.class)
    @NonNull
    PaginatedResults<PartnerTransactionProfile>
    partnerListTransactions(@Param("cursor") @Description("Cursor for next page") @Example("Next page cursor") @Nullable String cursor);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-list-subscriptions")
    @Example(builder = Util.PartnerListSubscriptions.class)
    @NonNull
    PaginatedResults<PartnerSubscriptionProfile>
    partnerListSubscriptions(@Param("id") @Description("Reseller id") @Example("1234567890") @NonNull Long id,
            @Param("cursor") @Description("Cursor for next page") @Example("Next page cursor") @Nullable String cursor);


    /**
     * The subscription is found by its key string rather than its Long id. Per the description
     * this applies only to subscriptions created from a key that is single-use only.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-disable-sub-with-key")
    @Description({"Disable a subscription if the subscription is created ",
            "with a subscription key and the key is a single-use only"})
    @Example("")
    Void partnerDisableSubscriptionWithKey(@Param("key") @Description("Subscription key") @Example("ABCD-EFGH") @NonNull String key);

    /*
    ** Key Generators
     */

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(@Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
                                                    @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
                                                    @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
                                                    @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                    @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * This six-parameter overload of partnerGenerateBatch adds delta as a primitive int, described
     * as a number of months or years. With the example values, period monthly and delta 4 read as
     * four months. Because delta cannot be null, a call without a delta uses the five-argument
     * partner-gen-batch form.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-px")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(@Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
                                                    @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
                                                    @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
                                                    @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                    @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
                                                    @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * This has six parameters like the reseller-first overload above, and Java tells the two apart
     * by type. Here the first argument is a String batch id and the second a Long reseller, so
     * partnerGenerateBatch("batch123", null, "OFFICESUITE_NOW", "personal", period, 200) matches
     * only this overload: the other would need "personal" to be a BillingPeriod.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-id")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(@Param("batch-id") @Description("Batch id; cannot be null") @Example("batch123") String batchId,
                                                    @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
                                                    @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
                                                    @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
                                                    @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                    @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * This batch-id form with delta has seven parameters, and no other partnerGenerateBatch
     * overload has that arity, so the choice is unambiguous. The description calls the batch id
     * non-null.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-id-px")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(@Param("batch-id") @Description("Batch id; cannot be null") @Example("batch123") String batchId,
                                                    @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
                                                    @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
                                                    @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
                                                    @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                    @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
                                                    @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * Adds activations, described as the number of activations per key. With the example values,
     * count 200 and activations 200 give a batch of 200 keys, each described with 200 activations.
     * editMaxActivations later changes that value for a single key.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-id-px-nact")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(@Param("batch-id") @Description("Batch id; cannot be null") @Example("batch123") String batchId,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count,
            @Param("activations") @Description("Number of activations per keys") @Example("200") Integer activations);

    /**
     * The first String is a batch name rather than a batch id. Because the Java name differs from
     * partnerGenerateBatch, these calls never compete with the batch-id overloads, whose first
     * parameter is also a String.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-name")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatchWithName(@Param("batch-name") @Description("Batch name; 'Example test batch'") @Example("Example test batch")  String batchName,
                                                            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
                                                            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
                                                            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
                                                            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
                                                            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * This name-based counterpart of partner-gen-batch-id-px has the same parameter list, with the
     * batch name where the batch id would be. delta is again a primitive int, so it must be given.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-name-px")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatchWithName(@Param("batch-name") @Description("Batch name; 'Example test batch'") @Example("Example test batch")  String batchName,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count);

    /**
     * This name-based counterpart of partner-gen-batch-id-px-nact ends with count and then
     * activations. Both are Integer, so swapping them still compiles, and the declared order has
     * to be kept.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-name-px-nact")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatchWithName(@Param("batch-name") @Description("Batch name; 'Example test batch'") @Example("Example test batch")  String batchName,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count,
            @Param("activations") @Description("Number of activations per keys") @Example("200") Integer activations);

    /**
     * Adds an account, described as nullable, between reseller and product. Both are Long, so
     * passing them in the wrong order still compiles and sends the values under the wrong names,
     * and argument order has to follow the declaration.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-with-name-and-assign")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatchWithName(
            @Param("batch-name") @Description("Batch name; 'Example test batch'") @Example("Example test batch") String batchName,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("account") @Description("Assign to account id; might be null") @Example("1234567890") Long account,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count,
            @Param("activations") @Description("Number of activations per keys") @Example("200") Integer activations);


    /**
     * This is the batch-id counterpart of the batch-name-and-assign method, with the same nine
     * parameters after the id. It has the same Long reseller and Long account pair, whose order
     * the compiler cannot check.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-and-assign")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(
            @Param("batch-id") @Description("Batch id; cannot be null") @Example("batch123") String batchId,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("account") @Description("Assign to account id; might be null") @Example("1234567890") Long account,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count,
            @Param("activations") @Description("Number of activations per keys") @Example("200") Integer activations);


    /**
     * With ten parameters this is the widest partnerGenerateBatch overload. num-seats is described
     * as the seat count when the subscription is on a business plan, with 15 as the example.
     * count, activations and num-seats are all Integer, so their order matters as well.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-gen-batch-wth-seats")
    @Description({"Generate new subscriptions key batch",
            "The batch must be associated with a pricing plan and period",
            "Batch might be associated with a reseller, but not necessarily"})
    @Example("")
    PartnerBatchProfile partnerGenerateBatch(
            @Param("batch-id") @Description("Batch id; cannot be null") @Example("batch123") String batchId,
            @Param("reseller") @Description("Reseller id; might be null") @Example("1234567890") Long reseller,
            @Param("account") @Description("Assign to account id; might be null") @Example("1234567890") Long account,
            @Param("product") @Description("Product Id; Always 'OFFICESUITE_NOW'") @Example("OFFICESUITE_NOW") String product,
            @Param("plan") @Description("Pricing plan id") @Example("personal") String plan,
            @Param("period") @Description("Billing period; values: monthly, yearly") @Example("monthly") BillingPeriod period,
            @Param("delta") @Description("Billing period delta; number of months, or years") @Example("4") int delta,
            @Param("count") @Description("Number of subscription keys") @Example("200") Integer count,
            @Param("activations") @Description("Number of activations per keys") @Example("200") Integer activations,
            @Param("num-seats") @Description("Number of seats if subscription is of business plan") @Example("15") Integer numSeats);



    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-list-batches")
    @Example(builder = Util.PartnerListBatches.class)
    @NonNull
    PaginatedResults<PartnerBatchProfile>
    partnerListBatches(@Param("id") @Description("Reseller id") @Example("1234567890") @NonNull Long reseller,
                              @Param("cursor") @Description("Cursor for next page") @Example("Next page cursor") @Nullable String cursor);

    /**
     * Per the description, two errors can come back: ppAccessDenied when the batch belongs to
     * another partner, and ppBatchNotFound when no batch has that id. Callers therefore have to
     * handle a batch they don't own apart from one that does not exist.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-get-batch-details")
    @Description({"Retrieve single subscription keys batch profile by id",
            "If batch does not belong to this partner - ppAccessDenied error is returned",
            "if batch not found - ppBatchNotFound is returned"})
    @Example("")
    @NonNull PartnerBatchProfile
    partnerBatchDetails(@Param("id") @Description("Batch id") @Example("abcdef") @NonNull String id);


    /*
    ** SUB KEYS
     */

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("list-subsctiption-keys")
    @Example(builder = Util.PartnerListKeys.class)
    PaginatedResults<PartnerSubscriptionKeyProfile>
    listKeys(@Param("id") String batchId, @Param("options") ListOptions options);

    /**
     * Takes the same batch id as listKeys but uses ListSubKeysSortOptions instead of ListOptions.
     * Both methods take their example page from Util.PartnerListKeys.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("list-subscription-keys-sorted")
    @Example(builder = Util.PartnerListKeys.class)
    PaginatedResults<PartnerSubscriptionKeyProfile>
    listKeysSorted(@Param("id") String batchId, @Param("options") ListSubKeysSortOptions options);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("list-key-activations")
    @Transactionless
    @Example(builder = Util.PartnerListKeys.class)
    @NonNull
    PaginatedResults<PartnerSubInfo>
    listKeyActivations(@Param("id") @Description("Subscription key") @Example("1234567890") @NonNull String key,
                              @Param("cursor") @Description("Cursor for next page") @Example("Next page cursor") @Nullable String cursor,
                              @Param("newest-first") @Description("Newest first") @Example("Order most recent activations first; default: true") @Nullable Boolean newestFirst,
                              @Param("size") @Description("Result size; How much results to return; default : 20;") @Example("20") @Nullable Integer size);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("list-key-conversions")
    @Transactionless
    @Example(builder = Util.PartnerListKeys.class)
    @NonNull
    PaginatedResults<PartnerSubInfo>
    listKeyConversions(@Param("id") @Description("Subscription key") @Example("1234567890") @NonNull String key,
                              @Param("cursor") @Description("Cursor for next page") @Example("Next page cursor") @Nullable String cursor,
                              @Param("newest-first") @Description("Newest first") @Example("Order most recent activations first; default: true") @Nullable Boolean newestFirst,
                              @Param("size") @Description("Result size; How much results to return; default : 20;") @Example("20") @Nullable Integer size);

    /**
     * The batch id is sent under the name batch, as in batchRename, batchHide and batchDisable,
     * while partnerBatchDetails and assignBatch send it as id. A success returns null because the
     * return type is Void.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("batch-delete")
    @Description({})
    @Example("")
    public Void batchDelete(
        @Param("batch") @Description("Batch id") @Example("absc-1234-defg-7654") String id);

    /**
     * Returns the resulting PartnerBatchProfile rather than Void, as batchHide and batchDisable
     * also do.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("batch-rename")
    @Description({})
    @Example("")
    public PartnerBatchProfile batchRename(
        @Param("batch") @Description("Batch id") @Example("absc-1234-defg-7654") String id,
        @Param("name") @Description("Batch name") @Example("My batch") String name);

    /**
     * hide is a primitive boolean, so true and false are the only values that can be sent and null
     * cannot be.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("batch-hide")
    @Description({})
    @Example("")
    public PartnerBatchProfile batchHide(
        @Param("batch") @Description("Batch id") @Example("absc-1234-defg-7654") String id,
        @Param("hide") @Description("Hide") @Example("true") boolean hide);

    /**
     * disable is a primitive boolean like batchHide's flag. Passing false is the only way to
     * express the opposite request, since null cannot be sent.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("batch-disable")
    @Description({})
    @Example("")
    public PartnerBatchProfile batchDisable(
        @Param("batch") @Description("Batch id") @Example("absc-1234-defg-7654") String id,
        @Param("disable") @Description("Disable") @Example("true") boolean disable);

    /**
     * Per the description this gives the partner account named by user-id management of the batch.
     * That account id is the Long that accountsList and accountCreate report, per their
     * descriptions.
     */
    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-assign-batch")
    @Description("Assign subscriptions key batch to a partner account in order to manage this batch")
    @Example("")
    public @NonNull
    Void assignBatch(
        @Param("id") @Description("Batch id") @Example("abcdef") @NonNull String id,
        @Param("user-id") @Description("Partner's account id") @Example("12345") @NonNull Long user);

    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("partner-assign-subscription")
    @Description("Assign subscription to a partner account in order to manage this subscription")
    @Example("")
    public @NonNull
    Void assignSubscription(
        @Param("id") @Description("Batch id") @Example("123456") @NonNull Long id,
        @Param("user-id") @Description("Partner's account id") @Example("12345") @NonNull Long user);



    @Authorisation({Authorisation.Type.partner, Authorisation.Type.partner_sign})
    @Command("edit-max-activations")
    @Example("")
    public @NonNull PartnerSubscriptionKeyProfile editMaxActivations(
            @Param("key") @Description("Subscription key") @Example("ABCD-EFGH") @NonNull String key,
            @Param("activations") @Description("New max activations.") @Example("10") @Nullable  Integer maxActivations);


    class Util {

        public static class PartnerListBatches implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<PartnerBatchProfile> build() {
                // Building the raw PaginatedResults and returning it as
                // PaginatedResults<PartnerBatchProfile> is an unchecked conversion, which the
                // @SuppressWarnings on build() silences. UUID.randomUUID() draws a new value on
                // every call, so two builds practically never share that first argument.
                // Arrays.asList returns a fixed-size list, so adding to or removing from it throws
                // UnsupportedOperationException.
                return new PaginatedResults(UUID.randomUUID().toString(),
                        Arrays.asList(new PartnerBatchProfile(), new PartnerBatchProfile()));
            }
        }

        /**
         * Builds two BlockedProfile samples whose block times lie four hours apart, each wrapping
         * an AccountProfile built from a distinct string.
         */
        public static class BlockedProfileResults implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<BlockedProfile> build() {
                BlockedProfile model0 = new BlockedProfile();
                model0.setProfile(new AccountProfile("test1"));
                // model0 is stamped with the clock time at the moment build runs.
                model0.setBlocked(new Date());

                BlockedProfile model1 = new BlockedProfile();
                // Calendar.getInstance() starts from the current time in the default time zone and
                // locale.
                Calendar cal = Calendar.getInstance();
                // add normalises across midnight: a build at 02:30 gives model1 22:30 on the
                // previous day. model1 thus ends up about four hours before model0, short only by
                // the few milliseconds between the two clock reads.
                cal.add(Calendar.HOUR_OF_DAY, -4);
                model1.setBlocked(cal.getTime());
                model1.setProfile(new AccountProfile("test2"));

                // model0 comes first, so the sample page is ordered most recently blocked first.
                return new PaginatedResults(UUID.randomUUID().toString(), Arrays.asList(model0, model1));
            }
        }

        /**
         * Builds two GroupProfile samples that differ only in the string passed to the
         * constructor.
         */
        public static class GroupProfileResults implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<GroupProfile> build() {

                GroupProfile model0 = new GroupProfile("test1");
                GroupProfile model1 = new GroupProfile("test2");

                // The same raw-type pattern as the other builders, with a new random UUID string
                // per call.
                return new PaginatedResults(UUID.randomUUID().toString(), Arrays.asList(model0, model1));
            }
        }

        public static class GroupFileOrMemberResults implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<GroupFileOrMember> build() {

                // The strings "1" and "2" make the two sample entries tell apart from each other.
                GroupFileOrMember model0 = new GroupFileOrMember("1");
                GroupFileOrMember model1 = new GroupFileOrMember("2");

                return new PaginatedResults(UUID.randomUUID().toString(), Arrays.asList(model0, model1));
            }
        }

        public static class GroupSearchResults implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<GroupSearchResult> build() {

                // As in the other group builders, the two samples differ only in the constructor
                // string, "1" and "2".
                GroupSearchResult model0 = new GroupSearchResult("1");
                GroupSearchResult model1 = new GroupSearchResult("2");

                return new PaginatedResults(UUID.randomUUID().toString(), Arrays.asList(model0, model1));
            }
        }

        public static class GroupEventInfoResults implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<GroupEventInfo> build() {

                // Both events share the same constructor string "test", so only the event ids set
                // next tell them apart: 1L for the first and 2L for the second.
                GroupEventInfo model0 = new GroupEventInfo("test");
                model0.setEventId(1L);

                GroupEventInfo model1 = new GroupEventInfo("test");
                model1.setEventId(2L);

                return new PaginatedResults(UUID.randomUUID().toString(), Arrays.asList(model0, model1));
            }
        }

        public static class PartnerListKeys implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<PartnerSubscriptionKeyProfile> build() {
                // The @Example of listKeys, listKeysSorted, listKeyActivations and
                // listKeyConversions names this builder. Both entries come from the same
                // constructor argument.
                return new PaginatedResults(UUID.randomUUID().toString(),
                Arrays.asList(new PartnerSubscriptionKeyProfile(""), new PartnerSubscriptionKeyProfile("")));
            }
        }

        public static class PartnerListSubscriptions implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<PartnerSubscriptionProfile> build() {
                // Two default-constructed PartnerSubscriptionProfile objects, used as the example
                // page for partnerListSubscriptions.
                return new PaginatedResults(UUID.randomUUID().toString(),
                        Arrays.asList(new PartnerSubscriptionProfile(), new PartnerSubscriptionProfile()));
            }
        }

        public static class PartnerListTransactions implements Example.Builder {
            @Override
            @SuppressWarnings("unchecked")
            public PaginatedResults<PartnerTransactionProfile> build() {
                // Two default-constructed PartnerTransactionProfile objects, used as the example
                // page for partnerListTransactions. As in the other builders, the list is
                // fixed-size and the first argument is a new random UUID string.
                return new PaginatedResults(UUID.randomUUID().toString(),
                        Arrays.asList(new PartnerTransactionProfile(), new PartnerTransactionProfile()));
            }
        }
    }
}
