/*
 * Models a chat conversation stored in the ORMLite table "conversation", linked to one Contact and
 * to its ChatMessage rows. The column-name constants let queries name the same columns the fields
 * map to. Changing a field through a setter or incNumUnreadMessages alters only the object; the
 * row changes when a DAO saves it. lastMessage is not stored and must be filled in by the code
 * that loads conversations.
 */
package com.brivafen.chaskapp.dataModel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "conversation")
public class Conversation {

    /**
     * Column names shared with queries, so filters and orderings name the same columns the
     * annotated fields use.
     */
    public static final String OPEN_FIELD = "open";
    public static final String CONTACT_FIELD = "contact";
    public static final String NEW_CONVERSATION = "newConv";
    public static final String CREATION_TIME_STAMP_FIELD = "creationTimeStamp";
    public static final String NUM_UNREAD_MESSAGES = "numUnreadMessages";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String serverId;

    @DatabaseField(columnName = NEW_CONVERSATION)
    private boolean newConv;

    @DatabaseField(columnName = OPEN_FIELD)
    private boolean open;

    /**
     * Stores only the contact's id in this row; foreignAutoRefresh makes ORMLite load the full
     * contact when the conversation is read.
     */
    @DatabaseField(columnName = CONTACT_FIELD, foreign = true, foreignAutoRefresh = true)
    private Contact contact;

    /**
     * This column was added by the version 2 upgrade in DBHelper, so rows from before the upgrade
     * hold no value here.
     */
    @DatabaseField(columnName = CREATION_TIME_STAMP_FIELD)
    private Date creationTimeStamp;

    /**
     * Messages that point to this conversation, ordered by their id column in descending order.
     */
    @ForeignCollectionField(orderAscending = false, orderColumnName = "id")
    private ForeignCollection<ChatMessage> messages;

    /**
     * The column default of 0 applies when a row is inserted without a value.
     */
    @DatabaseField(columnName = NUM_UNREAD_MESSAGES, defaultValue = "0")
    private int numUnreadMessages;

    /**
     * Has no DatabaseField, so it is always null on a freshly loaded conversation until a caller
     * sets it.
     */
    private ChatMessage lastMessage;

    public int getId() {
        return id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact Contact) {
        this.contact = Contact;
    }

    public ForeignCollection<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(ForeignCollection<ChatMessage> messages) {
        this.messages = messages;
    }

    public int getNumUnreadMessages() {
        return numUnreadMessages;
    }

    public void setNumUnreadMessages(int numUnreadMessages) {
        this.numUnreadMessages = numUnreadMessages;
    }

    /**
     * Adds one in memory only; the count reaches the table when the conversation is updated
     * through its DAO.
     */
    public void incNumUnreadMessages() {
        this.numUnreadMessages += 1;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isNewConv() {
        return newConv;
    }

    public void setNewConv(boolean newConv) {
        this.newConv = newConv;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }
}
