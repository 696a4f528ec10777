/*
 * Runs the profile editing screen: it hosts EditProfileFragment, saves the profile, and offers
 * account deletion and ad consent settings from the options menu. saveProfile asks the fragment
 * for a validated Contact and stores it in the contact field. If the picked image differs from the
 * stored path, it first uploads the image to Firebase Storage, fetches its download URL and puts
 * it on the contact. It then sends the contact to the server, and saveCallback handles the reply.
 * The contact and progressDialog fields are shared between saveProfile and these asynchronous
 * listeners, so they must be set before any request is queued.
 */
package com.brivafen.chaskapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class EditProfileActivity extends OnlineStatusActivity {

    /**
     * Validated form data from the latest save; the upload listeners and saveCallback read it
     * after saveProfile returns, so it must not be replaced while a save is running.
     */
    Contact contact;
    /**
     * A new dialog is created on each save and stays null until the first one; every success or
     * failure path dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Kept in a field, not a local, because the onConsentFormLoaded listener must reach the form
     * built later in the same case.
     */
    ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // With the toolbar installed, this returns its action bar; the up arrow it enables is
        // handled by the default branch of onOptionsItemSelected through super.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView userIdTextView = findViewById(R.id.textViewUserIdContent);
        // Shows the stored user id as plain text; the fragment does not edit it.
        userIdTextView.setText(UserPreferences.getUserId(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);

        // Add debug options to check for testing on user's location.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The debug geography is set on every menu creation, before the EEA check below reads the
        // location state.
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // The privacy item stays visible when the location is in the EEA or still unknown; it is
        // hidden only when the library reports a known location outside it.
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            MenuItem item = menu.findItem(R.id.context_user_profile_privacy_preferences);
            item.setVisible(false);
        }
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle all the menu options.

        switch (item.getItemId()) {

            case R.id.context_user_profile_delete_user:

                // Nothing is sent unless the user confirms; the delete request is issued only from
                // the positive button.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_my_account))
                        .setMessage(getString(R.string.delete_my_account_info))
                        .setPositiveButton(getString(R.string.delete_my_account), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Only the HTTP status decides the outcome; the Boolean body of
                                // the reply is never read.
                                FlukyApi.createService().deleteUserAccount(UserPreferences.getAuthorization(EditProfileActivity.this))
                                        .enqueue(new Callback<Boolean>() {
                                            @Override
                                            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                                                // On a non-2xx reply nothing local is cleared and no
                                                // message is shown; onFailure covers only calls that
                                                // got no reply.
                                                if (response.isSuccessful()) {
                                                    //Borramos bd local de Rooms
                                                    DBHelper.deleteDatabase(EditProfileActivity.this);

                                                    // Delete locally all user data
                                                    UserPreferences.clearSharedPreferences(EditProfileActivity.this);

                                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                    // If MainActivity is already in the back stack, the
                                                    // activities above it, including this one, are
                                                    // removed, so Back cannot return to the deleted
                                                    // account's screens.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Boolean> call, Throwable t) {
                                                // TODO: Check for more specific Exception error
                                                Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.error_connecting_server), Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the dialog; no request is made.
                                return;
                            }
                        })
                        .show();

                // Returning true marks the item as handled, so super is not called for it.
                return true;

            case R.id.context_user_profile_privacy_preferences:

                URL privacyUrl = null;

                try {
                    privacyUrl = new URL("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
                builder.withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d("ChaskActivity", "form loaded");
                        // The consentForm field is set to the built form before load() is called,
                        // so it is already non-null when this callback runs.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d("ChaskActivity", "form opened");
                    }

                    @Override
                    public void onConsentFormClosed() {
                        // Consent form was closed.
                        Log.d("ChaskActivity", "form closed");
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e("ChaskActivity", errorDescription);
                    }
                });

                builder.withPersonalizedAdsOption();
                // Offering both options lets the user pick personalized or non-personalized ads on
                // the form.
                builder.withNonPersonalizedAdsOption();

                consentForm = builder.build();
                // Loading runs asynchronously; the form appears only from onConsentFormLoaded, and
                // a load error is only logged.
                consentForm.load();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a save; the View argument is not used.
     */
    public void saveProfile(View view) {

        //Save profile on server
        EditProfileFragment profileFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.edit_profile_fragment);
        // createContact returns null when any field is invalid, after it has marked those fields
        // with errors, so in that case no dialog or request follows.
        contact = profileFragment.createContact();

        //Is all the data valid
        if (contact != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.saving_profile));
            // The spinner stays up until the upload listeners or saveCallback dismiss it.
            progressDialog.show();

            // See if image has changed
            String profileImagePath = contact.getProfileImagePath();
            String savedPath = UserPreferences.getProfileImagePath(this);
            // An upload happens only when a path exists and differs from the stored one. For
            // example, with a stored path of null or an older path, the new path is uploaded. When
            // the stored path equals the contact's path, or the contact has no path, the else
            // branch saves without uploading.
            if (profileImagePath != null && (savedPath == null || !savedPath.equals(profileImagePath))) {

                // Upload image if updated
                ImageUtils.uploadImageFromPath(profileImagePath, "/" + UserPreferences.getUserId(this) + "/profileImages/")
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed upload ends the save: no server request is sent, and
                                // the stored path stays unchanged.
                                Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.ERROR_CreatingUser), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                // Delete old image on firebase
                                String oldImageURL = UserPreferences.getProfileImageURL(EditProfileActivity.this);
                                // The old URL is read here, before storeProfileImageURL below
                                // overwrites it. Its deletion is best-effort: both listeners are
                                // empty, and the save continues whether or not the delete
                                // succeeds.
                                if (oldImageURL != null) {
                                    FirebaseStorage.getInstance().getReferenceFromUrl(oldImageURL).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                        }
                                    });
                                }

                                // The download URL is requested from the reference the upload
                                // wrote to, and it arrives through a second asynchronous task.
                                Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
                                downloadUrl.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri downloadUri) {

                                        // set image URL to Contact
                                        contact.setProfileImageURL(downloadUri.toString());

                                        // save image Url to Shared preferences
                                        UserPreferences.storeProfileImageURL(EditProfileActivity.this, downloadUri.toString());
                                        // The path is kept only once the image is uploaded, so a
                                        // failed upload is tried again on the next save.
                                        UserPreferences.storeProfileImagePath(EditProfileActivity.this, profileImagePath);

                                        // Send data to server
                                        FlukyApi.updateUser(UserPreferences.getAuthorization(getApplicationContext()), contact).enqueue(saveCallback);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.ERROR_CreatingUser), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        });

            } else {

                // Image has not changed
                FlukyApi.updateUser(UserPreferences.getAuthorization(this), contact).enqueue(saveCallback);
            }
        }
    }

    /**
     * One callback serves both save paths. It relies on the contact field that saveProfile set
     * before queuing the request.
     */
    final Callback<String> saveCallback = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // Only on a 2xx reply are name, gender and birthday copied into preferences, so local
            // data follows what the server accepted.
            if (response.isSuccessful()) {

                // Keep data on shared preferences
                UserPreferences.storeGender(EditProfileActivity.this, contact.getGender());
                UserPreferences.storeName(EditProfileActivity.this, contact.getName());
                UserPreferences.storeUserBirthday(EditProfileActivity.this, contact.getBirthday());

                if (progressDialog != null)
                    progressDialog.dismiss();

                // Return positive result to parent activity
                setResult(RESULT_OK);
                // RESULT_OK tells the caller that the profile changed; finishing closes the form.
                finish();
            } else {
                // Non-2xx replies are wrapped in an HttpException and routed to onFailure, so
                // every error shows the same toast and dismisses the dialog.
                onFailure(call, new HttpException(response));
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // The network call was a failure. Manage it appropriately
            Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.ERROR_CreatingUser), Toast.LENGTH_LONG).show();
            // The null check is needed because this callback can run before any dialog was created
            // for this activity.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward the result to all attached fragments
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null) {
            for (Fragment item : list) {
                if (item != null) {
                    item.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
