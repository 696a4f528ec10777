/*
 * Checks DBHelper's schema through OpenHelperManager under Robolectric. A fresh database must have
 * user, conversation and message tables holding the named columns. A version 1 database whose
 * conversation table lacks the creation timestamp must be opened as version 2 with that column
 * added.
 */
package com.brivafen.chaskapp.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        // Each test takes a helper with getHelper, and releasing it here keeps the next test from
        // reusing an open helper.
        OpenHelperManager.releaseHelper();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return columns;
    }

    @Test
    public void createsTheThreeTables() {
        SQLiteDatabase db = OpenHelperManager.getHelper(context, DBHelper.class).getWritableDatabase();
        assertTrue(columns(db, "user").contains(Contact.CONTACT_SERVER_ID_FIELD));
        assertTrue(columns(db, "conversation").contains(Conversation.CREATION_TIME_STAMP_FIELD));
        assertTrue(columns(db, "message").contains("conversation_id"));
    }

    @Test
    public void upgradeFromVersionOneAddsCreationTimeStamp() {
        // Builds the old schema by hand and marks it version 1 before any helper opens it. The
        // test only holds if DBHelper opens this same fluky.db file.
        SQLiteDatabase old = context.openOrCreateDatabase("fluky.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE `conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverId` VARCHAR,"
                + " `newConv` BOOLEAN, `open` BOOLEAN, `contact` INTEGER, `numUnreadMessages` INTEGER DEFAULT 0)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = OpenHelperManager.getHelper(context, DBHelper.class).getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertTrue(columns(db, "conversation").contains(Conversation.CREATION_TIME_STAMP_FIELD));
    }
}
