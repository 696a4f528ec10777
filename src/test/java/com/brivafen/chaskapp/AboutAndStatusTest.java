/*
 * Robolectric tests of the about screen and of the online status that the screens report, run
 * against the server that ServerTestSupport provides. The about test checks the version label, the
 * privacy-policy link intent, and that the licences dialog names every entry in the raw notices
 * file. The status tests act as two users and read each other's status straight from the server
 * with statusOf. The last test only requires that status reports made without a user or a server
 * throw nothing.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The about screen, and the online status the screens report.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndStatusTest extends ServerTestSupport {

    /**
     * Clicks the first view in the window whose text equals the given string resource; if none
     * matches, get(0) throws and the test fails.
     */
    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String statusOf(OwnerInfo asker, OwnerInfo user) throws Exception {
        // Executes the request synchronously as the asker and returns the raw body, e.g. "online"
        // or a millisecond timestamp.
        return FlukyApi.createService().userStatus("Bearer " + asker.getToken(), user.get_id()).execute().body();
    }

    @Test
    public void aboutShowsVersionPrivacyPolicyAndLicences() throws Exception {
        storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Version:2.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        click(about, R.string.about_privacy_policy);
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID", view.getDataString());

        click(about, R.string.about_licenses);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog hosts its WebView as the first child of android.R.id.custom; the HTML checked
        // is whatever it last loaded.
        String html = shadowOf((WebView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // The "\\A" delimiter makes the whole raw resource a single token.
        String notices = new Scanner(context.getResources().openRawResource(R.raw.notices)).useDelimiter("\\A").next();
        Matcher name = Pattern.compile("<name>(.*)</name>").matcher(notices);
        // At least one <name> is required, because the do-while below reads group(1) before
        // calling find again.
        assertTrue(name.find());
        do {
            assertTrue(name.group(1), html.contains(name.group(1)));
        } while (name.find());
    }

    @Test
    public void leavingAScreenShowsTheOtherUserTheLastSeenTime() throws Exception {
        OwnerInfo bo = storeNewUser("Bo", Contact.Gender.MALE, 631152000000L);
        OwnerInfo ana = storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L);
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        ActivityController<ContactsActivity> contacts = buildActivity(ContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> "online".equals(statusOf(bo, ana)));
        // The time is taken before the pause, so the reported last-seen time must fall between
        // this and now.
        long left = System.currentTimeMillis();
        contacts.pause();
        waitFor(() -> !"online".equals(statusOf(bo, ana)));
        // Once Ana leaves, her status is a number, parsed here as epoch milliseconds.
        long lastSeen = Long.parseLong(statusOf(bo, ana));
        assertTrue(left <= lastSeen && lastSeen <= System.currentTimeMillis());

        // Bo's app opens his chat with Ana
        UserPreferences.storeUserId(context, bo.get_id());
        // With Bo's id and token stored, the app under test now acts as Bo.
        UserPreferences.storeToken(context, bo.getToken());
        // Ana's contact and conversation are inserted directly through the DAOs; releaseHelper
        // balances the getHelper call.
        DBHelper db = OpenHelperManager.getHelper(context, DBHelper.class);
        Contact contact = new Contact();
        contact.setName("Ana");
        contact.setServerId(ana.get_id());
        db.getContactDao().create(contact);
        Conversation conversation = new Conversation();
        conversation.setContact(contact);
        db.getConversationDao().create(conversation);
        OpenHelperManager.releaseHelper();
        ActivityController<ChatActivity> chat = buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra(IntentExtras.CONVERSATION_ID, conversation.getId())).setup();
        TextView subtitle = (TextView) chat.get().findViewById(R.id.toolbarSubtitle);
        // The expected text uses the runtime's short time format for lastSeen, so the test does
        // not depend on one time format.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lastSeen));
        waitFor(() -> ("last seen today at " + time).equals(subtitle.getText().toString()));
        // Opening the chat reports Bo as online, which Ana can now see.
        waitFor(() -> "online".equals(statusOf(ana, bo)));
        chat.pause();
        waitFor(() -> statusOf(ana, bo).matches("\\d+"));
    }

    @Test
    public void statusReportsThatFailAreIgnored() throws Exception {
        storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L);
        ActivityController<ContactsActivity> contacts = buildActivity(ContactsActivity.class).setup();
        // account deleted: no user id
        UserPreferences.clearSharedPreferences(context);
        // With preferences cleared, this resume and pause report status with no user id or token.
        contacts.pause().resume();
        // With the server stopped, the next report fails at the network level rather than with an
        // HTTP reply.
        server.stop();
        contacts.pause();
        // The sleep lets the failed request finish, and idling the main looper runs its queued
        // callbacks, where an uncaught exception would fail the test.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }
}
