/*
 * Exercises the profile screens from MainActivity against the loopback chat server: creating a
 * profile with a cropped picture, form checks that must send nothing, editing with a rejected and
 * then an accepted token, replacing the stored picture, deleting the account and opening the
 * privacy consent. Screens are reached the way the app reaches them, by taking the intent a
 * running activity started and building the next activity from it. The helpers share the inherited
 * context and server, and the picture and birthday helpers expect a screen that shows the profile
 * form.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Create profile and edit profile from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestSupport {

    private static final long BIRTHDAY = 631152000000L;

    /** MainActivity on a fresh install, and the create-profile page it opens. */
    private CreateProfileActivity openCreateProfile() throws Exception {
        // With no user stored, MainActivity starts the create-profile screen; that started intent
        // builds the activity returned here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class, started).setup().get();
        ((ViewPager) activity.findViewById(R.id.create_profile_pager)).setCurrentItem(1);
        waitFor(() -> activity.findViewById(R.id.create_profile_continue_button) != null);
        return activity;
    }

    /** Picks the birthday of someone yearsAgo old in BirthdayPickerFragment; returns its picker. */
    private static DatePicker pickBirthday(FragmentActivity activity, int yearsAgo) throws Exception {
        activity.findViewById(R.id.userBirthDayInput).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        DialogFragment picker = null;
        // The picker may be shown from a fragment's child manager or straight from the activity;
        // the loop keeps the first child-manager match, and the activity's own manager is the
        // fallback. If neither holds it, the next use throws NullPointerException.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            picker = picker != null ? picker : (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("datePickerFragment");
        }
        if (picker == null) {
            picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePickerFragment");
        }
        DatePicker datePicker = picker.getDialog().findViewById(R.id.datePickerFragment_datePicker);
        Calendar date = Calendar.getInstance();
        // Today's month and day with the year moved back by yearsAgo give an exact age, so a value
        // of 30 shows as 30 years old.
        datePicker.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(R.id.datePickerFragment_acceptButton).performClick();
        return datePicker;
    }

    /** Taps the profile picture, lets the cropper take a new picture, and hands its result back. */
    private void cropPicture(FragmentActivity activity) throws Exception {
        activity.findViewById(R.id.profile_picture_layout).performClick();
        // The picture tap starts the cropper, and the activity the cropper starts in turn is
        // answered with RESULT_OK and the Uri of a new PNG file.
        Intent cropIntent = shadowOf(activity).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        File picture = new File(context.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 80x60 blank bitmap, written as PNG, serves as the newly taken picture.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The cropper must have finished with RESULT_OK; its result intent is then returned to the
        // profile screen as the answer to cropIntent.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    private File storedFile(String url) {
        // Stored picture URLs carry a local file path, so an upload or a removal can be checked on
        // disk.
        return new File(Uri.parse(url).getPath());
    }

    @Test
    public void createProfileWithPictureStoresTheUserAndUploadsThePicture() throws Exception {
        CreateProfileActivity activity = openCreateProfile();
        ((EditText) activity.findViewById(R.id.userNameInput)).setText("Ana");
        activity.findViewById(R.id.discover_female_button).performClick();
        DatePicker datePicker = pickBirthday(activity, 30);
        // After picking, the birthday field shows the age rather than the date.
        assertEquals("30 years old", ((EditText) activity.findViewById(R.id.userBirthDayInput)).getText().toString());
        Calendar now = Calendar.getInstance();
        // The picker only allows ages from 18 to 120, checked by the years of its max and min
        // dates.
        assertEquals(now.get(Calendar.YEAR) - 18, yearOf(datePicker.getMaxDate()));
        assertEquals(now.get(Calendar.YEAR) - 120, yearOf(datePicker.getMinDate()));
        cropPicture(activity);
        activity.findViewById(R.id.create_profile_continue_button).performClick();

        // Continue sends the profile and the picture; once the screen has finished with RESULT_OK,
        // the id, token, name and gender must be stored locally and the server must hold the name
        // and picture URL.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String userId = UserPreferences.getUserId(context);
        assertNotNull(UserPreferences.getToken(context));
        assertEquals("Ana", UserPreferences.getName(context));
        assertEquals(Contact.Gender.FEMALE, UserPreferences.getGender(context));
        assertEquals("Ana", server.profileOf(userId).get("name").getAsString());
        String url = server.profileOf(userId).get("profileImageURL").getAsString();
        // The picture is stored under the user's own id, in its profileImages folder, and the same
        // URL is kept in the preferences.
        assertTrue(url, url.contains("/" + userId + "/profileImages/"));
        assertTrue(storedFile(url).exists());
        assertEquals(url, UserPreferences.getProfileImageURL(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a user stored, MainActivity starts no other screen and its pager shows two pages.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    private static int yearOf(long millis) {
        // Uses the default time zone, as the picker's Calendar does, so the years compared match.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }

    @Test
    public void invalidFormShowsItsErrorsAndSendsNothing() throws Exception {
        CreateProfileActivity activity = openCreateProfile();
        ((EditText) activity.findViewById(R.id.userNameInput)).setText("   ");
        activity.findViewById(R.id.create_profile_continue_button).performClick();
        assertNotNull(((TextView) activity.findViewById(R.id.userNameInput)).getError());
        assertEquals(context.getString(R.string.create_profile_error_birthday_required),
                ((TextView) activity.findViewById(R.id.userBirthDayInput)).getError());
        assertNotNull(((TextView) activity.findViewById(R.id.genderEditText)).getError());

        Calendar tooYoung = Calendar.getInstance();
        tooYoung.add(Calendar.YEAR, -10);
        // The form is a child of the second fragment; its birthday is set directly to ten years
        // ago, below the lowest allowed age.
        EditProfileFragment form = (EditProfileFragment) ((CreateProfileFragment) activity.getSupportFragmentManager()
                .getFragments().get(1)).getChildFragmentManager().findFragmentById(R.id.create_profile_fragment);
        form.setBirthday(tooYoung);
        // Choosing a gender clears that field's error, while the birthday error changes to out of
        // range.
        activity.findViewById(R.id.discover_male_button).performClick();
        activity.findViewById(R.id.create_profile_continue_button).performClick();
        assertEquals(context.getString(R.string.create_profile_error_birthday_outRange),
                ((TextView) activity.findViewById(R.id.userBirthDayInput)).getError());
        assertNull(((TextView) activity.findViewById(R.id.genderEditText)).getError());

        // A pause and then one looper run give any request sent by mistake time to come back; the
        // screen must still be open and no user id stored.
        Thread.sleep(200);
        waitFor(() -> true);
        assertFalse(activity.isFinishing());
        assertNull(UserPreferences.getUserId(context));
    }

    private EditProfileActivity openEditProfile() throws Exception {
        // Needs a stored user, as storeNewUser provides; the started intent of the edit-profile
        // menu item builds the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EditProfileActivity.class, started).setup().get();
    }

    @Test
    public void editProfileShowsTheStoredProfileAndSavesTheChanges() throws Exception {
        String userId = storeNewUser("Ana", Contact.Gender.FEMALE, BIRTHDAY).get_id();
        EditProfileActivity activity = openEditProfile();
        // The form is filled from the stored user, with the id shown and the birthday given as an
        // age.
        assertEquals(userId, ((TextView) activity.findViewById(R.id.textViewUserIdContent)).getText().toString());
        assertEquals("Ana", ((TextView) activity.findViewById(R.id.userNameInput)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.userBirthDayInput)).getText().toString().endsWith("years old"));

        ((EditText) activity.findViewById(R.id.userNameInput)).setText("Anabel");
        activity.findViewById(R.id.discover_male_button).performClick();
        String token = UserPreferences.getToken(context);
        // An unknown token makes the server refuse the save: the progress dialog closes and the
        // create-user error toast appears while the screen stays open.
        UserPreferences.storeToken(context, "unknown");
        activity.saveProfile(null);
        waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals(context.getString(R.string.ERROR_CreatingUser), ShadowToast.getTextOfLatestToast());
        // With the real token back, the same edits are saved and the screen finishes with
        // RESULT_OK.
        UserPreferences.storeToken(context, token);
        activity.saveProfile(null);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Anabel", UserPreferences.getName(context));
        assertEquals(Contact.Gender.MALE, UserPreferences.getGender(context));
        assertEquals("Anabel", server.profileOf(userId).get("name").getAsString());
        // No picture was picked, so the server profile has no picture URL.
        assertFalse(server.profileOf(userId).has("profileImageURL"));
    }

    @Test
    public void aNewPictureReplacesTheOldOneAndAnUnchangedOneIsNotUploadedAgain() throws Exception {
        String userId = storeNewUser("Ana", Contact.Gender.FEMALE, BIRTHDAY).get_id();
        EditProfileActivity first = openEditProfile();
        cropPicture(first);
        // the storage cannot make the pictures' folder: the next save uploads again
        File folder = new File(context.getFilesDir(), "firebase-storage/" + userId + "/profileImages");
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        first.saveProfile(null);
        waitFor(() -> !first.progressDialog.isShowing());
        // Once the blocking file is gone, saving again uploads the same picture and finishes.
        assertTrue(folder.delete());
        first.saveProfile(null);
        waitFor(first::isFinishing);
        String firstUrl = server.profileOf(userId).get("profileImageURL").getAsString();
        assertEquals(firstUrl, UserPreferences.getProfileImageURL(context));

        EditProfileActivity unchanged = openEditProfile();
        unchanged.saveProfile(null);
        waitFor(unchanged::isFinishing);
        // Saving with the picture unchanged leaves only the first file in the folder.
        assertEquals(1, storedFile(firstUrl).getParentFile().list().length);

        EditProfileActivity second = openEditProfile();
        cropPicture(second);
        second.saveProfile(null);
        waitFor(second::isFinishing);
        String secondUrl = server.profileOf(userId).get("profileImageURL").getAsString();
        assertTrue(storedFile(secondUrl).exists());
        // The new picture is uploaded and the old file is removed.
        assertFalse(storedFile(firstUrl).exists());
    }

    @Test
    public void deleteAccountForgetsTheUserAndStartsOver() throws Exception {
        String userId = storeNewUser("Ana", Contact.Gender.FEMALE, BIRTHDAY).get_id();
        EditProfileActivity activity = openEditProfile();
        shadowOf(activity).clickMenuItem(R.id.context_user_profile_delete_user);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait peeks, so the started intent stays queued for the next line to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The server profile, the stored user id and the local database file must all be gone.
        assertNull(server.profileOf(userId));
        assertNull(UserPreferences.getUserId(context));
        assertFalse(context.getDatabasePath("fluky.db").exists());

        // Started from that intent, MainActivity finds no user and opens the create-profile
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(CreateProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPreferencesShowTheConsentForm() throws Exception {
        storeNewUser("Ana", Contact.Gender.FEMALE, BIRTHDAY);
        EditProfileActivity activity = openEditProfile();
        shadowOf(activity).clickMenuItem(R.id.context_user_profile_privacy_preferences);
        // The only check: waitFor fails the test if no dialog is showing within five seconds.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
