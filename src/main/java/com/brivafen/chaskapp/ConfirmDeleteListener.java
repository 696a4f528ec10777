/*
 * Positive-button handler for the delete-conversation dialog. It acts on
 * fragment.selectedConversation, which the context menu set.
 */
package com.brivafen.chaskapp;

import android.content.DialogInterface;

import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final ConversationsFragment fragment;

    ConfirmDeleteListener(final ConversationsFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The conversation is closed first, then its messages are deleted, then the list is
        // reloaded. An SQLException at any step skips the rest, so the conversation can end up
        // closed with some messages still stored and the list not refreshed.
        try {
            // soft delete conversation
            fragment.selectedConversation.setOpen(false);
            // Setting open to false keeps the conversation row but hides it from the fragment's
            // open-only reload.
            fragment.getDbHelper().getConversationDao().update(fragment.selectedConversation);
            // delete messages
            Dao<ChatMessage, Integer> messageDao = fragment.getDbHelper().getChatMessageDao();
            // Each message is deleted one by one through the message DAO.
            for (ChatMessage msg : fragment.selectedConversation.getMessages()) {
                messageDao.delete(msg);
            }
            // refresh conversations
            fragment.loadConversations();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
