/*
 * Drives ChatActivity under Robolectric for one conversation between the stored user Ana and Bob,
 * a user created on the chat server through FlukyApi. Each test first calls setUp to build Bob on
 * the server and the local contact, conversation and messages, then open to start the activity,
 * and only then reads the toolbar, the message adapter and its rows through the small helpers.
 * Broadcasts sent by tell and newMessage stand in for the app's push events, while sendPicture
 * answers for both the crop screen and its picker. The database helper taken in setUp is handed
 * back after each test by release.
 */
package com.brivafen.chaskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.connex.FlukyServerService;
import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.OwnerInfo;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Ana chats with Bob, another user of the chat server, and opens his profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTestSupport {

    /**
     * Client for the chat server, used to act as Bob through bobAuth and to read Ana's status as
     * the server holds it.
     */
    private FlukyServerService api;
    private DBHelper db;
    /**
     * Server ids of Ana and Bob, and the bearer header that lets calls act as Bob.
     */
    private String me, bob, bobAuth;
    private Conversation conversation;
    /**
     * Local time two days ago at 8:50, the stamp of message 0 and the base of the status checks.
     */
    private long day0;
    /**
     * Set only by open, so every helper that reads views needs open to have run first.
     */
    private ChatActivity chat;

    @After
    public void release() {
        // Pairs with the getHelper call in setUp, so each test acquires and releases the helper
        // once.
        OpenHelperManager.releaseHelper();
    }

    /** Ana's conversation with Bob, 31; messages 40 minutes apart from 8:50 two days ago, in runs of 3. */
    private void setUp(boolean locked, int messages) throws Exception {
        api = FlukyApi.createService();
        // Ana is the local user, and her server id is what marks a stored message as hers.
        me = storeNewUser("Ana", Contact.Gender.FEMALE, 631152000000L).get_id();
        Contact contact = new Contact();
        contact.setName("Bob");
        contact.setGender(Contact.Gender.MALE);
        // Subtracting 31 leap-length years, 11346 days, lands between 31 and 32 birthdays ago, so
        // the profile reads 31 years old whatever today is.
        contact.setBirthday(System.currentTimeMillis() - 31L * 366 * 86400000);
        // Bob must exist on the server before anything is stored locally, since the contact needs
        // his server id.
        OwnerInfo owner = api.createUser(contact).execute().body();
        bob = owner.get_id();
        bobAuth = "Bearer " + owner.getToken();
        contact.setServerId(bob);
        // A locked contact shows the unlock progress bar and the mask icon instead of opening its
        // profile.
        contact.setLocked(locked);
        db = OpenHelperManager.getHelper(context, DBHelper.class);
        db.getContactDao().create(contact);
        conversation = new Conversation();
        conversation.setContact(contact);
        conversation.setOpen(true);
        // Three unread messages that opening the chat must reset to zero.
        conversation.setNumUnreadMessages(3);
        db.getConversationDao().create(conversation);
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so going back two days from the 1st rolls into the previous month;
        // seconds and milliseconds keep their current values.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) - 2, 8, 50);
        day0 = c.getTimeInMillis();
        for (int i = 0; i < messages; i++) {
            // i / 3 % 2 is 0 for 0–2, 6–8, 12–14 and so on, so Ana and Bob alternate in runs of
            // three; 2400000 ms is 40 minutes, so message 23 falls at 0:10 yesterday and message
            // 59 at 0:10 today.
            store(i / 3 % 2 == 0, "message number " + i, day0 + i * 2400000L);
        }
    }

    /** ChatActivity on the conversation, as ConversationsFragment opens it. */
    private void open() throws Exception {
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)
                .putExtra(IntentExtras.CONVERSATION_ID, conversation.getId())).setup().get();
        // The subtitle is filled only once Bob's status has come back from the server, so a
        // non-empty subtitle means the activity has finished loading.
        waitFor(() -> subtitle().length() > 0);
    }

    private ChatMessage store(boolean mine, String content, long time) throws Exception {
        ChatMessage m = new ChatMessage();
        // Type 1 is a text message; the other test file stores type 2 for a picture.
        m.setType(1);
        m.setContent(content);
        // Only the sender's server id decides on whose side a message is drawn.
        m.setFromUserId(mine ? me : bob);
        m.setConversation(conversation);
        m.setCreationTimeStamp(new Date(time));
        db.getChatMessageDao().create(m);
        return m;
    }

    private List<ChatMessage> stored() throws Exception {
        // Filters on the foreign column conversation_id; the tests index into this list, for
        // example get(5) for the sixth message stored.
        return db.getChatMessageDao().queryForEq("conversation_id", conversation.getId());
    }

    private void newMessage(int conversationId, String content) throws Exception {
        // The message is stored first and only its id travels in the broadcast, so the receiver
        // finds it in the database; the conversation id decides which chat takes it.
        context.sendOrderedBroadcast(new Intent(BroadcastActions.NEW_MESSAGE_ACTION).putExtra(IntentExtras.MESSAGE_ID,
                store(false, content, System.currentTimeMillis()).getId()).putExtra(IntentExtras.CONVERSATION_ID, conversationId), null);
    }

    private void tell(String action, String userId, String status) {
        // The status is a word such as typing or online, or a time in milliseconds written as a
        // string.
        context.sendBroadcast(new Intent(action).putExtra(IntentExtras.USER_ID, userId).putExtra(IntentExtras.USER_STATUS, status));
    }

    private void click(int id) {
        chat.findViewById(id).performClick();
    }

    private String subtitle() {
        return text(chat, R.id.toolbarSubtitle);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // Yields the drawable resource id the ImageView was set from, so icons are compared by
        // resource id rather than by pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row for that position, so no
        // earlier row's state carries over.
        return chat.messageAdapter.getView(position, null, null);
    }

    private String imageStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.chat_message_status)).getText().toString();
    }

    /** Per message shown: H a date header over the first of a run, * the first of a run, . the next. */
    private String marks() {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            // The header comes from the row view while the run start comes from the message model,
            // so the two are checked separately.
            boolean header = row(i).findViewById(R.id.chat_date_header).getVisibility() == View.VISIBLE;
            boolean init = chat.messageAdapter.messages.get(i).isInitMessage();
            // Four outcomes: H for header and run start, h for header alone, * for run start
            // alone, . for neither.
            marks.append(header ? init ? 'H' : 'h' : init ? '*' : '.');
        }
        return marks.toString();
    }

    private File picture() throws Exception {
        File file = File.createTempFile("pic", ".jpg", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 400 by 300 bitmap compressed to JPEG at quality 90 gives a small real image
            // file for the upload paths.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Empty input: the cropper gets a picture and answers with its crop. */
    private void sendPicture() throws Exception {
        // With the input empty the send button acts as attachment and starts the crop screen,
        // which is the next started activity.
        click(R.id.chat_send_button);
        Intent crop = shadowOf(chat).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper first launches its own picker; answering that request with the file URI
        // gives it a picture to crop.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The crop result is returned against the very intent chat started, so chat's result
        // handler sees its own request code.
        shadowOf(chat).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void openingShowsTheContactAndTheNewestPageThenOlderOnScroll() throws Exception {
        // Locked with 60 messages, more than one page holds.
        setUp(true, 60);
        open();
        assertEquals("Bob", text(chat, R.id.toolbarTitle));
        // A locked male contact shows the mask icon in the toolbar.
        assertEquals(R.drawable.male_mask, icon(chat, R.id.iconToolbar));
        assertTrue(subtitle().startsWith("last seen today at "));
        assertEquals(0, db.getConversationDao().queryForId(conversation.getId()).getNumUnreadMessages());
        // messages 10 to 59; 23 and 59 open days; Ana and Bob take turns at multiples of 3
        assertEquals("H.*..*..*..*.H*..*..*..*..*..*..*..*..*..*..*..*.H", marks());

        ListView list = chat.findViewById(R.id.listView_messages);
        // Scrolling up half a screen at a time until the first row is visible reaches the top,
        // which loads the older page.
        while (list.getFirstVisiblePosition() > 0) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        // 60 is the first page of 50, messages 10 to 59, plus messages 0 to 9.
        waitFor(() -> chat.messageAdapter.getCount() == 60);
        assertEquals("H..*..*..*..*..*..*..*.H*..*..*..*..*..*..*..*..*..*..*..*.H", marks());
    }

    @Test
    public void statusSubtitleFollowsTheServerAndBroadcasts() throws Exception {
        // Unlocked with no messages, so only the subtitle is under check.
        setUp(false, 0);
        JsonObject status = new JsonObject();
        status.addProperty("status", "online");
        // Bob sets his own status with his token before the chat opens, so the first subtitle
        // reads online rather than last seen.
        api.setUserStatus(bobAuth, bob, status).execute();
        open();
        assertEquals("online", subtitle());
        tell(BroadcastActions.UPDATE_USER_STATUS_ACTION, bob, "typing");
        // A typing status is shown with a trailing ellipsis.
        waitFor(() -> subtitle().equals("typing…"));
        // A time one day after day0 is yesterday at 8:50, which renders as last seen yesterday at
        // 8:50 AM.
        tell(BroadcastActions.UPDATE_USER_STATUS_ACTION, bob, String.valueOf(day0 + 86400000));
        waitFor(() -> subtitle().equals("last seen yesterday at 8:50 AM"));
    }

    @Test
    public void inputReportsTypingSendsTextAndTogglesEmojis() throws Exception {
        // Five messages: Ana's 0 to 2 and Bob's 3 and 4, all from two days ago.
        setUp(false, 5);
        open();
        TextView input = chat.findViewById(R.id.edit_message);
        input.setText("Hello there");
        // Typing in the input sets Ana's status on the server to typing, read here with Bob's
        // token.
        waitFor(() -> "typing".equals(api.userStatus(bobAuth, me).execute().body()));
        // Non-empty input switches the button icon from attachment to send.
        assertEquals(R.drawable.ic_content_send, icon(chat, R.id.chat_send_button));
        click(R.id.chat_send_button);
        // Sending both delivers to Bob and returns Ana's status to online.
        waitFor(() -> server.messagesFor(bob).size() == 1 && "online".equals(api.userStatus(bobAuth, me).execute().body()));
        assertEquals("Hello there", server.messagesFor(bob).get(0).get("content").getAsString());
        // The sent message is stored sixth, after the five from setUp, and is also shown sixth.
        assertEquals("Hello there", stored().get(5).getContent());
        assertEquals("Hello there", chat.messageAdapter.messages.get(5).getContent());
        // The new message is today's, so it gets its own date header and starts a run: H..*. for
        // the old five, then H.
        assertEquals("H..*.H", marks());
        assertEquals("", input.getText().toString());
        assertEquals(R.drawable.ic_file_attachment, icon(chat, R.id.chat_send_button));

        View emojis = chat.getSupportFragmentManager().findFragmentById(R.id.emojicons_fragment).getView();
        // Each pair holds the panel's visibility and the toggle's icon after one click: the first
        // click shows the panel with a keyboard icon, the second hides it with the face icon.
        for (int[] shown : new int[][] {{View.VISIBLE, R.drawable.ic_hardware_keyboard}, {View.GONE, R.drawable.ic_image_tag_faces}}) {
            click(R.id.show_hide_emojis_imageView);
            assertEquals(shown[0], emojis.getVisibility());
            assertEquals(shown[1], icon(chat, R.id.show_hide_emojis_imageView));
        }
    }

    @Test
    public void emptyInputSendsTheCroppedPictureOrMarksAFailedUpload() throws Exception {
        setUp(false, 0);
        open();
        sendPicture();
        // The row shows its upload state while the upload is still running.
        assertEquals("Uploading…", imageStatus(0));
        waitFor(() -> server.messagesFor(bob).size() == 1);
        String url = server.messagesFor(bob).get(0).get("imageURL").getAsString();
        File uploaded = new File(Uri.parse(url).getPath());
        // The URL path resolves to a local file here, so the check can see it was written under
        // Ana's transfers folder.
        assertTrue(url, uploaded.isFile() && url.contains("/" + me + "/transfers/"));
        assertEquals(ChatMessage.ImageStatus.UPLOADED, stored().get(0).getImageStatus());

        // the storage cannot make the transfers folder
        assertTrue(uploaded.delete() && uploaded.getParentFile().delete() && uploaded.getParentFile().createNewFile());
        // The transfers folder is now a plain file, so the second upload cannot write into it.
        sendPicture();
        waitFor(() -> stored().get(1).getImageStatus() == ChatMessage.ImageStatus.UPLOAD_FAILED);
        assertEquals("Upload failed", imageStatus(1));
        // A failed upload sends no message, so Bob still has only the first.
        assertEquals(1, server.messagesFor(bob).size());
    }

    @Test
    public void newMessageBroadcastOfThisConversationIsShown() throws Exception {
        setUp(false, 5);
        open();
        // The unread count is set to 1 after opening, so a later 0 can only come from the
        // broadcasts being handled.
        conversation.setNumUnreadMessages(1);
        db.getConversationDao().update(conversation);
        newMessage(conversation.getId(), "hi");
        // Each broadcast of this conversation adds exactly one row: 6 after the first, 7 after the
        // second.
        waitFor(() -> marks().length() == 6);
        newMessage(conversation.getId(), "how are you");
        waitFor(() -> marks().length() == 7);
        // This broadcast names another conversation id, so once it is handled the row count must
        // stay at 7.
        newMessage(conversation.getId() + 1, "elsewhere");
        waitFor(() -> true);
        assertEquals(0, db.getConversationDao().queryForId(conversation.getId()).getNumUnreadMessages());
        // Bob's message of today starts a run after his of two days ago
        assertEquals("H..*.H.", marks());
    }

    @Test
    public void lockedContactCountsUnlockProgressUntilItsProfileOpens() throws Exception {
        // Locked with no messages from setUp; the loop below stores 24 at day0.
        setUp(true, 0);
        for (int i = 0; i < 24; i++) {
            // Message 0 from Bob has exactly 10 characters and does not count; messages 1 and 2
            // from Bob count, and Ana's 21 from 3 to 23 count but stop at 15.
            store(i > 2, i == 0 ? "0123456789" : "a long message", day0);
        }
        open();
        ProgressBar bar = chat.findViewById(R.id.progressBarToolbarChat);
        // more than 10 characters count, at most 15 each way
        assertEquals(15 + 2, bar.getProgress());
        // Bob's 15-character answer raises his side from 2 to 3, so the total becomes 18.
        newMessage(conversation.getId(), "one more answer");
        waitFor(() -> bar.getProgress() == 18);
        ((TextView) chat.findViewById(R.id.edit_message)).setText("0123456789A");
        // 0123456789A has 11 characters, but Ana's side is already at 15, so the bar stays at 18.
        click(R.id.chat_send_button);
        assertEquals(18, bar.getProgress());
        // The input is empty again, so the button asks for a picture, which a locked contact
        // refuses with a toast.
        click(R.id.chat_send_button);
        assertEquals("Keep chatting to unlock sending images", ShadowToast.getTextOfLatestToast());
        // another user's unlock
        tell(BroadcastActions.UNLOCKED_USER_ACTION, me, null);
        waitFor(() -> true);
        // Clicking the toolbar of a contact that is still locked shows a toast and starts nothing.
        click(R.id.toolbar_chat_activity);
        assertEquals("Keep chatting to unlock this profile", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());

        // Unlocking Bob's own id hides the bar, swaps the icon and lets the toolbar open his
        // profile.
        tell(BroadcastActions.UNLOCKED_USER_ACTION, bob, null);
        waitFor(() -> "Bob's profile is now unlocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(R.drawable.ic_action_account_circle, icon(chat, R.id.iconToolbar));
        click(R.id.toolbar_chat_activity);
        // The intent chat started builds ProfileActivity, which shows Bob's stored name, age and
        // gender.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("Bob", text(profile, R.id.profile_name));
        assertEquals("31 years old", text(profile, R.id.profile_age));
        assertEquals("Male", text(profile, R.id.profile_gender));
    }

    @Test
    public void menuBlocksUnblocksAndClearsTheChat() throws Exception {
        setUp(false, 3);
        open();
        JsonObject hello = new JsonObject();
        // A message to Ana sent as Bob lets the server's answer tell whether Bob is blocked.
        hello.addProperty("to", me);
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar_chat_activity)).getMenu();
        // Blocks then unblocks, checking after each step the stored flag, which of the two menu
        // items is visible and the server's answer.
        for (boolean block : new boolean[] {true, false}) {
            shadowOf(chat).clickMenuItem(block ? R.id.action_block : R.id.action_unblock);
            waitFor(() -> db.getContactDao().queryForId(conversation.getContact().getId()).isBlocked() == block);
            assertEquals(block, !menu.findItem(R.id.action_block).isVisible());
            assertEquals(block, menu.findItem(R.id.action_unblock).isVisible());
            assertEquals(block, api.sendMessage(bobAuth, hello).execute().body().equals("blocked"));
        }
        shadowOf(chat).clickMenuItem(R.id.action_clear_chat);
        // Clearing must empty both the stored messages and the adapter, since only then is the sum
        // zero.
        assertEquals(0, stored().size() + chat.messageAdapter.getCount());
    }

    @Test
    public void tappingAReceivedPictureDownloadsIt() throws Exception {
        setUp(false, 0);
        File picture = picture();
        // Stored under Bob's transfers folder, as a picture he sent would be.
        StorageReference sent = FirebaseStorage.getInstance().getReference("/" + bob + "/transfers/" + picture.getName());
        sent.putFile(Uri.fromFile(picture));
        ChatMessage m = store(false, "AAAA", day0);
        // Type 2 turns the stored message into a picture whose URL points at the uploaded file.
        m.setType(2);
        m.setImageURL(sent.getDownloadUrl().getResult().toString());
        db.getChatMessageDao().update(m);
        open();
        // The picture is not downloaded yet, so the row offers a download.
        assertEquals("Tap to download", imageStatus(0));
        row(0).findViewById(R.id.chat_message_image).performClick();
        waitFor(() -> stored().get(0).getImageStatus() == ChatMessage.ImageStatus.DOWNLOADED);
        // The stored image path is relative to the app's files directory.
        String path = Uri.parse(stored().get(0).getImagePath()).getPath();
        // An equal length shows the whole file arrived.
        assertEquals(picture.length(), new File(context.getFilesDir(), path).length());
        // Once downloaded, the file behind the sent URL is gone.
        assertFalse(new File(Uri.parse(m.getImageURL()).getPath()).exists());
    }
}
