package com.brivafen.chaskapp;

import android.net.Uri;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Records the image URL on the new contact and sends the updated profile to the server.
 */
final class ProfileImageUrlListener
        implements OnSuccessListener<Uri> {

    final ProfileImageUploadSuccessListener successListener;

    ProfileImageUrlListener(ProfileImageUploadSuccessListener successListener) {
        this.successListener = successListener;
    }

    @Override
    public void onSuccess(Uri downloadUrl) {
        // set download url
        successListener.fragment.newContact.setProfileImageURL(downloadUrl.toString());
        // kept for the edit screen, which deletes the old picture when a new one is saved
        UserPreferences.storeProfileImageURL(successListener.fragment.context, downloadUrl.toString());
        // update user profile on server
        FlukyApi.updateUser(UserPreferences.getAuthorization(successListener.fragment.context), successListener.fragment.newContact)
                .enqueue(successListener.fragment.createUserCallback);
    }

}
