/*
 * Drives a whole flow through the real screens: Bob is created and posts his search through the
 * REST client, Ana taps discover, and each server-side effect reaches the app only when deliver()
 * hands the queued pushes to the messaging service. The test then checks, in order, the
 * new-contact row, the unread count, messages, typing and status in an open chat, and the unlock
 * toast after fifteen exchanges each way. The three fields are filled at the start of the test and
 * read by the helpers, so the helpers cannot run before that.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.FlukyMessagingService;
import com.brivafen.chaskapp.connex.FlukyServerService;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.brivafen.chaskapp.dataModel.Search;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/**
 * The chat server's pushes, handed to the app's service as the push service does, bring Ana
 * her new contact Bob, his messages, status and typing, and his unlocked profile.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingNewsTest extends ServerTestSupport {

    /**
     * Ana's server id, set once at the start of the test; deliver() drains the pushes addressed to
     * it and bobSays() sends to it.
     */
    private String ana;
    /**
     * REST client for Bob's calls; each runs synchronously through execute(), so it has reached
     * the server before the following deliver().
     */
    private FlukyServerService api;
    /**
     * Authorization header for Bob, made of "Bearer " plus the token returned when he was created.
     */
    private String bobAuth;

    /** The host's part: each push the server keeps for Ana goes to the app's service, in turn. */
    private void deliver() {
        // A fresh service is set up on each call, and the pushes go to it in the order takePushes
        // returns them.
        FlukyMessagingService service = Robolectric.setupService(FlukyMessagingService.class);
        for (Map<String, String> push : server.takePushes(ana)) {
            service.onMessageReceived(new RemoteMessage(push));
            // Idling the main looper after every push lets the work that push posts finish before
            // the next push is handled.
            ShadowLooper.idleMainLooper();
        }
    }

    private void bobSays(String content) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("to", ana);
        message.addProperty("type", 1);
        message.addProperty("content", content);
        message.addProperty("timestamp", System.currentTimeMillis());
        api.sendMessage(bobAuth, message).execute();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent from the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pushesBringTheContactItsMessagesStatusAndUnlock() throws Exception {
        ana = storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L).get_id();
        api = FlukyApi.createService();
        Contact bob = new Contact();
        bob.setName("Bob");
        bob.setGender(Contact.Gender.MALE);
        // 31 years of 366 days is a little over 31 real years and well under 32, so the
        // new-contact row below reads 31 years old.
        bob.setBirthday(System.currentTimeMillis() - 31L * 366 * 86400000);
        OwnerInfo owner = api.createUser(bob).execute().body();
        bobAuth = "Bearer " + owner.getToken();
        Search wish = new Search();
        wish.setGender(2);
        wish.setAgeMax(60);
        wish.setLanguages(Arrays.asList("en"));
        // Bob's search is already waiting at the server before Ana starts hers.
        api.createConversation(bobAuth, wish).execute();

        // Ana's search pairs them; the loading screen waits for the news
        ActivityController<MainActivity> controller = buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.discoverButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        // Granting the requested permissions to the application and replying with a zero-filled
        // array, zero being PERMISSION_GRANTED, lets the search continue as if the user accepted
        // both.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        // The cancel button appearing shows the loading screen is up; only then are the pairing
        // pushes delivered.
        waitFor(() -> main.findViewById(R.id.discover_loading_cancel_button) != null);
        deliver();
        // The discover button coming back means the loading screen is gone, and the discovering
        // flag must be cleared by then.
        waitFor(() -> main.findViewById(R.id.discoverButton) != null);
        assertFalse(UserPreferences.isDiscovering(context));
        ListView list = main.findViewById(R.id.conversationsListView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bob", text(main, R.id.contactNameTextView));
        assertEquals("New contact: male, 31 years old", text(main, R.id.lastMessageTextView));

        // a message while no chat is open is counted unread
        bobSays("Hello Ana, how are you?");
        deliver();
        // Pause and resume are driven before the unread count is awaited, as when the user leaves
        // the screen and returns.
        controller.pause().resume();
        waitFor(() -> "1".equals(text(main, R.id.num_unread_messages_textView)));
        assertEquals("Hello Ana, how are you?", text(main, R.id.lastMessageTextView));

        // Tapping the only row starts ChatActivity; MainActivity is paused first, as it is when
        // covered, and the started intent builds the chat.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent opened = shadowOf(main).getNextStartedActivity();
        controller.pause();
        ChatActivity chat = buildActivity(ChatActivity.class, opened).setup().get();
        // The subtitle reading last seen shows the chat has loaded Bob's status, so the pushes
        // delivered after this reach an open chat.
        waitFor(() -> text(chat, R.id.toolbarSubtitle).startsWith("last seen"));
        bobSays("Are you there?");
        deliver();
        // The open chat holds the earlier unread message plus the new one, two in all.
        assertEquals(2, chat.messageAdapter.messages.size());

        JsonObject typing = new JsonObject();
        typing.addProperty("typing", true);
        api.setTypingStatus(bobAuth, ana, typing).execute();
        deliver();
        assertEquals("typing…", text(chat, R.id.toolbarSubtitle));
        JsonObject offline = new JsonObject();
        offline.addProperty("status", "offline");
        api.setUserStatus(bobAuth, owner.get_id(), offline).execute();
        deliver();
        // "last seen today" is exactly 15 characters; the rest of the subtitle is a time that
        // varies, so only this prefix is compared.
        assertEquals("last seen today", text(chat, R.id.toolbarSubtitle).substring(0, 15));

        // 15 long messages each way unlock Bob's profile
        for (int i = 0; i < 15; i++) {
            bobSays("a long message " + i);
            ((TextView) chat.findViewById(R.id.edit_message)).setText("a long answer " + i);
            chat.findViewById(R.id.chat_send_button).performClick();
        }
        // Ana's answers are sent asynchronously by the chat screen, so the test waits until the
        // server holds all 15 for Bob before delivering his messages and the unlock push.
        waitFor(() -> server.messagesFor(owner.get_id()).size() == 15);
        deliver();
        assertEquals("Bob's profile is now unlocked", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.toolbar_chat_activity).performClick();
        // Once the profile is unlocked, tapping the chat's toolbar opens ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
