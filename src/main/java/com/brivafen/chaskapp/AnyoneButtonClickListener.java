/*
 * Selects the "anyone" gender. setGender highlights that button and stores the choice as the
 * preferred gender.
 */
package com.brivafen.chaskapp;

import android.view.View;

import com.brivafen.chaskapp.dataModel.ChaskUser;

final class AnyoneButtonClickListener implements View.OnClickListener {
    final DiscoverFragment fragment;

    AnyoneButtonClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.setGender(ChaskUser.ANYONE);
    }
}
