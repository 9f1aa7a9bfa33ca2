/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService that the Play store
 * app binds), used by InAppMarketFragmentActivity. There is no Play store here to bind to or to
 * take a payment, so this answers for it: no product is owned unless a test marks one owned, and
 * every purchase answers unpaid with billing unavailable.
 */
package com.android.vending.billing;

import java.util.ArrayList;

public final class InAppBillingService {

    /** Play's BILLING_RESPONSE_RESULT_OK: the purchase went through. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** Play's BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final ArrayList<String> sOwned = new ArrayList<String>();

    private InAppBillingService() {
    }

    /** The skus of the products the user owns. */
    public static synchronized ArrayList<String> getOwnedProducts() {
        return new ArrayList<String>(sOwned);
    }

    /** Always answers unpaid: there is no store here to take the payment. */
    public static int purchase(String sku) {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** For tests only: marks a product owned or not owned. */
    public static synchronized void setOwnedForTest(String sku, boolean owned) {
        sOwned.remove(sku);
        if (owned) {
            sOwned.add(sku);
        }
    }
}
