/*
 * Loads conversations off the main thread, either all of them or only open ones, attaches a last
 * message to each, sorts them by ConversationComparator and passes the list to the listener on the
 * main thread. The helper is acquired in the constructor on the calling thread. The result is null
 * if the query itself throws.
 */
package com.brivafen.chaskapp;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.dataModel.DBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public final class ConversationsLoader
        extends AsyncTask {
    private DBHelper dbHelper;
    private OnConversationsLoadedListener listener;
    /**
     * Set after construction and before execute(); true limits the query to conversations whose
     * open flag is true.
     */
    boolean openOnly = false;

    @Override
    protected final Object doInBackground(Object[] params) {
        return queryConversations();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Null when the initial query threw an SQLException.
        ArrayList<Conversation> conversations = (ArrayList<Conversation>) result; // may be null
        listener.onConversationsLoaded(conversations);
    }

    ConversationsLoader(Context context, final OnConversationsLoadedListener l) {
        listener = l;
        dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
    }

    private ArrayList<Conversation> queryConversations() {
        ArrayList<Conversation> conversations = null;
        try {
            if (openOnly) {
                // Filters on the "open" column, so conversations closed by ConfirmDeleteListener
                // are left out.
                conversations = (ArrayList<Conversation>) dbHelper.getConversationDao()
                        .queryForEq("open", true);
            } else {
                conversations = (ArrayList<Conversation>) dbHelper.getConversationDao()
                        .queryForAll();
            }

            // get latest message for each Conversation
            ChatMessage lastMsg;
            // Takes the first element the messages collection yields as the last message, so the
            // result depends on that collection's order. Conversations with no messages keep no
            // last message, and the comparator falls back to their creation time.
            for (Conversation conv : conversations) {
                CloseableIterator<ChatMessage> iterator = conv.getMessages().closeableIterator();
                if (iterator.hasNext()) {
                    lastMsg = iterator.next();
                    conv.setLastMessage(lastMsg);
                }
                // Closing the iterator releases the database cursor that each messages collection
                // opens.
                iterator.closeQuietly();
            }
            // sort conversations by last message date
            Collections.sort(conversations, new ConversationComparator(this));

        } catch (SQLException e) {
            // If the exception comes after the query, the returned list may be unsorted or missing
            // some last messages.
            Crashlytics.logException(e);
        }
        return conversations;
    }


    public interface OnConversationsLoadedListener {
        void onConversationsLoaded(final ArrayList<Conversation> conversations);
    }
}
