// Stand-in for AdMob's mediation adapter class: only used as a key for network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
