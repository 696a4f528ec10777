package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * Jobs 1 to 3 from the app's start: create profile and edit profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends ServerTestSupport {

    /** MainActivity on a fresh install, and the create-profile page it opens. */
    private CreateProfileActivity openCreateProfile(MainActivity main) throws Exception {
        Intent started = shadowOf(main).getNextStartedActivity();
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class, started).setup().get();
        ((ViewPager) activity.findViewById(R.id.create_profile_pager)).setCurrentItem(1);
        waitFor(() -> activity.findViewById(R.id.create_profile_continue_button) != null);
        return activity;
    }

    private static void pickBirthday(Activity activity, int yearsAgo) throws Exception {
        activity.findViewById(R.id.userBirthDayInput).performClick();
        waitFor(() -> ((CreateProfileActivity) activity).getSupportFragmentManager().getFragments().size() > 0);
        DialogFragment picker = (DialogFragment) findFragment(activity, "datePickerFragment");
        DatePicker datePicker = picker.getDialog().findViewById(R.id.datePickerFragment_datePicker);
        Calendar date = Calendar.getInstance();
        datePicker.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(R.id.datePickerFragment_acceptButton).performClick();
    }

    static android.support.v4.app.Fragment findFragment(Activity activity, String tag) {
        for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().getFragments()) {
            android.support.v4.app.Fragment found = fragment.getChildFragmentManager().findFragmentByTag(tag);
            if (found != null) {
                return found;
            }
        }
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void createProfileStoresTheNewUserAndShowsThePages() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        CreateProfileActivity activity = openCreateProfile(mainController.get());

        ((EditText) activity.findViewById(R.id.userNameInput)).setText("Ana");
        activity.findViewById(R.id.discover_female_button).performClick();
        pickBirthday(activity, 30);
        assertEquals("30 years old", ((EditText) activity.findViewById(R.id.userBirthDayInput)).getText().toString());
        activity.findViewById(R.id.create_profile_continue_button).performClick();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String userId = UserPreferences.getUserId(context);
        assertNotNull(UserPreferences.getToken(context));
        assertEquals("Ana", UserPreferences.getName(context));
        assertEquals(Contact.Gender.FEMALE, UserPreferences.getGender(context));
        JsonObject profile = server.profileOf(userId);
        assertEquals("Ana", profile.get("name").getAsString());
        assertEquals("FEMALE", profile.get("gender").getAsString());

        shadowOf(mainController.get()).receiveResult(shadowOf(mainController.get()).peekNextStartedActivity() != null
                ? shadowOf(mainController.get()).getNextStartedActivity() : new Intent(context, CreateProfileActivity.class),
                Activity.RESULT_OK, null);
        waitFor(() -> ((ViewPager) mainController.get().findViewById(R.id.pager)).getAdapter() != null);
        assertEquals(2, ((ViewPager) mainController.get().findViewById(R.id.pager)).getAdapter().getCount());
    }
}
