/*
 * Handles the language dialog's Cancel button by doing nothing, so checked changes are dropped and
 * the stored languages stay as they were.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;

final class CancelLanguagesClickListener implements DialogInterface.OnClickListener {
    final DiscoverFragment fragment;

    CancelLanguagesClickListener(DiscoverFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
