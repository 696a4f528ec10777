/*
 * Passes the range bar's thumb indices to DiscoverFragment.updateAgeRange, which turns them into
 * ages, shows them and stores them.
 */
package com.brivafen.chaskapp;

import com.edmodo.rangebar.RangeBar;

final class AgeRangeChangeListener implements RangeBar.OnRangeBarChangeListener {
    final DiscoverFragment fragment;

    AgeRangeChangeListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onIndexChangeListener(RangeBar rangeBar, int progressLow, int progressHigh) {
        fragment.updateAgeRange(progressLow, progressHigh);
    }
}
