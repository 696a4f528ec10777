/*
 * Shows the fragment's interstitial as soon as it loads. showInterstitialAd attaches this listener
 * only when the ad was not yet loaded.
 */
package com.brivafen.chaskapp;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final DiscoverFragment fragment;

    InterstitialAdListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAdLoaded() {
        this.fragment.interstitialAd.show();
    }
}
