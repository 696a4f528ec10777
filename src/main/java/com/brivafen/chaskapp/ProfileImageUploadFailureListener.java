/*
 * Handles a failed profile image upload in CreateProfileFragment's chain. It shows the connection
 * error and dismisses the spinner. The user data already stored in preferences is left in place.
 */
package com.brivafen.chaskapp;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

final class ProfileImageUploadFailureListener implements OnFailureListener {

    final CreateProfileFragment fragment;

    ProfileImageUploadFailureListener(CreateProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(final Exception e) {
        // Something goes wrong
        String msg = fragment.getResources().getString(R.string.error_connecting_server);
        // Both fragment fields must be set; otherwise nothing is shown or dismissed.
        if (fragment.context != null && fragment.progressDialog != null) {
            Toast.makeText(fragment.context, msg, Toast.LENGTH_LONG)
                    .show();
            fragment.progressDialog.dismiss();
        }
    }
}
