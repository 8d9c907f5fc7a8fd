/*
 * Declares the admin API under the path "admin" with a Server annotation, made of three commands
 * carrying the application authorisation type: force-verifying an account and exporting a
 * messaging manifest and a payments manifest. In the payments manifest, AppFamily groups package
 * ids under a family name, InAppItem names a purchasable item with a grace period and the name of
 * its family, and InAppProduct lists in-app items with an inclusive flag. The family lookup and
 * the static membership check read these lists; the remaining classes only hold data.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Path("admin")
@Server(value = Server.Type.connect, resource = "/api")
public interface Admin {

    /**
     * The Void return type means callers get no data back, since null is the only value a Void can
     * hold.
     */
    @Authorisation(Authorisation.Type.application)
    @Command("force-verify")
    @Description("Force verify user. Requires app authentication")
    @Nullable
    Void forceVerify(
            @Description("Account's email/id") @Example("user@test.com") @Param("account") @NonNull String account);

    @Authorisation(Authorisation.Type.application)
    @Command("export-messaging-manifest")
    @Description("Export messaging meta data for app server")
    @Example("")
    @NonNull
    MessagingManifest exportMessagingManifest();

    @Authorisation(Authorisation.Type.application)
    @Command("export-payments-manifest")
    @Description("Export all payment mapping data")
    @Example("")
    @NonNull
    PaymentsManifest exportPaymentsManifest();

    @Example("")
    class PaymentsManifest {
        /**
         * The lists start empty, so an instance made with the no-argument constructor has non-null
         * lists until a setter replaces them.
         */
        private List<AppFamily> appFamilies = new ArrayList<>();
        private List<InAppItem> inAppItems = new ArrayList<>();
        private List<InAppProduct> inAppProducts = new ArrayList<>();
        private int maxDevicesPerPayment;

        public PaymentsManifest() {
        }

        /**
         * Fills the manifest with fixed data: three app families, one in-app item with a grace
         * period of TimeUnit.DAYS.toMillis(3) = 259,200,000 ms, one product with no in-app items
         * and inclusive false, and a limit of 5 devices per payment. Against that product
         * checkIfInAppIsInProduct returns true for any item.
         */
        public PaymentsManifest(String unused) {
            appFamilies.add(new AppFamily("officesuite", Arrays.asList("com.fenlerel.office", "com.fenlerel.ios.office.free")));
            appFamilies.add(new AppFamily("fileman", Arrays.asList("com.fenlerel.fileman")));
            appFamilies.add(new AppFamily("web", Arrays.asList("com.fenlerel.web")));

            inAppItems.add(new InAppItem("com.fenlerel.office.premium.acer50.yearly", TimeUnit.DAYS.toMillis(3), "officesuite"));
            inAppProducts.add(new InAppProduct("OFFICESUITE_PREMIUM"));

            maxDevicesPerPayment = 5;
        }

        /**
         * Stores the given lists by reference without copying, so later changes to them show in
         * the manifest.
         */
        public PaymentsManifest(int maxDevicesPerPayment, List<AppFamily> appFamilies, List<InAppItem> inAppItems, List<InAppProduct> inAppProducts) {
            this.appFamilies = appFamilies;
            this.inAppItems = inAppItems;
            this.inAppProducts = inAppProducts;
            this.maxDevicesPerPayment = maxDevicesPerPayment;
        }

        /**
         * Linear search with exact, case-sensitive equals on the family name; returns the first
         * match, or null when none matches.
         */
        public AppFamily findAppFamily(String familyName) {
            for (AppFamily appFamily : appFamilies)
                if (appFamily.getFamilyName().equals(familyName))
                    return appFamily;
            return null;
        }

        /**
         * With inclusive true, returns true only if some listed item matches the given item on
         * both app family and id. With inclusive false the loop never returns, so the result is
         * true for any item. Example: an inclusive product listing id "a" in family "f" gives true
         * for "a"/"f" and false for "a"/"g". The listed items' fields are the receivers of equals,
         * so they must be non-null.
         */
        public static boolean checkIfInAppIsInProduct(InAppProduct product, InAppItem inapp) {
            for (InAppItem item : product.getInapps()) {
                if (item.getAppFamily().equals(inapp.getAppFamily()) && item.getId().equals(inapp.getId())
                        && product.isInclusive()) {
                    return true;
                }
            }
            return !product.isInclusive();
        }

        public List<AppFamily> getAppFamilies() {
            return appFamilies;
        }

        public List<InAppItem> getInAppItems() {
            return inAppItems;
        }

        public List<InAppProduct> getInAppProducts() {
            return inAppProducts;
        }

        public int getMaxDevicesPerPayment() {
            return maxDevicesPerPayment;
        }

        public void setAppFamilies(List<AppFamily> appFamilies) {
            this.appFamilies = appFamilies;
        }

        public void setInAppItems(List<InAppItem> inAppItems) {
            this.inAppItems = inAppItems;
        }

        public void setInAppProducts(List<InAppProduct> inAppProducts) {
            this.inAppProducts = inAppProducts;
        }

        public void setMaxDevicesPerPayment(int maxDevicesPerPayment) {
            this.maxDevicesPerPayment = maxDevicesPerPayment;
        }
    }

    /**
     * Named group of application package ids; toString gives only the family name.
     */
    @Example("")
    class AppFamily {
        public AppFamily() {
        }

        public AppFamily(String familyName) {
            this.familyName = familyName;
        }

        @Description("Application family name")
        private String familyName;

        @Description("Application Id's")
        private List<String> packages = new ArrayList<>();

        /**
         * Keeps the caller's list as given rather than the default ArrayList.
         */
        public AppFamily(String familyName, List<String> packages) {
            this.familyName = familyName;
            this.packages = packages;
        }

        /**
         * Arrays.asList returns a fixed-size list backed by the array, so add and remove on these
         * packages throw UnsupportedOperationException.
         */
        public AppFamily(String familyName, String... packges) {
            this.familyName = familyName;
            this.packages = Arrays.asList(packges);
        }

        public String getFamilyName() {
            return familyName;
        }

        public List<String> getPackages() {
            return packages;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public void setPackages(List<String> packages) {
            this.packages = packages;
        }

        public String toString() {
            return familyName;
        }
    }

    /**
     * appFamily holds a family name as a plain string, not an AppFamily reference; findAppFamily
     * resolves such a name.
     */
    @Example("")
    class InAppItem {

        private String id;

        private long gracePeriod;

        private String appFamily;

        public InAppItem() {
        }

        public InAppItem(String id) {
            this.id = id;
        }

        public InAppItem(String id, long gracePeriod, String appFamily) {
            this.id = id;
            this.gracePeriod = gracePeriod;
            this.appFamily = appFamily;
        }

        public String getAppFamily() {
            return appFamily;
        }

        public long getGracePeriod() {
            return gracePeriod;
        }

        public String getId() {
            return id;
        }

        public void setAppFamily(String appFamily) {
            this.appFamily = appFamily;
        }

        public void setGracePeriod(long gracePeriod) {
            this.gracePeriod = gracePeriod;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Joins id and family with '#', so id "x" in family "y" prints "x#y"; a null part prints
         * as "null".
         */
        public String toString() {
            return id + "#" + appFamily;
        }
    }

    /**
     * Its inclusive flag decides membership in checkIfInAppIsInProduct: when true only the listed
     * inapps belong, when false every item does.
     */
    @Example("")
    class InAppProduct {
        private String id;

        private String description;

        private List<InAppItem> inapps = new ArrayList<>();

        private boolean inclusive;

        public InAppProduct() {
        }

        public InAppProduct(String id) {
            this.id = id;
        }

        public InAppProduct(String id, String description, boolean inclusive, InAppItem... inapps) {
            this(id, description, inclusive, Arrays.asList(inapps));
        }

        /**
         * Copies the items into the product's own ArrayList with addAll, so the caller's list or
         * varargs array is not shared, unlike setInapps, which stores the list it is given.
         */
        public InAppProduct(String id, String description, boolean inclusive, List<InAppItem> inapps) {
            this.id = id;
            this.description = description;
            this.inclusive = inclusive;
            this.inapps.addAll(inapps);
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public List<InAppItem> getInapps() {
            return inapps;
        }

        public boolean isInclusive() {
            return inclusive;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setInapps(List<InAppItem> inapps) {
            this.inapps = inapps;
        }

        public void setInclusive(boolean inclusive) {
            this.inclusive = inclusive;
        }

        public String toString() {
            return id;
        }
    }

    /**
     * Holds a single sender id string, returned by exportMessagingManifest.
     */
    @Example("")
    class MessagingManifest {
        private String gcmSenderId;

        public MessagingManifest() {
        }

        public MessagingManifest(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
        }

        public String getGcmSenderId() {
            return gcmSenderId;
        }

        public void setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
        }
    }
}
