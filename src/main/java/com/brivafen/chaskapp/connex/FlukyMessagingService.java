package com.brivafen.chaskapp.connex;

import android.content.Intent;

import com.brivafen.chaskapp.common.BroadcastActions;
import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Takes the chat server's pushes. Each push names in ACTION the broadcast it becomes: what it
 * brings is stored where the screens read it, then the screens' receivers get that broadcast.
 */
public class FlukyMessagingService extends FirebaseMessagingService {

    public static final String ACTION = "action";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent intent = new Intent(data.get(ACTION));
        DBHelper dbHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        try {
            switch (intent.getAction()) {
                case BroadcastActions.NEW_CONTACT_ACTION:
                    intent.putExtra(IntentExtras.CONVERSATION_ID, storeContact(dbHelper, data).getId());
                    // the search is over
                    UserPreferences.storeDiscovering(this, false);
                    sendOrderedBroadcast(intent, null);
                    break;
                case BroadcastActions.NEW_MESSAGE_ACTION:
                    ChatMessage message = storeMessage(dbHelper, data);
                    intent.putExtra(IntentExtras.CONVERSATION_ID, message.getConversation().getId());
                    intent.putExtra(IntentExtras.MESSAGE_ID, message.getId());
                    // an open chat of the conversation shows the message and ends the broadcast
                    sendOrderedBroadcast(intent, null);
                    break;
                case BroadcastActions.UPDATE_USER_STATUS_ACTION:
                    intent.putExtra(IntentExtras.USER_ID, data.get(IntentExtras.USER_ID));
                    sendBroadcast(intent.putExtra(IntentExtras.USER_STATUS, data.get(IntentExtras.USER_STATUS)));
                    break;
                case BroadcastActions.UNLOCKED_USER_ACTION:
                    for (Contact contact : contacts(dbHelper, data.get(IntentExtras.USER_ID))) {
                        contact.setLocked(false);
                        dbHelper.getContactDao().update(contact);
                    }
                    sendBroadcast(intent.putExtra(IntentExtras.USER_ID, data.get(IntentExtras.USER_ID)));
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private static List<Contact> contacts(DBHelper dbHelper, String serverId) throws SQLException {
        return dbHelper.getContactDao().queryForEq(Contact.CONTACT_SERVER_ID_FIELD, serverId);
    }

    /** The paired user, locked until both have chatted enough, and a new open conversation with them. */
    private static Conversation storeContact(DBHelper dbHelper, Map<String, String> data) throws SQLException {
        Contact contact = new Contact();
        contact.setServerId(data.get("serverId"));
        contact.setName(data.get("name"));
        contact.setGender(Contact.Gender.valueOf(data.get("gender")));
        contact.setBirthday(Long.parseLong(data.get("birthday")));
        contact.setProfileImageURL(data.get("profileImageURL"));
        contact.setLocked(true);
        dbHelper.getContactDao().create(contact);
        Conversation conversation = new Conversation();
        conversation.setContact(contact);
        conversation.setOpen(true);
        conversation.setNewConv(true);
        conversation.setCreationTimeStamp(new Date());
        dbHelper.getConversationDao().create(conversation);
        return conversation;
    }

    /** The message, as MessageSender sent it, in its sender's conversation, counted unread. */
    private static ChatMessage storeMessage(DBHelper dbHelper, Map<String, String> data) throws SQLException {
        Contact contact = contacts(dbHelper, data.get("from")).get(0);
        Conversation conversation = dbHelper.getConversationDao()
                .queryForEq(Conversation.CONTACT_FIELD, contact).get(0);
        ChatMessage message = new ChatMessage();
        message.setType(Integer.parseInt(data.get("type")));
        message.setContent(data.get("content"));
        message.setImageURL(data.get("imageURL"));
        message.setFromUserId(data.get("from"));
        message.setToUserId(data.get("to"));
        message.setCreationTimeStamp(new Date(Long.parseLong(data.get("timestamp"))));
        message.setConversation(conversation);
        dbHelper.getChatMessageDao().create(message);
        conversation.incNumUnreadMessages();
        conversation.setOpen(true);
        dbHelper.getConversationDao().update(conversation);
        return message;
    }
}
