/*
 * Combines image decoding, ad eligibility checks and a lazily created Initializer2.
 * decodeSampledBitmap opens the URL twice. The first pass reads only the bounds; the second
 * decodes the full bytes, scaled down by the power-of-two factor from calculateInSampleSize.
 * isAdsConfigured needs an ad key from SearchManager and then defers to shouldShowAds.
 * shouldShowAds refreshes the license and consults OfferManager before applying the billing and
 * trial rules in isAdsAllowed. getInstance hands out a single NoOpInitializer created on the first
 * call.
 */
package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.io.InputStream;
import java.net.URL;

import app.billing.BillingManager;
import app.billing.OfferManager;
import app.dictionary.config.SearchManager;
import app.metrics.Initializer2;
import app.metrics.NoOpInitializer;
import licensing.LicenseRefresher;
import com.google.common.io.ByteStreams;

public class ImageUtils {

    /**
     * Doubles the sample size while both half-dimensions, divided by it, still reach the requested
     * size. For 4000x3000 requested at 1000x1000, the halves are 2000x1500: the check passes at 1,
     * so the size doubles to 2, then fails at 2 since 1500/2=750, so the result is 2. An image no
     * larger than the request keeps 1.
     */
    @Deprecated
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static Initializer2 initializer;

    /**
     * Double-checked locking on the class means concurrent first calls create only one
     * NoOpInitializer, and later calls skip the lock.
     */
    public static Initializer2 getInstance() {
        if (initializer == null) {
            synchronized (ImageUtils.class) {
                if (initializer == null) {
                    initializer = new NoOpInitializer();
                }
            }
        }
        return initializer;
    }

    public static boolean isAdsConfigured(Context context) {
        String adLayoutKey = SearchManager.getInstance(context).getAdLayoutKey();
        String removeBannerAdId = SearchManager.getInstance(context).getRemoveBannerAdId();
        boolean hasDictionaryAd1 = !TextUtils.isEmpty(adLayoutKey);
        boolean hasDictionaryAd2 = !TextUtils.isEmpty(removeBannerAdId);
        // Either key is enough. With neither, shouldShowAds is never called, so its license
        // refresh is skipped as well.
        boolean configured = hasDictionaryAd1 || hasDictionaryAd2;
        if (configured) {
            configured &= ImageUtils.shouldShowAds(context);
        }
        return configured;
    }

    @Deprecated
    public static Bitmap decodeSampledBitmap(URL url, int reqWidth, int reqHeight) {
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and the
            // null bitmap it returns is ignored.
            options.inJustDecodeBounds = true;
            is = url.openStream();
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = url.openStream();
            // The second stream is read fully into memory and decoded from the byte array, using
            // the computed inSampleSize.
            byte[] isBytes = ByteStreams.toByteArray(is);
            bitmap = BitmapFactory.decodeByteArray(isBytes, 0, isBytes.length, options);
        } catch (Exception e) {
            // Any failure, including a network error, leaves the result null.
            e.printStackTrace();
        } finally {
            // Closes the second stream; the first was closed right after the bounds pass.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return bitmap;
    }


    /**
     * A null context means no ads. Otherwise the license refresh runs before the offer check, and
     * a true OfferManager.syncOffer result suppresses ads.
     */
    public static boolean shouldShowAds(Context c) {
        boolean result = false;
        if (c != null) {
            LicenseRefresher refresher = new LicenseRefresher();
            refresher.refresh(c);
            if (!OfferManager.syncOffer(c)) {
                result = isAdsAllowed(c);
            }
        }
        return result;
    }

    /**
     * Ads need purchasing to be possible and a full buy to still be needed. After that, a trial
     * that is enabled but not yet started allows ads; otherwise ads show only when
     * isBetterTrialRemoveAds is false.
     */
    private static boolean isAdsAllowed(final Context c) {
        if (!BillingManager.canPurchase())
            return false;
        boolean needsFullBuy = SearchManager.getInstance(c).isFullBuyNeeded();
        if (!needsFullBuy)
            return false;
        boolean betterTrialRemoveAds = IxbeToApp.isBetterTrialRemoveAds(c);
        boolean trialEnabled = IxbeToApp.isTrialEnabled(c);
        if (trialEnabled && !IxbeToApp.isTrialStarted(c)) {
            return true;
        }
        return !betterTrialRemoveAds;
    }
}
