// Stand-in for Google Mobile Ads AdListener: callbacks never fire because no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
