/*
 * Runs the profile editing screen: it sets up the toolbar with an up arrow, shows the stored
 * user's id and offers a menu for privacy preferences and account deletion. saveProfile hands the
 * save to the EditProfileFragment in the layout and waits for its SaveCallback. A successful save
 * returns RESULT_OK to the caller and closes the screen, while a failure leaves the screen open
 * with a toast.
 */
package com.brivafen.chaskapp.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.brivafen.chaskapp.OnlineStatusActivity;
import com.brivafen.chaskapp.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.crashlytics.android.Crashlytics;

import account.ConsentListener;
import account.ProfileManager;
import account.SaveCallback;

import common.CancelClickListener;
import common.DeleteAccountClickListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;


/**
 * An activity allowing users to edit their profile.
 */
public class EditProfileActivity extends OnlineStatusActivity {

    public static final int DEFAULT_VALUE = 0;

    public ConsentForm consentForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout none is installed here, and getSupportActionBar may then
        // return null, which the next check handles.
        if (toolbar != null) {
            getDelegate().setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView userIdContent = (TextView) findViewById(R.id.textViewUserIdContent);

        // Assumes ProfileManager already holds a user; a null from getUser() would throw
        // NullPointerException here.
        userIdContent.setText(ProfileManager.getInstance(this).getUser().getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);

        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The debug geography is set on the shared ConsentInformation before the location check
        // below reads it.
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        // If on EEA show the privacy preferences option
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            // The item is hidden only when the request location is known to be outside the EEA; an
            // unknown location keeps it shown.
            menu.findItem(R.id.context_user_profile_privacy_preferences).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.context_user_profile_privacy_preferences:
                URL privacyUrl = null;
                // If parsing fails the exception is logged and the builder receives a null URL.
                try {
                    privacyUrl = new URL("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID");
                } catch (MalformedURLException e) {
                    Crashlytics.logException(e);
                }

                final ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
                // Consent choices go to a ConsentListener built around this activity, and the form
                // offers both personalized and non-personalized ads options.
                final ConsentListener coActivity = new ConsentListener(EditProfileActivity.this);
                builder.withListener(coActivity);
                builder.withPersonalizedAdsOption();
                builder.withNonPersonalizedAdsOption();
                // The built form is kept in the public consentForm field so it outlives this
                // method; load() is started here, and nothing in this method shows the form.
                consentForm = builder.build();
                consentForm.load();
                return true;
            case R.id.context_user_profile_delete_user:
                // Deletion waits for confirmation: only the positive button's
                // DeleteAccountClickListener acts, and cancel uses the shared CancelClickListener
                // instance.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

                builder1.setTitle(getString(R.string.delete_my_account));

                builder1.setMessage(getString(R.string.delete_my_account_info));

                builder1.setPositiveButton(getString(R.string.delete_my_account), new DeleteAccountClickListener(this));
                builder1.setNegativeButton(getString(R.string.cancel), CancelClickListener.INSTANCE);
                builder1.show();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onContextItemSelected(item);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
        }
    }

    /**
     * Asks the profile fragment to validate and save the user data, finishing with
     * {@link Activity#RESULT_OK} once it has been saved.
     */
    public void saveProfile(View view) {
        // Throws NullPointerException if the layout holds no fragment with this id, before any
        // validation runs.
        EditProfileFragment editUserFrag = (EditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.edit_profile_fragment);
        Objects.requireNonNull(editUserFrag);
        // An invalid form never calls back, so the screen stays open with the field errors the
        // fragment sets; the View argument is not used.
        editUserFrag.submitProfile(new SaveCallback() {
            @Override
            public void onSuccess() {
                // The result is set before finish() so the calling activity receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                // The screen stays open so the user can retry the save.
                Toast.makeText(EditProfileActivity.this,
                        getResources().getString(R.string.ERROR_CreatingUser),
                        Toast.LENGTH_LONG).show();
            }
        });

    }
}
