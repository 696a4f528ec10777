/*
 * Colors the language dialog's Accept and Cancel buttons once the dialog is shown. This is done
 * here because the dialog's buttons exist only after show, so they cannot be styled when the
 * builder is set up.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class LanguageDialogShowListener implements DialogInterface.OnShowListener {
    final DiscoverFragment fragment;
    final int color;

    LanguageDialogShowListener(DiscoverFragment fragment, int color) {
        this.fragment = fragment;
        this.color = color;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog)dialogInterface;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
    }
}
