/*
 * Handles a failure to get the uploaded image's download URL. It shows the connection error and
 * dismisses the creating fragment's spinner, reached through the success listener's fragment
 * field.
 */
package com.brivafen.chaskapp;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

final class ProfileImageUrlFailureListener implements OnFailureListener {

    final ProfileImageUploadSuccessListener successListener;

    ProfileImageUrlFailureListener(ProfileImageUploadSuccessListener successListener) {

        this.successListener = successListener;
    }

    @Override
    public void onFailure(final Exception e) {
        // Something goes wrong
        String msg = successListener.fragment.getResources().getString(R.string.error_connecting_server);
        // Both the fragment's context and its spinner must exist; otherwise nothing is shown or
        // dismissed.
        if (successListener.fragment.context != null && successListener.fragment.progressDialog != null) {
            Toast.makeText(successListener.fragment.context, msg, Toast.LENGTH_LONG)
                    .show();
            successListener.fragment.progressDialog.dismiss();
        }
    }
}
