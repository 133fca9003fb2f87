// Stand-in for AdMob's MobileAds (com.google.android.gms.ads): there is no ad SDK to start here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // nothing to start
    }
}
