/*
 * Declares the payment commands as a single interface. Each method is tagged with a command name,
 * parameter names, an authorisation level and example values, and the nested data types hold what
 * those commands take and return. Feature lookups return FeaturesResult, either alone or grouped
 * per id in BulkFeatureResult and ExtendedFeaturesResult. Saving sends PaymentIn objects and gets
 * SavePaymentResult back, and status checks yield ValidPaymentStatus, whose enum can be derived
 * from a FeaturesResult.Status. Most nested types are mutable beans with a no-argument constructor
 * and setters, and many also have a constructor taking a String named sample that fills example
 * data or nothing.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.DeviceType;
import com.fenlerel.connect.common.beans.ExtendedFeaturesRequest;
import com.fenlerel.connect.common.beans.PricingPlanConfigs;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Zip;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * API related to payments.
 */
@Path("payments")
@Server(value = Server.Type.connect, resource = "/api")
public interface Payments {

	/**
	 * Load subscription features for account and for inApp items.
	 *
	 * @param productId    Product identifier
	 * @param inAppItemIds List of ids for inApp items, for which to return features
	 * @return Subscription features for account and for inApp items.
	 */
	@Command("get-bulk-features")
	@Example("features")
	@NonNull
	@Description("Load subscription features for account and for inApp items.")
	BulkFeatureResult getBulkFeatures(
			@Param("product") @Example("OFFICESUITE_NOW") @Description("Product identifier") @NonNull String productId,
			@Param("in-app-items") @Example({"2", "5"}) @Description("List of ids for inApp items, for which to return features.") List<String> inAppItemIds);

	/**
	 * Load subscription features for account and for inApp items.
	 *
	 * @param productId    Product identifier
	 * @param inAppItemIds List of ids for inApp items, for which to return features
	 * @param paymentIds List of payment ids, for which to return features
	 * @return Subscription features for account and for inApp items.
	 */
	@Command("get-all-features")
	@Example("features")
	@NonNull
	@Description("Load subscription features for account and for inApp items.")
	BulkFeatureResult getAllFeatures(
			@Param("product") @Example("OFFICESUITE_NOW") @Description("Product identifier") @NonNull String productId,
			@Param("in-app-items") @Example({"2", "5"}) @Description("List of ids for inApp items, for which to return features.") List<String> inAppItemIds,
			@Param("payments") @Example({"GPA.1.2.3", "GPA.3.2.1"}) @Description("List of payment ids, for which to return features.") List<String> paymentIds);

	/**
	 * @param productId cloud product identifier
	 * @return Subscription features for account
	 */
	@Authorisation(Authorisation.Type.user)
	@Command("get-features")
	@Example("features")
	@NonNull
	@Description("Load subscription features for account. ")
	@Blockable(FeaturesResult.BlockableBuilder.class)
	FeaturesResult getFeatures(
			@Param("product") @Example("OFFICESUITE_NOW") @NonNull String productId);

	/**
	 * @param product cloud product identifier
	 * @param inAppId inApp item identifier
	 * @return Features for inApp item
	 */
	@Command("get-features-inapp")
	@Example("features-for-inapp")
	@NonNull
	@Description("Load features for inapp")
	FeaturesResult getFeatures(
			@Param("product") @Example("OFFICESUITE_NOW") @NonNull String product,
			@Param("inappid") @Example("com.fenlerel.office.oneoff") @NonNull String inAppId);

	/**
	 * @param productId the product id
	 * @param inAppItemIds the list of inapp items
	 * @return the pricing plan configurations for the given inapp items
	 */
	@Command("get-plans-by-inapps")
	@Example("")
	@NonNull
	@Description("Retrieve detailed information about pricing plans based on inapp ids array")
	PricingPlanConfigs getPlansByInApps(
			@Param("product")
			@Example("OFFICESUITE_NOW")
			@Description("Pricing plan product")
			String productId,
			@Param("inapps")
			@Example("['a.b.c', 'd.e.f']")
			@Description("List of inapp items as strings")
			List<String> inAppItemIds);

	/**
	 * Load extended features for product, inapps and keys.
	 *
	 * @param extendedFeaturesRequest Extended features request.
	 * @return Extended features.
	 */
	@Command("get-extended-features")
	@NonNull
	@Description("Load extended features for product, inapps and keys.")
	ExtendedFeaturesResult getExtendedFeatures(@Param("extended-features-request") @Description("Object containing product, inapps and keys for which the client would like to obtain information") ExtendedFeaturesRequest extendedFeaturesRequest);

	/**
	 *
	 * @return the information which are the allowed file types in Drive that can be uploaded
	 */
	@Example("uploadLevel")
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("get-upload-level")
	@Description("Method to get the information which are the allowed file types in Drive that can be uploaded")
	UploadLevelResult getUploadLevel();

	/**
	 * Method to check if a user has a valid payment on the specified @product-id.
	 *
	 * @param productId product identifier the user must have paid for
	 * @return @ValidPaymentStatus a valid payment status for the user and product
	 */
	@Example("test")
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("has-valid-payment")
	@Blockable(ResultBuilder.ValidPaymentStatus.class)
	ValidPaymentStatus hasValidPayment(
			@Param("product-id") @Example("office_suite_premium") @NonNull String productId);

	/**
	 * Method to extract information about a payment of the current user
	 *
	 * @param paymentId refers to the payment id
	 * @return @PaymentInfo the payment info
	 */
	@Example("")
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("load-payment-info")
	@Blockable(ResultBuilder.Void.class)
	@Description("Method to extract information about a payment of the current user")
	PaymentInfo loadPaymentInfo(
			@Description("string id of the payment")
			@Example("1234567890")
			@Param("payment") @NonNull String paymentId);

	/**
	 * Loads user's paymets that match the filter and returns them as {@link List<PaymentInfo>}
	 *
	 * @param paymentsFilter filters paymets returned
	 * @return list of {@link PaymentInfo} objects matching the filter
	 */
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("load-payments-info")
	@Blockable(ResultBuilder.EmptyList.class)
	@Description("Method to extract information about payments of the current user")
	@Example({"a", "b"})
	List<PaymentInfo> loadPaymentsInfo(@Param("filter")
									   @Example("filter")
									   @Nullable
									   @Description("filter payments returned") PaymentsFilter paymentsFilter);

	/**
	 * Returns list of channel products associated with the caller's device
	 * @return List of channelProducts
	 */
	@NonNull
	@Command("get-channel-products")
	@Description("Retrieve list of all channel products associated with the caller device")
	@Example("")
	List<ChannelProductActivation> getChannelProducts(@Param("request")
									   @Nullable
									   @Description("Request, leave null for now") ChannelProductsRequest request);

	/**
	 * Save payment
	 *
	 * @param payment should be validated
	 * @return SavePaymentResult
	 */
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("save-payment")
	@Blockable(ResultBuilder.SavePaymentResult.class)
	@Example("yes")
	@Description("")
	SavePaymentResult savePayment(
			@Param("payment")
			@Zip
			@Example("valid-payment")
			@NonNull PaymentIn payment);

	/**
	 * Save payments
	 *
	 * @param payments the payments to save
	 * @return map of payment id to SavePaymentResult
	 */
	@NonNull
	@Authorisation(Authorisation.Type.user)
	@Command("save-payments")
	@Blockable(ResultBuilder.SavePaymentResult.class)
	@Description({"Saves multiple payments", "Returns map - payemntId to SavePaymentResult"})
	@Example({"123456", "123457"})
	Map<String, SavePaymentResult> savePayments(
			@Param("payments")
			@Zip
			@Example({"payment1", "payment2"})
			@NonNull List<PaymentIn> payments);

	/**
	 * Unlike the other commands this one is marked nullable and returns java.lang.Void, whose only
	 * possible value is null. The status argument is one of the two UpdatePaymentStatus constants.
	 */
	@Nullable
	@Authorisation(Authorisation.Type.user)
	@Command("update-payment")
	@Blockable(ResultBuilder.Void.class)
	@Description("Ping payment on create of application. Validity will be extended with X days")
	Void updatePayment(
			@Param("payment")
			@Example("1234567890")
			@NonNull String paymentId,
			@Param("status")
			@Example("valid")
			@NonNull UpdatePaymentStatus status);

	/**
	 * Types nested in an interface are implicitly public and static, so this and every bean below
	 * can be created without a Payments instance.
	 */
	@Example("")
	class UploadLevelResult {

		private String level;

		/**
		 * Both sets start as empty HashSets, so a bean built with the no-argument constructor
		 * returns empty sets rather than null. That holds until a setter or the three-argument
		 * constructor supplies other values, which may be null.
		 */
		private Set<String> mimeTypes = new HashSet<>();

		private Set<String> extensions = new HashSet<>();


		/**
		 * Leaves level null and both sets empty.
		 */
		public UploadLevelResult() {
			// generated bean
		}

		public Set<String> getExtensions() {
			return extensions;
		}

		public String getLevel() {
			return level;
		}

		public Set<String> getMimeTypes() {
			return mimeTypes;
		}

		public void setExtensions(Set<String> extensions) {
			this.extensions = extensions;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public void setMimeTypes(Set<String> mimetypes) {
			this.mimeTypes = mimetypes;
		}

		/**
		 * Stores the given sets by reference, replacing the empty defaults; passing null makes the
		 * matching getter return null.
		 */
		public UploadLevelResult(String level, Set<String> mimeTypes, Set<String> extensions) {
			this.level = level;
			this.mimeTypes = mimeTypes;
			this.extensions = extensions;
		}
	}

	/**
	 * Result of user features request.
	 */
	@Example("")
	class FeaturesResult {

		/**
		 * Status of subscription
		 */
		public static enum Status {
			/**
			 * Valid subscription
			 */
			yes,

			/**
			 * Was valid recently
			 */
			expired,

			/**
			 * Too many devices
			 */
			tooManyDevices,

			/**
			 * Not valid subscription
			 */
			no
		}


		/**
		 * Source of a user's validity
		 */
		public static enum ValiditySource{
			payment,
			key,
			other
		}

		/**
		 * Status, expires, pricingPlanName, features, settings, numDevices and storageSize are the
		 * seven fields read by equals and hashCode. Every other field is ignored by both, so two
		 * results differing only in, say, available or storageTier compare equal.
		 */
		private Status status;
		private Date expires;
		private String pricingPlanName;
		private Map<String, String> features;
		/**
		 * Available and numDevices start as empty maps, while features and settings start null;
		 * only the constructors that take them, or the setters, replace these values.
		 */
		private Map<String, String> available = new HashMap<>();
		private Map<String, String> settings;
		private Map<DeviceType, Integer> numDevices = new HashMap<>();
		private ValiditySource validitySource;
		/**
		 * RetentionPeriodMs, binPurgePeriod, storageTier, storageTitle and dailyDownloadQuota are
		 * filled only through their setters; no constructor here assigns them.
		 */
		private Long retentionPeriodMs;
		private Long storageSize;
		private Long binPurgePeriod;
		/**
		 * Defaults to -1 and no constructor assigns it, so it keeps that value unless
		 * setNumberOfAccounts is called.
		 */
		private Integer numberOfAccounts = -1;
		private Integer storageTier;
		private String storageTitle;

		private Long dailyDownloadQuota;

		/**
		 * Leaves every field at its declared default: null except available, numDevices and
		 * numberOfAccounts.
		 */
		public FeaturesResult() {
			// generated bean
		}

		/**
		 * Requires the exact same runtime class, so a subclass instance never equals a plain
		 * FeaturesResult. Keep this method and hashCode in step when a field is added to either,
		 * or equal objects could hash differently.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			FeaturesResult that = (FeaturesResult) o;

			// Each ternary treats two nulls as equal and a null against a non-null as unequal;
			// otherwise Date, Map and Long use their own equals.
			if (expires != null ? !expires.equals(that.expires) : that.expires != null) return false;
			if (features != null ? !features.equals(that.features) : that.features != null) return false;
			if (numDevices != null ? !numDevices.equals(that.numDevices) : that.numDevices != null) return false;
			if (pricingPlanName != null ? !pricingPlanName.equals(that.pricingPlanName) : that.pricingPlanName != null)
				return false;
			if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;
			// Enum constants are singletons, so identity comparison is enough and also covers
			// null.
			if (status != that.status) return false;
			if (storageSize != null ? !storageSize.equals(that.storageSize) : that.storageSize != null) return false;

			return true;
		}

		public Map<String, String> getAvailable() {
			return available;
		}

		public Long getBinPurgePeriod() {
			return binPurgePeriod;
		}

		public Long getDailyDownloadQuota() {
			return dailyDownloadQuota;
		}

		public Date getExpires() {
			return expires;
		}

		public Map<String, String> getFeatures() {
			return features;
		}

		public Map<DeviceType, Integer> getNumDevices() {
			return numDevices;
		}

		public Integer getNumberOfAccounts() {
			return numberOfAccounts;
		}

		public String getPricingPlanName() {
			return pricingPlanName;
		}

		public Long getRetentionPeriodMs() {
			return retentionPeriodMs;
		}

		public Map<String, String> getSettings() {
			return settings;
		}

		public Status getStatus() {
			return status;
		}

		public Long getStorageSize() {
			return storageSize;
		}

		public Integer getStorageTier() {
			return storageTier;
		}

		public String getStorageTitle() {
			return storageTitle;
		}

		public ValiditySource getValiditySource() {
			return validitySource;
		}

		@Override
		public int hashCode() {
			// Combines the seven equality fields with the usual 31 multiplier, using 0 for each
			// null. If only status is set, the result is status.hashCode() times 31 six times
			// over, wrapping on int overflow.
			int result = status != null ? status.hashCode() : 0;
			result = 31 * result + (expires != null ? expires.hashCode() : 0);
			result = 31 * result + (pricingPlanName != null ? pricingPlanName.hashCode() : 0);
			result = 31 * result + (features != null ? features.hashCode() : 0);
			result = 31 * result + (settings != null ? settings.hashCode() : 0);
			result = 31 * result + (numDevices != null ? numDevices.hashCode() : 0);
			result = 31 * result + (storageSize != null ? storageSize.hashCode() : 0);
			return result;
		}

		public void setAvailable(Map<String, String> available) {
			this.available = available;
		}

		public void setBinPurgePeriod(Long binPurgePeriod) {
			this.binPurgePeriod = binPurgePeriod;
		}

		public void setDailyDownloadQuota(Long dailyDownloadQuota) {
			this.dailyDownloadQuota = dailyDownloadQuota;
		}

		public void setExpires(Date expires) {
			this.expires = expires;
		}

		public void setFeatures(Map<String, String> features) {
			this.features = features;
		}

		/**
		 * Unlike the other setters this one returns this, so calls can be chained, e.g. new
		 * FeaturesResult().setNumDevices(map).
		 */
		public FeaturesResult setNumDevices(Map<DeviceType, Integer> numDevices) {
			this.numDevices = numDevices;
			return this;
		}

		public void setNumberOfAccounts(Integer numberOfAccounts) {
			this.numberOfAccounts = numberOfAccounts;
		}

		public void setPricingPlanName(String pricingPlanName) {
			this.pricingPlanName = pricingPlanName;
		}

		public void setRetentionPeriodMs(Long retentionPeriodMs) {
			this.retentionPeriodMs = retentionPeriodMs;
		}

		public void setSettings(Map<String, String> settings) {
			this.settings = settings;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public void setStorageSize(Long storageSize) {
			this.storageSize = storageSize;
		}

		public void setStorageTier(Integer storageTier) {
			this.storageTier = storageTier;
		}

		public void setStorageTitle(String storageTitle) {
			this.storageTitle = storageTitle;
		}

		public void setValiditySource(ValiditySource validitySource) {
			this.validitySource = validitySource;
		}

		/**
		 * Joins the plan name and settings map with "; ", printing "null" for either when absent;
		 * plan "basic" with settings {a=1} gives "basic; {a=1}".
		 */
		public String toShortString() {
			StringBuilder sb = new StringBuilder();

			sb.append(getPricingPlanName()).append("; ").append(getSettings());

			return sb.toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(status);
			sb.append(" ").append(pricingPlanName).append(expires == null ? "" : " "+expires);
			sb.append(" ").append(numDevices);
			return sb.toString();
		}

		/**
		 * The sample argument is not read, so this yields the same all-default object as the
		 * no-argument constructor.
		 */
		public FeaturesResult(String sample) {
		}

		/**
		 * Assigns every argument by reference, so passing null for available or numDevices
		 * replaces their empty defaults with null. NumberOfAccounts and the setter-only fields
		 * keep their defaults.
		 */
		public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<String, String> available, Map<String, String> settings, Map<DeviceType, Integer> numDevices, ValiditySource validitySource, Long storageSize) {
			this.status = status;
			this.expires = expires;
			this.pricingPlanName = pricingPlanName;
			this.features = features;
			this.available = available;
			this.settings = settings;
			this.numDevices = numDevices;
			this.validitySource = validitySource;
			this.storageSize = storageSize;
		}

		/**
		 * Leaves available and numDevices as empty maps and validitySource and storageSize null;
		 * the two constructors below chain here and then fill one more field.
		 */
		public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<String, String> settings) {
			this.status = status;
			this.expires = expires;
			this.pricingPlanName = pricingPlanName;
			this.features = features;
			this.settings = settings;
		}

		public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<String, String> settings, Long storageSize) {
			this(status, expires, pricingPlanName, features, settings);
			this.storageSize = storageSize;
		}

		/**
		 * Parameter order differs from the nine-argument form: numDevices comes before settings
		 * here.
		 */
		public FeaturesResult(Status status, Date expires, String pricingPlanName, Map<String, String> features, Map<DeviceType, Integer> numDevices, Map<String, String> settings) {
			this(status, expires, pricingPlanName, features, settings);
			this.numDevices = numDevices;
		}

		/**
		 * Named by the Blockable annotation on getFeatures; its result is a fixed denial with
		 * status no, no expiry and no plan name.
		 */
		public static class BlockableBuilder extends ResultBuilder.AbstractResultBuilder {

			@Override
			public Object buildResult() {
				// A new map is built on each call, so changing one returned result does not alter
				// the next. It holds a single entry whose key and value are both "blocked
				// command".
				Map<String, String> features = new HashMap<>();
				features.put("blocked command", "blocked command");

				// Settings is an empty map rather than null, and the five-argument constructor
				// keeps available and numDevices as empty maps, so none of these getters returns
				// null here.
				return new FeaturesResult(Status.no, null, null, features, new HashMap<String, String>());
			}
		}
	}

	/**
	 * Result of user features request.
	 */
	class BulkFeatureResult {
		/**
		 * Leaves user null and inapps as an empty map.
		 */
		public BulkFeatureResult() {
			// generated bean
		}

		private FeaturesResult user;
		/**
		 * Maps an id string to its own FeaturesResult; starting empty means a default bean never
		 * returns null here.
		 */
		private Map<String, FeaturesResult> inapps = new HashMap<>();

		public Map<String, FeaturesResult> getInapps() {
			return inapps;
		}

		public FeaturesResult getUser() {
			return user;
		}

		public void setInapps(Map<String, FeaturesResult> inapps) {
			this.inapps = inapps;
		}

		public void setUser(FeaturesResult user) {
			this.user = user;
		}

		/**
		 * Stores the map by reference; a null map replaces the empty default.
		 */
		public BulkFeatureResult(FeaturesResult user, Map<String, FeaturesResult> inapps) {
			this.user = user;
			this.inapps = inapps;
		}

		/**
		 * Builds a user result and two inapps entries under fixed ids, each a separate
		 * FeaturesResult. The sample string has no effect because that FeaturesResult constructor
		 * ignores it.
		 */
		public BulkFeatureResult(String sample) {
			user = new FeaturesResult(sample);
			for (String id : new String[]{"a.a.a", "b.b.b"}) {
				inapps.put(id, new FeaturesResult(sample));
			}
		}
	}

	/**
	 * Result of extended features.
	 */
	class ExtendedFeaturesResult {
		public ExtendedFeaturesResult() {
			// generated bean
		}

		/**
		 * Carries the same user and inapps pair as BulkFeatureResult plus two more id-to-result
		 * maps, keys and payments; all three maps start empty.
		 */
		private FeaturesResult user;
		private Map<String, FeaturesResult> inapps = new HashMap<>();
		private Map<String, FeaturesResult> keys = new HashMap<>();
		private Map<String, FeaturesResult> payments = new HashMap<>();

		public Map<String, FeaturesResult> getInapps() {
			return inapps;
		}

		public Map<String, FeaturesResult> getKeys() {
			return keys;
		}

		public Map<String, FeaturesResult> getPayments() {
			return payments;
		}

		public FeaturesResult getUser() {
			return user;
		}

		public void setInapps(Map<String, FeaturesResult> inapps) {
			this.inapps = inapps;
		}

		public void setKeys(Map<String, FeaturesResult> keys) {
			this.keys = keys;
		}

		public void setPayments(Map<String, FeaturesResult> payments) {
			this.payments = payments;
		}

		public void setUser(FeaturesResult user) {
			this.user = user;
		}

		/**
		 * Takes no payments map, so that one stays the empty default; null for inapps or keys
		 * replaces their defaults.
		 */
		public ExtendedFeaturesResult(FeaturesResult user, Map<String, FeaturesResult> inapps, Map<String, FeaturesResult> keys) {
			this.user = user;
			this.inapps = inapps;
			this.keys = keys;
		}

		/**
		 * Fills user, two inapps entries and two keys entries with default results; payments stays
		 * empty.
		 */
		public ExtendedFeaturesResult(String sample) {
			user = new FeaturesResult(sample);
			for (String id : new String[]{"a.a.a", "b.b.b"}) {
				inapps.put(id, new FeaturesResult(sample));
			}
			for (String id : new String[]{"AAAA-AAAA", "BBBB-BBBB"}) {
				keys.put(id, new FeaturesResult(sample));
			}
		}
	}

	@Example("")
	@Description({
			"Representation of the payment",
			"'trial' field must be used only by web payments to indicate trial/non-trial payments"
	})
	class PaymentIn extends PaymentBase{
		public PaymentIn() {
			// generated bean
		}

		public PaymentIn(String id, String deviceToken, Date validFrom, Date validTo, String origin, String inAppItemId, Map<String, String> payload) {
			super(id, deviceToken, validFrom, validTo, origin, inAppItemId, payload);
		}

		public PaymentIn(String sample) {
			super(sample);
		}

		public static PaymentIn create(String inAppItemId, TimeUnit timeUnit, long amount) {
			// The two dates read the clock separately, so validTo minus validFrom can differ from
			// the span by a few milliseconds. TimeUnit.toMillis caps at Long.MAX_VALUE and the sum
			// then wraps, so amount must keep the total within a long.
			return new PaymentIn("test://" + UUID.randomUUID().toString(),
					null,
					new Date(),
					new Date(System.currentTimeMillis() + timeUnit.toMillis(amount)),
					"test source",
					inAppItemId,
					new HashMap<String, String>());
		}

	}

	/**
	 * Base bean for PaymentIn; its trial flag is assigned by no constructor and is left out of
	 * toString.
	 */
	class PaymentBase {
		public static final String SAMPLE_ID = "1234567890";

		public PaymentBase() {
			// generated bean
		}

		private String id;
		private String product;
		private Date validFrom;
		private Date validTo;
		private String origin;
		private String inAppItemId;
		private Map<String, String> payload;
		/**
		 * A boxed Boolean, so absence (null) stays distinct from false.
		 */
		private Boolean trial;

		/**
		 * Assigns the dates and payload map by reference without copying; trial stays null.
		 */
		public PaymentBase(String id, String product, Date validFrom, Date validTo, String origin, String inAppItemId, Map<String, String> payload) {
			this.id = id;
			this.product = product;
			this.validFrom = validFrom;
			this.validTo = validTo;
			this.origin = origin;
			this.payload = payload;
			this.inAppItemId = inAppItemId;
		}

		public String getId() {
			return id;
		}

		public String getInAppItemId() {
			return inAppItemId;
		}

		public String getOrigin() {
			return origin;
		}

		public Map<String, String> getPayload() {
			return payload;
		}

		public String getProduct() {
			return product;
		}

		public Boolean getTrial() {
			return trial;
		}

		public Date getValidFrom() {
			return validFrom;
		}

		public Date getValidTo() {
			return validTo;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setInAppItemId(String inAppItemId) {
			this.inAppItemId = inAppItemId;
		}

		public void setOrigin(String origin) {
			this.origin = origin;
		}

		public void setPayload(Map<String, String> payload) {
			this.payload = payload;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public void setTrial(Boolean trial) {
			this.trial = trial;
		}

		public void setValidFrom(Date validFrom) {
			this.validFrom = validFrom;
		}

		public void setValidTo(Date validTo) {
			this.validTo = validTo;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			// Starts with Object.toString of this instance, giving the runtime class name and hash
			// code, then lists seven fields in braces with "=" between name and value; null fields
			// print as "null".
			return sb.append(super.toString())
					.append("{")
					.append("id").append("=").append(id)
					.append(" product").append("=").append(product)
					.append(" validFrom").append("=").append(validFrom)
					.append(" validTo").append("=").append(validTo)
					.append(" origin").append("=").append(origin)
					.append(" inAppItemId").append("=").append(inAppItemId)
					.append(" payload").append("=").append(payload)
					.append("}")
					.toString();
		}

		/**
		 * Fills example data: a random UUID id, no product, and validity from now until 30 days
		 * later (30 × 86,400,000 = 2,592,000,000 ms). It also sets fixed origin and inapp item
		 * strings; the sample argument itself is not read.
		 */
		public PaymentBase(String sample) {
			id = UUID.randomUUID().toString();
			product = null;
			validFrom = new Date(System.currentTimeMillis());
			validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
			origin = "PAYPAL_ACTIVATION";
			inAppItemId = "com.fenlerel.web.officepremium.paypal.subscription.yearly";

			// A new mutable map with two fixed entries, so each sample instance owns its payload.
			payload = new HashMap<>();
			payload.put("paymentId", "PAY-4DS7131800961802SK6IFHWY");
			payload.put("createTime", "2016-07-21T04:47:32Z");
		}
	}

	@Example("")
	class SavePaymentResult {
		public enum Status {
			/**
			 * Payment added and applied successfully
			 */
			ok,

			/**
			 * The same payment already exists for this userId
			 */
			paymentAlreadyExistsForThisUser,

			/**
			 * Same payment already exists for different userId
			 */
			paymentAlreadyExistsForAnotherUser,

			/**
			 * Payment is not valid
			 */
			invalidPayment
		}

		private Status status;
		/**
		 * Set only through the two-argument constructor or the setter; toString prints it only
		 * when non-null.
		 */
		private String anotherUserId;

		/**
		 * Leaves status and anotherUserId null.
		 */
		public SavePaymentResult() {

		}

		public SavePaymentResult(Status status) {
			this.status = status;
		}

		public SavePaymentResult(Status status, String anotherUserId) {
			this.status = status;
			this.anotherUserId = anotherUserId;
		}

		public String getAnotherUserId() {
			return anotherUserId;
		}

		public Status getStatus() {
			return status;
		}

		public void setAnotherUserId(String anotherUserId) {
			this.anotherUserId = anotherUserId;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Prints the status name, followed by "; (other user: id)" when anotherUserId is set.
			// With status paymentAlreadyExistsForAnotherUser and id u1 it gives
			// "paymentAlreadyExistsForAnotherUser; (other user: u1)"; with no id it gives just the
			// status name, or "null" if status is unset.
			StringBuilder sb = new StringBuilder();
			sb.append(this.getStatus())
					.append(anotherUserId == null ? "" : "; (other user: " + anotherUserId + ")");
			return sb.toString();
		}

		/**
		 * The sample argument is not read; status and anotherUserId stay null.
		 */
		public SavePaymentResult(String sample) {
		}
	}

	/**
	 * Has one constant more than FeaturesResult.Status: paymentNotUpdatedRecently, which the
	 * mapping below never returns.
	 */
	static enum ValidPayment {
		yes,
		no,
		tooManyDevices,
		paymentExpired,
		paymentNotUpdatedRecently;

		/**
		 * Maps each FeaturesResult.Status to the matching ValidPayment; expired becomes
		 * paymentExpired and the rest keep their names. A null status throws NullPointerException
		 * at the switch, as switching on a null enum does.
		 */
		public static ValidPayment fromFeaturesResultStatus(FeaturesResult.Status status) {
			switch (status) {
				case yes:
					return ValidPayment.yes;
				case expired:
					return ValidPayment.paymentExpired;
				case no:
					return ValidPayment.no;
				case tooManyDevices:
					return ValidPayment.tooManyDevices;
			}

			// Reached only if FeaturesResult.Status gains a constant not listed above, since the
			// four cases cover all of its current constants.
			return null;
		}
	}

	@Example("")
	static class ValidPaymentStatus {
		/**
		 * Expires is optional; the one-argument and sample constructors leave it null.
		 */
		private ValidPayment status;
		private Date expires;

		public ValidPaymentStatus() {
		}

		public ValidPaymentStatus(ValidPayment status) {
			this.status = status;
		}

		public ValidPaymentStatus(ValidPayment status, Date expires) {
			this.status = status;
			this.expires = expires;
		}

		/**
		 * The sample argument is not read; both fields stay null.
		 */
		public ValidPaymentStatus(String sample) {
		}

		public Date getExpires() {
			return expires;
		}

		public ValidPayment getStatus() {
			return status;
		}

		public void setExpires(Date expires) {
			this.expires = expires;
		}

		public void setStatus(ValidPayment status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Prints the status, then a tab and the date only when expires is set; a null status
			// prints as "null".
			StringBuilder sb = new StringBuilder();
			sb.append(status);
			sb.append(expires != null ? "\t" + expires : "");
			return sb.toString();
		}
	}

	/**
	 * Used as the status argument of updatePayment; the trailing comma after the last constant is
	 * legal Java.
	 */
	static enum UpdatePaymentStatus {
		valid,
		finished,
	}

	@Example("")
	class PaymentInfo {
		/**
		 * Thirteen fields with no declared defaults, so on an instance from the no-argument or
		 * sample constructor every getter returns null.
		 */
		private String id;
		private String origin;
		private Date validFrom;
		private Date validTo;
		private Date created;
		private Status status;
		private String inAppItemId;
		private Map<String, String> payload;
		private List<String> deviceNames;
		private Map<String, String> deviceTokens;
		private String infoLink;
		private String productDisplayName;
		private String expiresDisplayName;

		/**
		 * Shares the simple name Status with the enums in FeaturesResult and SavePaymentResult, so
		 * code outside this class must write PaymentInfo.Status.
		 */
		public enum Status {
			valid,
			canceledOrExpired;
		}

		public PaymentInfo() {
		}

		public Date getCreated() {
			return created;
		}

		public List<String> getDeviceNames() {
			return deviceNames;
		}

		public Map<String, String> getDeviceTokens() {
			return deviceTokens;
		}

		public String getExpiresDisplayName() {
			return expiresDisplayName;
		}

		public String getId() {
			return id;
		}

		public String getInAppItemId() {
			return inAppItemId;
		}

		public String getInfoLink() {
			return infoLink;
		}

		public String getOrigin() {
			return origin;
		}

		public Map<String, String> getPayload() {
			return payload;
		}

		public String getProductDisplayName() {
			return productDisplayName;
		}

		public Status getStatus() {
			return status;
		}

		public Date getValidFrom() {
			return validFrom;
		}

		public Date getValidTo() {
			return validTo;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public void setDeviceNames(List<String> deviceNames) {
			this.deviceNames = deviceNames;
		}

		public void setDeviceTokens(Map<String, String> deviceTokens) {
			this.deviceTokens = deviceTokens;
		}

		public void setExpiresDisplayName(String expiresDisplayName) {
			this.expiresDisplayName = expiresDisplayName;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setInAppItemId(String inAppItemId) {
			this.inAppItemId = inAppItemId;
		}

		public void setInfoLink(String infoLink) {
			this.infoLink = infoLink;
		}

		public void setOrigin(String origin) {
			this.origin = origin;
		}

		public void setPayload(Map<String, String> payload) {
			this.payload = payload;
		}

		public void setProductDisplayName(String productDisplayName) {
			this.productDisplayName = productDisplayName;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public void setValidFrom(Date validFrom) {
			this.validFrom = validFrom;
		}

		public void setValidTo(Date validTo) {
			this.validTo = validTo;
		}


		@Override
		public String toString() {
			// Lists all thirteen fields, wrapping the string fields in single quotes, so a null
			// string prints as 'null'.
			return "PaymentInfo{" +
					"id='" + id + '\'' +
					", origin='" + origin + '\'' +
					", validFrom=" + validFrom +
					", validTo=" + validTo +
					", created=" + created +
					", status=" + status +
					", inAppItemId='" + inAppItemId + '\'' +
					", payload=" + payload +
					", deviceNames=" + deviceNames +
					", deviceTokens=" + deviceTokens +
					", infoLink='" + infoLink + '\'' +
					", productDisplayName='" + productDisplayName + '\'' +
					", expiresDisplayName='" + expiresDisplayName + '\'' +
					'}';
		}

		/**
		 * Assigns all thirteen arguments by reference, without copying the list or maps.
		 */
		public PaymentInfo(String id, String origin, Date validFrom, Date validTo, Date created, Status status, String inAppItemId, Map<String, String> payload, List<String> deviceNames, Map<String, String> deviceTokens, String infoLink, String productDisplayName, String expiresDisplayName) {
			this.id = id;
			this.origin = origin;
			this.validFrom = validFrom;
			this.validTo = validTo;
			this.created = created;
			this.status = status;
			this.inAppItemId = inAppItemId;
			this.payload = payload;
			this.deviceNames = deviceNames;
			this.deviceTokens = deviceTokens;
			this.infoLink = infoLink;
			this.productDisplayName = productDisplayName;
			this.expiresDisplayName = expiresDisplayName;
		}

		/**
		 * The sample argument is not read; every field stays null.
		 */
		public PaymentInfo(String sample) {
		}
	}

	@Example("")
	class PaymentsFilter {

		public enum FilterType {
			activeOnly,
			inactiveOnly,
			all;
		}

		/**
		 * Type, createdMin and createdMax all start null; loadPaymentsInfo also accepts a null
		 * filter as a whole.
		 */
		private FilterType type;

		/**
		 * Nothing here checks that createdMin is before createdMax or that either is set.
		 */
		private Date createdMin;

		private Date createdMax;

		public PaymentsFilter() {
		}

		public PaymentsFilter(PaymentsFilter.FilterType type, Date createdMin, Date createdMax) {
			this.type = type;
			this.createdMin = createdMin;
			this.createdMax = createdMax;
		}

		public PaymentsFilter(String sample) {
		}

		public Date getCreatedMax() {
			return createdMax;
		}

		public Date getCreatedMin() {
			return createdMin;
		}

		public PaymentsFilter.FilterType getType() {
			return type;
		}

		public void setCreatedMax(Date createdMax) {
			this.createdMax = createdMax;
		}

		public void setCreatedMin(Date createdMin) {
			this.createdMin = createdMin;
		}

		public void setType(PaymentsFilter.FilterType type) {
			this.type = type;
		}

		@Override
		public String toString() {
			// For example, type all with no dates gives "type all; min date null; max date null".
			StringBuilder sb = new StringBuilder();
			sb.append("type ").append(getType());
			sb.append("; min date ").append(getCreatedMin());
			sb.append("; max date ").append(getCreatedMax());
			return sb.toString();
		}
	}

	/**
	 * Has no fields; getChannelProducts takes it as a nullable argument.
	 */
	class ChannelProductsRequest {
	}

	class ChannelProductActivation {
		/**
		 * Leaves all six fields null.
		 */
		public ChannelProductActivation() {
		}

		private Date activated;
		private String name;
		private String channel;
		private String country;
		private String product;
		private String rateProductUrl;

		public Date getActivated() {
			return activated;
		}

		public String getChannel() {
			return channel;
		}

		public String getCountry() {
			return country;
		}

		public String getName() {
			return name;
		}

		public String getProduct() {
			return product;
		}

		public String getRateProductUrl() {
			return rateProductUrl;
		}

		public void setActivated(Date activated) {
			this.activated = activated;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public void setRateProductUrl(String rateProductUrl) {
			this.rateProductUrl = rateProductUrl;
		}

		/**
		 * Assigns all six arguments as given.
		 */
		public ChannelProductActivation(Date activated, String name, String channel, String country, String product, String rateProductUrl) {
			this.activated = activated;
			this.name = name;
			this.channel = channel;
			this.country = country;
			this.product = product;
			this.rateProductUrl = rateProductUrl;
		}

		/**
		 * Delegates to the six-argument constructor with the current time and fixed example
		 * strings; the sample argument is not read.
		 */
		public ChannelProductActivation(String sample) {
			this(new Date(), "UK Amazon 2021 personal", "amazon", "UK", "B07YL26SD9","https://www.amazon.co.uk/review/create-review/?ie=UTF8&channel=glance-detail&asin=B07YL26SD9");
		}
	}

}
