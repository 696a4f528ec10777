/*
 * Drives the Discover page of MainActivity: the search form with its gender buttons, age RangeBar
 * and languages dialog, the loading screen shown while a search runs, and its cancel button.
 * Preferences stored through UserPreferences decide which screen open lands on and what the form
 * shows, and the inherited server handle checks whether searches reach it or pair users. search
 * also answers for the system permission dialog, granting the location request and passing its
 * result back to the activity. storeContacts stores conversations to vary how many contacts exist
 * before a search.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.common.LanguageList;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.Search;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.edmodo.rangebar.RangeBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;

/** Discover from the app's start: search form, loading screen and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends ServerTestSupport {

    /**
     * A birthday about 30 years back, shared by Ana and every man made here.
     */
    private static final long BORN = System.currentTimeMillis() - 30 * 365L * 86400000;
    private static final int SEARCH = R.id.discoverButton, CANCEL = R.id.discover_loading_cancel_button,
            AGES = R.id.discover_ageRange_textView;
    /**
     * Kept so a test can pause, stop and destroy the activity and then open a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The app leaves database helpers acquired; each test gets its own database. */
    private String ana() throws Exception {
        return storeNewUser("Ana", Contact.Gender.FEMALE, BORN).get_id();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Either the form or the loading screen appears, depending on whether a running search is
        // stored.
        waitFor(() -> main.findViewById(SEARCH) != null || main.findViewById(CANCEL) != null);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void await(int id) throws Exception {
        waitFor(() -> view(id) != null);
    }

    private int color(int id) {
        return ContextCompat.getColor(context, id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private DiscoverFragment form() {
        return (DiscoverFragment) main.getSupportFragmentManager().findFragmentById(R.id.discover_root_frameLayout);
    }

    private AlertDialog languagesDialog() {
        click(R.id.discover_languages_relativeLayout);
        // The dialog is shown through the main looper, so the looper is idled before the dialog is
        // read.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(AlertDialog dialog, String language) {
        // Positions follow LanguageList's sorted display names, so a name finds the row the dialog
        // lists it on.
        int position = LanguageList.getInstance(dialog.getContext()).sortedDisplayNames.indexOf(language);
        // performItemClick toggles the check at that position as a tap would.
        dialog.getListView().performItemClick(null, position, position);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Searches; a permission request is granted, its result handed back as the system does. */
    private void search() throws Exception {
        click(SEARCH);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Null when no permission was asked for.
        if (request != null) {
            // Fragment requests carry extra bits above the low 16, so masking with 0xffff recovers
            // DiscoverFragment's own code.
            assertEquals(DiscoverFragment.LOCATION_PERMISSION_REQUEST, request.requestCode & 0xffff);
            shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
            // new int[2] is all zeros, which is PERMISSION_GRANTED, one result per requested
            // permission.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        }
    }

    private static Contact man(String name) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setGender(Contact.Gender.MALE);
        contact.setBirthday(BORN);
        return contact;
    }

    /** What a pushed new contact leaves: the contact and its conversation. */
    private Conversation storeContacts(int count) throws Exception {
        DBHelper db = OpenHelperManager.getHelper(context, DBHelper.class);
        Conversation conversation = null;
        for (int i = 0; i < count; i++) {
            conversation = new Conversation();
            conversation.setContact(man("Bea"));
            // Marked new and stamped now, as a pushed contact would be.
            conversation.setNewConv(true);
            conversation.setCreationTimeStamp(new Date());
            db.getContactDao().create(conversation.getContact());
            db.getConversationDao().create(conversation);
        }
        // Released at once so each getHelper here is matched.
        OpenHelperManager.releaseHelper();
        // Returns the last conversation stored, or null for a count of 0.
        return conversation;
    }

    @Test
    public void searchReachesTheServerAndCancelWithdrawsIt() throws Exception {
        String ana = ana();
        open();
        // Gender preference codes: female 2, anyone 3, male 1.
        click(R.id.discover_female_button);
        assertEquals(2, UserPreferences.getPreferredGender(context));
        click(R.id.discover_anyone_button);
        assertEquals(3, UserPreferences.getPreferredGender(context));
        click(R.id.discover_male_button);
        assertEquals(1, UserPreferences.getPreferredGender(context));
        // The chosen gender's button is tinted blue, and the others turn gray.
        assertEquals(color(R.color.blueMale), view(R.id.discover_male_button).getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.lightGray), view(R.id.discover_anyone_button).getBackgroundTintList().getDefaultColor());
        ((RangeBar) view(R.id.discover_ages_rangeBar)).setThumbIndices(7, 17); // as a drag ends
        AlertDialog dialog = languagesDialog();
        tap(dialog, "Spanish");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // English was checked already, so the summary lists both languages.
        assertEquals("English, Spanish", text(R.id.discover_language_content_textView));

        search();
        await(CANCEL);
        // A running search is stored as a preference, which decides what open lands on after a
        // restart.
        assertTrue(UserPreferences.isDiscovering(context));
        click(CANCEL);
        await(SEARCH);
        assertFalse(UserPreferences.isDiscovering(context));

        // Ben's search fits Ana's but waits: hers was withdrawn
        OwnerInfo ben = FlukyApi.createService().createUser(man("Ben")).execute().body();
        // Ben wants a woman up to 60 who speaks Spanish, which Ana fits.
        Search wish = new Search();
        wish.setGender(2);
        wish.setAgeMax(60);
        wish.setLanguages(Arrays.asList("es"));
        FlukyApi.createService().createConversation("Bearer " + ben.getToken(), wish).execute();
        // No partner, since Ana's search is withdrawn.
        assertNull(server.partnerOf(ben.get_id()));

        // the new form keeps her choices; its search pairs them
        assertEquals("25 to 35 years", text(AGES));
        // Searching again from the same form puts her back, and the server pairs her with Ben.
        search();
        await(CANCEL);
        assertEquals(ben.get_id(), server.partnerOf(ana));
    }

    @Test
    public void storedAgesComeBackAsTicksAndTicksGoOutAsAges() throws Exception {
        ana();
        UserPreferences.storePreferredAgeLow(context, 25);
        UserPreferences.storePreferredAgeHigh(context, 35);
        open();
        RangeBar bar = (RangeBar) view(R.id.discover_ages_rangeBar);
        // Tick is age minus 18: 25 gives 7 and 35 gives 17.
        assertEquals(7, bar.getLeftIndex());
        assertEquals(17, bar.getRightIndex());
        assertEquals("25 to 35 years", text(AGES));
        // The connecting line between the thumbs takes the primary color.
        assertEquals(color(R.color.colorPrimary), (int) ReflectionHelpers.getField(bar, "mConnectingLineColor"));
        // Tick 42 is age 60, shown as 60+ and stored as 60.
        bar.setThumbIndices(7, 42);
        assertEquals("25 to 60+ years", text(AGES));
        assertEquals(60, UserPreferences.getPreferredAgeHigh(context));
        // Ticks 2 and 12 give ages 20 and 30.
        form().updateAgeRange(12, 2);
        assertEquals("20 to 30 years", text(AGES));

        // stored ages off the bar fall back to the whole range
        UserPreferences.storePreferredAgeLow(context, 10);
        UserPreferences.storePreferredAgeHigh(context, 99);
        open();
        bar = (RangeBar) view(R.id.discover_ages_rangeBar);
        assertEquals(0, bar.getLeftIndex());
        assertEquals(42, bar.getRightIndex());
        assertEquals(18, UserPreferences.getPreferredAgeLow(context));
    }

    @Test
    public void languagesDialogChecksTheStoredOnesAndAcceptsOnlyAChoice() throws Exception {
        ana();
        UserPreferences.storePreferredLanguages(context, Arrays.asList("fr", "de"));
        open();
        AlertDialog dialog = languagesDialog();
        Button accept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // French and German
        assertEquals("{4=true, 5=true}", dialog.getListView().getCheckedItemPositions().toString());
        // Unchecking French leaves German, so accept stays enabled.
        tap(dialog, "French");
        assertTrue(accept.isEnabled());
        // With no language checked, accept is disabled and its text turns gray.
        tap(dialog, "German");
        assertFalse(accept.isEnabled());
        assertEquals(Color.GRAY, accept.getCurrentTextColor());
        tap(dialog, "Italian");
        assertTrue(accept.isEnabled());
        // Cancel keeps the stored fr and de and their summary.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("fr", "de"), UserPreferences.getPreferredLanguages(context));
        assertEquals("French, German", text(R.id.discover_language_content_textView));
    }

    @Test
    public void searchNeedsATokenAndAReachableServer() throws Exception {
        ana();
        // Without a token the error toast shows at once and the button stays enabled.
        UserPreferences.storeToken(context, null);
        open();
        search();
        String error = main.getString(R.string.error_connecting_server);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(view(SEARCH).isEnabled());

        // An unknown token is refused, so the search ends with another toast and no search stored
        // as running.
        UserPreferences.storeToken(context, "unknown");
        search();
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertTrue(view(SEARCH).isEnabled() && !UserPreferences.isDiscovering(context));

        // ana is called again, so the searches below run with a new user's token.
        ana();
        server.stop();
        // Clears earlier toasts so the wait below can only pass on the new error.
        ShadowToast.reset();
        search();
        // The button is disabled while the call is pending and enabled again once it fails.
        assertFalse(view(SEARCH).isEnabled());
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(SEARCH).isEnabled());
    }

    @Test
    public void theInterstitialIsAskedForOnlyWithMoreThanTwoContacts() throws Exception {
        ana();
        // Two contacts, which is not more than two.
        storeContacts(2);
        open();
        DiscoverFragment form = form();
        search();
        await(CANCEL);
        // No listener on the ad means the interstitial was never asked for.
        assertNull(ReflectionHelpers.getField(form.interstitialAd, "adListener"));

        // A third contact, stored while the search runs, is counted at the next search.
        storeContacts(1);
        click(CANCEL);
        await(SEARCH);
        form = form();
        search();
        await(CANCEL);
        // The listener set on the ad holds the very fragment that asked for it.
        assertSame(form, ((InterstitialAdListener) ReflectionHelpers.getField(form.interstitialAd, "adListener")).fragment);
    }

    @Test
    public void loadingScreenSurvivesARestartAndANewContactEndsIt() throws Exception {
        ana();
        open();
        search();
        await(CANCEL);
        // Destroys the activity mid-search; the stored flag brings the loading screen back on the
        // next open.
        controller.pause().stop().destroy();
        open();
        // Cancel with an unknown token fails and then re-enables the button.
        UserPreferences.storeToken(context, "unknown");
        click(CANCEL);
        waitFor(() -> view(CANCEL).isEnabled());
        // With the server down, cancel is disabled during the call, then re-enabled with the error
        // toast, and the search still counts as running.
        server.stop();
        click(CANCEL);
        assertFalse(view(CANCEL).isEnabled());
        waitFor(() -> view(CANCEL).isEnabled());
        assertEquals(main.getString(R.string.error_connecting_server), ShadowToast.getTextOfLatestToast());
        assertTrue(UserPreferences.isDiscovering(context));

        ViewPager pager = (ViewPager) view(R.id.pager);
        // The conversations page is selected before the push.
        pager.setCurrentItem(1);
        // A new contact ends the search: the form returns and the pager moves back to page 0.
        main.sendBroadcast(new Intent(BroadcastActions.NEW_CONTACT_ACTION)
                .putExtra(IntentExtras.CONVERSATION_ID, storeContacts(1).getId()));
        await(SEARCH);
        assertEquals(0, pager.getCurrentItem());
    }
}
