/*
 * Static entry point to one shared BillingController. setUpBilling chooses and configures the
 * controller for the configured store, and every other method forwards to it through getBilling.
 * setUpBilling must run before the rest, because until then the instance is null and each
 * forwarding call would throw NullPointerException. The price and store helpers turn SkuType
 * values into SKU strings before delegating.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.fenlerel.libs.msbase.billing.BillingFlavored;
import com.fenlerel.ixbeto.monetization.PurchaseType;
import com.fenlerel.ixbeto.monetization.SkuType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import config.AppConfig;
import billing.BillingConfig;
import billing.BillingController;
import billing.BillingListener;
import billing.Product;

public class BillingManager {
    /**
     * Replaced whenever setUpBilling runs.
     */
    private static BillingController instance;

    public static boolean isSubscribed(){
        return getBilling().isSubscribed();
    }

    public static void launchPurchase(Activity activity, BillingListener listener, String sku) {
        getBilling().launchPurchase(activity, listener, sku);
    }

    public static void initialize(Context context) {
        getBilling().initialize(context);
    }

    public static void setUpBilling(@NonNull Context context) {
        BillingController billing = null;
        // A store value that matches no case leaves billing null, and that null is then installed
        // as the instance.
        switch (AppConfig.getStore()) {
            case bemobi:
            case gplay:
                billing = new BillingFlavored();
                ((BillingFlavored) billing).setProductConfig(new BillingConfigAdapter(context));
                break;
            case huawei:
                try {
                    // The class is loaded by name through reflection, so this code compiles
                    // without a direct reference to it.
                    Class clazz = Class.forName("com.fenlerel.billing.BillingFlavoredHuawei");
                    Method setConfig1 = clazz.getDeclaredMethod("setBillingConfig", BillingConfig.class);
                    billing = (BillingController)clazz.newInstance();
                    setConfig1.invoke(billing, new BillingConfigAdapter(context));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
        }
        setInstance(billing);
    }

    public static BillingController getBilling() {
        return instance;
    }


    public static String getMonthlyPriceLabel(String sku) {
        long priceMicros = getBilling().getPriceMicros(sku);
        long micro = 6;
        String result = "";
        // A price of -1 is treated as no price and yields an empty string.
        if(priceMicros != -1) {
            // Micros become currency units and are then split over 12 months: 23,990,000 micros
            // gives 23.99 / 12 ≈ 1.999, formatted as "USD 2.00" for USD. The default locale
            // decides the decimal separator.
            float price = priceMicros / (float) Math.pow(10, micro) / 12;
            String currencyCode = getBilling().getCurrencyCode(sku);
            currencyCode += " ";
            result = String.format("%s%.2f", currencyCode, price);
        }
        return result;
    }

    public static String getPriceString(Context context, SkuType type) {
        String sku1 = SkuType.getSkuFor(context, type);
        return getBilling().getPriceString(sku1);
    }

    public static String getFormattedPrice(Context context, SkuType type) {
        String sku = SkuType.getSkuFor(context, type);
        return getBilling().getFormattedPrice(sku);
    }

    public static Product getCurrentPurchase(){
        return getBilling().getBillingConfig().getLastPurchase();
    }

    public static PurchaseType getPurchaseKind(){
        // The cast relies on the config returning a PurchaseType, as
        // BillingConfigAdapter.getPurchaseType does, or null.
        return (PurchaseType) getBilling().getBillingConfig().getPurchaseType();
    }

    public static String getProductName(String skuName){
        return getBilling().getProductName(skuName);
    }

    public static boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        return getBilling().handleActivityResult(context, requestCode, resultCode, data);
    }

    public static boolean isReady() {
        return getBilling().isReady();
    }

    public static boolean canPurchase() {
        return getBilling().canPurchase();
    }

    public static boolean isPremiumUser() {
        return getBilling().isPremiumUser();
    }

    public static void release(){
        getBilling().release();
    }

    private static void setInstance(BillingController controller) {
        instance = controller;
    }

    public static void showStore(@NonNull Activity activity, BillingListener listener){
        SkuType.loadSkus(activity);
        getBilling().showStore(activity, listener);
    }
}
