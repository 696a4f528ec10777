/*
 * Second step of the profile image chain. After the upload succeeds it requests the uploaded
 * file's download URL. It passes itself to both URL listeners, which reach CreateProfileFragment
 * through its fragment field.
 */
package com.brivafen.chaskapp;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;

final class ProfileImageUploadSuccessListener implements OnSuccessListener<UploadTask.TaskSnapshot> {

    final CreateProfileFragment fragment;

    ProfileImageUploadSuccessListener(final CreateProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot aSnapshot) {
        // Get a URL to the uploaded content
        aSnapshot.getStorage().getDownloadUrl()
                .addOnFailureListener(new ProfileImageUrlFailureListener(this))
                .addOnSuccessListener(new ProfileImageUrlListener(this));
    }
}
