/*
 * A persisted chat message stored by ORMLite in the "message" table, linked to its Conversation
 * through a foreign key. Every field is stored except initMessage, which the display layer sets on
 * each load. MessageSender sends the content, type, receiver, image URL and timestamp fields to
 * the server.
 */
package com.brivafen.chaskapp.dataModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A message of a conversation. Type 1 is text, type 2 a picture, whose content is its downscaled
 * JPEG in Base64 and whose file and download URL are imagePath and imageURL.
 */
@DatabaseTable(tableName = "message")
public class ChatMessage {

    /**
     * ORMLite's default enum persister stores the constant's name, so renaming a constant leaves
     * rows that no longer map to it.
     */
    public enum ImageStatus {
        UPLOADING, UPLOADED, UPLOAD_FAILED, DOWNLOADED
    }

    /**
     * The database assigns this on create; until then it is 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String content;

    @DatabaseField
    private int type;

    @DatabaseField
    private String fromUserId;

    @DatabaseField
    private String toUserId;

    /**
     * With foreign = true only the conversation's id is stored, and a queried message gets a
     * Conversation with just that id filled in.
     */
    @DatabaseField(foreign = true)
    private Conversation conversation;

    /**
     * MessageSender sends this as getTime(), i.e. epoch milliseconds.
     */
    @DatabaseField
    private Date creationTimeStamp;

    @DatabaseField
    private String imagePath;

    @DatabaseField
    private String imageURL;

    /**
     * This is null for text messages unless a caller sets it.
     */
    @DatabaseField
    private ImageStatus imageStatus;

    /**
     * Not stored: true for the first message of a run by one sender, which shows the sender.
     */
    private boolean initMessage;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public ImageStatus getImageStatus() {
        return imageStatus;
    }

    public void setImageStatus(ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }

    public boolean isInitMessage() {
        return initMessage;
    }

    public void setInitMessage(boolean initMessage) {
        this.initMessage = initMessage;
    }
}
