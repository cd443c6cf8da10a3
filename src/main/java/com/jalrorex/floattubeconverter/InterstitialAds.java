/*
 * Loads an interstitial ad under the unit id from the string resources and shows it the moment
 * loading succeeds, so the ad appears without any further call from the caller.
 */
package com.jalrorex.floattubeconverter;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAds {

    public static void loadInterstitialAd(final InterstitialAd interstitialAd, Context context) {
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        // The listener is attached before loadAd so the load callback is in place when loading
        // finishes; without it the ad would load but never be shown.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
