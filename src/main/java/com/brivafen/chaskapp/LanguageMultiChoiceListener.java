/*
 * Keeps the shared checked array up to date as the user ticks languages, and ties the Accept
 * button to it. Checking any language enables Accept in the primary color. Unchecking one disables
 * and grays Accept only when no language is left checked, so an empty list cannot be accepted from
 * this state.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;

final class LanguageMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final DiscoverFragment fragment;
    final boolean[] checked;
    final int color;

    LanguageMultiChoiceListener(DiscoverFragment fragment, boolean[] checked, int color) {
        this.fragment = fragment;
        this.checked = checked;
        this.color = color;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean checked) {
        if (checked) {
            this.checked[which] = true;
            AlertDialog dialog = (AlertDialog) dialogInterface;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        }
        else {
            this.checked[which] = false;
            boolean isEmpty = true;
            // Scans the whole array and stops at the first checked entry; Accept stays enabled if
            // one is found.
            for (boolean b : this.checked) {
                if (b) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY);
            }
        }
    }
}
