/*
 * Selects the male gender. setGender highlights that button and stores the choice as the preferred
 * gender.
 */
package com.brivafen.chaskapp;

import android.view.View;

import com.brivafen.chaskapp.dataModel.ChaskUser;

final class MaleButtonClickListener implements View.OnClickListener {
    final DiscoverFragment fragment;

    MaleButtonClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.setGender(ChaskUser.MALE);
    }
}
