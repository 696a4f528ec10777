/*
 * Orders conversations so the most recent activity comes first. ConversationsLoader uses it to
 * sort before delivering the list.
 */
package com.brivafen.chaskapp;

import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Conversation;

import java.util.Comparator;

final class ConversationComparator implements Comparator {

    final ConversationsLoader loader;

    ConversationComparator(ConversationsLoader loader) {
        this.loader = loader;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Conversation c1 = (Conversation)o1;
        Conversation c2 = (Conversation)o2;
        final long t1 = getLastActivityTime(c1);
        final long t2 = getLastActivityTime(c2);
        // The order is reversed. For example, t1=100 and t2=200 returns 1, so c2 sorts before c1.
        return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
    }

    private static long getLastActivityTime(Conversation conversation) {
        ChatMessage lastMessage = conversation.getLastMessage();
        // Uses the last message's creation time, then the conversation's creation time, then 0.
        // Conversations with neither time therefore sort last.
        return lastMessage != null ? lastMessage.getCreationTimeStamp().getTime()
                : conversation.getCreationTimeStamp() != null
                        ? conversation.getCreationTimeStamp().getTime()
                        : 0;
    }

}
