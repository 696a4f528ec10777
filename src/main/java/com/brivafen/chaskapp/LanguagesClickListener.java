/*
 * Opens the language dialog when the languages row is tapped; showLanguageDialog does the rest.
 */
package com.brivafen.chaskapp;

import android.view.View;

final class LanguagesClickListener implements View.OnClickListener {
    final DiscoverFragment fragment;

    LanguagesClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.showLanguageDialog();
    }
}
