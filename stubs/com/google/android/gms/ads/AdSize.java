// Stand-in for Google Mobile Ads (an ad service): a banner size.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no dimensions, unlike the library's.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
