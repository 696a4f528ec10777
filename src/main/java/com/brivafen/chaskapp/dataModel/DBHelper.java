/*
 * Opens the SQLite database "fluky.db" through ORMLite and hands out one cached DAO per entity.
 * Android calls onCreate on a fresh install to build the contact, conversation and message tables,
 * and calls onUpgrade when the stored version is below DATABASE_VERSION. The DAO getters create
 * each DAO lazily and reuse it until close clears the cache. deleteDatabase removes the whole file
 * by name.
 */
package com.brivafen.chaskapp.dataModel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "fluky.db";
    /**
     * Raising this makes Android call onUpgrade on existing installs, so each bump needs a
     * matching step there.
     */
    private static final int DATABASE_VERSION = 2;

    private Dao<Contact, Integer> contactDao = null;
    private Dao<Conversation, Integer> conversationDao = null;
    private Dao<ChatMessage, Integer> chatMessageDao = null;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, ChatMessage.class);
        } catch (SQLException e) {
            // Table creation failure is rethrown unchecked, because this callback cannot declare
            // SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        // Installs at version 1 lack the creationTimeStamp column that Conversation maps, so it is
        // added as a DATE column.
        if (oldVersion < 2) {
            try {
                getConversationDao().executeRaw("ALTER TABLE `conversation`"
                        + " ADD COLUMN " + Conversation.CREATION_TIME_STAMP_FIELD + " DATE");
            } catch (SQLException e) {
                // A failed ALTER is only logged, and the upgrade still counts as done, so the
                // column may stay missing.
                e.printStackTrace();
            }
        }
    }

    public Dao<Contact, Integer> getContactDao() throws SQLException {
        // The DAO is built on the first request and then reused.
        if (contactDao == null) {
            contactDao = getDao(Contact.class);
        }
        return contactDao;
    }

    public Dao<Conversation, Integer> getConversationDao() throws SQLException {
        if (conversationDao == null) {
            conversationDao = getDao(Conversation.class);
        }
        return conversationDao;
    }

    public Dao<ChatMessage, Integer> getChatMessageDao() throws SQLException {
        if (chatMessageDao == null) {
            chatMessageDao = getDao(ChatMessage.class);
        }
        return chatMessageDao;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cached DAOs makes the next getter request fresh ones rather than return
        // ones tied to the closed helper.
        contactDao = null;
        conversationDao = null;
        chatMessageDao = null;
    }

    public static boolean deleteDatabase(Context context) {
        // Returns false if the file was not deleted.
        return context.deleteDatabase(DATABASE_NAME);
    }
}
