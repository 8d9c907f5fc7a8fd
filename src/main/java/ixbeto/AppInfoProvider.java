/*
 * Answers purchase and device questions for a metrics interface from app state: the device class,
 * premium status and, for premium users, the current billing purchase. Several answers are fixed
 * constants that read no state.
 */
package ixbeto;

import android.content.Context;

import androidx.annotation.Nullable;

import app.device2.DeviceInfo;
import app.device2.DensityUtils;
import app.metrics.PurchaseInfo;
import app.billing.BillingManager;
import billing.Product;
import com.fenlerel.ixbeto.viewer.EulaActivity;
import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.util.HashMap;

public class AppInfoProvider implements PurchaseInfo
{
    private Context context;

    public AppInfoProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public String getProductId()
    {
        // ChromeOS is checked before tablet, so a ChromeOS tablet reports "chromebook".
        return DeviceInfo.isChromeOs(context) ? "chromebook" : DensityUtils.isTablet(context) ? "tablet" : "phone";
    }

    @Override
    public boolean isTrial()
    {
        return EulaActivity.isEulaAccepted(context);
    }

    @Override
    public String getPlanName()
    {
        // Uses the enum constant's name, so the plan tracks premium status exactly as isPurchased
        // does.
        return IxbeToApp.isPremiumVersion(context) ? com.fenlerel.msconnect.PlanTier.premium.name() : com.fenlerel.msconnect.PlanTier.free.name();
    }

    @Override
    public boolean isPurchased()
    {
        return IxbeToApp.isPremiumVersion(context);
    }

    @Override
    public void putPurchaseDetails(HashMap<String, String> params)
    {
        // Details are added only for premium users whose billing manager is ready and holds a
        // current purchase. In every other case params is left unchanged.
        if (isPurchased())
        {
            Product item = BillingManager.getCurrentPurchase();
            if (BillingManager.isReady() && item != null)
            {
                params.put("inAppItem", item.getProductId());
                params.put("orderId", item.getOrderId());
                // The purchase time is stored as its decimal string.
                params.put("purchaseTime", item.getPurchaseTime() + "");
                params.put("purchaseToken", item.getToken());
                params.put("premiumActivationType", getActivationType());
            }
        }
    }

    @Override
    public String getCurrency()
    {
        return "GPlayGeneric";
    }

    @Override
    public boolean isAutoRenewing()
    {
        return true;
    }

    @Override
    public boolean isSubscribed()
    {
        return true;
    }

    @Override
    public boolean isUpgradable()
    {
        return true;
    }

    @Override
    public boolean isSandbox()
    {
        return true;
    }

    @Override
    public int getVersionCode()
    {
        return 1;
    }

    @Nullable
    @Override
    public String getRegion()
    {
        // No region is reported, so callers must handle null.
        return null;
    }
}
