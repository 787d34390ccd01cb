// Stand-in for the maker's billing library (a billing service). There is no store here: nothing is
// bought, and a purchase is recorded only by a test's own call to setPurchased.
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;

public class BillingUtils {
    public static final String PREMIUM = "premium";
    public static final String THESAURUS = "thesaurus";

    private static final String PREFERENCES = "billing";

    public static boolean isPurchased(Context context, String sku) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    /** For tests only. */
    public static void setPurchased(Context context, String sku) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
    }

    /** Asks the store to sell the item; with no store it answers false and nothing is bought. */
    public static boolean purchase(Activity activity, String sku) {
        return false;
    }

    public static boolean adsAllowed(Context context) {
        return !isPurchased(context, PREMIUM);
    }
}
