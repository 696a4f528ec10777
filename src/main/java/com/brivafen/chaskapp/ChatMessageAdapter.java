package com.brivafen.chaskapp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.dataModel.ChatMessage;
import com.brivafen.chaskapp.dataModel.UserPreferences;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The messages of a chat, oldest first. A date header shows above the first message of each day,
 * and initMessage marks the first message of a run by one sender. ChatActivity edits the messages
 * list directly and calls notifyDataSetChanged afterwards.
 */
public class ChatMessageAdapter extends BaseAdapter {

    public interface OnImageClickListener {
        void onImageClick(ChatMessage message);
    }

    ArrayList<ChatMessage> messages = new ArrayList<>();
    private final Set<ChatMessage> dateHeaders = new HashSet<>();
    private final Context context;
    private final OnImageClickListener imageClickListener;
    private final String userId;

    /**
     * The page arrives newest first, as the conversation's messages are ordered.
     */
    <T extends Context & OnImageClickListener> ChatMessageAdapter(T activity, List<ChatMessage> page) {
        context = activity;
        imageClickListener = activity;
        userId = UserPreferences.getUserId(activity);
        addMessages(page);
    }

    /**
     * Puts a page of older messages, newest first, above the ones shown.
     */
    void addMessages(List<ChatMessage> page) {
        ArrayList<ChatMessage> all = new ArrayList<>(page);
        Collections.reverse(all);
        all.addAll(messages);
        messages = all;

        dateHeaders.clear();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        ChatMessage previous = null;
        for (ChatMessage msg : messages) {
            if (previous == null || !dayFormat.format(previous.getCreationTimeStamp())
                    .equals(dayFormat.format(msg.getCreationTimeStamp()))) {
                addDateHeader(msg, false);
                msg.setInitMessage(true);
            } else {
                msg.setInitMessage(!previous.getFromUserId().equals(msg.getFromUserId()));
            }
            previous = msg;
        }
    }

    /**
     * Shows the day of the message above it.
     */
    void addDateHeader(ChatMessage msg, boolean notify) {
        dateHeaders.add(msg);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false);
        final ChatMessage msg = messages.get(position);
        boolean outgoing = msg.getFromUserId().equals(userId);

        TextView header = (TextView) view.findViewById(R.id.chat_date_header);
        header.setVisibility(dateHeaders.contains(msg) ? View.VISIBLE : View.GONE);
        header.setText(DateUtils.formatRelativeDate(msg.getCreationTimeStamp(), context, false));

        View bubble = view.findViewById(R.id.chat_message_bubble);
        bubble.setBackgroundResource(outgoing ? R.drawable.bubble_outgoing : R.drawable.bubble_incoming);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
        params.gravity = outgoing ? Gravity.END : Gravity.START;
        // the first message of a run stands apart from the run before
        params.topMargin = msg.isInitMessage() ? bubble.getPaddingTop() : 0;
        bubble.setLayoutParams(params);

        TextView text = (TextView) view.findViewById(R.id.chat_message_text);
        ImageView image = (ImageView) view.findViewById(R.id.chat_message_image);
        TextView status = (TextView) view.findViewById(R.id.chat_message_status);
        status.setVisibility(View.GONE);
        image.setOnClickListener(null);
        if (msg.getType() == 2) {
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            if (msg.getImagePath() != null) {
                Picasso.get().load(Uri.parse(msg.getImagePath())).into(image);
            } else {
                byte[] thumbnail = Base64.decode(msg.getContent(), Base64.DEFAULT);
                image.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
            }
            if (msg.getImageStatus() == ChatMessage.ImageStatus.UPLOADING) {
                status.setText(R.string.chat_uploading);
                status.setVisibility(View.VISIBLE);
            } else if (msg.getImageStatus() == ChatMessage.ImageStatus.UPLOAD_FAILED) {
                status.setText(R.string.chat_upload_failed);
                status.setVisibility(View.VISIBLE);
            } else if (!outgoing && msg.getImageStatus() != ChatMessage.ImageStatus.DOWNLOADED) {
                status.setText(R.string.chat_tap_to_download);
                status.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageClickListener.onImageClick(msg);
                    }
                });
            }
        } else {
            text.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            text.setText(msg.getContent());
        }

        ((TextView) view.findViewById(R.id.chat_message_time))
                .setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(msg.getCreationTimeStamp()));
        return view;
    }
}
