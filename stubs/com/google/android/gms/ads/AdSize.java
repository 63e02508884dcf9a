// Stand-in for Google Mobile Ads, which is not served here: it loads and shows no ad.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
