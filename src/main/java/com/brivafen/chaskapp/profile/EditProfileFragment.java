/*
 * Runs the profile form: onCreateView fills it from the user held by ProfileManager and wires each
 * control to a ProfileClickListener, while showBirthday, updateGenderButtons and onActivityResult
 * keep the chosen birthday, age, gender and image in fields. submitProfile checks those fields,
 * copies the values onto user and then either starts an image upload or calls updateUserOnServer
 * directly. userCallback ends the save: on success it stores user through ProfileManager, and in
 * both outcomes it dismisses the progress dialog and reports to submitCallback, which
 * submitProfile sets before any request starts.
 */
package com.brivafen.chaskapp.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;

import com.brivafen.chaskapp.R;
import com.brivafen.chaskapp.dataModel.ChaskUser;
import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.FlukyServerService;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import account.ProfileClickListener;
import account.ProfileManager;
import account.SaveCallback;

import common.ImageUploadCallback;

import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import upload.ImageUploader;


/**
 * A {@link Fragment} that presents a user data entry interface. The user can edit their name,
 * birthday, gender and an optional profile image.
 */

public class EditProfileFragment extends Fragment{

    public static final int DEFAULT_VALUE = 0;


    /**
     * userCallback reports through this, so it must be set by submitProfile before a server
     * response arrives.
     */
    public SaveCallback submitCallback;


    public ProgressDialog progressDialog;

    public ChaskUser user;
    public Calendar birthday = Calendar.getInstance();
    public Contact.Gender gender;
    /**
     * Stays 0 until showBirthday runs; submitProfile treats 0 as no birthday chosen.
     */
    public int age = DEFAULT_VALUE;
    public Uri imageUri = null;

    public View rootView;
    public Fragment hostFragment;

    /**
     * Set when a crop succeeds; decides whether submitProfile uploads an image before the server
     * update.
     */
    public boolean imageChanged = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        hostFragment = this;


        FloatingActionButton maleButton = (FloatingActionButton) rootView.findViewById(R.id.discover_male_button);
        maleButton.setOnClickListener(new ProfileClickListener(this, 1));

        FloatingActionButton femaleButton = (FloatingActionButton) rootView.findViewById(R.id.discover_female_button);
        femaleButton.setOnClickListener(new ProfileClickListener(this, 0));

        RelativeLayout awsPickerButton = rootView.findViewById(R.id.profile_picture_layout);
        awsPickerButton.setOnClickListener(new ProfileClickListener(this, 2));

        EditText simpleEditText = (EditText) rootView.findViewById(R.id.userBirthDayInput);
        simpleEditText.setOnClickListener(new ProfileClickListener(this, 3));

        // A null user means nothing is stored yet, and the form then starts empty.
        user = ProfileManager.getInstance(getContext()).getUser();

        if (user != null) {
            String userName = user.getName();
            Contact.Gender genderEnum = user.getGender();
            // Sets both the button styles and the gender field, so a stored gender passes
            // validation without being picked again.
            updateGenderButtons(genderEnum);
            if (user.getBirthday() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(user.getBirthday());
                // showBirthday also sets age, so a stored birthday passes the age check unedited.
                showBirthday(cal);
            }

            ((TextView) rootView.findViewById(R.id.userNameInput)).setText(userName);

            String imageUrl = user.getProfileImageURL();
            // A null URL leaves the layout's own image in place.
            if (imageUrl != null) {
                loadProfileImage(imageUrl);
            }
        }else{
            int year = birthday.get(Calendar.YEAR);
            // Moves the default birthday 18 years back with month and day unchanged; age stays 0,
            // so a birthday must still be picked before saving.
            birthday.set(Calendar.YEAR , year - 18);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a save still in progress from leaving the spinner showing once the
        // fragment is gone.
        hideProgressDialog();
        super.onDestroy();
    }

    public final void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }



    /**
     * Validates the form and, when it is valid, uploads a changed profile image
     * or directly saves the user on the server.
     */
    public void submitProfile(SaveCallback callback) {
        this.submitCallback = callback;
        boolean formValidationTest = true;

        String name = ((TextView) rootView.findViewById(R.id.userNameInput)).getText().toString().trim();


        // The name is trimmed first, so a name of only spaces counts as empty.
        if (name.equals("")) {
            ((TextView) rootView.findViewById(R.id.userNameInput)).setError(getResources().getString(R.string.create_profile_error_display_name_required));
            formValidationTest = false;
        }
        // Every check runs so all bad fields show errors at once. With age still 0 both this check
        // and the next fail, and the out-of-range message, set last, is the one left on the field.
        if (age == DEFAULT_VALUE){
            ((TextView) rootView.findViewById(R.id.userBirthDayInput)).setError(getResources().getString(R.string.create_profile_error_birthday_required));
            formValidationTest = false;
        }
        // The accepted range is 18 to 120 inclusive: 17 or 121 fail, 18 and 120 pass.
        if (age < 18 || age > 120 ){
            ((TextView) rootView.findViewById(R.id.userBirthDayInput)).setError(getResources().getString(R.string.create_profile_error_birthday_outRange));
            formValidationTest = false;
        }
        if (gender == null) {
            ((TextView) rootView.findViewById(R.id.genderEditText)).setError(getResources().getString(R.string.create_profile_error_gender_required));
            formValidationTest = false;
        }
        if (formValidationTest) {
            // A new spinner is made for each valid submit and dismissed by userCallback through
            // hideProgressDialog.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.saving_profile));
            progressDialog.show();
            // The edited values are put on the user before the upload or save, so the request
            // carries them. Without a stored user they make a new one.
            if (user == null) {
                user = new ChaskUser();
            }
            // These writes change the in-memory user even if the request later fails;
            // ProfileManager.saveUser runs only on success.
            user.setName(name);
            user.setGender(gender);
            user.setBirthday(birthday.getTime());
            if (imageChanged) {
                // The upload's outcome goes to an ImageUploadCallback built around this fragment,
                // not to userCallback directly.
                ImageUploader uploadImage = new ImageUploader(getContext());
                uploadImage.callback = new ImageUploadCallback(this);
                uploadImage.upload();
            }else {
                updateUserOnServer();
            }

        }

    }

    public final void updateGenderButtons(Contact.Gender gender) {
        // A null gender is ignored: buttons, error and this.gender keep their state.
        if (gender != null) {

            FloatingActionButton femaleButton = (FloatingActionButton) rootView.findViewById(R.id.discover_female_button);
            FloatingActionButton maleButton = (FloatingActionButton) rootView.findViewById(R.id.discover_male_button);
            TextView femaleText =(TextView) rootView.findViewById(R.id.discover_female_textView);
            TextView maleText =(TextView) rootView.findViewById(R.id.discover_male_textView);
            // Only FEMALE gets the female styling; every other value highlights the male button.
            if (gender.equals(Contact.Gender.FEMALE)) {
                femaleButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.pinkFemale)));
                maleButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGray)));
                femaleText.setTypeface(null, Typeface.BOLD);
                maleText.setTypeface(null, Typeface.NORMAL);
            }else{
                maleButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blueMale)));
                femaleButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGray)));
                maleText.setTypeface(null, Typeface.BOLD);
                femaleText.setTypeface(null, Typeface.NORMAL);
            }
            ((TextView) rootView.findViewById(R.id.genderEditText)).setError(null);
            this.gender = gender;
        }
    }

    public void showBirthday(Calendar cal) {
        // Keeps the passed Calendar object itself, so later changes the caller makes to it also
        // change the birthday sent on save.
        birthday = cal;
        this.age = DateUtils.getAge(cal);
        EditText editText = (EditText) rootView.findViewById(R.id.userBirthDayInput);
        // Shows the age rather than the date, e.g. an age of 25 appears as 25 followed by the
        // years-old string.
        editText.setText(String.format(Locale.getDefault(), "%d %s", age, getResources().getString(R.string.create_profile_years_old)));
        editText.setError(null);
        }





    public final void loadProfileImage(String url) {
        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profile_image_imageView);
        // Used for both remote URLs and the local crop Uri string; no completion callback is
        // given.
        Picasso.get().load(url).into(profileImageView, null);
    }

    public final void updateUserOnServer() {
        // A new service is created for each update; the request carries the stored authorization
        // and the whole user, runs asynchronously, and its result goes to userCallback.
        FlukyServerService API = FlukyApi.createService();
        API.updateUser(UserPreferences.getAuthorization(getContext()), user).enqueue(userCallback) ;
    }


    public final Callback<String> userCallback = new Callback<String>() {
        @Override
        public void onFailure(Call<String> call, Throwable e) {
            // Transport failure or error status: the toast is shown here, and the host is also told
            // through onFailure.
            Toast.makeText(getContext(),
                    getResources().getString(R.string.ERROR_CreatingUser),
                    Toast.LENGTH_LONG).show();
            hideProgressDialog();
            submitCallback.onFailure(e);
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // isSuccessful covers codes 200 to 299; only then is the user saved locally, before
            // the host is told.
            if (response.isSuccessful()) {
                ProfileManager profileManager = ProfileManager.getInstance(getContext());
                profileManager.saveUser(user);
                hideProgressDialog();
                submitCallback.onSuccess();
            } else {
                // Wrapping the response in HttpException sends error statuses, e.g. 500, through
                // onFailure so they get the same toast, dialog dismissal and callback.
                onFailure(call, new HttpException(response));
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 203: image crop request, 204: crop error result
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // Only RESULT_OK changes the image; a cancelled crop keeps the previous imageUri and
            // imageChanged.
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.getUri();
                loadProfileImage(imageUri.toString());
                imageChanged = true;
            } else if (resultCode == 204) {
                Exception error = result.getError();
                // Crop errors are only logged; nothing is shown to the user.
                Crashlytics.logException(error);
            }
        }
        // Runs for every request code, including 203, so other results still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }



}
