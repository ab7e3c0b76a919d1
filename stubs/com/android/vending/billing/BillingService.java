/*
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It always
 * answers unpaid: its purchase flow asks the store, which is not on this host, so nothing is
 * bought. A purchase is recorded only when a store result comes back through
 * handleActivityResult, and only a test's own call hands it one.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_PRODUCT_ID = "productId";
    public static final int REQUEST_CODE = 10001;

    private static final BillingService instance = new BillingService();
    private final Set<String> purchases = new HashSet<String>();

    public static BillingService getInstance() {
        return instance;
    }

    public synchronized boolean isPurchased(String productId) {
        return purchases.contains(productId);
    }

    /** Asks the store to sell productId; its answer comes to the activity's onActivityResult. */
    public void launchPurchaseFlow(Activity activity, String productId) {
        try {
            activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId),
                    REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // No store here: nothing is bought.
        }
    }

    /** True when the result answers this service's request; a paid result records the product. */
    public synchronized boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_PRODUCT_ID) != null) {
            purchases.add(data.getStringExtra(EXTRA_PRODUCT_ID));
        }
        return true;
    }
}
