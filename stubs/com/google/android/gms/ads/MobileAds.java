/*
 * Stand-in for the Google Mobile Ads SDK, which reaches the ad servers: there is no ad service here,
 * so initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
