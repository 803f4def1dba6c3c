/*
 * Stand-in for the ad network's SDK start: there is no ad network here, so it has nothing to do.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
