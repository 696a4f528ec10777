/*
 * Turns the conversations list into ListView rows showing a contact name, an image, a snippet, a
 * date and a badge. ConversationsFragment either replaces the list or inserts into it at index 0,
 * then calls notifyDataSetChanged. getView reuses recycled rows, so it has to reset the badge, the
 * date and the snippet text on each call. Otherwise a row would keep stale state from another
 * conversation.
 */
package com.brivafen.chaskapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.dataModel.Conversation;
import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.common.ImageUtils;
import com.rockerhieu.emojicon.EmojiconTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;

class ConversationAdapter extends BaseAdapter {
    /**
     * Package-visible so that ConversationsFragment can swap or prepend entries directly.
     * Positions in the ListView index this list.
     */
    ArrayList<Conversation> conversations = new ArrayList<>();
    protected Context context;

    ConversationAdapter(final Context context) {

        this.context = context;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int pos) {
        return getConversation(pos);
    }

    public final Conversation getConversation(int pos) {
        return conversations.get(pos);
    }


    @Override
    public long getItemId(int position) {
        // The row id is the conversation's database id. The fragment's click handler casts it to
        // int and passes it to ChatActivity.
        return conversations.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A non-null convertView is a recycled conversation_row and is reused instead of inflating
        // a new one.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.conversation_row, parent, false);
        } else
            view  = convertView;

        Conversation conversation = conversations.get(position);

        // title
        TextView titleTextView = (TextView) view.findViewById(R.id.contactNameTextView);
        Contact contact = conversation.getContact();
        titleTextView.setText(contact.getName());

        // last message snippet
        EmojiconTextView lastMessageTextView = (EmojiconTextView) view.findViewById(R.id.lastMessageTextView);
        TextView dateLastMessageView = (TextView) view.findViewById(R.id.dateLastMessageTextView);
        TextView numUnreadMsgsView = (TextView) view.findViewById(R.id.num_unread_messages_textView);
        // Clears the date left over from a recycled row; each branch below sets a new date.
        dateLastMessageView.setText("");
        // Hides the badge by default for unblocked contacts. For blocked contacts the badge is set
        // to the blocked label at the end of the method.
        if (!contact.isBlocked()) numUnreadMsgsView.setVisibility(View.INVISIBLE);
        ChatMessage lastMessage = conversation.getLastMessage();
        int lastMessageType;
        if (lastMessage != null) {
            // A type 2 message shows a fixed prefix plus the localized image label in place of its
            // content.
            lastMessageType = lastMessage.getType();
            // type 2 is an image message
            if (lastMessageType == 2) {
                lastMessageTextView.setText("\uD83D\uDCF7 "+context.getResources().getString(R.string.chat_message_image));
            } else {
                lastMessageTextView.setText(lastMessage.getContent());
            }

            // date
            Date date = lastMessage.getCreationTimeStamp();
            dateLastMessageView.setText(DateUtils.formatRelativeDate(date, context, true));
            // number of unread messages
            int numUnreadMessages = conversation.getNumUnreadMessages();
            // With unread messages, for example 3, the snippet turns bold and takes the primary
            // color, and the badge shows "3".
            if (numUnreadMessages > 0) {
                // set bold font
                lastMessageTextView.setTypeface(null, Typeface.BOLD);
                lastMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                // notify number of unread messages
                numUnreadMsgsView.setText(String.valueOf(numUnreadMessages));
                numUnreadMsgsView.setVisibility(View.VISIBLE);
            } else {
                // set regular font
                lastMessageTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                // Hides the badge. The setTextAppearance call above undoes the bold font and color
                // that a recycled unread row may have carried.
                numUnreadMsgsView.setVisibility(View.INVISIBLE);
            }
        } else {
            // new conversation: show the contact's gender and age
            if (conversation.isNewConv()) {
                // A new conversation with no messages yet shows the new_contact string. It is
                // filled with the contact's gender name in lower case and the age computed from
                // the birthday. The date comes from the conversation's creation time.
                lastMessageTextView.setTypeface(null, Typeface.BOLD);
                lastMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                lastMessageTextView.setText(String.format(context.getString(R.string.new_contact), contact.getGender().toString(context).toLowerCase(), DateUtils.getAge(contact.getBirthday())));
                // date
                Date date = conversation.getCreationTimeStamp();
                dateLastMessageView.setText(DateUtils.formatRelativeDate(date, context, true));
            } else {
                // An older conversation without messages shows an empty snippet and its creation
                // date.
                lastMessageTextView.setText("");
                // date
                Date date = conversation.getCreationTimeStamp();
                dateLastMessageView.setText(DateUtils.formatRelativeDate(date, context, true));
            }
        }

        CircleImageView contactImageView = (CircleImageView) view.findViewById(R.id.conversationRowImage);
        ImageUtils.loadProfileImage(contact, contactImageView);
        // This runs after the unread logic, so for a blocked contact the blocked label replaces
        // any unread count.
        if (contact.isBlocked()) {
            numUnreadMsgsView.setText(R.string.blocked);
            numUnreadMsgsView.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
