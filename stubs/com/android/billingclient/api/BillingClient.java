/*
 * Stand-in for the app store's billing client. There is no store here, so it answers unpaid:
 * setup finishes OK; it lists only the products that a test put into it; a purchase fails as
 * cancelled by the user unless a test's own call granted it, and then comes as PURCHASED with a
 * token that consuming answers OK. Every answer comes later on the main looper, never from inside
 * the call. Only a test may set it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final Set<String> sGrantedSkus = new HashSet<>();
    private static final Set<String> sOwnedTokens = new HashSet<>();
    private static int sTokenCounter = 0;

    /** For tests only: the store lists this product. */
    public static synchronized void putProductForTest(SkuDetails skuDetails) {
        sProducts.put(skuDetails.getSku(), skuDetails);
    }

    /** For tests only: the next purchase of this product goes through. */
    public static synchronized void grantPurchaseForTest(String sku) {
        sGrantedSkus.add(sku);
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Builds with no listener or without pending purchases enabled; the real build throws in
         * either case.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Never calls onBillingServiceDisconnected, unlike the real client.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (sProducts.containsKey(sku)) {
                    result.add(sProducts.get(sku));
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), result);
            }
        });
    }

    /**
     * Shows no purchase screen, unlike the real client, and the returned result is always OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases;
        String sku = params.getSkuDetails().getSku();
        synchronized (BillingClient.class) {
            if (sGrantedSkus.remove(sku)) {
                String token = "token." + sku + "." + (++sTokenCounter);
                sOwnedTokens.add(token);
                result = new BillingResult(BillingResponseCode.OK);
                purchases = Collections.singletonList(new Purchase(sku, token));
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED);
                purchases = null;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final boolean owned;
        synchronized (BillingClient.class) {
            owned = sOwnedTokens.remove(token);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
            }
        });
    }
}
