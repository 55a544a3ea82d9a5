/*
 * Connects to Google Play Billing when the activity is created and, once setup succeeds, queries
 * the subscription's details and any subscription already owned. The details go into
 * skuDetailsMap, which launchPurchase needs, so a purchase can only start after that query has
 * answered. Both owned purchases and new buys pass through onPurchasesUpdated, which sets
 * activePurchase and acknowledges any purchase not yet acknowledged. Subclasses call
 * super.onCreate first, so billingClient exists before the other methods use it.
 */
package pl.net.zentator.shellymqtt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity holding the billing part: the remove-ads subscription, its details and whether
 * it is active. Without a store the client reports billing unavailable and nothing is paid.
 */
public class MainActivity_IAP extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The product ID used both for the details query and for matching purchases.
     */
    static final String REMOVE_ADS_SKU = "pl.mge.net.shelly.remove_ads";

    private BillingClient billingClient;
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Starts false and is only ever set to true, by onPurchasesUpdated.
     */
    private boolean activePurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself is the listener for purchases made through launchBillingFlow.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The queries run only after a successful setup. On any other response code
                // nothing is loaded and launchPurchase does nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySubscriptions();
                }
            }

            // No reconnect is attempted; isReady() then reports false and the status reads as
            // unavailable.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySubscriptions() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(REMOVE_ADS_SKU))
                .setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A null list leaves the map unchanged.
                if (list != null) {
                    for (SkuDetails details : list) {
                        skuDetailsMap.put(details.getSku(), details);
                    }
                }
            }
        });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Owned subscriptions reuse the purchase path, so a restored subscription is
                // handled the same way as a new one.
                onPurchasesUpdated(billingResult, list);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases and other states are skipped; only a completed purchase of this
            // product counts.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().contains(REMOVE_ADS_SKU)) {
                activePurchase = true;
                // Purchases already acknowledged are left alone, and the result of the acknowledge
                // call is not checked.
                if (!purchase.isAcknowledged() && billingClient.isReady()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                        }
                    });
                }
            }
        }
    }

    public boolean hasActivePurchase() {
        return activePurchase;
    }

    public void launchPurchase(String sku) {
        // Null until the details query has answered for this product, and in that case the call
        // does nothing.
        SkuDetails details = skuDetailsMap.get(sku);
        if (details != null && billingClient.isReady()) {
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    public String getSubscriptionStatus() {
        // Readiness is checked first, so a lost connection reads as unavailable even after a
        // purchase was seen.
        if (!billingClient.isReady()) {
            return getString(R.string.billing_unavailable);
        }
        return getString(activePurchase ? R.string.subscription_active : R.string.subscription_inactive);
    }
}
