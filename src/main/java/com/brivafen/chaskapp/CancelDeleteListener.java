/*
 * Negative-button handler for the delete-conversation dialog. It changes nothing, so the
 * conversation and its messages stay as they were.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {


    final ConversationsFragment fragment;

    CancelDeleteListener(final ConversationsFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
