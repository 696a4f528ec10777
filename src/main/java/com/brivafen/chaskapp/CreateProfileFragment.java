/*
 * Creates the user's profile on the server. Continue gets a Contact from the child
 * EditProfileFragment, shows a spinner and sends createUser. On success the id, token and profile
 * fields are saved to UserPreferences. Without a profile image the activity finishes with
 * RESULT_OK right away. With one, the image is uploaded, its download URL is fetched, the user is
 * updated with that URL, and createUserCallback finishes. Every failure shows a Toast and
 * dismisses the spinner, leaving the screen open for another try.
 */
package com.brivafen.chaskapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.brivafen.chaskapp.common.ImageUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that allows user to create their profile
 */
public final class CreateProfileFragment extends Fragment {

    /**
     * Captured in onCreateView. The upload and URL listener classes read it, along with
     * progressDialog and newContact, through these package fields.
     */
    Context context;
    /**
     * A new dialog is created on each successful Continue click. The failure paths check it for
     * null before dismissing it.
     */
    ProgressDialog progressDialog;

    /**
     * Holds the submitted contact across the asynchronous chain; ProfileImageUrlListener adds the
     * image URL to it before the update call.
     */
    Contact newContact;

    /**
     * Last step of the image path. onResponse finishes the activity whatever the HTTP status.
     */
    final Callback<String> createUserCallback = new Callback<String>() {
        @Override
        public final void onResponse(Call<String> call, Response<String> response) {
            dismissAndFinish();
        }

        @Override
        public final void onFailure(Call<String> call, Throwable t) {
            String msg = getResources().getString(R.string.ERROR_CreatingUser);
            if (context != null && progressDialog != null) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG)
                        .show();
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Dismisses the spinner first. The activity is finished only if the fragment is still
     * attached.
     */
    public final void dismissAndFinish() {
        progressDialog.dismiss();
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    final Callback<OwnerInfo> ownerInfoCallback = new Callback<OwnerInfo>() {
        @Override
        public final void onResponse(Call<OwnerInfo> call, Response<OwnerInfo> response) {
            // successful HTTP response
            if (response.isSuccessful()) {
                OwnerInfo ownerInfo = response.body();
                if (ownerInfo != null) {
                    // The user id is stored before the upload, because the storage path below is
                    // built from UserPreferences.getUserId.
                    UserPreferences.storeUserId(context, ownerInfo.get_id());
                    UserPreferences.storeToken(context, ownerInfo.getToken());
                    UserPreferences.storeGender(context, newContact.getGender());
                    UserPreferences.storeName(context, newContact.getName());
                    UserPreferences.storeUserBirthday(context, newContact.getBirthday());

                    String profileImagePath = newContact.getProfileImagePath();
                    if (profileImagePath != null) {
                        // The local image path is stored only when the new contact has one.
                        UserPreferences.storeProfileImagePath(getActivity(), profileImagePath);
                        // upload profile image
                        String profileStorageRef = "/" + UserPreferences.getUserId(context) + "/profileImages/";
                        // upload image and set download url
                        ImageUtils
                                .uploadImageFromPath(profileImagePath, profileStorageRef)
                                .addOnFailureListener(new ProfileImageUploadFailureListener(CreateProfileFragment.this))
                                .addOnSuccessListener(new ProfileImageUploadSuccessListener(CreateProfileFragment.this));
                    } else {
                        // No image, so there is nothing to upload and profile creation is done.
                        dismissAndFinish();
                    }
                } else {
                    // A successful status with an empty body counts as a failed user creation.
                    String msg = getResources().getString(R.string.ERROR_CreatingUser);
                    if (context != null && progressDialog != null) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG)
                                .show();
                        progressDialog.dismiss();
                    }
                }
            } else {
                // An unsuccessful HTTP status shows the connection error rather than the creation
                // error.
                String msg = getResources().getString(R.string.error_connecting_server);
                if (context != null && progressDialog != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG)
                            .show();
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public final void onFailure(Call<OwnerInfo> call, Throwable t) {
            String msg = getResources().getString(R.string.error_connecting_server);
            if (context != null && progressDialog != null) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG)
                        .show();
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_create_profile, container, false);

        context = getContext();

        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (myToolbar != null) {
            myToolbar.setTitle(R.string.create_profile_title);
        }

        Button continueButton = (Button) rootView.findViewById(R.id.create_profile_continue_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // continue button
                EditProfileFragment editProfileFragment =
                        (EditProfileFragment) getChildFragmentManager()
                                .findFragmentById(R.id.create_profile_fragment);
                // A null contact sends no request and shows no spinner.
                newContact = editProfileFragment.createContact();
                if (newContact != null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(context.getString(R.string.creating_profile));
                    // The spinner stays up until one of the callbacks or upload listeners
                    // dismisses it.
                    progressDialog.show();

                    // send contact to server
                    FlukyApi.createService().createUser(newContact).enqueue(ownerInfoCallback);
                }
            }
        });
        return rootView;
    }
}
