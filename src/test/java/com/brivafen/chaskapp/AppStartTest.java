/*
 * Starts MainActivity under Robolectric and checks where it leads. With no stored user it starts
 * CreateProfileActivity, which shows the welcome and profile fragments. With a stored user it
 * starts nothing and shows the discover and conversations pages. describe() turns each screen into
 * a printed summary that the assertions search.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivafen.chaskapp.dataModel.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


/**
 * The app's start, as the README's start command runs it: the chat server replacement on
 * loopback, MainActivity launched, and what the first screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTestSupport {

    /**
     * Walks the view tree depth-first in child order and collects each non-empty TextView text,
     * including button labels, since Button extends TextView. It skips whole subtrees that are not
     * shown, because isShown is false when the view or any ancestor is hidden.
     */
    static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the activity, its fragments and their visible texts. */
    static String describe(Activity activity) {
        // For example, this yields "MainActivity | DiscoverRootFragment | ConversationsFragment |
        // DiscoverFragment | texts: [...]".
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity) {
            // Fragments are listed in the order the fragment manager holds them; the stored-user
            // assertion depends on that order.
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                screen.append(" | ").append(fragment.getClass().getSimpleName());
            }
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        screen.append(" | texts: ").append(texts);
        // The summary is printed as well as returned, so a run's output shows each screen.
        System.out.println("Screen: " + screen);
        return screen.toString();
    }

    @Test
    public void freshInstallOpensTheCreateProfileFlow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        describe(main);
        // With no stored user, MainActivity's only effect checked here is starting
        // CreateProfileActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), started.getComponent().getClassName());

        CreateProfileActivity createProfile = Robolectric.buildActivity(CreateProfileActivity.class, started).setup().get();
        // Idling the main looper runs the posted work, so the fragments are attached before the
        // screen is described.
        ShadowLooper.idleMainLooper();
        String screen = describe(createProfile);
        assertTrue(screen, screen.contains("WelcomeFragment"));
        assertTrue(screen, screen.contains("CreateProfileFragment"));
    }

    @Test
    public void storedUserSeesDiscoverAndConversationsPages() throws Exception {
        storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String screen = describe(main);

        // A stored user causes no redirect, so no activity was started.
        assertNull(shadowOf(main).getNextStartedActivity());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager opens at its first page.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(screen, screen.contains("DiscoverRootFragment | ConversationsFragment | DiscoverFragment"));
        assertTrue(screen, screen.contains("Discover") && screen.contains("Conversations"));
    }
}
