/*
 * Covers the conversations page of MainActivity and the contacts screen from one start state: five
 * server users, Bob, Cid, Dan, Eve and Fay, each with a local contact and conversation from store,
 * plus a few messages from message. Rows are reduced by row to Name|last line|badge strings so
 * lists compare as plain lists, and rows reuses views to catch state left on recycled rows.
 * Long-press menus and confirm dialogs are driven through menu and answer, and blocks are checked
 * both locally and by asking the server as the blocked user. The last test checks
 * ConversationComparator alone on hand-built conversations.
 */
package com.brivafen.chaskapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.brivafen.chaskapp.common.*;
import com.brivafen.chaskapp.connex.FlukyApi;
import com.brivafen.chaskapp.dataModel.*;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** Conversations and contacts from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsAndContactsTest extends ServerTestSupport {

    /**
     * M turns minutes into milliseconds; every stored time is given as minutes before now.
     */
    private static final long M = 60000, BIRTHDAY = 631152000000L;
    /**
     * Expected rows: Bob bold with two unread, Cid with a picture's line, Fay blank with the
     * Blocked badge, Dan with the new-contact line built from his gender and BIRTHDAY.
     */
    private static final String BOB = "Bob|hello*|2", CID = "Cid|\uD83D\uDCF7 Photo", FAY = "Fay||Blocked",
            DAN = "Dan|New contact: male, " + DateUtils.getAge(BIRTHDAY) + " years old*";
    /**
     * Server users and conversations by name, so any of them can be acted on or looked up later.
     */
    private final Map<String, OwnerInfo> users = new HashMap<>();
    private final Map<String, Conversation> convs = new HashMap<>();
    private DBHelper db;
    private OwnerInfo me;
    private Activity main;

    @Before
    public void storeConversations() throws Exception {
        me = storeNewUser("Ana", Contact.Gender.FEMALE, BIRTHDAY);
        db = OpenHelperManager.getHelper(context, DBHelper.class);
        // Bob: created 2880 minutes ago, open, two unread; his last message, hello, is 60 minutes
        // old.
        message(store("Bob", 2880, "o", 2), "old", 2820);
        message(convs.get("Bob"), "hello", 60);
        // Cid: open, last message a picture from 120 minutes ago.
        message(store("Cid", 1800, "o", 0), null, 120);
        // Dan: open and new, no messages, created 180 minutes ago.
        store("Dan", 180, "on", 0);
        // Eve is not open, so she is missing from the conversations page, yet her bye is the
        // newest message.
        message(store("Eve", 300, "", 0), "bye", 0);
        // Fay: open, blocked, no messages, created 150 minutes ago; the open rows thus sort Bob at
        // 60, Cid at 120, Fay at 150 and Dan at 180.
        store("Fay", 150, "ob", 0);
    }

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    /** With a new server user; flags: o open, n new, b blocked. */
    private Conversation store(String name, long minutesAgo, String flags, int unread) throws Exception {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setGender(Contact.Gender.MALE);
        contact.setBirthday(BIRTHDAY);
        // A real server user per contact gives block calls and blockedOnServer someone to act on.
        users.put(name, FlukyApi.createService().createUser(contact).execute().body());
        contact.setServerId(users.get(name).get_id());
        contact.setBlocked(flags.contains("b"));
        db.getContactDao().create(contact);
        // No last message yet, so the creation time is what orders a conversation without
        // messages.
        Conversation chat = conversation(System.currentTimeMillis() - minutesAgo * M, 0);
        chat.setContact(contact);
        chat.setOpen(flags.contains("o"));
        chat.setNewConv(flags.contains("n"));
        chat.setNumUnreadMessages(unread);
        db.getConversationDao().create(chat);
        convs.put(name, chat);
        return chat;
    }

    /** A text message, or a picture when text is null. */
    private void message(Conversation conversation, String text, long minutesAgo) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setConversation(conversation);
        message.setType(text == null ? 2 : 1);
        message.setContent(text);
        // One extra second keeps a message stored at 0 minutes strictly before now.
        message.setCreationTimeStamp(new Date(System.currentTimeMillis() - minutesAgo * M - 1000));
        db.getChatMessageDao().create(message);
    }

    private static Conversation conversation(long created, long lastMessage) {
        Conversation conversation = new Conversation();
        // A zero time leaves the creation stamp null, and a last message is attached only for a
        // positive time; the comparator test uses both forms.
        conversation.setCreationTimeStamp(created == 0 ? null : new Date(created));
        if (lastMessage > 0) {
            conversation.setLastMessage(new ChatMessage());
            conversation.getLastMessage().setCreationTimeStamp(new Date(lastMessage));
        }
        return conversation;
    }

    private ListView conversationsPage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager holds the conversations list, and four of the five conversations are
        // open.
        ListView list = main.findViewById(R.id.conversationsListView);
        waitFor(() -> list.getChildCount() == 4);
        return list;
    }

    private ListView contactsPage() throws Exception {
        // The contacts screen is reached from the main activity's menu, so the conversations page
        // is built first.
        conversationsPage();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        ListView list = Robolectric.buildActivity(ContactsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.contactsListView);
        // Five rows, since contacts also list Eve's closed conversation.
        waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    /** Name|last-message line (* when bold)|badge when shown. */
    private static String row(View row) {
        TextView text = row.findViewById(R.id.lastMessageTextView);
        TextView badge = row.findViewById(R.id.num_unread_messages_textView);
        Typeface face = text.getTypeface();
        // A null typeface or empty text never counts as bold.
        return ((TextView) row.findViewById(R.id.contactNameTextView)).getText() + "|" + text.getText()
                + (face != null && text.length() > 0 && face.getStyle() == Typeface.BOLD ? "*" : "")
                + (badge.getVisibility() == View.VISIBLE ? "|" + badge.getText() : "");
    }

    /** Each row drawn on the one before, as a scrolling list recycles them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        View row = null;
        for (int i = 0; i < list.getCount(); i++) {
            // Passing the previous row as convertView makes each row reuse the last, so Bob's bold
            // and badge would show in Cid's row if the adapter did not reset them.
            rows.add(row(row = list.getAdapter().getView(i, row, list)));
        }
        return rows;
    }

    /** Long-presses the row, picks the item; answers the items offered. */
    private static List<String> menu(ListView list, int position, String choice) {
        list.getChildAt(position).performLongClick();
        // The long-press menu appears as a framework AlertDialog, unlike the support-library
        // confirm dialog that answer presses.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // indexOf gives -1 when choice is not among the offered items.
        shadowOf(menu).clickOnItem(titles.indexOf(choice));
        return titles;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The server refuses their messages to me once they are blocked. */
    private boolean blockedOnServer(String name) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("to", me.get_id());
        // The server answers blocked to a message from that user only while they are blocked.
        return "blocked".equals(FlukyApi.createService()
                .sendMessage("Bearer " + users.get(name).getToken(), message).execute().body());
    }

    private boolean blockedHere(String name) throws Exception {
        return db.getContactDao().queryForId(convs.get(name).getContact().getId()).isBlocked();
    }

    private void assertOpensChat(ListView list, int position, String name) {
        shadowOf(list).performItemClick(position);
        Intent chat = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The default of -1 makes the check fail when the extra is missing.
        assertEquals(convs.get(name).getId(), chat.getIntExtra(IntentExtras.CONVERSATION_ID, -1));
    }

    @Test
    public void conversationsPageListsOpenOnesNewestFirstAndOpensTheChat() throws Exception {
        ListView list = conversationsPage();
        assertEquals(asList(BOB, CID, FAY, DAN), rows(list));
        // Fay has no messages, so her date column shows her creation time.
        TextView date = list.getChildAt(2).findViewById(R.id.dateLastMessageTextView);
        assertEquals(DateUtils.formatRelativeDate(convs.get("Fay").getCreationTimeStamp(), context, true), date.getText());
        // Gus, open, new and created now, is stored and then announced; the list must pick him up
        // without reopening.
        main.sendBroadcast(new Intent(BroadcastActions.NEW_CONTACT_ACTION)
                .putExtra(IntentExtras.CONVERSATION_ID, store("Gus", 0, "on", 0).getId()));
        waitFor(() -> list.getCount() == 5);
        // His row reads like Dan's, a new contact with the same gender and birthday, and comes
        // first as the newest.
        assertEquals(DAN.replace("Dan", "Gus"), rows(list).get(0));
        assertOpensChat(list, 0, "Gus");
    }

    @Test
    public void contactsListsEveryConversationAndTapOpensTheChat() throws Exception {
        ListView list = contactsPage();
        // All five rows, with Eve first because bye is the newest message.
        assertEquals(asList("Eve|bye", BOB, CID, FAY, DAN), rows(list));
        assertOpensChat(list, 0, "Eve");
    }

    @Test
    public void longPressBlocksOrUnblocksAndStoresTheServersAnswer() throws Exception {
        ListView list = conversationsPage();
        // Bob's row offers block and delete chat.
        assertEquals(asList("Block contact", "Delete chat"), menu(list, 0, "Block contact"));
        list.getChildAt(1).performLongClick(); // another row's menu before the answer
        // Blocking keeps Bob's bold line but replaces the unread badge with Blocked.
        waitFor(() -> rows(list).get(0).equals("Bob|hello*|Blocked"));
        assertTrue(blockedOnServer("Bob") && blockedHere("Bob"));
        assertEquals(asList("Unblock contact", "Delete chat"), menu(list, 0, "Unblock contact"));
        waitFor(() -> rows(list).get(0).equals(BOB));
        assertFalse(blockedOnServer("Bob") || blockedHere("Bob"));
    }

    @Test
    public void deleteChatAsksThenClosesTheConversationAndDeletesItsMessages() throws Exception {
        ListView list = conversationsPage();
        menu(list, 0, "Delete chat");
        assertEquals(context.getString(R.string.delete_contact_confirm, "Bob"), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getCount() == 3);
        assertEquals(asList(CID, FAY, DAN), rows(list));
        // Deleting a chat only closes the conversation, and the record stays.
        assertFalse(db.getConversationDao().queryForId(convs.get("Bob").getId()).isOpen());
        assertEquals(2, db.getChatMessageDao().countOf()); // Cid's and Eve's
    }

    @Test
    public void deleteContactBlocksThenDeletesLocallyUnlikeAPlainBlock() throws Exception {
        ListView list = contactsPage();
        // Eve is first in contacts, and deleting her asks for confirmation.
        menu(list, 0, "Delete contact");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getCount() == 4);
        // Deleting blocks on the server and then removes the conversation locally.
        assertTrue(blockedOnServer("Eve"));
        assertNull(db.getConversationDao().queryForId(convs.get("Eve").getId()));

        // With Eve gone Bob is first, and on this screen his menu offers delete contact instead of
        // delete chat.
        assertEquals(asList("Block contact", "Delete contact"), menu(list, 0, "Block contact"));
        // Opens another row's menu before the block answer arrives, as on the conversations page.
        list.getChildAt(1).performLongClick();
        waitFor(() -> rows(list).get(0).equals("Bob|hello*|Blocked"));
        assertTrue(blockedOnServer("Bob") && blockedHere("Bob"));
        // A plain block keeps all four conversations.
        assertEquals(4, db.getConversationDao().countOf());
        // Fay, now third after Eve's removal, is already blocked, so her menu offers unblock.
        assertEquals(asList("Unblock contact", "Delete contact"), menu(list, 2, "Unblock contact"));
        // Unblocked, Fay's row has neither badge nor last line.
        waitFor(() -> rows(list).get(2).equals("Fay|"));
    }

    @Test
    public void failedServerCallShowsTheBlockErrorAndChangesNothing() throws Exception {
        // Both lists live at once: the contacts screen first, then the conversations list still
        // held by main.
        ListView contacts = contactsPage(), conversations = main.findViewById(R.id.conversationsListView);
        server.stop();
        menu(conversations, 0, "Block contact");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        menu(contacts, 0, "Delete contact");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(context.getString(R.string.block_error), ShadowToast.getTextOfLatestToast());
        // Neither the failed block nor the failed delete changed the five stored conversations.
        assertEquals(5, db.getConversationDao().countOf());
    }

    @Test
    public void comparatorOrdersByLastMessageElseCreationElseLast() {
        // Sort keys, the last message time where present and else the creation time: 50, none, 70
        // and 60.
        List<Conversation> list = asList(conversation(100, 50), conversation(0, 0), conversation(70, 0),
                conversation(0, 60));
        List<Conversation> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new ConversationComparator(null));
        // Descending by key, 70, 60, 50, with the keyless one last; the first conversation's
        // creation time of 100 does not count since it has a last message.
        assertEquals(asList(list.get(2), list.get(3), list.get(0), list.get(1)), sorted);
    }
}
