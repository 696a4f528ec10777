/*
 * Checks UserPreferences against the Robolectric context. Every getter must give its default
 * before anything is stored, stored values must read back, and clearSharedPreferences must bring
 * all defaults back.
 */
package com.brivafen.chaskapp.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The defaults are: no user id, authorization, name or gender; discovery off; preferred gender
     * 3; ages 18 to 60; and "en" as the only language.
     */
    private void assertDefaults() {
        assertNull(UserPreferences.getUserId(context));
        assertNull(UserPreferences.getAuthorization(context));
        assertNull(UserPreferences.getName(context));
        assertNull(UserPreferences.getGender(context));
        assertFalse(UserPreferences.isDiscovering(context));
        assertEquals(3, UserPreferences.getPreferredGender(context));
        assertEquals(18, UserPreferences.getPreferredAgeLow(context));
        assertEquals(60, UserPreferences.getPreferredAgeHigh(context));
        assertEquals(Collections.singletonList("en"), UserPreferences.getPreferredLanguages(context));
    }

    @Test
    public void defaultsComeBackAfterClearing() {
        assertDefaults();

        UserPreferences.storeUserId(context, "u1");
        UserPreferences.storeToken(context, "t1");
        UserPreferences.storeName(context, "Ana");
        UserPreferences.storeGender(context, Contact.Gender.FEMALE);
        UserPreferences.storeDiscovering(context, true);
        UserPreferences.storePreferredGender(context, 1);
        UserPreferences.storePreferredAgeLow(context, 25);
        UserPreferences.storePreferredAgeHigh(context, 40);
        UserPreferences.storePreferredLanguages(context, Arrays.asList("es", "fr"));
        // The token is stored bare and is expected back from getAuthorization with the Bearer
        // prefix.
        assertEquals("Bearer t1", UserPreferences.getAuthorization(context));
        assertEquals(Contact.Gender.FEMALE, UserPreferences.getGender(context));
        assertEquals(Arrays.asList("es", "fr"), UserPreferences.getPreferredLanguages(context));

        // assertDefaults checks a getter for each of the nine keys stored above, so clearing must
        // remove every one of them.
        UserPreferences.clearSharedPreferences(context);
        assertDefaults();
    }
}
