/*
 * Holds the profile form: a name field, a choice between two genders, a birthday shown as an age,
 * and a cropped square picture. Clicks on these views update the gender, birthdayCalendar, age,
 * profileImageUri and hasProfileImage fields, and createContact later reads them to validate the
 * form and build a Contact for EditProfileActivity. When a stored name exists, the form is
 * prefilled from UserPreferences. Otherwise only the birthday picker's starting date is moved back
 * 18 years. The picture comes back from the crop activity through onActivityResult, and the
 * birthday is applied through setBirthday.
 */
package com.brivafen.chaskapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditProfileFragment extends Fragment {

    /**
     * Set in onAttach and used for preferences, the crop intent and the content resolver, so these
     * calls need the fragment to be attached.
     */
    Context context;
    private View rootView;
    private Contact.Gender gender;
    /**
     * The date passed to the picker as its start value and read by createContact. setBirthday
     * replaces this object with the one passed in.
     */
    Calendar birthdayCalendar = Calendar.getInstance();
    /**
     * 0 means no birthday has been chosen yet; createContact reports it as missing.
     */
    private int age = 0;
    private Uri profileImageUri = null;
    /**
     * True only after a bitmap has loaded from profileImageUri. createContact sends the path only
     * when this is set.
     */
    private boolean hasProfileImage = false;

    /**
     * Holds this fragment so the anonymous click listener can name it as the picker's target,
     * because this inside the listener means the listener.
     */
    Fragment fragment;

    public EditProfileFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    // Inflates the profile form and wires up its inputs
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        fragment = this;

        //Trigger Male/Female click listeners
        FloatingActionButton femaleIcon = rootView.findViewById(R.id.discover_female_button);
        femaleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               setGender(Contact.Gender.FEMALE);
            }
        });
        FloatingActionButton maleIcon = rootView.findViewById(R.id.discover_male_button);
        maleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGender(Contact.Gender.MALE);
            }
        });

        //Trigger profileImage click listeners

        RelativeLayout layout = rootView.findViewById(R.id.profile_picture_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Create URI for the image
                Uri imageUri = ImageUtils.createImageUri(context);

                // Crop settings: guidelines on, square aspect ratio
                CropImage.ActivityBuilder builder = CropImage.activity();
                builder.setGuidelines(CropImageView.Guidelines.ON);
                // A 1:1 ratio keeps every profile picture square.
                builder.setAspectRatio(1, 1);

                Intent cropImageIntent =
                        builder.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                                .setOutputUri(imageUri).getIntent(context);
                // The request code 203 matches the check in onActivityResult, which loads the
                // cropped image.
                startActivityForResult(cropImageIntent, 203);
            }
        });

        // Prepare birthdayPicker Date Picker to be launched whenever EditText input is clicked
        EditText editTextBirthday = rootView.findViewById(R.id.userBirthDayInput);
        editTextBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentLayout = getFragmentManager();
                if (fragmentLayout != null) {
                    FragmentTransaction ft = fragmentLayout.beginTransaction();
                    // The picker opens at the current birthdayCalendar value; for a new user, that
                    // is today moved back 18 years.
                    BirthdayPickerFragment birthdayPickerFragment = BirthdayPickerFragment.newInstance(birthdayCalendar);
                    // The target fragment and request code 1 let the picker send its date back to
                    // this fragment.
                    birthdayPickerFragment.setTargetFragment(fragment, 1);
                    birthdayPickerFragment.show(ft, "datePickerFragment");
                }
            }
        });

        // Presets for editing existing profile
        String name = UserPreferences.getName(context);
        // A stored name decides edit mode. Without one, the user is treated as new and no stored
        // values are read.
        if (name != null) {
            setGender(UserPreferences.getGender(context));
            // This local shadows the field; setBirthday then makes it the field's value and
            // computes age, so a returning user passes the birthday check.
            Calendar birthdayCalendar = Calendar.getInstance();
            birthdayCalendar.setTimeInMillis(UserPreferences.getUserBirthday(context));
            setBirthday(birthdayCalendar);
            TextView textEdit = rootView.findViewById(R.id.userNameInput);
            textEdit.setText(name);

            String profileImagePath = UserPreferences.getProfileImagePath(context);
            if (profileImagePath != null) {
                // The stored path is parsed back into a URI. hasProfileImage becomes true only if
                // loadProfileImage can read it.
                profileImageUri = Uri.parse(profileImagePath);;
                loadProfileImage();
            }

        } else {

            // Default population if new user is created
            int year = birthdayCalendar.get(Calendar.YEAR);
            // If today falls in year Y, the start date moves to the same day in Y-18. age stays 0
            // here because setBirthday is not called, so a new user must still pick a birthday.
            birthdayCalendar.set(Calendar.YEAR, year - 18);
        }
        return rootView;
    }

    private void loadProfileImage() {
        try {
            // The full bitmap is read through the content resolver. On an IOException,
            // hasProfileImage and the displayed image keep their previous state.
            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), profileImageUri);
            ImageView profileImageview = rootView.findViewById(R.id.profile_image_imageView);
            profileImageview.setImageBitmap(imageBitmap);
            hasProfileImage = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Read profileImageView and birthdayPicker inputs and return Contact, keeping setGender as gender;
    public Contact createContact() {

        // Read all inputs into contact fields to save or update

        // Read name and validate no empty
        TextView nameTextview = rootView.findViewById(R.id.userNameInput);
        String name = nameTextview.getText().toString().trim();
        // Every check runs even after one fails, so all invalid fields show their errors at once.
        boolean validatedOK = true;
        //Check not empty
        if (name.equals("")){
            nameTextview.setError(getResources().getString(R.string.create_profile_error_display_name_required));
            validatedOK = false;
        }

        //Check if birthday has been set
        if (age == 0){
            nameTextview = rootView.findViewById(R.id.userBirthDayInput);
            nameTextview.setError(getResources().getString(R.string.create_profile_error_birthday_required));
            validatedOK = false;
        }

        // Check if birthday is in range
        else if (age < 18 || age > 120) {
            nameTextview = rootView.findViewById(R.id.userBirthDayInput);
            nameTextview.setError(getResources().getString(R.string.create_profile_error_birthday_outRange));
            validatedOK = false;
        }

        //Check if gender has been selected
        if (gender == null) {
            nameTextview = rootView.findViewById(R.id.genderEditText);
            nameTextview.setError(getResources().getString(R.string.create_profile_error_gender_required));
            validatedOK = false;
        }

        // null is returned whenever any check failed; the caller treats that as "do not save".
        Contact contact = null;
        //Check data and save it to Contact
        if (validatedOK) {

            // Create Contact containing all data
            contact = new Contact();
            contact.setName(name);
            contact.setGender(gender);
            contact.setBirthday(birthdayCalendar.getTimeInMillis());

            //Write FireBase Android Token
            String token = UserPreferences.getAndroidToken(context);
            // The token is cached in preferences. When none is cached, it is fetched from Firebase
            // and then stored for later saves.
            if (token == null) {
                // Resolve current token and save it
                //Firebase Token
                token = FirebaseInstanceId.getInstance().getToken();
                UserPreferences.storeAndroidToken(context, token);
            }
            contact.setAndroidToken(token);

            // Profile Image
            if (hasProfileImage) {
                // Without a loaded image, no path is set, and EditProfileActivity then skips the
                // upload.
                contact.setProfileImagePath(profileImageUri.toString());
            }

            // Last Updated
            contact.setProfileUpdated(new Date().getTime());
        }

        return contact;
    }

    /**
     * The gender argument must be non-null, because equals is called on it.
     */
    private void setGender(Contact.Gender gender) {

        FloatingActionButton femaleIcon = rootView.findViewById(R.id.discover_female_button);
        FloatingActionButton maleIcon = rootView.findViewById(R.id.discover_male_button);
        TextView femaleTextView = rootView.findViewById(R.id.discover_female_textView);
        TextView maleTextView = rootView.findViewById(R.id.discover_male_textView);

        // Any value other than FEMALE gets the male styling.
        if (gender.equals(Contact.Gender.FEMALE)) {
            // Female set - Paint it pink
            femaleIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.pinkFemale)));
            maleIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGray)));
            femaleTextView.setTypeface(null, Typeface.BOLD);
            maleTextView.setTypeface(null, Typeface.NORMAL);
        } else {
            // Male or both paint it blue
            femaleIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGray)));
            maleIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blueMale)));
            femaleTextView.setTypeface(null, Typeface.NORMAL);
            maleTextView.setTypeface(null, Typeface.BOLD);
        }
        TextView tv = (TextView) rootView.findViewById(R.id.genderEditText);
        // Picking a gender clears the error createContact may have set on this field.
        tv.setError(null);
        this.gender = gender;
    }

    /**
     * The calendar object passed in is kept as the field, not copied.
     */
    public void setBirthday(Calendar birthdayCalendar) {
        this.birthdayCalendar = birthdayCalendar;

        // Show the resulting age in the birthDayInput field
        age = DateUtils.getAge(birthdayCalendar);
        EditText editText = rootView.findViewById(R.id.userBirthDayInput);
        // The field shows the age, not the date; for example, age 25 shows "25" followed by the
        // years-old string.
        editText.setText(String.format(Locale.getDefault(), "%d %s", age,getResources().getString(R.string.create_profile_years_old)));
        editText.setError(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop request is handled here. Other result codes are ignored, except 204, whose
        // result.getError() is logged.
        if (requestCode == 203) {
            // The crop result is read from the intent before the result code is checked.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                profileImageUri = result.getUri();
                loadProfileImage();

            } else if (resultCode == 204) {
                Crashlytics.logException(result.getError());
            }
        }
        // super is called for every request, after the crop case has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
